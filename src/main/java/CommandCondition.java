import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payload of a page command: a condition on one named component of the page and the two values
 * the command uses, the first when the component matches and the second otherwise. Stored inside
 * its PageCommand.
 */
public final class CommandCondition {

    private String name;

    private String expected;

    private Object meta;

    private Object extra;

    public CommandCondition(String name, String expected, Object meta, Object extra) {
        this.name = name;
        this.expected = expected;
        this.meta = meta;
        this.extra = extra;
    }

    CommandCondition(DataInputStream in) throws IOException {
        name = (String) Serializer.readObject(in);
        expected = (String) Serializer.readObject(in);
        meta = Serializer.readObject(in);
        extra = Serializer.readObject(in);
    }

    final void writeTo(DataOutputStream out) throws IOException {
        Serializer.writeObject(name, out);
        Serializer.writeObject(expected, out);
        Serializer.writeObject(meta, out);
        Serializer.writeObject(extra, out);
    }

    /**
     * The name of the component the condition reads.
     */
    public final String getName() {
        return name;
    }

    /**
     * A text component matches when its value equals the expected text; a choice component
     * matches when the choice whose index is the expected number is selected. A missing component
     * never matches.
     */
    public final boolean matches(ComponentBase item) {
        if (item == null || expected == null) {
            return false;
        }
        Object value = item.getValue();
        if (value instanceof boolean[]) {
            boolean[] flags = (boolean[]) value;
            try {
                int index = Integer.parseInt(expected);
                return index >= 0 && index < flags.length && flags[index];
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return expected.equals(value);
    }

    public final Object getMeta() {
        return meta;
    }

    public final Object getExtra() {
        return extra;
    }
}
