import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the parts a screen model holds (its listeners): it knows the screen that owns it. The
 * owner is not stored; BaseScreen.readFrom sets it again after reading.
 */
public abstract class ScreenPart implements Persistable {

    private BaseScreen owner;

    public ScreenPart() {
    }

    public ScreenPart(BaseScreen owner) {
        this.owner = owner;
    }

    public final void setOwner(BaseScreen owner) {
        this.owner = owner;
    }

    public final BaseScreen getOwner() {
        return owner;
    }

    /**
     * Null while no owner is set.
     */
    public final String getOwnerName() {
        return owner == null ? null : owner.getName();
    }

    public final String getOwnerTitle() {
        return owner == null ? null : owner.getTitle();
    }

    /**
     * Nothing of this base is stored; subclasses read their own fields after calling it.
     */
    public void readFrom(InputStream in) throws IOException {
    }

    public void writeTo(OutputStream out) throws IOException {
    }
}
