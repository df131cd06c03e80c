/*
 * Lists nine image filters, each flagged premium or not, and maps them to and from
 * RealTimesFilterProxy values of the same names. Both mappings fall back to ORIGINAL, so a new
 * constant needs a case in each switch to map to itself.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;

public enum RealTimesFilter 
{
	ORIGINAL(false),
	SEPIA(false),
	SURREAL(false),
	BLACK_AND_WHITE(true),
	NIGHT_FALL(true),
	VIBRANT(true),
	POSTER(true),
	AVANTGARDE(true),
	AZURE(true);
	
	/**
	 * True for BLACK_AND_WHITE and the five constants after it; false for ORIGINAL, SEPIA and
	 * SURREAL.
	 */
	private boolean mIsPremium;
	
	private RealTimesFilter(boolean mIsPremium) 
	{
		this.mIsPremium = mIsPremium;
	}

	public final boolean isAvailable()
	{
		// Non-premium filters return false whatever the configuration; premium filters return the
		// configuration's isPremiumEnforced value.
		return mIsPremium && ConfigManager2.getConfig().isPremiumEnforced();
	}

	public final RealTimesFilterProxy toProxy()
	{
		RealTimesFilterProxy proxy;

		switch (this) {
		case AVANTGARDE:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AVANTGARDE);
			break;
		case AZURE:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AZURE);
			break;
		case BLACK_AND_WHITE:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.BLACK_AND_WHITE);
			break;
		case NIGHT_FALL:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NIGHT_FALL);
			break;
		case POSTER:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.POSTER);
			break;
		case SEPIA:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SEPIA);
			break;
		case SURREAL:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SURREAL);
			break;
		case VIBRANT:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.VIBRANT);
			break;
		// Only ORIGINAL reaches the default branch.
		default:
			proxy = new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
			break;
		}

		return proxy;
	}

	public static RealTimesFilter fromProxy(RealTimesFilterProxy proxy)
	{
		RealTimesFilter filter;
		// A null proxy is treated as ORIGINAL.
		if (proxy == null)
		{
			filter = RealTimesFilter.ORIGINAL;
		} else {

			switch(proxy.getValue())
			{
				case AVANTGARDE:
					filter = RealTimesFilter.AVANTGARDE;
					break;
				case AZURE:
					filter = RealTimesFilter.AZURE;
					break;
				case BLACK_AND_WHITE:
					filter = RealTimesFilter.BLACK_AND_WHITE;
					break;
				case NIGHT_FALL:
					filter = RealTimesFilter.NIGHT_FALL;
					break;
				case POSTER:
					filter = RealTimesFilter.POSTER;
					break;
				case SEPIA:
					filter = RealTimesFilter.SEPIA;
					break;
				case SURREAL:
					filter = RealTimesFilter.SURREAL;
					break;
				case VIBRANT:
					filter = RealTimesFilter.VIBRANT;
					break;
				// Proxy values without a matching case also become ORIGINAL.
				default:
					filter = RealTimesFilter.ORIGINAL;
					break;
			}

		}

		return filter;
	}

}
