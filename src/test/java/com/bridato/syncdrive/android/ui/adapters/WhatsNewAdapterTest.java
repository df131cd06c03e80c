/*
 * Writes the two install preferences, new_user_flag and app_upgraded_from_name, into the
 * preferences store from the app's graph. After each write it builds a new WhatsNewAdapter with
 * that store and checks the page count and titles. The upgrade adapter is then set on a ViewPager,
 * and page 1 is instantiated to check its title, text and picture views.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.minonia.android.util.Log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.views.WhatsNewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * The What's new pager shows the panels of the app's panel list that are for this user: a new
 * user sees the panels for all, an upgraded user also those for upgrades, each page with its
 * title, text and picture.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewAdapterTest {

    @Test
    public void pagesFollowTheUsersInstall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesEndPoint preferences = AppGraph.get(PreferencesEndPoint.class);
        Log log = AppGraph.get(Log.class);

        // A new user with an empty upgrade name gets a single page.
        preferences.setBoolean("new_user_flag", true);
        preferences.setString("app_upgraded_from_name", "");
        WhatsNewAdapter forNewUser = new WhatsNewAdapter(activity, null, preferences, log);
        assertEquals(1, forNewUser.getCount());
        assertEquals("Back up your photos", forNewUser.getItemTitle(0));

        preferences.setBoolean("new_user_flag", false);
        // A user who is not new and upgraded from 16.2 gets two pages, and the second one is
        // titled Stories.
        preferences.setString("app_upgraded_from_name", "16.2");
        WhatsNewAdapter forUpgrade = new WhatsNewAdapter(activity, null, preferences, log);
        assertEquals(2, forUpgrade.getCount());
        assertEquals("Stories", forUpgrade.getItemTitle(1));

        ViewPager pager = new ViewPager(activity);
        // The pager is set as the activity's content so it sits in a window before its page is
        // instantiated.
        activity.setContentView(pager);
        pager.setAdapter(forUpgrade);
        pager.setCurrentItem(1);
        WhatsNewView page = (WhatsNewView) forUpgrade.instantiateItem(pager, 1);
        assertEquals("Stories", ((TextView) page.findViewById(R.id.kM)).getText().toString());
        assertEquals("Your photos grouped into stories, ready to share.",
                ((TextView) page.findViewById(R.id.kO)).getText().toString());
        assertNotNull(((ImageView) page.findViewById(R.id.kN)).getDrawable());
    }
}
