/*
 * Ties the base directory file manager screen to this activity. onCreate binds the activity field
 * and applies the app theme before the base onCreate runs, so the base finds both in place.
 */
package com.soltevo.android.tdmpro;

import android.os.Bundle;

import app.common.core.activities.theme.ThemeUtils;
import app.common.core.files.BaseDirectoryFileManagerActivity;

public class TDMProDirectoryFileManagerActivity extends BaseDirectoryFileManagerActivity
{

    @Override
    public void bindActivity() {
        activity = TDMProDirectoryFileManagerActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        bindActivity();
        ThemeUtils.apply(activity, false);
        super.onCreate(savedInstanceState);
    }
}
