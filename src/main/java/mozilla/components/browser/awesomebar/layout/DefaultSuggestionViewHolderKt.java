/*
 * Holds a mutable text length limit, 250 by default, read and changed through a static getter and
 * setter.
 */
package mozilla.components.browser.awesomebar.layout;

import androidx.annotation.VisibleForTesting;

public final class DefaultSuggestionViewHolderKt {
    private static int MAX_TEXT_LENGTH = 250;

    @VisibleForTesting
    public static void MAX_TEXT_LENGTH$annotations() {
    }

    public static final int getMAX_TEXT_LENGTH() {
        return MAX_TEXT_LENGTH;
    }

    /**
     * Accepts any int without checks, and later getter calls return it.
     */
    public static final void setMAX_TEXT_LENGTH(int value) {
        MAX_TEXT_LENGTH = value;
    }
}
