package com.altarel.IMP.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.scanner.ScanSession;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The player's media library: items saved on its worker (the listener hears of it on the main
 * thread) and queried back by kind and device; saving an item again replaces it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryJobTest {

    private static final int PHOTO = 65536;
    private static final int VIDEO = 32768;

    private MediaLibrary library;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // what the player sets up before it opens the library (Home.onCreate)
        AppContext.getInstance().setApplication(app);
        NotificationCenter.acquire();
        library = MediaLibrary.open(app);
    }

    @After
    public void tearDown() {
        MediaLibrary.close();
        NotificationCenter.release();
    }

    private static MediaItem item(String id, String title, int type, String device) {
        MediaItem item = new MediaItem();
        item.setPersistentID(id);
        item.setTitle(title);
        item.setMediaType(type);
        item.setDeviceID(device);
        return item;
    }

    /** saves on the library's worker and waits (bounded) for the listener on the main thread */
    private <T extends MediaEntity2> void save(List<T> entities) throws Exception {
        final Exception[] result = new Exception[1];
        final boolean[] done = new boolean[1];
        library.saveEntities(entities, new MediaSaveListener() {
            @Override
            public void mediaLibraryDidSave(MediaLibrary lib, Exception ex) {
                result[0] = ex;
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("save reported", done[0]);
        assertNull(result[0]);
    }

    @Test
    public void savedItemsAreQueriedBackByKindAndDevice() throws Exception {
        save(Arrays.asList(
                item("file:///dcim/a.jpg", "Beach", PHOTO, "LOCAL"),
                item("file:///dcim/b.jpg", "Dunes", PHOTO, "LOCAL"),
                item("file:///dcim/c.mp4", "Waves", VIDEO, "LOCAL"),
                item("clouds://media/d.jpg", "Harbour", PHOTO, "CLOUD")));

        List<MediaItem> localPhotos = library.queryItems(MediaQuery.forItemTypeAndDevice(PHOTO, "LOCAL", 0, null));
        List<String> titles = new ArrayList<String>();
        for (MediaItem found : localPhotos) {
            titles.add(found.getTitle());
        }
        assertEquals(2, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("Beach", "Dunes")));

        assertEquals(4, library.queryItems(MediaQuery.forItemTypeAndDevice(0, null, 0, null)).size());
        // a device the library holds nothing of
        assertTrue(library.queryItems(MediaQuery.forItemTypeAndDevice(PHOTO, "TV", 0, null)).isEmpty());
    }

    @Test
    public void savingAnItemAgainReplacesIt() throws Exception {
        save(Arrays.asList(item("file:///dcim/a.jpg", "Beach", PHOTO, "LOCAL")));
        save(Arrays.asList(item("file:///dcim/a.jpg", "Beach at noon", PHOTO, "LOCAL")));

        List<MediaItem> all = library.queryItems(MediaQuery.forItemTypeAndDevice(PHOTO, "LOCAL", 0, null));
        assertEquals(1, all.size());
        assertEquals("Beach at noon", all.get(0).getTitle());
    }

    /** saves a group of one photo and reads it back without its items, as after a memory trim */
    private MediaItemGroup storedTrip() throws Exception {
        // a group lists the items of the connected devices only
        DeviceManager.getInstance().setActive(true);
        shadowOf(Looper.getMainLooper()).idle();
        String local = DeviceManager.getInstance().getRootFileDevice().getIdentifier();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>(Arrays.asList(item("file:///dcim/a.jpg", "Beach", PHOTO, local)));
        EventGroup trip = new EventGroup(items, null, true);
        trip.setPersistentID("event://trip");
        trip.setTitle("Trip");
        trip.setDeviceID(local);
        save(Arrays.asList(trip));
        library.clearCache(0);
        return (MediaItemGroup) library.executeBlockingQuery(
                MediaQuery.forGroupPersistentAndDeviceIds(Arrays.asList("event://trip"), Arrays.asList(local), null)).get(0);
    }

    @Test
    public void savingAStoredGroupAgainKeepsItsItems() throws Exception {
        DeviceManager.init(RuntimeEnvironment.getApplication());
        try {
            MediaItemGroup stored = storedTrip();
            stored.setDescription("Two days by the sea");
            save(Arrays.asList(stored));

            assertEquals(1, stored.getItems().size());
            assertEquals("Beach", stored.getItems().get(0).getTitle());
        } finally {
            DeviceManager.release();
        }
    }

    /** a screen's content query, its batches started one query at a time */
    private static class ContentQuery extends MediaContentQuery {
        void start(MediaQuery query) {
            executeMediaQueries(Arrays.asList(query), null);
        }
    }

    @Test
    public void anEarlierBatchsLateAnswerLeavesTheNewBatchCancellable() throws Exception {
        DeviceManager.init(RuntimeEnvironment.getApplication());
        try {
            final List<Exception> ends = new ArrayList<Exception>();
            ContentQuery query = new ContentQuery();
            query.setDelegate(new MediaContentQuery.Delegate() {
                @Override public void mediaContentQueryWillBegin(MediaContentQuery source) { }
                @Override public void mediaContentQueryDidEnd(MediaContentQuery source, MediaContentQueryResult result, Exception exception) {
                    ends.add(exception);
                }
            }, null);
            query.setQueryDescriptor(new MediaContentQueryDescriptor());
            // a first run with no device connected ends at once, empty
            query.queryMediaItems();
            shadowOf(Looper.getMainLooper()).idle();
            ends.clear();

            MediaQuery earlier = MediaQuery.forItemTypeAndDevice(PHOTO, "LOCAL", 0, null);
            query.start(earlier);
            query.start(MediaQuery.forItemTypeAndDevice(PHOTO, "LOCAL", 0, null));
            // the earlier batch's answer comes in after the new batch started; then the new one is cancelled
            query.mediaLibraryDidFinishQuery(library, earlier, new ArrayList<MediaEntity2>(), null);
            query.cancel();
            for (int i = 0; i < 500 && ends.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, ends.size());
            assertTrue("the new batch ends as cancelled: " + ends.get(0), ends.get(0) instanceof AbortedException);
        } finally {
            DeviceManager.release();
        }
    }

    @Test
    public void comparingAStoredGroupKeepsItsItems() throws Exception {
        DeviceManager.init(RuntimeEnvironment.getApplication());
        try {
            MediaItemGroup stored = storedTrip();
            // an unsaved group with the same values, as one built from a device's listing
            EventGroup copy = new EventGroup(stored.getAllProperties(), true);

            assertTrue(stored.equals(copy));
            assertEquals(1, stored.getItems().size());
        } finally {
            DeviceManager.release();
        }
    }

    /** the scanner's thread, once it waits for the library inside a reconcile */
    private static void awaitReconcileWaiting(Thread scan) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (scan.getState() == Thread.State.BLOCKED) {
                for (StackTraceElement frame : scan.getStackTrace()) {
                    if (frame.getMethodName().equals("reconcileDeviceWithIdentifier")) {
                        return;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the reconcile did not start");
    }

    @Test
    public void aFullScanCancelledWhileReconcilingStoresItsItemsOnTheNextScan() throws Exception {
        // a storage root's scan session holding one scanned photo, as a full scan leaves it
        final ScanSession session = new ScanSession("local://dev/sd", RuntimeEnvironment.getApplication().getCacheDir());
        session.reset();
        MediaItem photo = item("file:///dcim/a.jpg", "Beach", PHOTO, "local://dev/sd");
        // dated by its file, as the scanner dates it
        photo.setLibraryInsertionDate(new Date(1000L));
        photo.setLastModificationDate(new Date(1000L));
        session.itemsByPath.put("/dcim/a.jpg", photo);
        Thread scan = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    session.reconcileFullIfChanged();
                } catch (AbortedException cancelled) {
                    // the scanner puts the cancelled full scan back in its queue
                }
            }
        });
        synchronized (library) {
            scan.start();
            awaitReconcileWaiting(scan);
            // the player shows and suspends the scanner, which cancels the running reconcile
            session.cancel();
        }
        scan.join(5000);
        // the player closed: the full scan runs again over the same files
        session.reconcileFullIfChanged();

        assertEquals(1, library.queryItems(MediaQuery.forItemTypeAndDevice(PHOTO, "local://dev/sd", 0, null)).size());
    }
}
