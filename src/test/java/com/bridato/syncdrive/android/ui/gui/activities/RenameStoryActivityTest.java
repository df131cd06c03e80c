/*
 * Two tests start RenameStoryActivity with a dialog title and a story id, each after setting the
 * shared ApiConfigManager's application state. In the running state, a blank title is refused with
 * a field error and the screen stays open. A padded title comes back trimmed, with the same id,
 * under RESULT_OK. In the crashed state, the screen finishes at once, moves the state to EXITING
 * and clears posted notifications, with no input shown. Views are found by type and visible text
 * through a depth-first walk, since the tests use no ids for them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.AppGraph;

import static org.robolectric.Shadows.shadowOf;

/**
 * The story rename screen as AbstractDataFragment starts it: the title typed comes back with the
 * story's id, an empty one is refused; and, through RootActivity, the screen does not open over a
 * crashed app.
 */
@RunWith(RobolectricTestRunner.class)
public class RenameStoryActivityTest {

    /**
     * The state must be set before start(), because setup() already runs creation, where the crash
     * check acts.
     */
    private ApiConfigManager apiConfigManager;

    @Before
    public void setUp() {
        apiConfigManager = AppGraph.get(ApiConfigManager.class);
    }

    /**
     * setup() takes the activity through create, start and resume. When it returns, the views
     * exist or the activity is already finishing.
     */
    private ActivityController<RenameStoryActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RenameStoryActivity.class);
        intent.putExtra("dialog_title", "Rename story");
        intent.putExtra("RenamedStoryID", "story-7");
        return Robolectric.buildActivity(RenameStoryActivity.class, intent).setup();
    }

    /**
     * The search runs depth-first in pre-order, tests a view before its children, and returns the
     * first match. A null text matches any view of the type; null comes back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((android.widget.TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theNewTitleComesBackWithTheStoryIdAndAnEmptyOneIsRefused() {
        apiConfigManager.setApplicationState(ApplicationState.RUNNING);
        RenameStoryActivity activity = start().get();
        View content = activity.findViewById(android.R.id.content);
        EditText input = find(content, EditText.class, null);
        Button ok = find(content, Button.class, activity.getString(android.R.string.ok));
        assertNotNull(find(content, android.widget.TextView.class, "Rename story"));

        // Three spaces count as empty. The activity stays open and sets an error on the field
        // instead of finishing.
        input.setText("   ");
        ok.performClick();
        assertFalse(activity.isFinishing());
        assertNotNull(input.getError());

        // The surrounding spaces are stripped in the returned extra, as the last assertion checks.
        input.setText(" Summer at the lake ");
        ok.performClick();
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("story-7", shadow.getResultIntent().getStringExtra("RenamedStoryID"));
        assertEquals("Summer at the lake", shadow.getResultIntent().getStringExtra("NewStoryTitle"));
    }

    @Test
    public void overACrashedAppTheScreenExitsAndClearsTheNotifications() {
        apiConfigManager.setApplicationState(ApplicationState.CRASHED);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test see that the crash path clears it (size 0).
        notifications.notify(7, new Notification());
        RenameStoryActivity activity = start().get();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getExited());
        assertEquals(ApplicationState.EXITING, apiConfigManager.getApplicationState());
        assertEquals(0, shadowOf(notifications).size());
        assertNull(find(activity.findViewById(android.R.id.content), EditText.class, null));
    }
}
