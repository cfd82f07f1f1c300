package app.menu;

/**
 * Maps the page context menu's action codes (android.support.v4.media.b_2._values$1(), indexed by
 * the menu item id) to the action's position, which the menu callback switches on.
 */
public final class MenuActionMapper {

    private MenuActionMapper() {
    }

    /** Codes start at 1, positions at 0: code 1 is action 0 (save image), code 14 action 13 (block image). */
    public static int ordinal(int actionCode) {
        // No range check: code 0 gives -1, which is no position.
        return actionCode - 1;
    }
}
