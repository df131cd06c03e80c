/*
 * Runs sharing code under Robolectric with the app-wide singletons opened in setUp and closed in
 * reverse in tearDown. Three tests build a one-photo selection, start a share and follow it to the
 * ActionCompletionCallback. They idle or poll the main looper until the callback has run, then
 * assert on what it recorded. The other three inflate or construct share views and check their
 * results: the message frame after a recipient is added, a layoutMode read from attributes, and
 * where options land in a row too narrow for them.
 */
package com.altarel.IMP.ui.action.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.ex.chips.RecipientEntry;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.sharing.RealtimesShareView;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareController;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareOption;
import com.altarel.IMP.ui.viewcontroller.sharing.ShareOptionsPanel;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sharing a photo by public link while nobody is signed in to the cloud: the link can't be had,
 * and the share's listener hears once, with the photo failed and the reason.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDispatcherLinkTest {

    @Before
    public void setUp() {
        // Every test gets a fresh chain: application context, notification center, event tracker,
        // media library, network monitor, then device manager.
        Application app = RuntimeEnvironment.getApplication();
        // what the player sets up before it shares (Home.onCreate)
        AppContext.getInstance().setApplication(app);
        NotificationCenter.acquire();
        EventTracker.acquire(app);
        MediaLibrary.open(app);
        NetworkMonitor2.acquire(app);
        DeviceManager.init(app);
    }

    @After
    public void tearDown() {
        // Releases in the exact reverse of setUp's order, so each singleton is closed before the
        // ones it was opened after.
        DeviceManager.release();
        NetworkMonitor2.release();
        MediaLibrary.close();
        EventTracker.release();
        NotificationCenter.release();
    }

    @Test
    public void aLinkShareWithoutACloudUserFailsForTheItem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem photo = new MediaItem();
        photo.setPersistentID("p1");
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        // A LinkedHashSet keeps insertion order; here it holds only the photo.
        Set<MediaEntity> entities = new LinkedHashSet<MediaEntity>();
        entities.add(photo);

        final List<Object[]> heard = new ArrayList<Object[]>();
        ShareDispatcher dispatcher = new ShareDispatcher(activity, ShareDispatcher.flagForType("SHARE_LINK"), "",
                new ActionManager.ActionCompletionCallback() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager manager, int code, String service,
                            List<MediaEntity> success, List<MediaEntity> pending, List<MediaEntity> failed,
                            List<Exception> errors) {
                        // Records the callback's arguments as [service, success, failed, errors],
                        // copying each list at the moment of the call; the assertions index into
                        // this layout.
                        heard.add(new Object[] {service, new ArrayList<MediaEntity>(success),
                                new ArrayList<MediaEntity>(failed), new ArrayList<Exception>(errors)});
                    }
                }, entities);
        // An empty participant list, so only the link path itself can produce the result.
        dispatcher.share(new ArrayList<ShareParticipant>(), "SHARE_LINK");
        // The assertions below expect the callback to have run by the time the main looper has
        // been idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry, so a second report of the same share would fail here.
        assertEquals(1, heard.size());
        assertEquals("SHARE_LINK", heard.get(0)[0]);
        assertTrue(((List<?>) heard.get(0)[1]).isEmpty());
        assertEquals(1, ((List<?>) heard.get(0)[2]).size());
        assertSame(photo, ((List<?>) heard.get(0)[2]).get(0));
        // The first error in the list is taken as the failure's reason.
        Exception reason = (Exception) ((List<?>) heard.get(0)[3]).get(0);
        assertTrue(reason instanceof ShareException);
        assertEquals("User not signed in to cloud", reason.getMessage());
    }

    /** A link share whose flags also carry bit 2 (ShareController's mask for its share type 2), for which no action starts. */
    @Test
    public void aLinkShareWithBitTwoStillReportsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem photo = new MediaItem();
        photo.setPersistentID("p1");
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        Set<MediaEntity> entities = new LinkedHashSet<MediaEntity>();
        entities.add(photo);

        final List<List<MediaEntity>> failed = new ArrayList<List<MediaEntity>>();
        ShareDispatcher dispatcher = new ShareDispatcher(activity, ShareDispatcher.flagForType("SHARE_LINK") | 2, "",
                new ActionManager.ActionCompletionCallback() {
                    @Override
                    public void actionManagerDidCompleteAction(ActionManager manager, int code, String service,
                            List<MediaEntity> success, List<MediaEntity> pending, List<MediaEntity> failedItems,
                            List<Exception> errors) {
                        failed.add(new ArrayList<MediaEntity>(failedItems));
                    }
                }, entities);
        // Same share call as the first test; only the flags passed to the constructor differ.
        dispatcher.share(new ArrayList<ShareParticipant>(), "SHARE_LINK");
        // A callback delivered twice would leave two entries in failed and break the count below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("the share's listener hears once", 1, failed.size());
        assertSame(photo, failed.get(0).get(0));
    }

    /** The share view configured with no selection listener, as the view allows: a picked recipient still counts. */
    @Test
    public void aPickedRecipientShowsTheMessageFrameWithoutAListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.realtimes_share_dialog);
        RealtimesShareView view = (RealtimesShareView) activity.findViewById(R.id.app_share_view);
        // Configured with an empty selection and null in its last four arguments; any exception
        // from adding an entry with no listener set fails the test.
        view.configure(new LinkedHashSet<MediaEntity>(), 1, null, null, null, null);
        // A spec of 0 means UNSPECIFIED with size 0, so the view measures itself before an entry
        // is added.
        view.measure(0, 0);
        // A generated entry from the chips library, holding only a display name and an address.
        view.onEntryAdded(RecipientEntry.constructGeneratedEntry("Ann", "ann@example.com"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.message_frame).getVisibility());
    }

    /** A share options panel declared in a layout with its layout mode set to grid. */
    @Test
    public void aPanelTakesItsLayoutModeFromItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute value is given as the string "2", and the panel must read it as the
        // integer 2.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.layoutMode, "2").build();
        ShareOptionsPanel panel = new ShareOptionsPanel(activity, attrs);

        assertEquals(2, panel.getContentLayoutMode());
    }

    /** A photo sent by SMS from the share view (as its email path does) while nobody is signed in: the share runs and its listener hears why it failed. */
    @Test
    public void anSmsShareWithoutACloudUserIsReported() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaItem photo = new MediaItem();
        photo.setPersistentID("p1");
        photo.setTitle("Beach");
        photo.setMediaType(0x10000);
        Set<MediaEntity> entities = new LinkedHashSet<MediaEntity>();
        entities.add(photo);

        final List<Exception> heard = new ArrayList<Exception>();
        // Null as the second argument; the test drives the SMS path with an empty participant
        // list.
        new ShareController(activity, null, new ActionManager.ActionCompletionCallback() {
            @Override
            public void actionManagerDidCompleteAction(ActionManager manager, int code, String service,
                    List<MediaEntity> success, List<MediaEntity> pending, List<MediaEntity> failed,
                    List<Exception> errors) {
                heard.addAll(errors);
            }
        }, entities).addParticipantsAndShareSms(new ArrayList<ShareParticipant>());
        // the library looks the photo up off the main thread, then answers on it
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one error, so a share that reports twice would fail here.
        assertEquals(1, heard.size());
        assertEquals("User not signed in to cloud", heard.get(0).getMessage());
    }

    /** The share dialog's options panel in a row narrower than its first option: every option goes behind the more button. */
    @Test
    public void aRowNarrowerThanItsFirstOptionPutsEveryOptionBehindMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.realtimes_share_dialog);
        ShareOptionsPanel panel = (ShareOptionsPanel) activity.findViewById(R.id.share_options_panel);
        // Sets mode 0 explicitly, replacing whatever mode the inflated layout gave the panel.
        panel.setContentLayoutMode(0);
        ShareOption email = new ShareOption(R.string.email_entry, null, R.drawable.icon_share_email, 0);
        ShareOption link = new ShareOption(R.string.copy_link_entry, null, R.drawable.icon_share_link, 4);
        panel.addItems(Arrays.asList(email, link));

        // Width is EXACTLY 4 pixels and height is unconstrained, so the row is narrower than the
        // email option.
        panel.measure(View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Lays the panel out from x 0 to 4, using the height it measured for itself.
        panel.layout(0, 0, 4, panel.getMeasuredHeight());

        // The email option is wider than the whole row, so it cannot fit even alone.
        assertTrue(email.getView().getWidth() > 4);
        // A left edge of 4 is the row's right edge, so the option is placed outside the visible
        // area.
        assertEquals(4, email.getView().getLeft());
        // The link option also starts at 4, so no option is left inside the row.
        assertEquals(4, link.getView().getLeft());
    }
}
