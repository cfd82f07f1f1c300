/*
 * Parameterless callback that returns to the browser by calling the tabs fragment's
 * replaceWithBrowser, then returns null. Both variants do the same; variant 0 is given to
 * TabsFeature and variant 1 to the toolbar's close action.
 */
package app.browser3;

import app.function.Observable;

public final class TabsFragmentCallback implements Observable
{
    /**
     * Only tells the two call sites apart; every value leads to the same call.
     */
    public final int variant;
    public final TabsFragment fragment;

    public TabsFragmentCallback(TabsFragment fragment, int variant)
    {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke()
    {
        int i = TabsFragment.DEFAULT_TYPE;

        switch(variant)
        {
            case 0:
                {
                    fragment.replaceWithBrowser();

                }
                break;

            default:
                {
                    fragment.replaceWithBrowser();

                }
                break;

        }
        return null;
    }
}
