/*
 * Fixed-size ring buffer: head is the slot of the oldest element and size the count, so element i
 * sits at (head + i) modulo capacity.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * First-in first-out queue of at most capacity elements. Enqueueing into a full queue drops the
 * oldest element.
 */
public final class CircularQueue {

    private final Object[] items;
    private int head;
    private int size;

    public CircularQueue(int capacity) {
        items = new Object[capacity];
    }

    public void enqueue(Object item) {
        // A zero capacity stores nothing, which also keeps the modulo below from dividing by zero.
        if (items.length == 0) {
            return;
        }
        // With capacity 3, head 0 and size 3, the new item overwrites slot 0, the oldest, and head
        // moves to 1.
        items[(head + size) % items.length] = item;
        if (size < items.length) {
            size++;
        } else {
            head = (head + 1) % items.length;
        }
    }

    public int capacity() {
        return items.length;
    }

    public int size() {
        return size;
    }

    /**
     * Enumerates the elements oldest first.
     */
    public Enumeration elements() {
        return new Enumeration() {
            private int index = 0;

            public boolean hasMoreElements() {
                return index < size;
            }

            public Object nextElement() {
                if (index >= size) {
                    throw new NoSuchElementException();
                }
                // Reads head and size as they are now, not as they were when the enumeration was
                // created.
                return items[(head + index++) % items.length];
            }
        };
    }
}
