/*
 * Copies the given text to the system clipboard service as plain text with an empty label. The
 * fragment must still be attached, because its activity supplies the context.
 */
package app.browser3;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.soltevo.android.tbmozac.main.MozacBrowserFragment;

public final class CopyToClipboardTask implements Runnable
{
    public final MozacBrowserFragment fragment;
    public final String text;

    public CopyToClipboardTask(MozacBrowserFragment fragment, String text)
    {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public final void run()
    {
        ((ClipboardManager) this.fragment.getActivity().getApplicationContext().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("", this.text));
    }
}
