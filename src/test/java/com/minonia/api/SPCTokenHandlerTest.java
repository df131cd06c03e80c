/*
 * Checks how the token handler reads a token from a content provider and what it reports back. A
 * local provider is registered under the sign-in client's authority and owned by a chosen package;
 * it answers only the silent-token path with a one-row cursor. Each request builds a new handler
 * whose listener appends to one list, so the list's size counts the reports. The tests cover
 * Base64-encoded tokens and a broadcast from the expected package, a provider owned by another
 * package, and a null token.
 */
package com.minonia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPCTokenHandlerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every report in call order, nulls included, so a test can check both how many reports came
     * and what each one held.
     */
    private final List<String> received = new ArrayList<>();

    /** Test-only stand-in for the sign-in client's token provider. */
    public static class TokenProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; a test sets it before each
         * request, and null yields a cursor row holding null.
         */
        static String token;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any other path yields no cursor at all, so the handler gets a result only for the
            // silent-token query.
            if (!"/token/silent".equals(uri.getPath())) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[] {"token"});
            cursor.addRow(new Object[] {token});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Registers the package first and then a provider under the fixed authority with that package
     * as owner, so a test can change the owner and keep everything else the same.
     */
    private void installProvider(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = packageName;
        provider.name = TokenProvider.class.getName();
        provider.authority = "com.pelvatix.loginclient";
        shadowOf(context.getPackageManager()).addOrUpdateProvider(provider);
        // Creating the provider attaches it to the authority, so content resolver queries from the
        // handler reach this class.
        Robolectric.buildContentProvider(TokenProvider.class).create(provider);
    }

    private void request() {
        // A fresh handler for each call, so two requests in one test are two independent reads.
        new SPCTokenHandler(context, new SPCTokenHandler.SPCTokenListener() {
            @Override
            public void onTokenReceived(String token) {
                received.add(token);
            }
        }).requestToken();
    }

    @Test
    public void readsEachTokenFromTheSignInEngineEncoded() {
        installProvider("com.motricity.verizon.ssoengine");
        TokenProvider.token = "spc-1";
        request();
        TokenProvider.token = "spc-2";
        request();

        // One report per request, each the Base64 form of the value the provider held at that
        // moment.
        assertEquals(2, received.size());
        assertEquals("spc-1", new String(Base64.decode(received.get(0), Base64.DEFAULT)));
        assertEquals("spc-2", new String(Base64.decode(received.get(1), Base64.DEFAULT)));
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // At least two broadcasts, and the first one carries the sign-in engine's Establish_Token
        // action.
        assertTrue(broadcasts.size() >= 2);
        assertEquals("com.motricity.verizon.ssoengine.Establish_Token", broadcasts.get(0).getAction());
    }

    @Test
    public void aProviderFromAnotherPackageGivesNoToken() {
        // Same authority and same provider class, but a different owning package; the handler
        // still reports once, with null.
        installProvider("org.example.other");
        TokenProvider.token = "spc-1";
        request();

        assertEquals(1, received.size());
        assertNull(received.get(0));
    }

    @Test
    public void aMissingTokenIsReportedOnce() {
        installProvider("com.motricity.verizon.ssoengine");
        // The provider answers with a row whose value is null; the handler reports that once, as
        // null.
        TokenProvider.token = null;
        request();

        assertEquals(1, received.size());
        assertNull(received.get(0));
    }
}
