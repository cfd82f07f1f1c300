/*
 * Shows a two-step sort picker for HistoryActivity: a first dialog lists the supplied sort
 * options, and choosing one opens a second dialog that offers ascending or descending order. The
 * index of the chosen option travels to SettingToggleListener, which applies the order and
 * re-sorts. Both dialogs are sized by DialogHelper before they are shown, and the first is
 * cancelled once the second is up.
 */
package com.soltevo.android.td.main;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.soltevo.android.tdmpro.R;

import java.util.ArrayList;

public final class SortOptionsDialog
		implements Runnable
{

	public final void run()
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mainActivity.hostActivity);
		builder.setTitle(mainActivity.hostActivity.getString(R.string.sort_by));
		DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item)
			{
				HistoryActivity activity = mainActivity;
				// second step: choose ascending or descending order
				ArrayList<CharSequence> orders = new ArrayList<>();
				orders.add(activity.hostActivity.getString(R.string.ascending));
				orders.add(activity.hostActivity.getString(R.string.descending));
				CharSequence[] orderOptions = orders.toArray(new CharSequence[orders.size()]);
				MaterialAlertDialogBuilder orderBuilder = new MaterialAlertDialogBuilder(activity.hostActivity);
				orderBuilder.setTitle(activity.hostActivity.getString(R.string.order_by));
				// Ascending is preselected at index 0, and the listener receives item, the
				// position picked in the first dialog.
				orderBuilder.setSingleChoiceItems(orderOptions, 0, new SettingToggleListener(activity, item, sortListener));
				AlertDialog orderDialog = orderBuilder.create();
				DialogHelper.applyDialogSize(activity.hostActivity, orderDialog);
				orderDialog.show();
				// Cancelled only after the second dialog is shown, so one dialog stays on screen
				// throughout.
				dialog.cancel();
			}
		};
		int selectedIndex = 0;
		// The first option starts checked, and tapping any option calls the listener straight
		// away, with no confirm button.
		builder.setSingleChoiceItems(sortOptions, selectedIndex, onclicklistener);

		AlertDialog dialog = builder.create();
		DialogHelper.applyDialogSize(mainActivity.hostActivity, dialog);
		dialog.show();
	}

	public final HistoryActivity mainActivity;
	public final CharSequence sortOptions[];
	public final HistoryActivity.FileCategory sortListener;
	public SortOptionsDialog(HistoryActivity activity, CharSequence acharsequence[], HistoryActivity.FileCategory FileCategory)
	{
		mainActivity = activity;
		sortOptions = acharsequence;
		sortListener = FileCategory;
	}
}
