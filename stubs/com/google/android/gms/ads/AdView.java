// Stand-in for Google Mobile Ads (not served by any registry here): a banner view that fetches
// nothing; it takes its ad size, as a banner does, and shows as a plain grey box.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(0xFFE0E0E0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
				resolveSize(Math.round(adSize.height * density), heightMeasureSpec));
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/** No ad service is reached: nothing is loaded and the listener is not called. */
	public void loadAd(AdRequest request)
	{
	}

	/**
	 * Empty here; the real banner pauses, resumes and frees its web view.
	 */
	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}
}
