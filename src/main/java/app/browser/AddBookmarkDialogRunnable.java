/*
 * Builds and shows a Material dialog where the user edits text before an entry is saved by
 * AddSiteListener. run picks the title, icon and starting text from mode, isBlank and the captured
 * strings. It then wraps an EditText in a RelativeLayout and attaches the buttons: OK hands the
 * field, mode, favorites store, title, URL, isBlank and starting text to AddSiteListener, and
 * Cancel dismisses through DialogDismissClickListener action 0. The dialog is created and shown
 * inside run, so run must execute on the main thread.
 */
package app.browser;

import android.text.InputType;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.menu.BaseActivity;
import app.store.FavoritesDb;
import app.util2.DownloadManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

    public final class AddBookmarkDialogRunnable implements Runnable {
        public final BaseActivity context;
        public final String title;
        /**
         * Modes 2 and 3 switch to domain entry (2 sets the block title and icon, 3 sets "Allow
         * Site"). Any other mode shows defaultText with the add-bookmark title.
         */
        public final int mode;
        /**
         * Only read in modes 2 and 3: when true, title is used unchanged as the starting text
         * instead of going through getDomain.
         */
        public final boolean isBlank;
        public final String defaultText;
        public final String url;

        public AddBookmarkDialogRunnable(BaseActivity baseActivity, String str, int i, boolean z, String str2, String str3) {
            this.context = baseActivity;
            this.title = str;
            this.mode = i;
            this.isBlank = z;
            this.defaultText = str2;
            this.url = str3;
        }

        @Override // java.lang.Runnable
        public final void run() {
            String text;
            String str = this.title;
            int i = this.mode;
            boolean z = this.isBlank;
            String str2 = this.url;
            BaseActivity baseActivity = this.context;
            FavoritesDb favoritesDb = FavoritesDb.getInstance(baseActivity);
            AlertDialog create = new MaterialAlertDialogBuilder(baseActivity).create();
            create.setIcon(R.drawable.ic_menu_bookmarks_add2);
            create.setTitle(baseActivity.getString(R.string.addBookmarkName));
            // Example: mode 3 with isBlank true sets the title "Allow Site" and uses title as the
            // text. Mode 0 keeps the add-bookmark title and uses defaultText.
            if (i != 2 && i != 3) {
                text = this.defaultText;
            } else {
                if (i == 3) {
                    create.setTitle("Allow Site");
                } else if (i == 2) {
                    create.setTitle(baseActivity.getString(R.string.BlockDomain));
                    create.setIcon(R.drawable.ic_menu_block2);
                }
                if (!z) {
                    try {
                        // getDomain may throw on input it cannot handle. The catch falls back to
                        // the raw title so the dialog still opens with something to edit.
                        text = DownloadManager.getDomain(0, str);
                    } catch (Exception unused) {
                        text = str;
                    }
                } else {
                    text = str;
                }
            }
            // Null becomes the empty string, so neither setText nor AddSiteListener ever gets a
            // null starting text.
            String entryText = text == null ? "" : text;
            RelativeLayout relativeLayout = new RelativeLayout(baseActivity);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitting the
            // text. The margins below are in pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
            layoutParams.leftMargin = 48;
            layoutParams.rightMargin = 48;
            EditText editText = new EditText(baseActivity);
            // Text without suggestions, which keeps auto-correct from altering URLs.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setText(entryText);
            editText.setEnabled(true);
            // 0 is View.VISIBLE.
            editText.setVisibility(0);
            // Multi-line input lets long URLs wrap instead of scrolling sideways.
            editText.setSingleLine(false);
            relativeLayout.addView(editText, layoutParams);
            create.setView(relativeLayout);
            // -1 is BUTTON_POSITIVE. The listener gets both the live EditText and the starting
            // text entryText.
            create.setButton(-1, baseActivity.getString(R.string.ok), new AddSiteListener(baseActivity, i, favoritesDb, str, editText, str2, z, entryText));
            // -2 is BUTTON_NEGATIVE. Action 0 dismisses this dialog without a null check, so
            // create must be non-null here.
            create.setButton(-2, baseActivity.getString(R.string.cancel), new DialogDismissClickListener(create, 0));
            create.show();
        }
    }
