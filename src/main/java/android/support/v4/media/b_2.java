package android.support.v4.media;

/**
 * Download state codes: the state is the stored STATUS plus one.
 */
public final class b_2 {

    /**
     * The state codes indexed by their stored STATUS value.
     */
    public static int[] _values() {
        // STATUS i maps to state i + 1: STATUS 0 gives 1 ("NEW" in StringHelper) and STATUS 13
        // gives 14.
        int[] states = new int[14];
        for (int i = 0; i < states.length; i++) {
            states[i] = i + 1;
        }
        return states;
    }

    /**
     * The codes of the page context menu's actions indexed by menu item id (0 save image ... 13
     * block image); app.menu.MenuActionMapper turns a code back into the action's position.
     */
    public static int[] _values$1() {
        int[] actions = new int[14];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = i + 1;
        }
        return actions;
    }

    /**
     * The STATUS text stored for a state.
     */
    public static String k(int state) {
        // This is the inverse of _values: state 5 is stored as "4". A state of 0 or below gives
        // negative text.
        return String.valueOf(state - 1);
    }

    public static String i(String a, String b, String c) {
        return a + b + c;
    }

    /** A builder that starts with a then b, for the caller to append to. */
    public static StringBuilder f(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    /**
     * The name of a search engine by its searchEnginePref index, as the settings list shows it.
     */
    public static String j(int index) {
        String[] names = com.soltevo.android.utils.activity.OkyApplication.instance.getResources()
                .getStringArray(com.soltevo.android.tdmpro.R.array.listSearchEngineArray);
        // index must be within the array's length, or the lookup throws.
        return names[index];
    }
}
