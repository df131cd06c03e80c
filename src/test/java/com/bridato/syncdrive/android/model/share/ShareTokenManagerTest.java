/*
 * Exercises ShareTokenManager with real collaborators over a local CloudServer. A
 * RemoteShareTokenController fetches tokens, a DiskLruCacheFactory backs the cache through a
 * DataStorage on the app context, and a ShareUnsyncHandler on the app's preferences reports shares
 * that are not found. Each newManager call builds a separate manager over the same storage, which
 * is how the test shows tokens surviving a restart. Shares are made with
 * RemoteShareTokenControllerTest's helper. The main looper is advanced so the unsync report is
 * delivered before it is checked.
 */
package com.bridato.syncdrive.android.model.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bridato.lcc.MapConfiguration;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.platform.android.AndroidPlatformFactory;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.thumbnails.DiskLruCacheFactory;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The share token store: tokens of the shares a user opens, fetched from the share service (the
 * cloud stand-in), kept in the disk cache under the app's cache folder, found there again after
 * the app restarts, renewed on demand; an unknown share is refused and announced as out of sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTokenManagerTest {

    private CloudServer server;
    private CSOperationFactory factory;
    private Context context;
    private Log log;
    private RemoteShareTokenController controller;
    private ShareUnsyncHandler unsyncHandler;

    @Before
    public void setUp() throws Exception {
        // Started per test and stopped in tearDown, so share uids and tokens never carry over
        // between tests.
        server = CloudServer.start();
        server.addAccount("lcid-4", "+15550104", "refresh-4");
        String accessToken = server.issueAccessToken("lcid-4");
        context = RuntimeEnvironment.getApplication();
        MapConfiguration configuration = new MapConfiguration(server.baseUrl(), true);
        factory = new CSOperationFactory(AndroidPlatformFactory.createPlatform(context, configuration),
                configuration, null, null);
        // Answers only the user id, the access token and getAuthTokenIfNeeded; any other method
        // throws UnsupportedOperationException naming it.
        AuthenticationManager user = (AuthenticationManager) Proxy.newProxyInstance(
                AuthenticationManager.class.getClassLoader(), new Class<?>[] {AuthenticationManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDvUserId":
                            return "lcid-4";
                        case "getShortLivedToken":
                            return accessToken;
                        case "getAuthTokenIfNeeded":
                            return Boolean.FALSE;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Int-returning methods give 0 because a proxy returning null for a primitive int would
        // throw; all others return null.
        log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
        controller = new RemoteShareTokenController(log, user, null, factory);
        // A single handler is shared by every manager this test builds, so a listener added later
        // hears unsyncs raised by any of them.
        unsyncHandler = new ShareUnsyncHandler(log, new PreferencesEndPointImpl(context, "syncdrive"), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A token store as the app makes one at its start: the cache is opened on first use. */
    private ShareTokenManager newManager() {
        DataStorage dataStorage = new DataStorage(log, null, null, null, new FileFactory(), null, null, context,
                null, null);
        // Each call creates a new manager and cache factory with nothing held in memory from
        // earlier ones. Equal tokens across managers must therefore come from disk, not from an
        // in-memory copy.
        return new ShareTokenManager(log, dataStorage, unsyncHandler, controller,
                new DiskLruCacheFactory(new FileFactory()));
    }

    @Test
    public void tokensAreCachedKeptOverARestartRenewedAndRefusedForAnUnknownShare() throws Exception {
        String beach = share("beach.jpg");
        String dune = share("dune.jpg");
        ShareTokenManager manager = newManager();

        // With false, a stored token is used if there is one; with true, as used below, a new one
        // is fetched.
        String beachToken = manager.getToken(beach, false);
        String duneToken = manager.getToken(dune, false);
        assertNotNull(beachToken);
        assertNotEquals(beachToken, duneToken);
        // Asking again gives the identical token, so the second lookup is served from the store.
        assertEquals(beachToken, manager.getToken(beach, false));

        // After a restart the tokens are read back from the disk cache, not asked for again
        // (the service would answer a new token).
        ShareTokenManager restarted = newManager();
        assertEquals(beachToken, restarted.getToken(beach, false));
        assertEquals(duneToken, restarted.getToken(dune, false));

        // Renewed on demand, and the renewed one is what is kept.
        String renewed = restarted.getToken(beach, true);
        assertNotNull(renewed);
        assertNotEquals(beachToken, renewed);
        assertEquals(renewed, newManager().getToken(beach, false));

        List<String> unsynced = new ArrayList<>();
        // Records each share uid it is told about, so the checks below can show exactly one unsync
        // for the failed lookup.
        ShareUnsyncHandler.ShareUnsyncListener listener = new ShareUnsyncHandler.ShareUnsyncListener() {
            @Override
            public boolean onUnsync(String shareUid, ShareUnsyncHandler.ListenerStructData data) {
                unsynced.add(shareUid);
                return true;
            }

            @Override
            public ListenerLevel getLevel() {
                return ListenerLevel.ROOT;
            }

            @Override
            public String getShareUid() {
                return null;
            }

            @Override
            public String getQueryName() {
                return null;
            }
        };
        // Added only after the successful lookups, so anything recorded comes from the failing
        // one.
        unsyncHandler.addListener(listener);
        try {
            // The failure reaches the caller as a ModelException and is also reported to the
            // unsync handler.
            restarted.getToken("no-such-share", false);
            fail("unknown share");
        } catch (ModelException expected) {
            assertEquals(ModelException.ERR_SHARE_NOT_FOUND, expected.getCode());
        }
        // The report is checked only after two seconds of the main looper's posted work has run;
        // before that the list may still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, unsynced.size());
        // Exactly one unsync is recorded, and it is for the uid that failed.
        assertEquals("no-such-share", unsynced.get(0));
    }

    private String share(String name) {
        return RemoteShareTokenControllerTest.share(factory, server, "lcid-4", name);
    }
}
