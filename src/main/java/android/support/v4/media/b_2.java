package android.support.v4.media;

/**
 * Download state codes: the state is the stored STATUS plus one.
 */
public final class b_2 {

    /**
     * The state codes indexed by their stored STATUS value.
     */
    public static int[] _values() {
        int[] states = new int[14];
        for (int i = 0; i < states.length; i++) {
            states[i] = i + 1;
        }
        return states;
    }

    /**
     * The STATUS text stored for a state.
     */
    public static String k(int state) {
        return String.valueOf(state - 1);
    }

    public static String i(String a, String b, String c) {
        return a + b + c;
    }
}
