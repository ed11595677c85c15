package app.uuid;

/**
 * Common base of the uuid helper classes; holds nothing yet.
 */
abstract class UuidBase {
}
