/*
 * Runs one of three prompt-dialog actions chosen by type. Type 0 refreshes the file name, 1 opens
 * the download folder picker, and any other value handles the chunk setting.
 */
package app.ui;

import app.ui2.FileActions;
import player.PlayerAdapter;
import app.prefs.PreferenceReader;
import app.settings.Settings2;

public final class ChunkSettingsRunnable implements Runnable {
    public final DownloadPromptActivity.PromptDialog owner;
    public ChunkSettingsRunnable(DownloadPromptActivity.PromptDialog owner, int type) { this.type = type;
this.owner = owner; }
    @Override public final void run() { switch (type) { case 0:  { owner.outer.updateFileName(false);
                break; }
            case 1:  {
                FileActions.chooseDownloadFolder(owner.outer, null);
                break; }
            default:  {
                // The firstNumChunks flag is cleared and committed only the first time. The
                // download info is then handed to the UI thread together with a ResultConsumer of
                // kind 0.
                PreferenceReader p = (PreferenceReader) Settings2.settings; if(p.getBoolean("firstNumChunks", true)) { p = (PreferenceReader) Settings2.settings; p.editor.putBoolean("firstNumChunks", false); p = (PreferenceReader) Settings2.settings; p.commit(); }
                DownloadPromptActivity tmp = owner.outer; FileActions.postToUiThread(tmp.activity, new PlayerAdapter(tmp.downloadInfo), new ResultConsumer(tmp, 0)); } } }
    public final int type;
}
