import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * SkinLoader loads skin data from a data stream into hashtables of properties
 * and images. Values are stored in a java.util.Hashtable keyed to the
 * java.lang.Short instance of the key value.
 */
public final class SkinLoader {

    private Hashtable properties;
    private Hashtable images;

    /**
     * Creates an empty skin; data is added with load().
     */
    public SkinLoader(String storeName, String fileName) {
        this.properties = new Hashtable(40);
        this.images = new Hashtable(20);
    }

    /**
     * Retrive a property value from the skin, falling back to the main skin.
     *
     * @return the value if found, null if no value was found.
     */
    public final Object getValue(short key) {
        // Missing keys fall back to the main skin. The identity check stops the main skin from
        // looking itself up again without end.
        Object value = properties.get(new Short(key));
        if (value == null && this != SkinManager.getInstance().getMainSkin()) {
            value = SkinManager.getInstance().getMainSkin().getValue(key);
        }
        return value;
    }

    /**
     * Utility methods for returning typecasted values instead of raw ones.
     *
     * @return the value if found, default value if no value was found or it was
     * incompatible.
     */
    public final int getInt(short key, int default_) {
        // A value of another type counts as missing and yields the default.
        Object value = getValue(key);
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else {
            return default_;
        }
    }
    public final boolean getBoolean(short key, boolean default_) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else {
            return default_;
        }
    }

    public final FontExt getFontSpec(short key) {
        Object obj = getValue(key);
        return obj instanceof FontExt ? (FontExt) obj : null;
    }

    /**
     * Get a scaled image specified
     *
     * @param key the index of the image
     * @param width width of the scaled image
     * @param height height of the scaled image
     * @param method ignored; the image is always scaled to the exact size
     * @see scaleImage
     * @return the scaled image or null if something went wrong
     */
    public final BitmapImage getImage(Object key, int width, int height, short method) {
        // The method argument is replaced by 1, so the image is always stretched to the exact
        // size. Only this entry point turns OutOfMemoryError into null; getImageByKey lets it
        // propagate.
        try {
            return scaleImage(key, width, height, (short) 1);
        } catch (OutOfMemoryError e) {
            // Always return null on memory problems.
            return null;
        }
    }

    /**
     * Get a scaled image specified by a keyIndex.
     *
     * @param key the index of the image
     * @param width width of the scaled image
     * @param height height of the scaled image
     * @param method hint for the way the image is to be scaled
     * @see scaleImage
     * @return the scaled image or null if something went wrong
     */
    public final BitmapImage getImageByKey(short key, int width, int height, short method) {
        return scaleImage(new Short(key), width, height, method);
    }

    /**
     * Helper to return a possibly scaled image.
     * Method 0 leaves the image unscaled, 1 scales exactly, 2 scales to fit.
     */
    private BitmapImage scaleImage(Object key, int width, int height, short method) {
        BitmapImage image = loadImage(key);
        // A width or height of 0, or a matching size, returns the image as loaded. Method values
        // other than 1 and 2 also leave it unscaled.
        if (method != 0 && image != null && width != 0 && height != 0 && (image.getWidth() != width || image.getHeight() != height)) {

            // A scaling method is specified and the requested bounds differ
            // from the original bounds, so do the scaling.
            if (method == 2) {
                image = ImageUtil.scaleToFit(image, width, height);
            } else if (method == 1) {
                image = image.scale(width, height);
            }
        }
        return image;
    }

    /**
     * Get a unscaled image specified by a keyIndex.
     *
     * @param key the index of the image
     * @return the unscaled image or null if something went wrong
     */
    public final BitmapImage getImageById(short key) {
        return loadImage(new Short(key));
    }

    /**
     * Helper to return a loaded image.
     */
    public final BitmapImage loadImage(Object key) {
        BitmapImage image = null;

        // Find the image data
        Object[] imageData = (Object[])images.get(key);
        if (imageData != null) {
            // We have an image! As either packaged string filename or
            // skin-resident byte data
            byte[] data = null;

            // Alternative 1: It's skin-resident byte data.
            if (imageData[2] instanceof byte[]) {
                data = (byte[])imageData[2];
            } // Alternative 2: It's a packaged resource
            else if (imageData[0] instanceof String) {
                try {
                    // Get the data from our packaged resource
                    InputStream is = getClass().getResourceAsStream((String)imageData[0]);
                    if (is != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int n; (n = is.read(buffer)) != -1;) {
                            bytes.write(buffer, 0, n);
                        }
                        data = bytes.toByteArray();
                        is.close();
                    }
                } catch (IOException e) {
                    data = null;
                }
            }
            // Aight, we have the data, create the image
            try {
                if (data != null) {
                    image = ImageUtil.decodeImage(data);
                }
            } catch (Exception e) {
            }
        }

        // All done!
        return image;
    }

    /**
     * Loads the packet  into this skin. This should be a
     * skin packet.
     *
     * @param dis
     */
    public final void load(DataInputStream dis)
        throws IOException {

        // Check the skin name. Just to make sure we're all in the same
        // century.
        String skinName = dis.readUTF();
        // The header must match this exact string. Any other format version is rejected before any
        // entry is read.
        if (!"NLT_Skin_1.4".equals(skinName)) {
            throw new IOException("unsupported skin format");
        } else {
            // The top level has no entry count. It reads until the stream reports no more bytes or
            // an unknown type is met.
            readEntries(dis, properties, Integer.MAX_VALUE);
        }
    }

    /**
     * Reads up to the given number of entries from the DataIndputStream and
     * stores them in the Hashtable.
     */
    private void readEntries(final DataInputStream dis, final Hashtable entries, int depth) throws IOException {
        // Each entry is a short key, a short type and a payload. The types are 0 int, 1 boolean, 2
        // UTF string, 3 int length plus bytes, and 4 short subtype plus int count plus that many
        // nested entries. depth limits how many entries this level reads.
        while (dis.available() > 0 && depth > 0) {
            short key = dis.readShort();
            short type = dis.readShort();

            Object value = null;
            switch (type) {
                case 0:
                    value = new Integer(dis.readInt());
                    break;
                case 1:
                    value = new Boolean(dis.readBoolean());
                    break;
                case 2:
                    value = dis.readUTF();
                    break;
                case 3:
                    byte[] bytes = new byte[dis.readInt()];
                    dis.readFully(bytes);
                    value = bytes;
                    break;
                case 4:
                    // recursively read entries
                    short subType = dis.readShort();
                    int count = dis.readInt();
                    Hashtable subEntries = new Hashtable();
                    // Nested entries go into a separate table and are never stored directly. Only
                    // the subtype handling below puts anything into properties or images.
                    readEntries(dis, subEntries, count);
                    try {
                        switch (subType) {
                            case 0: {
                                // A font specification is stored as a table of properties
                                String name = (String)subEntries.get(new Short((short) 2001));

                                String size = (String)subEntries.get(new Short((short) 2000));

                                String face = (String)subEntries.get(new Short((short) 2002));

                                int fontSize = Font.SIZE_MEDIUM;
                                int fontStyle = Font.STYLE_PLAIN;
                                int fontFace = Font.FACE_PROPORTIONAL;
                                if ("small".equals(size)) {
                                    fontSize = Font.SIZE_SMALL;
                                } else if ("large".equals(size)) {
                                    fontSize = Font.SIZE_LARGE;
                                }
                                if ("bold".equals(name)) {
                                    fontStyle = Font.STYLE_BOLD;
                                } else if ("italic".equals(name)) {
                                    fontStyle = Font.STYLE_ITALIC;
                                }
                                if ("monospaced".equals(face)) {
                                    fontFace = Font.FACE_MONOSPACE;
                                } else if ("system".equals(face)) {
                                    fontFace = Font.FACE_SYSTEM;
                                }

                                Font font = Font.getFont(fontFace, fontStyle, fontSize);
                                int x = 0;
                                int y = 0;
                                Object horizObject = subEntries.get(new Short((short) 2003));
                                Object vertObject = subEntries.get(new Short((short) 2004));
                                // The vertical flag is true only when sub-key 2004 holds an int,
                                // even if that int is 0.
                                boolean vert = vertObject instanceof Integer;
                                if (horizObject instanceof Integer) {
                                    x = ((Integer)horizObject).intValue();
                                }
                                if (vert) {
                                    y = ((Integer)vertObject).intValue();
                                }
                                FontExt fontSpec = new FontExt(font, x, y, vert);
                                properties.put(new Short(key), fontSpec);
                                break;
                            }

                            case 1: {
                                // Key 301 stores the image under the key given in the entry
                                if (key == 301) {
                                    // Entry 301 stores its image under the value of sub-key 1000,
                                    // whatever its type. If 1000 is absent, Hashtable.put throws
                                    // NullPointerException and the entry is dropped.
                                    storeImage(subEntries.get(new Short((short) 1000)), subEntries);
                                    break;
                                }
                                storeImage(new Short(key), subEntries);
                                break;
                            }

                            case 3: {
                                // All six values 501 to 506 are required. A missing one throws
                                // NullPointerException before anything is stored.
                                int[] sk = new int[6];
                                sk[0] = ((Integer)subEntries.get(new Short((short) 501))).intValue();
                                sk[1] = ((Integer)subEntries.get(new Short((short) 502))).intValue();
                                sk[2] = ((Integer)subEntries.get(new Short((short) 503))).intValue();
                                sk[3] = ((Integer)subEntries.get(new Short((short) 504))).intValue();
                                sk[4] = ((Integer)subEntries.get(new Short((short) 505))).intValue();
                                sk[5] = ((Integer)subEntries.get(new Short((short) 506))).intValue();

                                // These go under fixed keys, whatever the entry's own key. The
                                // puts run in order, so if 509 is missing, 500 and 508 are already
                                // stored when the NullPointerException drops the rest.
                                properties.put(new Short((short) 500), sk);
                                properties.put(new Short((short) 508), subEntries.get(new Short((short) 508)));
                                properties.put(new Short((short) 509), subEntries.get(new Short((short) 509)));
                                properties.put(new Short((short) 510), subEntries.get(new Short((short) 510)));
                                properties.put(new Short((short) 511), subEntries.get(new Short((short) 511)));
                                break;
                            }
                        }
                    } catch (NullPointerException npe) {
                        // Just don't include this entry if a required
                        // sub-entry is missing.
                    }

                    // This entry is not stored in the given table, it was
                    // stored above instead
                    value = null;
                    break;
                // An unknown type's payload length can't be known, so reading stops. In a nested
                // call, the enclosing level carries on from the current stream position.
                default:
                    // Break read loop on unknown type
                    return;
            }
            // Every entry of a known type counts toward depth, including type 4 groups that store
            // nothing here.
            depth--;
            if (value != null) {
                entries.put(new Short(key), value);
            }
        }
    }


    /**
     * Stores the specified image under the key given, using properties from the
     * entries Hashtable.
     */
    private void storeImage(Object key, Hashtable entries) {
        // The casts throw ClassCastException when a sub-entry has the wrong type, and this
        // exception is not caught by the loader. A missing sub-entry just leaves its slot null.
        Object[] data = new Object[3];
        data[0] = (String)entries.get(new Short((short) 1003));
        data[1] = (String)entries.get(new Short((short) 1002));
        data[2] = (byte[])entries.get(new Short((short) 1004));
        images.put(key, data);
    }
}
