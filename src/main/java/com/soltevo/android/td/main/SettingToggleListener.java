/*
 * Handles the second step of the sort dialog. The chosen ascending or descending order is stored
 * as a flag on DownloadComparator for the sort key picked in the first step, and then the list is
 * re-sorted and the dialog closed.
 */
package com.soltevo.android.td.main;

import android.content.DialogInterface;

import app.download.DownloadComparator;

public final class SettingToggleListener implements DialogInterface.OnClickListener
{
	public final HistoryActivity settingsActivity;
	public final int settingIndex;

	public SettingToggleListener(HistoryActivity activity, int i, HistoryActivity.FileCategory category)
	{
		settingsActivity = activity;
		settingIndex = i;
	}

	// Callback fired after  Sort Order is chosen
	public void onClick(DialogInterface dialoginterface, int scheme)
	{
		// Choice 0 is the ascending entry and choice 1 the descending one, in the order
		// SortOptionsDialog lists them; any other value keeps the earlier isFirstLoad.
		switch (scheme)
        {
            case 1:
                settingsActivity.isFirstLoad = false;
                break;
            case 0:
                settingsActivity.isFirstLoad = true;
                break;
        }
		boolean syncOrder = settingsActivity.isFirstLoad;
		// settingIndex is the position chosen in the first dialog; for example, 2 sets
		// ascendingPath and sorts with sortBySize. An index above 3 changes nothing, but the
		// dialog still closes.
		switch (settingIndex)
		{
			case 0:
                DownloadComparator.ascendingFileName = syncOrder;

                settingsActivity.sortItems(settingsActivity.sortByDate);
				break;
			case 1:
                DownloadComparator.ascendingName = syncOrder;
				settingsActivity.sortItems(settingsActivity.sortByName);
				break;
			case 2:
                DownloadComparator.ascendingPath = syncOrder;
				settingsActivity.sortItems(settingsActivity.sortBySize);
				break;
			case 3:
                DownloadComparator.ascendingSize = syncOrder;
				settingsActivity.sortItems(settingsActivity.sortByType);
				break;
		}
		dialoginterface.cancel();
	}
}
