/*
 * Checks which page the contacts screen's fragment adapter builds, under Robolectric. Each test
 * writes the contacts.sync setting through ContentProviderUtils and idles the main looper so the
 * change is delivered. It then opens the screen with open() and reads fragmentAdapter. Without the
 * three contacts permissions the adapter holds a backupFragment and no contactsFragment; a screen
 * opened afresh after they are granted has the contactsFragment. The second test expands and
 * collapses the search action view over the backup page and expects isSearching to be false
 * afterwards.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connections screen's contacts page: the contact list when the contacts backup is on and
 * the contacts permissions are granted, the backup set-up page while either is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudContactsViewPagerTest {

    /**
     * Builds a new activity through the full setup each call, so a setting or permission changed
     * beforehand is in place at creation; the idle after setup runs the work posted during it
     * before the caller reads fragmentAdapter.
     */
    private CloudContactsViewPager open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudContactsViewPager.class);
        intent.putExtra("adapter_type", "CONTACTS");
        CloudContactsViewPager screen = Robolectric.buildActivity(CloudContactsViewPager.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void theContactListNeedsTheBackupOnAndThePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", "1");
        shadowOf(Looper.getMainLooper()).idle();

        CloudContactsViewPager withoutPermission = open();
        assertNull(withoutPermission.fragmentAdapter.contactsFragment);
        assertNotNull(withoutPermission.fragmentAdapter.backupFragment);

        // Granted on the application's shadow; the first screen keeps the adapter it built, so a
        // second screen is opened to see the change.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", "1");
        shadowOf(Looper.getMainLooper()).idle();
        CloudContactsViewPager granted = open();
        assertNotNull(granted.fragmentAdapter.contactsFragment);
    }

    @Test
    public void theSearchClosesOverTheBackupSetUpPage() {
        Application app = RuntimeEnvironment.getApplication();
        ContentProviderUtils.createOrUpdateSetting(app.getContentResolver(), "contacts.sync", "1");
        shadowOf(Looper.getMainLooper()).idle();
        CloudContactsViewPager screen = open();
        assertNull(screen.fragmentAdapter.contactsFragment);

        // the search opened and closed again while the contacts page is the backup set-up page
        assertTrue(screen.searchMenuItem.expandActionView());
        assertTrue(screen.searchMenuItem.collapseActionView());
        // Idled so any work posted by the collapse has run before isSearching is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isSearching);
    }
}
