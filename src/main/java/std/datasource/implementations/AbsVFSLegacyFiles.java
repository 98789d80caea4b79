/*
 * Declares an empty package-private class with no fields or methods.
 */
package std.datasource.implementations;

class AbsVFSLegacyFiles {}
