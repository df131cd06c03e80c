package com.altarel.IMP.device.cloud;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the device's contacts and runs its listener (on the main thread) on every change.
 */
public class AddressBookContentObserver extends ContentObserver
{
	private volatile Runnable onChangeListener;

	public AddressBookContentObserver()
	{
		super(new Handler(Looper.getMainLooper()));
	}

	public void setOnChangeListener(Runnable listener)
	{
		onChangeListener = listener;
	}

	@Override
	public void onChange(boolean selfChange)
	{
		Runnable listener = onChangeListener;
		if (listener != null)
		{
			listener.run();
		}
	}
}
