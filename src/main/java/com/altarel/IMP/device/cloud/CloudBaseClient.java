/*
 * Abstract HTTP client base that passes null to its parent constructor and offers a helper that
 * drains an entity, ignoring any failure.
 */
package com.altarel.IMP.device.cloud;

import org.apache.http.HttpEntity;

public abstract class CloudBaseClient extends HttpClientBase
{
	public static void consumeEntity(HttpEntity entity)
	{
		try
		{
			if (entity != null)
			{
				entity.consumeContent();
			}
		}
		catch (Exception ex0)
		{
			// ignored
		}
	}	
	
	protected CloudBaseClient()
	{
		super(null);
	}
}
