import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Builds menu nodes and their content items from the service files in the jar, and makes the
 * option nodes of a service.
 *
 * A service file holds a Serializer Integer count, then for each entry a node as
 * MailNode.readEntry reads it followed by its item as the item's loadWithType reads it. Nodes of
 * type 4 (ufolder) have an ExpiringRecord item, all others a ContentItem. Each item records in its
 * sequence field the offset where it starts in the file, so the model cache can read it there
 * again later. An entry named like the root of a menu tree ("root", "inbox") adds no node: it
 * only gives that root its item.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * Reads the service file at path (an absolute resource path, kept as the items' type code)
     * and adds its nodes below parent; a node whose name parent already holds is not added
     * again.
     */
    public static void loadFromResource(String path, MailNode parent) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            int count = ((Integer) Serializer.readObject(dis)).intValue();
            FileCache models = CacheRegistry.getModelCache();
            for (int i = 0; i < count; i++) {
                MailNode node = new MailNode();
                node.readEntry(dis, path);
                if (node.getType() == 4) {
                    ExpiringRecord item = new ExpiringRecord();
                    item.loadWithType(dis, path);
                    models.addFile(item.getName(), item);
                } else {
                    // registers itself in the model cache
                    new ContentItem().loadWithType(dis, path);
                }
                // An entry named like a tree's root ("root", "inbox") gives that root its item.
                MailNode known = CacheRegistry.getStringCache().get(node.getName());
                if (parent != null && (known == null || known.getParent() != null)) {
                    parent.addChild(node);
                }
            }
        } catch (RuntimeException ex) {
            throw new IOException(path + ": " + ex.toString());
        } finally {
            dis.close();
        }
    }

    /**
     * Returns the option node element_parentName below parent, made as an action node when
     * missing, with a new content item of the same key in the model cache: its label from string
     * strId (or text when strId is -1), its action code for SubscriptionManager.handleAction and
     * its icon name. A transient item is kept in memory only and made again when it is gone.
     */
    public static MailNode getOrCreateItem(MailNode parent, String element, int strId, String text, short action,
            String icon, boolean transient_) {
        String key = new StringBuffer(element).append('_').append(parent.getName()).toString();
        MailNode node = null;
        Vector children = parent.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size() && node == null; i++) {
                MailNode child = (MailNode) children.elementAt(i);
                if (key.equals(child.getName())) {
                    node = child;
                }
            }
        }
        if (node == null) {
            node = new MailNode(key);
            node.setType((short) 2);
            parent.addChild(node);
        }
        ContentItem item = new ContentItem(key);
        item.setRef(text, strId);
        item.setLabel(item.getRefValue());
        item.setKey(icon);
        item.setAction(action);
        item.setHidden(transient_);
        // An option stands for its service: it takes the service's options, so its display name is
        // the service's.
        ContentItem owner = (ContentItem) CacheRegistry.getModelCache().fetch(parent.getTitle());
        if (owner != null) {
            item.setChildren(owner.getChildren());
        }
        CacheRegistry.getModelCache().addFile(key, item);
        return node;
    }
}
