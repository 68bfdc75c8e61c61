/**
 * Compares two strings and returns an int by which callers order them.
 */
public interface StringComparator {
  int compare(String a, String b);
}
