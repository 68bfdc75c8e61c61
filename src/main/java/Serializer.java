import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged binary format: each value is a short type tag followed by its payload. readObject and
 * writeObject must agree on every tag and on field order.
 */
public final class Serializer {
    private Serializer() {
    }

    /**
     * Reads one tagged value and recurses for container elements. I/O errors, end of stream
     * included, propagate unchecked through sneakyThrow.
     */
    public static Object readObject(DataInputStream dataInputStream) {
        try {
            switch (dataInputStream.readShort()) {
                case (short) 1:
                    return null;
                case (short) 2:
                    return dataInputStream.readUTF();
                case (short) 3:
                    return new Byte(dataInputStream.readByte());
                case (short) 4:
                    return new Short(dataInputStream.readShort());
                case (short) 5:
                    return new Integer(dataInputStream.readInt());
                case (short) 6:
                    return new Long(dataInputStream.readLong());
                case (short) 7:
                    return new Boolean(dataInputStream.readBoolean());
                case (short) 8:
                    return new Date(dataInputStream.readLong());
                case (short) 1000:
                    // The element count precedes the elements; a negative count makes the Vector
                    // constructor throw.
                    int readInt = dataInputStream.readInt();
                    Vector vector = new Vector(readInt);
                    for (int i = 0; i < readInt; i++) {
                        vector.addElement(readObject(dataInputStream));
                    }
                    return vector;
                case (short) 1001:
                    int readInt2 = dataInputStream.readInt();
                    // Initial capacity is twice the entry count, e.g. 8 for 4 entries. If a key is
                    // read twice, the later value wins.
                    Hashtable hashtable = new Hashtable(readInt2 << 1);
                    for (int i2 = 0; i2 < readInt2; i2++) {
                        hashtable.put(readObject(dataInputStream), readObject(dataInputStream));
                    }
                    return hashtable;
                case (short) 1002:
                    // This is the id the object's getTypeId wrote. Each id maps to one class name
                    // here, so a new Persistable2 type needs a case here and a matching getTypeId.
                    short readShort = dataInputStream.readShort();
                    try {
                        Persistable2 persistable;
                        Storage.getInstance().getSerializer();
                        switch (readShort) {
                            case 0:
                                // Classes are looked up by name and built through their
                                // no-argument constructor. Renaming one of them or removing that
                                // constructor breaks reading of stored data.
                                persistable = (Persistable2) Class.forName("ha").newInstance();
                                break;
                            case 1:
                                persistable = (Persistable2) Class.forName("v").newInstance();
                                break;
                            case 17:
                                persistable = (Persistable2) Class.forName("com.nokia.ems.client.browse.Path").newInstance();
                                break;
                            case 8196:
                                persistable = (Persistable2) Class.forName("x").newInstance();
                                break;
                            case 12288:
                                persistable = (Persistable2) Class.forName("co").newInstance();
                                break;
                            case 12289:
                                persistable = (Persistable2) Class.forName("ad").newInstance();
                                break;
                            case 16385:
                                persistable = (Persistable2) Class.forName("j").newInstance();
                                break;
                            case 16386:
                                persistable = (Persistable2) Class.forName("fa").newInstance();
                                break;
                            case 16387:
                                persistable = (Persistable2) Class.forName("av").newInstance();
                                break;
                            case 16388:
                                persistable = (Persistable2) Class.forName("s").newInstance();
                                break;
                            case 16389:
                                persistable = (Persistable2) Class.forName("fk").newInstance();
                                break;
                            case 16390:
                                persistable = (Persistable2) Class.forName("fy").newInstance();
                                break;
                            case 16392:
                                persistable = (Persistable2) Class.forName("gd").newInstance();
                                break;
                            case 16393:
                                persistable = (Persistable2) Class.forName("hh").newInstance();
                                break;
                            case 16394:
                                persistable = (Persistable2) Class.forName("dr").newInstance();
                                break;
                            case 16395:
                                persistable = (Persistable2) Class.forName("ay").newInstance();
                                break;
                            case 16396:
                                persistable = (Persistable2) Class.forName("hk").newInstance();
                                break;
                            case 16399:
                                persistable = (Persistable2) Class.forName("bj").newInstance();
                                break;
                            case 16400:
                                persistable = (Persistable2) Class.forName("bx").newInstance();
                                break;
                            case 16401:
                                persistable = (Persistable2) Class.forName("hi").newInstance();
                                break;
                            case 16402:
                                persistable = (Persistable2) Class.forName("cb").newInstance();
                                break;
                            case 16403:
                                persistable = (Persistable2) Class.forName("gm").newInstance();
                                break;
                            case 16405:
                                persistable = (Persistable2) Class.forName("gy").newInstance();
                                break;
                            case 16406:
                                persistable = (Persistable2) Class.forName("com.nokia.ems.client.messagebox.ExampleMessageInfo").newInstance();
                                break;
                            case 20480:
                                persistable = (Persistable2) Class.forName("cp").newInstance();
                                break;
                            case 20481:
                                persistable = (Persistable2) Class.forName("ci").newInstance();
                                break;
                            case 20482:
                                persistable = (Persistable2) Class.forName("cn").newInstance();
                                break;
                            case 20484:
                                persistable = (Persistable2) Class.forName("az").newInstance();
                                break;
                            case 20485:
                                persistable = (Persistable2) Class.forName("df").newInstance();
                                break;
                            case 20486:
                                persistable = (Persistable2) Class.forName("cq").newInstance();
                                break;
                            case 20487:
                                persistable = (Persistable2) Class.forName("dm").newInstance();
                                break;
                            case 20488:
                                persistable = (Persistable2) Class.forName("ac").newInstance();
                                break;
                            case 20489:
                                persistable = (Persistable2) Class.forName("he").newInstance();
                                break;
                            case 20490:
                                persistable = (Persistable2) Class.forName("g").newInstance();
                                break;
                            case 20491:
                                persistable = (Persistable2) Class.forName("ge").newInstance();
                                break;
                            case 20493:
                                persistable = (Persistable2) Class.forName("gr").newInstance();
                                break;
                            case 20494:
                                persistable = (Persistable2) Class.forName("cz").newInstance();
                                break;
                            case 20495:
                                persistable = (Persistable2) Class.forName("ba").newInstance();
                                break;
                            case 24576:
                                persistable = (Persistable2) Class.forName("du").newInstance();
                                break;
                            case 24577:
                                persistable = (Persistable2) Class.forName("gt").newInstance();
                                break;
                            case 28672:
                                persistable = (Persistable2) Class.forName("com.nokia.ems.client.messagebox.MessageInfo").newInstance();
                                break;
                            case 28673:
                                persistable = (Persistable2) Class.forName("fu").newInstance();
                                break;
                            case 28674:
                                persistable = (Persistable2) Class.forName("ds").newInstance();
                                break;
                            case 28675:
                                persistable = (Persistable2) Class.forName("fj").newInstance();
                                break;
                            case 28676:
                                persistable = (Persistable2) Class.forName("bc").newInstance();
                                break;
                            case 28677:
                                persistable = (Persistable2) Class.forName("aq").newInstance();
                                break;
                            case 28678:
                                persistable = (Persistable2) Class.forName("fq").newInstance();
                                break;
                            case 28679:
                                persistable = (Persistable2) Class.forName("dt").newInstance();
                                break;
                            // An unknown id stops reading with an IllegalArgumentException.
                            default:
                                throw new IllegalArgumentException(new StringBuffer().append("Invalid class ID: ").append(readShort).toString());
                        }
                        // The new instance reads its own fields right after the id.
                        persistable.load(dataInputStream);
                        return persistable;
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        break;
                    } catch (IllegalAccessException e2) {
                        e2.printStackTrace();
                        break;
                    } catch (ClassNotFoundException e3) {
                        e3.printStackTrace();
                        break;
                    }
                // Tag 1003 leaves the switch; the queue is read below as capacity, then element
                // count, then elements.
                case 1003:
                    break;
                default:
                    // Any other tag is reported as an IOException.
                    throw new IOException();
            }
            int readInt3 = dataInputStream.readInt();
            int readInt4 = dataInputStream.readInt();
            // Sized from the stored capacity rather than the element count, matching what
            // writeObject stores.
            CircularQueue circularQueue = new CircularQueue(readInt3);
            for (int i3 = 0; i3 < readInt4; i3++) {
                circularQueue.enqueue(readObject(dataInputStream));
            }
            return circularQueue;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes a tag, then the payload. Strings go through writeUTF, which limits their encoded
     * length to 65535 bytes. Unsupported types throw IllegalArgumentException.
     */
    public static void writeObject(Object obj, DataOutputStream dataOutputStream) {
        try {
            // Null is written as tag 1 alone and reads back as null.
            if (obj == null) {
                dataOutputStream.writeShort(1);
                return;
            }
            if (obj instanceof String) {
                dataOutputStream.writeShort(2);
                dataOutputStream.writeUTF((String) obj);
                return;
            }
            if (obj instanceof Byte) {
                dataOutputStream.writeShort(3);
                dataOutputStream.writeByte(((Byte) obj).byteValue());
            } else if (obj instanceof Short) {
                dataOutputStream.writeShort(4);
                dataOutputStream.writeShort(((Short) obj).shortValue());
            } else if (obj instanceof Integer) {
                dataOutputStream.writeShort(5);
                dataOutputStream.writeInt(((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                dataOutputStream.writeShort(6);
                dataOutputStream.writeLong(((Long) obj).longValue());
            } else if (obj instanceof Boolean) {
                dataOutputStream.writeShort(7);
                dataOutputStream.writeBoolean(((Boolean) obj).booleanValue());
            } else if (obj instanceof Date) {
                dataOutputStream.writeShort(8);
                dataOutputStream.writeLong(((Date) obj).getTime());
            } else {
                Enumeration elements;
                if (obj instanceof Vector) {
                    dataOutputStream.writeShort(1000);
                    Vector vector = (Vector) obj;
                    dataOutputStream.writeInt(vector.size());
                    elements = vector.elements();
                    while (elements.hasMoreElements()) {
                        writeObject(elements.nextElement(), dataOutputStream);
                    }
                } else if (obj instanceof Hashtable) {
                    dataOutputStream.writeShort(1001);
                    Hashtable hashtable = (Hashtable) obj;
                    dataOutputStream.writeInt(hashtable.size());
                    // Keys are written in the table's enumeration order, which is not sorted.
                    elements = hashtable.keys();
                    while (elements.hasMoreElements()) {
                        Object key = elements.nextElement();
                        Object value = hashtable.get(key);
                        writeObject(key, dataOutputStream);
                        writeObject(value, dataOutputStream);
                    }
                } else if (obj instanceof CircularQueue) {
                    // Capacity is written ahead of size so that reading restores the same bound.
                    dataOutputStream.writeShort(1003);
                    CircularQueue circularQueue = (CircularQueue) obj;
                    dataOutputStream.writeInt(circularQueue.capacity());
                    dataOutputStream.writeInt(circularQueue.size());
                    elements = circularQueue.elements();
                    while (elements.hasMoreElements()) {
                        writeObject(elements.nextElement(), dataOutputStream);
                    }
                } else if (obj instanceof Persistable2) {
                    // The id written here must be one that readObject maps back to this class.
                    dataOutputStream.writeShort(1002);
                    Persistable2 persistable2 = (Persistable2) obj;
                    dataOutputStream.writeShort(persistable2.getTypeId());
                    persistable2.save(dataOutputStream);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Null is written as an empty string, so it reads back as "" rather than null.
     */
    public static final void writeString(String str, DataOutputStream dataOutputStream) throws IOException {
        if (str == null) {
            str = "";
        }
        dataOutputStream.writeUTF(str);
    }

    /**
     * A null array is written as length 0 and reads back as an empty array. The count is stored as
     * a short, so arrays must stay within that range.
     */
    public static final void writeStringArray(String[] strArr, DataOutputStream dataOutputStream) throws IOException {
        int length = strArr == null ? 0 : strArr.length;
        dataOutputStream.writeShort(length);
        for (int i = 0; i < length; i++) {
            writeString(strArr[i], dataOutputStream);
        }
    }

    /**
     * Entries are read with readUTF, so null entries written by writeString come back as empty
     * strings.
     */
    public static final String[] readStringArray(DataInputStream dataInputStream) throws IOException {
        int i = 0;
        String[] strArr = new String[dataInputStream.readShort()];
        while (i < strArr.length) {
            strArr[i] = dataInputStream.readUTF();
            i++;
        }
        return strArr;
    }

    // Rethrows any exception, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
