package com.soltevo.android.td.lib;

/**
 * Receiver of a TDTasker's progress; the tasker only holds it, so it declares nothing yet.
 */
public interface ProgressListener
{
}
