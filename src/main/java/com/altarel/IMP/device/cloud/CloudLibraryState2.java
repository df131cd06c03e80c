package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppConfig;

/**
 * The refresh state of one of the cloud device's libraries (by index): the client it lists
 * through, the kind of request, and the modification date of the library as last read, which the
 * cloud device keeps in the settings under the worker's name.
 */
public class CloudLibraryState2
{
	private final int index;
	private final HttpClientBase.RequestType requestType;
	private CloudDeviceClient client;
	private long lastLibModDate;

	public CloudLibraryState2(int index, CloudDeviceClient client, HttpClientBase.RequestType requestType)
	{
		this.index = index;
		this.client = client;
		this.requestType = requestType;
	}

	public String getName()
	{
		return "CloudLibrary_" + requestType + "_" + index;
	}

	public long getLastLibModDate()
	{
		return lastLibModDate;
	}

	public void setLastLibModDate(long date)
	{
		lastLibModDate = date;
		AppConfig.putLong(getName(), date);
	}

	/** lets go of the client: the worker lists nothing more */
	public void detach()
	{
		client = null;
	}

	/** forgets the library's date, so the next refresh reads it whole */
	public void reset()
	{
		setLastLibModDate(0);
	}
}
