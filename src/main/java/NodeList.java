/**
 * Doubly linked list of ListNode, most recently added first. BoundedCache keeps its use order in
 * it; ListNode unlinks itself through the static accessors.
 */
public final class NodeList {

    private ListNode first;
    private ListNode last;
    private int size;

    /**
     * Links an unlinked node at the front.
     */
    public void add(ListNode node) {
        if (ListNode.isLinked(node)) {
            throw new IllegalStateException();
        }
        ListNode.setPrev(node, null);
        ListNode.setNext(node, first);
        if (first != null) {
            ListNode.setPrev(first, node);
        }
        first = node;
        if (last == null) {
            last = node;
        }
        ListNode.markLinked(node, true);
        size++;
    }

    /**
     * Links a node that was unlinked from this list at the front again.
     */
    public void moveToFront(ListNode node) {
        add(node);
    }

    public ListNode getLast() {
        return last;
    }

    public int getSize() {
        return size;
    }

    static ListNode getFirstOf(NodeList list) {
        return list.first;
    }

    static ListNode setFirstOf(NodeList list, ListNode node) {
        list.first = node;
        return node;
    }

    static ListNode getLastOf(NodeList list) {
        return list.last;
    }

    static ListNode setLastOf(NodeList list, ListNode node) {
        list.last = node;
        return node;
    }

    static int decrementSize(NodeList list) {
        return --list.size;
    }
}
