import java.util.Hashtable;
import java.util.Vector;

/**
 * The icons of the content items in memory, at most a fixed number; the oldest goes first. An
 * icon is the skin image of its name, else the image the graphics cache stores under it.
 */
public final class ImageCache {

    private final int capacity;
    private final Hashtable images = new Hashtable();
    private final Vector order = new Vector();

    public ImageCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * The icon of this name, or null when neither the skin nor the graphics cache has one.
     */
    public final synchronized BitmapImage get(String key) {
        BitmapImage image = (BitmapImage) images.get(key);
        if (image != null) {
            return image;
        }
        image = SkinManager.getInstance().getActiveSkin().loadImage(key);
        if (image == null) {
            try {
                Object stored = CacheRegistry.getGraphicsCache().fetch(key);
                if (stored instanceof DatedImage) {
                    image = ((DatedImage) stored).toImage();
                }
            } catch (RuntimeException e) {
                image = null;
            }
        }
        if (image != null) {
            if (order.size() >= capacity) {
                images.remove(order.elementAt(0));
                order.removeElementAt(0);
            }
            images.put(key, image);
            order.addElement(key);
        }
        return image;
    }

    public final synchronized void clear() {
        images.clear();
        order.removeAllElements();
    }
}
