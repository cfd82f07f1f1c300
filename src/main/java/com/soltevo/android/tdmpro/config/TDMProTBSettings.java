/*
 * Reuses all TDMProSettings behaviour unchanged under its own activity class.
 */
package com.soltevo.android.tdmpro.config;

public class TDMProTBSettings  extends TDMProSettings
{
}
