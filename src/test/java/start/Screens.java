package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * Follows the screens a program opens from an intent as its user would: answers the runtime permissions
 * with Allow, taps the button with the given word once it is there and enabled, hands a finished screen's
 * result back to the one that waits for it, and stops at the screen it comes to rest on, or at the one
 * whose class is named as the end.
 */
final class Screens {

    private Screens() {
    }

    /** The screen the program comes to rest on; {@code tap} may be null, {@code end} a class name or null. */
    static Activity follow(Application context, Intent intent, String tap, String end, int seconds) throws Exception {
        // A screen that waits for another one's result, with the intent it started that one with.
        Deque<Object[]> callers = new ArrayDeque<>();
        Object answered = null;
        Activity screen = null;
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        for (int hop = 0; intent != null && hop < 12; hop++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("Opened: " + screen.getClass().getName());
            intent = null;
            int quiet = 0;
            while (intent == null && System.currentTimeMillis() < deadline
                    && !(screen.getClass().getName().equals(end) && ++quiet > 20)) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                // The user taps Allow on the permissions the screen asks for.
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked != null && asked != answered) {
                    answered = asked;
                    shadowOf(context).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                View button = tap == null ? null : find(screen.getWindow().getDecorView(), tap);
                if (button != null) {
                    System.out.println("Tapped: " + tap);
                    button.performClick();
                    tap = null;
                }
                ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
                if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    // the system's permission dialog, answered above
                    next = null;
                }
                if (next != null && next.intent.getComponent() != null) {
                    if (next.requestCode >= 0) {
                        callers.push(new Object[] {screen, next.intent});
                    }
                    intent = next.intent;
                } else if (screen.isFinishing() && !callers.isEmpty()) {
                    // The screen answered: its result goes back to the one that waits for it.
                    Object[] caller = callers.pop();
                    Activity waiting = (Activity) caller[0];
                    shadowOf(waiting).receiveResult((Intent) caller[1], shadowOf(screen).getResultCode(),
                            shadowOf(screen).getResultIntent());
                    System.out.println("Back to: " + waiting.getClass().getName());
                    screen = waiting;
                }
            }
        }
        return screen;
    }

    /** The shown, enabled button that reads the word. */
    static View find(View view, String word) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof Button && view.isEnabled() && word.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen, view by view, with each view's id and text. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
