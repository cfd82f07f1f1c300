/*
 * Runnable that performs one of three UI actions chosen by kind, casting its four constructor
 * objects differently per case. Kind 0 turns a WebView long-press hit test into a popup menu
 * anchored on the browser toolbar. Kind 1 either handles a download intent now or parks it on the
 * activity. Any other kind shows a confirmation dialog for a bulk history command. The objects are
 * untyped, so the caller must pass them in the order and types each case casts to.
 */
package app.browser3;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import app.browser.DialogCancelListener;
import app.config.AppConfig;
import app.dialog2.DialogHelper;
import app.prefs.FirstRunChecker;
import app.menu2.MenuCommand;
import app.receiver.ExternalOpener;
import app.settings.Settings2;
import app.ui.ClearAllClickListener;
import app.ui.DismissDialogClickListener;
import app.ui.DownloadPromptActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tbmozac.main.MozacBrowserFragment;
import com.soltevo.android.td.main.HistoryActivity;
import com.soltevo.android.tdmpro.R;

public final class BrowserAction implements Runnable
{
    public final Object extra;
    public final int kind;
    public final Object owner;
    public final Object result;
    public final Object view;

    /**
     * For kind 0 the objects are fragment, anchor view, hit test result and context menu. For kind
     * 1 they are activity, uri, extras bundle and title. Otherwise they are history activity,
     * message text, optional checkbox label and command.
     */
    public BrowserAction(Object owner, Object view, Object result, Object arg0, int kind)
    {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
        this.result = result;
        this.extra = arg0;
    }

