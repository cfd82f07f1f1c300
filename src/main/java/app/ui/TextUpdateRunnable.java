/*
 * Applies a string to the download prompt by action code. Code 0 refreshes the file name and saves
 * the text as the last directory, 2 sets the size text, and 1 or any other code sets the network
 * text.
 */
package app.ui;

import app.settings.Settings2;

public final class TextUpdateRunnable implements Runnable {

    public final int action;
    public final DownloadPromptActivity fragment;
    public final String text;

    public TextUpdateRunnable(DownloadPromptActivity fragment, String text, int action) {
        this.action = action;
        this.fragment=fragment;
        this.text=text;
    }

    @Override
    public final void run() {
        switch (action){
            case 0:
                fragment.updateFileName(true);
                Settings2.setLastDir(text);
                break;
            case 1:
                fragment.networkText.setText(text);
                break;
            case 2:
                fragment.sizeText.setText(text);
                break;
            default:
                fragment.networkText.setText(text);
                break;
        }
    }
}
