/*
 * Refreshes the history list's adapter and scrolls both the list view and the grid view back to
 * the first item; each step is skipped when its adapter or view is null.
 */
package com.soltevo.android.td.main;

import android.widget.GridView;
import android.widget.ListView;

import app.downloads.FileListAdapter;

public final class ListResetTask
		implements Runnable
{

	public final void run()
	{
		FileListAdapter adapter = mainActivity.adapter;

		if (adapter != null)
			adapter.notifyDataSetChanged();
		ListView listView = mainActivity.listView;
		if (listView != null)
			listView.setSelection(0);
		GridView gridView = mainActivity.gridView;
		if (gridView != null)
			gridView.setSelection(0);
	}

	public final HistoryActivity mainActivity;

	public ListResetTask(HistoryActivity mainActivity1)
	{
		mainActivity = mainActivity1;
	}
}
