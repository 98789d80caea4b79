/*
 * Narrows a long to an int after a range check, with one variant throwing an unchecked and one a
 * checked overflow exception.
 */
package std;

class LangCasts {

    /**
     * Example: 2147483648L exceeds Integer.MAX_VALUE and throws OverflowException, while -5L
     * returns -5 unchanged.
     */
    public static int castInt(final long l) throws OverflowException {
        if ((l > Integer.MAX_VALUE) || (l < Integer.MIN_VALUE)) {
            throw new OverflowException();
        }
        @SuppressWarnings("cast")
        final int i = (int) l;
        return i;
    }

    public static class OverflowException extends RuntimeException {}

    /**
     * Same bounds as castInt, but callers must declare or handle the checked exception.
     */
    public static int checkedCastInt(final long l) throws CheckedOverflowException {
        if ((l > Integer.MAX_VALUE) || (l < Integer.MIN_VALUE)) {
            throw new CheckedOverflowException();
        }
        @SuppressWarnings("cast")
        final int i = (int) l;
        return i;
    }

    public static class CheckedOverflowException extends Exception {}

}
