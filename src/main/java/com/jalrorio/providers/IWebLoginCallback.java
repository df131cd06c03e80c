/*
 * Receives web login browser events: page finished, completion result and error text.
 */
package com.jalrorio.providers;

public interface IWebLoginCallback
{
	boolean onPageFinished(String url);
	void onBrowserDone(int result);
	void onError(String text);
}
