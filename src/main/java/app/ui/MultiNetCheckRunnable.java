/*
 * Checks whether enough network interfaces exist for multi-network use, then opens the network
 * dialog on the UI thread. With fewer than two interfaces, a notEnoughMultiNet message is posted
 * first, but the dialog still opens. Its result goes to a ResultConsumer of kind 2.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import com.soltevo.android.tdmpro.R;

import app.connectivity.NetworkInterfaces;
import app.ui2.NetworkDialog;
import app.thread.MainThread;

public final class MultiNetCheckRunnable implements Runnable {
    public final NetworkSettingsFragment fragment;
    public MultiNetCheckRunnable(NetworkSettingsFragment fragment) { this.fragment = fragment; }
    @Override public final void run() { int count = NetworkInterfaces.listInterfaces().size(); if(count < 2) { AppCompatActivity activity = fragment.getSettingsActivity(); String message = activity.getResources().getString(R.string.notEnoughMultiNet); MainThread.post2(new androidx.browser.trusted.d_2(activity, message, 15)); }
         fragment.getSettingsActivity().runOnUiThread(new Runnable() { @Override public final void run() { NetworkDialog.create(fragment.getSettingsActivity(), new ResultConsumer(MultiNetCheckRunnable.this, 2)); } } ); }
}
