/**
 * Lets callers switch an implementing object between its active and inactive states.
 */
public interface Activatable {
  void setActive(boolean active);
}
