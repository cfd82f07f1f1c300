/*
 * Runnable that does nothing but call Settings2.setBatteryOptimizationRemembered when run.
 */
package app.ui2;

import app.settings.Settings2;

public final class RememberBatteryOptimizationTask implements Runnable {
    @Override
    public final void run() {
        Settings2.setBatteryOptimizationRemembered();
    }
}
