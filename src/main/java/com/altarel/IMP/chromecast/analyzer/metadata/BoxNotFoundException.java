/*
 * Checked exception without a message that ends every failed box search in BoxSearcher and
 * OrientationReader.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

public class BoxNotFoundException extends Exception
{
	private static final long serialVersionUID = -1801788265241248549L;
}
