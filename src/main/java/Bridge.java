/**
 * Declares an empty package-private final class with no members.
 */
final class Bridge {
}
