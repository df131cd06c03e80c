package com.bridato.syncdrive.android.ui.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.nab.NabSplashLogoActivity;
import com.bridato.syncdrive.android.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import start.CloudSignIn;
import start.Host;

/**
 * A vzcloud:// link opened from outside resolves to DeepLinkingActivity, which opens the screen it names (the
 * gallery's tab, a music tab) marked as coming from a link, and closes itself, for a user signed in
 * from the launcher; before the app is set up, and for a link it doesn't know, the app starts at its splash screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeepLinkingActivityTest {

    /** The link as another app opens it: a browsable VIEW intent that the manifest resolves. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(DeepLinkingActivity.class.getName(), found.activityInfo.name);
        DeepLinkingActivity activity = Robolectric.buildActivity(DeepLinkingActivity.class,
                view.setClassName(found.activityInfo.packageName, found.activityInfo.name)).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLinkOpensItsScreen() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            // before the app is set up, the link starts it at its splash
            session.app();
            assertEquals(NabSplashLogoActivity.class.getName(), open("vzcloud://gallery/all").getComponent().getClassName());

            // signed in from the launcher, the link opens the gallery on its "all" tab
            session.signIn();
            Intent gallery = open("vzcloud://gallery/all");
            assertEquals(GridListViewPager.class.getName(), gallery.getComponent().getClassName());
            assertEquals("GALLERY", gallery.getStringExtra("adapter_type"));
            assertTrue(gallery.getBooleanExtra("from_deeplink", false));
            GridListViewPager screen = Robolectric.buildActivity(GridListViewPager.class, gallery).setup().get();
            assertEquals(0, ((ViewPager) screen.findViewById(R.id.fN)).getCurrentItem());

            Intent artists = open("vzcloud://music/artists");
            assertEquals(MusicViewPager.class.getName(), artists.getComponent().getClassName());
            assertEquals(202, artists.getIntExtra("tab_name", -1));

            assertEquals(NabSplashLogoActivity.class.getName(), open("vzcloud://gallery/nowhere").getComponent().getClassName());
        }
    }
}
