/**
 * A node of a doubly linked NodeList that holds one value. NodeList links it through the static
 * package helpers. unlink detaches it by joining its neighbours, moving the owner's first or last
 * pointer when the node was an end, and lowering the owner's size.
 */
public final class ListNode {
  private ListNode prev;
  private ListNode next;
  private Object value;
  private boolean linked;
  private final NodeList owner;

  public ListNode(NodeList owner, Object value) {
    this.owner = owner;
    this.linked = false;
    this.value = value;
  }

  public final Object getValue() {
    return this.value;
  }

  public final void setValue(Object value) {
    this.value = value;
  }

  public final void unlink() {
    // Unlinking a node that is not linked throws, so a node cannot be removed twice.
    if(!this.linked) {
      throw new IllegalStateException();
    } else {
      if(this.prev != null) { 
        this.prev.next = this.next;
      }

      if(this.next != null) {
        this.next.prev = this.prev;
      }

      if(NodeList.getFirstOf(this.owner) == this) {
        NodeList.setFirstOf(this.owner, this.next);
      }

      if(NodeList.getLastOf(this.owner) == this) {
        NodeList.setLastOf(this.owner, this.prev);
      }

      // With the links and flag cleared, the node can be linked again later.
      this.next = this.prev = null;
      this.linked = false;
      NodeList.decrementSize(this.owner);
    }
  }

  static boolean isLinked(ListNode node) {
    return node.linked;
  }

  static ListNode setPrev(ListNode node, ListNode prev) {
    node.prev = prev;
    return prev;
  }

  static ListNode setNext(ListNode node, ListNode next) {
    node.next = next;
    return next;
  }

  // the flag argument is ignored; the node is always marked as linked
  static boolean markLinked(ListNode node, boolean linked) {
    node.linked = true;
    return true;
  }
}
