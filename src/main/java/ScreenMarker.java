/**
 * Declares no members of its own beyond the Persistable2 contract.
 */
public interface ScreenMarker extends Persistable2 {

}
