/*
 * Preference screen that loads its entries from the fragmented_preferences resource when created.
 */
package com.norritix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivityPreHoneycomb extends PreferenceActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.fragmented_preferences);
	}
}
