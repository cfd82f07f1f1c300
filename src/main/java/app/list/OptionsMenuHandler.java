package app.list;

/**
 * The screen whose options menu follows the selection of a FileResultAdapter.
 */
public interface OptionsMenuHandler {
    /**
     * Same name as the AppCompatActivity method, so such an activity meets this without extra
     * code.
     */
    void supportInvalidateOptionsMenu();
}
