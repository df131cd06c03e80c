/*
 * Holds a single public ToggleButton reference, tbtn.
 */
package com.norritix;

import android.widget.ToggleButton;

public class RightBarItem
{
	public ToggleButton tbtn;
}
