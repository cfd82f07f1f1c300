// Stand-in for Google Mobile Ads: there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
	/**
	 * Does nothing, where the real call starts the ads SDK.
	 */
	public static void initialize(Context context)
	{
	}
}
