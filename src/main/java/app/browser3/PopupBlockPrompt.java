/*
 * Asks whether a page may open a new window. It builds a dialog showing the URL, a "Remember
 * choice for this link" checkbox, and Allow and Block buttons. Both button listeners receive the
 * checkbox, fragment, URL and the URL's domain; cancelling goes to DialogCancelListener.
 */
package app.browser3;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogHelper;
import app.util2.DownloadManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.tdmpro.R;

public final class PopupBlockPrompt implements Runnable
{
    /**
     * Supplies the browser fragment whose engine view context is used for every dialog view.
     */
    public final BrowserOwner owner;
    public final String url;

    public PopupBlockPrompt(BrowserOwner owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public final void run()
    {
        MozacBrowserFragment fragment = this.owner.getFragment();
        String url = this.url;

        boolean z = MozacBrowserFragment.fullScreenActive;
        fragment.getClass();
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(fragment.engineView.getContext());
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.BlockDomain);
        String domain;
        // If the domain cannot be extracted from the URL, the method returns and no dialog is
        // shown.
        try
        {
            domain = DownloadManager.getDomain(0, url);
        }
        catch(Exception e)
        {
            return;
        }

        // The message goes into a multi-line text view capped at five lines, so a long URL can be
        // cut off.
        String message = "The page is trying to open a new window. Do you want to continue?\n\n".concat(url);
        CheckBox buttonCheckbox = new CheckBox(fragment.engineView.getContext());
        buttonCheckbox.setPadding(10, 0, 10, 0);
        buttonCheckbox.setChecked(MozacBrowserFragment.fullScreenActive);
        LinearLayout customPanel = new LinearLayout(fragment.engineView.getContext());
        customPanel.setOrientation(LinearLayout.VERTICAL);
        if(message != null)
        {
            TextView msg = new TextView(fragment.engineView.getContext());
            msg.setPadding(20, 20, 20, 20);
            msg.setText(message);
            msg.setSingleLine(false);
            msg.setMaxLines(5);
            customPanel.addView(msg);
        }

        // A second row lays out the label and checkbox horizontally, right-aligned by gravity 5.
        LinearLayout linearLayout2 = new LinearLayout(fragment.engineView.getContext());
        linearLayout2.setGravity(5);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        TextView msg = new TextView(fragment.engineView.getContext());
        msg.setText("Remember choice for this link");
        msg.setPadding(20, 20, 20, 20);
        msg.setEnabled(true);
        msg.setVisibility(View.VISIBLE);
        linearLayout2.addView(msg);
        linearLayout2.addView(buttonCheckbox);
        customPanel.addView(linearLayout2);

        dialog.setView(customPanel);
        // Argument order differs between the two listeners: Allow gets url then domain, Block gets
        // domain then url.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Allow", new RememberAgentClickListener(buttonCheckbox, fragment, url, domain));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Block", new RememberChoiceClickListener(buttonCheckbox, fragment, domain, url));
        dialog.setOnCancelListener(new DialogCancelListener(fragment, dialog));
        // Dialog size is applied from the activity before showing, and tapping outside cancels.
        DialogHelper.applyDialogSize(fragment.getActivity(), dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
