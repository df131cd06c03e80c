package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileWriter;

import start.CloudSignIn;
import start.Host;

/**
 * Tools → Merge accounts for a user signed in from the launcher (the carrier's "vobs" switch on): the
 * merge screen opens on the signed-in number, ready for the other account's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MergeAccountsTest {

    @Test
    public void theMergeScreenOpensOnTheSignedInNumber() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            try (FileWriter settings = new FileWriter(new File(Environment.getExternalStorageDirectory(),
                    "syncdrive.debug.properties"), true)) {
                settings.write("vobs=true\n");
            }
            Activity home = session.signIn();

            ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, new Intent(home, ToolsActivity.class))
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ListView logins = (ListView) tools.findViewById(R.id.eV);
            assertEquals(tools.getResources().getStringArray(R.array.k).length, logins.getAdapter().getCount());
            logins.performItemClick(logins.getAdapter().getView(1, null, logins), 1, 1);
            Intent merge = shadowOf(tools).getNextStartedActivity();
            assertEquals(MergeAccountsLoginActivity.class.getName(), merge.getComponent().getClassName());

            MergeAccountsLoginActivity screen = Robolectric.buildActivity(MergeAccountsLoginActivity.class, merge)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = (TextView) screen.findViewById(R.id.di);
            assertTrue(text.getText().toString(), text.getText().toString().contains(Host.MDN));
        }
    }
}
