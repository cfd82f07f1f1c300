/*
 * Routes a check-box change by kind: kind 1 passes the new checked state to the prompt dialog's
 * activity through onPromptShown, and any other kind does nothing.
 */
package com.google.android.material.chip;

import android.widget.CompoundButton;

import app.ui.DownloadPromptActivity;

/**
 * Check-box listeners; kind 1 is the download prompt's "don't show again" box.
 */
public final class a_2 implements CompoundButton.OnCheckedChangeListener {
    public final Object owner;
    public final int kind;

    public a_2(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 1:
                ((DownloadPromptActivity.PromptDialog) owner).activity.onPromptShown(checked);
                break;
        }
    }
}
