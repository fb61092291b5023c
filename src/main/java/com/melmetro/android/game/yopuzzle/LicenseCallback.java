/*
 * Records license check results. allow resets the failed-start counter and stamps the verification
 * time in LicenseStore. dontAllow counts failures and escalates past set limits, and
 * applicationError reports at once.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.melmetro.android.game.yopuzzle.license.LicenseStore;

public class LicenseCallback implements LicenseCheckerCallback
{
	/**
	 * The state is 0 when allowed, 2 when denied, 1 when denied past the grace limits and 3 on an
	 * application error.
	 */
	public int onLicensedState = 0;
	public int lastResponse = 0;
	private LicenseStore store;
	private final Handler handler;
	
	public LicenseCallback(Context c, Handler h)
	{
		store = new LicenseStore(c);
		handler = h;
	}
	
	@Override
	public void allow(int response)
	{
		lastResponse = response;
		onLicensedState = 0;
		
		store.setLastVerified(System.currentTimeMillis());
		store.setStartupCount(0);
		store.save();
	}
	
	@Override
	public void dontAllow(int response)
	{
		lastResponse = response;
		onLicensedState = 2;
		
		long lastVerified = store.getLastVerified();
		int startCount = store.getStartupCount();
		startCount++;
		
		store.setStartupCount(startCount);
		store.save();
		
		// If the license was never verified, the fourth denied start sends message 13.
		if(lastVerified <= 0L)
		{
			if(startCount > 3)
			{
				handler.sendEmptyMessage(13);
			}
		}
		else
		{
			// If it was verified before, more than 20 denied starts or more than two days
			// (172,800,000 ms) since success sends message 14.
			if(startCount > 20 || ((System.currentTimeMillis() - lastVerified) > (1000 * 60 * 60 * 24 * 2)))
			{
				onLicensedState = 1;
				handler.sendEmptyMessage(14);
			}
		}
	}
	
	@Override
	public void applicationError(int response)
	{
		lastResponse = response;
		onLicensedState = 3;
		
		handler.sendEmptyMessage(13);
	}
}
