/**
 * Declares no members of its own beyond the Persistable contract.
 */
public interface ScreenMarker extends Persistable {

}
