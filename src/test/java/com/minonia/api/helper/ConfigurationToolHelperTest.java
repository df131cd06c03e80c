/*
 * Checks that the helper reads the emulated SSO token and line number from system settings,
 * returning null when none is set.
 */
package com.minonia.api.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationToolHelperTest {

    @Test
    public void emulatedSsoTokenAndLineNumberComeFromSystemSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been written under the key yet, so the helper returns null.
        assertNull(ConfigurationToolHelper.getSsoToken(context));

        // These two setting keys are the ones the helper reads.
        Settings.System.putString(context.getContentResolver(), "f1.emulate.sso_token", "sso-1");
        Settings.System.putString(context.getContentResolver(), "f1.emulate.line1Number", "5550100");

        assertEquals("sso-1", ConfigurationToolHelper.getSsoToken(context));
        assertEquals("5550100", ConfigurationToolHelper.getLine1Number(context));
    }
}
