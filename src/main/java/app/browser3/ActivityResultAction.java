/*
 * Forwards an activity result (request code, result code, data intent) to the PromptFeature it is
 * invoked with, so a prompt waiting on another activity receives the answer; invoke always returns
 * null.
 */
package app.browser3;

import android.content.Intent;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

import app.function.ValueMapper;

import mozilla.components.feature.prompts.PromptFeature;

public final class ActivityResultAction implements ValueMapper
{
    public final Intent data;
    public final int requestCode;
    public final int resultCode;

    public ActivityResultAction(int i, int i2, Intent intent)
    {
        this.requestCode = i;
        this.resultCode = i2;
        this.data = intent;
    }

    @Override
    public final Object invoke(Object input)
    {
        // The input must be a PromptFeature; any other object throws ClassCastException.
        PromptFeature pf = (PromptFeature) input;

        boolean z = MozacBrowserFragment.fullScreenActive;
        pf.onActivityResult(this.requestCode, this.resultCode, this.data);
        return null;
    }
}
