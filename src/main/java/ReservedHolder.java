/**
 * Declares a package-private final class with no fields or methods, so instances carry no state.
 */
final class ReservedHolder {

}
