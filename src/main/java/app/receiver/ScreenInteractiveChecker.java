/*
 * Answers ScreenState by calling the PowerManager check in ScreenStateReceiver with the
 * OkyApplication.instance application object.
 */
package app.receiver;

import com.soltevo.android.utils.activity.OkyApplication;

import platform.ScreenState;

public final class ScreenInteractiveChecker implements ScreenState {

	@Override
	public final boolean isScreenInteractive() {
		return ScreenStateReceiver.isScreenInteractive(OkyApplication.instance);
	}
}
