/*
 * Declares an alarm receiver that takes all its behaviour from AlarmReceiver, adding nothing.
 */
package com.soltevo.android.tdmpro.receiver;

import receivers.AlarmReceiver;

public class TDMServiceAlarmReceiver extends AlarmReceiver {
}
