/**
 * The one monitor under which the menu list and the stored trees are changed together.
 */
public final class MenuLock {

    private static final Object LOCK = new Object();

    public static Object get() {
        return LOCK;
    }

    private MenuLock() {
    }
}
