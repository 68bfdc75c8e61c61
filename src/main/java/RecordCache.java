import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The string cache: the menu trees of MailNodes, each root tree stored whole under the prefix
 * plus its root's name, with a name index over every node of the loaded trees. The trees
 * "root" (the service menu) and "inbox" load on first use; when createRoots is set, a tree that
 * is not stored yet starts as an empty folder.
 */
public final class RecordCache {

    /**
     * The trees every start needs.
     */
    private static final String[] ROOTS = { "root", "inbox" };

    private final boolean createRoots;
    private final String prefix;

    /**
     * Root name to root node, for the trees in memory.
     */
    private Hashtable roots = new Hashtable();
    /**
     * Node name to node, over the trees in memory.
     */
    private Hashtable index = new Hashtable();
    private boolean loaded = false;

    public RecordCache(boolean createRoots, String prefix) {
        this.createRoots = createRoots;
        this.prefix = prefix;
    }

    /**
     * Returns the node of this name in any tree, or null.
     */
    public final synchronized MailNode get(String name) {
        if (name == null) {
            return null;
        }
        loadRoots();
        MailNode node = (MailNode) index.get(name);
        if (node == null || !isAttached(node)) {
            // A node may have been linked or unlinked by its parent since the last index.
            reindex();
            node = (MailNode) index.get(name);
        }
        return node;
    }

    /**
     * True when the root tree of this name was stored by an earlier run.
     */
    public final synchronized boolean isStored(String rootName) {
        return Storage.getInstance().listStores().contains(prefix + rootName);
    }

    /**
     * Takes the node's subtree (again) into the index. A node without a parent becomes a root
     * tree of its own.
     */
    public final synchronized void update(MailNode node) {
        if (node == null) {
            return;
        }
        loadRoots();
        if (node.getParent() == null) {
            roots.put(node.getName(), node);
        }
        indexTree(node);
    }

    /**
     * Takes a root node as the tree stored under its name, replacing the tree held before.
     */
    public final synchronized void register(MailNode root) {
        loadRoots();
        MailNode old = (MailNode) roots.get(root.getName());
        if (old != null && old != root) {
            unindexTree(old);
        }
        roots.put(root.getName(), root);
        indexTree(root);
    }

    /**
     * Stores every tree in memory.
     */
    public final synchronized void save() {
        for (Enumeration e = roots.elements(); e.hasMoreElements();) {
            MailNode root = (MailNode) e.nextElement();
            try {
                Storage.getInstance().saveObject(prefix + root.getName(), root);
            } catch (StorageException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Unlinks the named node from its parent and drops its subtree from the index.
     */
    public final synchronized void remove(String name) {
        MailNode node = get(name);
        if (node == null) {
            return;
        }
        MailNode parent = node.getParent();
        if (parent != null) {
            parent.removeChild(name);
        } else {
            roots.remove(name);
        }
        unindexTree(node);
    }

    /**
     * Drops the tree holding this node from memory; its next use reads it from the store.
     */
    public final synchronized void evict(MailNode node) {
        if (node == null) {
            return;
        }
        MailNode root = node.getRoot();
        roots.remove(root.getName());
        unindexTree(root);
        loaded = false;
    }

    /**
     * Stores the trees and drops them from memory; they are read again on next use.
     */
    public final synchronized void prune() {
        save();
        roots = new Hashtable();
        index = new Hashtable();
        loaded = false;
    }

    /**
     * Deletes the stored trees and empties the cache.
     */
    public final synchronized void reset() {
        Vector stores = Storage.getInstance().listStores();
        for (Enumeration e = stores.elements(); e.hasMoreElements();) {
            String store = (String) e.nextElement();
            if (store.startsWith(prefix)) {
                Storage.getInstance().deleteStore(store);
            }
        }
        roots = new Hashtable();
        index = new Hashtable();
        loaded = false;
    }

    private void loadRoots() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (int i = 0; i < ROOTS.length; i++) {
            if (roots.get(ROOTS[i]) != null) {
                continue;
            }
            MailNode root = null;
            try {
                root = (MailNode) Storage.getInstance().loadObject(prefix + ROOTS[i]);
            } catch (StorageException ex) {
                // not stored yet
            }
            if (root == null && createRoots) {
                root = new MailNode(ROOTS[i]);
                root.setType((short) 1);
            }
            if (root != null) {
                roots.put(ROOTS[i], root);
                indexTree(root);
            }
        }
    }

    private boolean isAttached(MailNode node) {
        MailNode root = node.getRoot();
        return roots.get(root.getName()) == root;
    }

    private void reindex() {
        index = new Hashtable();
        for (Enumeration e = roots.elements(); e.hasMoreElements();) {
            indexTree((MailNode) e.nextElement());
        }
    }

    private void indexTree(MailNode node) {
        index.put(node.getName(), node);
        Vector children = node.getChildren();
        if (children != null) {
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                indexTree((MailNode) e.nextElement());
            }
        }
    }

    private void unindexTree(MailNode node) {
        if (index.get(node.getName()) == node) {
            index.remove(node.getName());
        }
        Vector children = node.getChildren();
        if (children != null) {
            for (Enumeration e = children.elements(); e.hasMoreElements();) {
                unindexTree((MailNode) e.nextElement());
            }
        }
    }
}
