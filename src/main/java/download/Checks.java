package download;

/**
 * Argument checks shared by the number parsers.
 */
public class Checks {

    /**
     * Returns the radix when it lies in Character.MIN_RADIX..Character.MAX_RADIX, else throws.
     */
    public static int checkRadix(int radix) {
        // Both bounds are inclusive: 2 and 36 pass, while 1 or 37 throws.
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }
}
