/*
 * Drives a restore of one synced photo from Tools on a mobile network through the roaming
 * question, first answering Cancel and then Continue on the same restore activity. The helper
 * answered opens the question from the restore's menu and checks its text and the chosen button.
 * It clicks that button and then hands the question's result code back to the restore activity
 * itself, because Robolectric does not return results between activities on its own. The second
 * call only works if the Cancel round leaves the restore able to ask again; otherwise no
 * activity-for-result is recorded and the helper fails.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.BackUpNowTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import start.CloudSignIn;
import start.Host;

/**
 * Tools → Restore of the photos on mobile data: the roaming question asks with Continue and Cancel; Cancel
 * restores nothing, Continue restores over mobile data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoamingRestoreTest {

    /** Restore tapped with the photos checked: the question screen, answered by the button {@code id}. */
    private static void answered(RestoreActivity restore, int id, String title) {
        shadowOf(restore).clickMenuItem(R.id.b);
        // The restore asks with startActivityForResult, and the shadow records that intent so the
        // question screen can be built from it below.
        ShadowActivity.IntentForResult asked = shadowOf(restore).getNextStartedActivityForResult();
        // The question is built from the very intent the restore sent, so it sees the same extras.
        RoamingActivity question = Robolectric.buildActivity(RoamingActivity.class, asked.intent).setup().get();
        // Title and message are joined with a newline so that one assertion covers both texts.
        assertEquals("Data Roaming\nYou are roaming. Restoring now may add data charges. Continue?",
                ((TextView) question.findViewById(R.id.ct)).getText() + "\n"
                + ((TextView) question.findViewById(R.id.hh)).getText());
        Button button = question.findViewById(id);
        assertEquals(title, button.getText().toString());
        // The button must be visible, so the answer is one a user could actually tap.
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        button.performClick();
        // This delivers the question's result code to the restore's onActivityResult, with the
        // original intent and no data; without it the restore never learns the answer.
        shadowOf(restore).receiveResult(asked.intent, shadowOf(question).getResultCode(), null);
    }

    @Test
    public void continueRestoresOverMobileDataAndCancelDeclines() throws Exception {
        try (CloudSignIn session = CloudSignIn.start(Host.Network.MOBILE)) {
            Activity home = session.signIn();
            BackUpNowTest.allowedAndCharged(session.app());
            CloudMusicTest.synced(session, "/Pictures", "image/jpeg", "beach.jpg");
            RestoreActivity restore = RestoreMessagesDefaultSmsTest.restoreFromTools(home);
            CloudFilesTest.settle();
            // This tap has to come before answered, whose doc assumes the photos are already
            // checked.
            restore.findViewById(R.id.he).findViewById(R.id.fZ).performClick();
            File restored = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/beach.jpg");

            answered(restore, R.id.cn, "Cancel");
            // Queued work gets a chance to run, so the file is missing because of the Cancel and
            // not because nothing ran yet.
            CloudFilesTest.settle();
            assertFalse(restored.exists());

            answered(restore, R.id.cp, "Continue");
            // The loop settles up to ten times and stops as soon as the file appears; if it is
            // still missing, readAllBytes below throws and the test fails.
            for (int i = 0; i < 10 && !restored.exists(); i++) {
                CloudFilesTest.settle();
            }
            // The download is read as UTF-8 text and compared with the content the test expects
            // for the synced photo.
            assertEquals("beach.jpg bytes", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
        }
    }
}