    @Override
    public final void run()
    {
        switch(this.kind)
        {
            case 0:
                {
                    WebView.HitTestResult hitTestResult;
                    MozacBrowserFragment fragment = (MozacBrowserFragment) this.owner;
                    Object obj = this.view;
                    Object obj2 = this.result;
                    Object obj3 = this.extra;
                    View view = (View) obj;
                    hitTestResult = (WebView.HitTestResult) obj2;
                    ContextMenu contextMenu = (ContextMenu) obj3;

                    boolean z = MozacBrowserFragment.fullScreenActive;
                    final MenuBuilder menuBuilder = new MenuBuilder(fragment.getActivity());
                    MenuPopupHelper optionsMenu = new MenuPopupHelper(fragment.getActivity(), menuBuilder, view, false, androidx.transition.R.attr.popupMenuStyle, 0);
                    optionsMenu.setForceShowIcon(true);
                    // Cleared first so a link or image URL from a previous menu is never reused;
                    // the branches below set whichever one applies.
                    fragment.currentUrl = null;
                    fragment.pendingUrl = null;
                    // Types follow WebView.HitTestResult: 5 image, 8 image inside a link, 1 and 7
                    // links, 0 unknown, 9 editable text. Image types take the outer else branch,
                    // link types the inner else.
                    if(hitTestResult.getType() != 5 && hitTestResult.getType() != 8)
                    {
                        if(hitTestResult.getType() != 1 && hitTestResult.getType() != 7)
                        {
                            if(hitTestResult.getType() == 0 && (hitTestResult.getType() == 7 || hitTestResult.getType() == 8))
                            {
                                menuBuilder.add(0, 8, 0, fragment.getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);
                            }
                        }
                        else
                        {
                            // For a plain link the extra is the link URL, kept in currentUrl for
                            // the menu actions.
                            fragment.currentUrl = hitTestResult.getExtra();
                            menuBuilder.add(0, 1, 0, fragment.getString(R.string.SaveLinkAs)).setIcon(R.drawable.ic_save_file3);
                            if(hitTestResult.getType() == 7 || hitTestResult.getType() == 8)
                            {
                                menuBuilder.add(0, 8, 0, fragment.getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);
                            }
                            menuBuilder.add(0, 2, 0, fragment.getString(R.string.openLinkInNewWindow)).setIcon(R.drawable.ic_menu_add);
                        }
                    }
                    else
                    {
                        // For image types the extra is the image source, so it goes to pendingUrl.
                        fragment.pendingUrl = hitTestResult.getExtra();
                        // With type 8 the extra holds the image rather than the link, so the link
                        // href is requested from the WebView separately through
                        // RequestLinkHrefTask.
                        if(hitTestResult.getType() == 8 && fragment.getActivity() != null)
                        {
                            menuBuilder.add(0, 1, 0, fragment.getString(R.string.SaveLinkAs)).setIcon(R.drawable.ic_save_file3);
                            fragment.getActivity().runOnUiThread(new RequestLinkHrefTask(fragment));
                        }
                        menuBuilder.add(0, 0, 0, fragment.getString(R.string.saveImage)).setIcon(R.drawable.ic_save_file3);
                        // Example: long-pressing a linked image (type 8) adds several items in
                        // this order. They are save link, save image, get files (only when
                        // downloads are enabled), open link, open image, share link and share
                        // image link. The bookmark and block items below then follow for both the
                        // link and the image.
                        if(AppConfig.hasDownloads && (hitTestResult.getType() == 7 || hitTestResult.getType() == 8))
                        {
                            menuBuilder.add(0, 8, 0, fragment.getString(R.string.getFilesFromLink)).setIcon(R.drawable.ic_menu_getall);
                        }
                        if(hitTestResult.getType() == 8)
                        {
                            menuBuilder.add(0, 2, 0, fragment.getString(R.string.openLinkInNewWindow)).setIcon(R.drawable.ic_menu_add);
                        }
                        menuBuilder.add(0, 9, 0, fragment.getString(R.string.openLinkInNewWindow) + " (" + fragment.getString(R.string.Image) + ")").setIcon(R.drawable.ic_menu_add);
                        if(hitTestResult.getType() == 8)
                        {
                            menuBuilder.add(0, 4, 0, fragment.getString(R.string.shareLink)).setIcon(R.drawable.ic_menu_share);
                        }
                        menuBuilder.add(0, 5, 0, fragment.getString(R.string.shareImageLink)).setIcon(R.drawable.ic_menu_share);
                    }
                    // Item ids added here are what BrowserMenuCallback receives when an entry is
                    // chosen; 6 and 12 act on links, 7 and 13 on images.
                    if(hitTestResult.getType() == 7 || hitTestResult.getType() == 8)
                    {
                        menuBuilder.add(0, 6, 0, fragment.getString(R.string.addLinksToBookmarks)).setIcon(R.drawable.ic_menu_bookmarks_add2);
                    }
                    if(hitTestResult.getType() == 8 || hitTestResult.getType() == 5)
                    {
                        menuBuilder.add(0, 7, 0, fragment.getString(R.string.addImageToBookmarks)).setIcon(R.drawable.ic_menu_bookmarks_add2);
                    }
                    if(hitTestResult.getType() == 7 || hitTestResult.getType() == 8)
                    {
                        menuBuilder.add(0, 12, 0, fragment.getString(R.string.BlockLink)).setIcon(R.drawable.ic_menu_block2);
                    }
                    if(hitTestResult.getType() == 8 || hitTestResult.getType() == 5)
                    {
                        menuBuilder.add(0, 13, 0, fragment.getString(R.string.BlockImage)).setIcon(R.drawable.ic_menu_block2);
                    }
                    // Editable text gets no link or image entries and calls ExternalOpener
                    // instead, while the popup below is still built and shown.
                    if(hitTestResult.getType() == 9)
                    {
                        ExternalOpener.openExternal(fragment.getActivity());
                    }
                    else
                    {
                        hitTestResult.getType();
                    }
                    menuBuilder.setCallback(new BrowserMenuCallback(fragment));
                    fragment.getActivity().findViewById(R.id.context_menu_anchor);
                    // The popup is anchored to the browser toolbar, with gravity 5 (Gravity.RIGHT)
                    // aligning it to the right edge.
                    optionsMenu.setAnchorView(fragment.browserToolbar);
                    optionsMenu.setGravity(5);
                    // Showing is posted to the UI thread. Clearing the system context menu leaves
                    // it empty, so only this popup carries the items.
                    fragment.getActivity().runOnUiThread(new PopupShowTask(optionsMenu));
                    contextMenu.clear();

                }
                break;

            case 1:
                {
                    boolean fullScreenActive = false;
                    DownloadPromptActivity activity = (DownloadPromptActivity) this.owner;
                    Uri uri = (Uri) this.view;
                    Bundle bundle = (Bundle) this.result;
                    String str = (String) this.extra;
                    int type = DownloadPromptActivity.PromptDialog.DEFAULT_MODE;
                    // The result of checkVersion decides the path. False handles the intent at
                    // once with the last used directory; true stores uri, extras and title in the
                    // activity's pending fields instead.
                    fullScreenActive = FirstRunChecker.checkVersion(activity.hostActivity, "v1.4");
                    String lastDir = Settings2.getLastDir();
                    if(!fullScreenActive)
                    {
                        activity.handleIncomingIntent(uri, bundle, lastDir);
                    }
                    else
                    {
                        activity.pendingUri = uri;
                        activity.pendingExtras = bundle;
                        activity.pendingTitle = str;
                    }

                }
                break;

            default:
                {
                    AlertDialog dialog;
                    HistoryActivity activity = (HistoryActivity) this.owner;
                    String text = (String) this.view;
                    String text2 = (String) this.result;
                    MenuCommand command = (MenuCommand) this.extra;
                    boolean z = HistoryActivity.needsRefresh;
                    activity.getClass();
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity.hostActivity);
                    dialog = builder.create();
                    dialog.setTitle(activity.getString(R.string.action));
                    // The message ends with the current number of adapter items; text "Delete"
                    // with 42 items gives "Delete: 42".
                    dialog.setMessage(text + ": " + activity.adapter.items.size());
                    CheckBox buttonCheckbox = new CheckBox(activity.hostActivity);
                    buttonCheckbox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    LinearLayout customPanel = new LinearLayout(activity.hostActivity);
                    customPanel.setOrientation(LinearLayout.VERTICAL);
                    // The checkbox is always created and passed to the yes listener, but it is
                    // only added to the dialog when a label is given.
                    if(text2 != null)
                    {
                        buttonCheckbox.setText(text2);
                        buttonCheckbox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        customPanel.setPadding(10, 10, 50, 10);
                        customPanel.addView(buttonCheckbox);
                    }

                    dialog.setView(customPanel);
                    // The yes button runs the command through ClearAllClickListener, which also
                    // receives the checkbox; the cancel button just dismisses.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.hostActivity.getString(R.string.yes), new ClearAllClickListener(activity, command, buttonCheckbox));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.hostActivity.getString(R.string.cancel), new DismissDialogClickListener(dialog));
                    dialog.setOnCancelListener(new DialogCancelListener(dialog, 3));
                    // Sizing is applied before showing, and tapping outside cancels the dialog
                    // through the cancel listener.
                    DialogHelper.applyDialogSize(activity.hostActivity, dialog);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                }
                break;

        }
    }
}
