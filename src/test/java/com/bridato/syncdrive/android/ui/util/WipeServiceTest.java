package com.bridato.syncdrive.android.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The logout's wipe when LogOutTask runs without a screen (it starts WipeService with the caller's
 * result receiver): the app's data is reset on the service's own thread, the stored error records
 * go with the sign-in, and the receiver hears 0 once every step is done.
 */
@RunWith(RobolectricTestRunner.class)
public class WipeServiceTest {

    @Test
    public void wipeResetsTheDataAndReportsWhenDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences errors = app.getSharedPreferences("exception_prefs", Context.MODE_PRIVATE);
        errors.edit().putString("last_sync_error", "err_conn").commit();

        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger code = new AtomicInteger(-1);
        Intent wipe = new Intent(app, WipeService.class);
        wipe.putExtra("clear_hash_table", true);
        wipe.putExtra("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code.set(resultCode);
                done.countDown();
            }
        });
        Robolectric.buildService(WipeService.class, wipe).create().startCommand(0, 1);

        assertTrue("the wipe did not report within 10 s", done.await(10, TimeUnit.SECONDS));
        assertEquals(0, code.get());
        assertTrue(errors.getAll().isEmpty());
    }
}
