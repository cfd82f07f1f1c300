/*
 * Runs on BaseActivity's executor for the License item (41): calls Eula.loadEulaText, then
 * EulaLoader.showEula with the activity's getMainHandler() result.
 */
package app.menu;

import eula.Eula;
import license.EulaLoader;

public final class RefreshTask implements Runnable {
    public final BaseActivity owner;

    public RefreshTask(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Eula.loadEulaText(this.owner.hostActivity);
        EulaLoader.showEula(this.owner.hostActivity, this.owner.getMainHandler(), false);
    }
}
