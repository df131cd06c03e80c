package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Follows the screens a program opens from an intent as its user would: answers the runtime permissions
 * with Allow, taps each button with one of the given words once it is there and enabled, hands a finished screen's
 * result back to the one that waits for it, and stops at the screen it comes to rest on, or at the one
 * whose class is named as the end.
 */
final class Screens {

    private Screens() {
    }

    /**
     * The screen the program comes to rest on; {@code end} is a class name or null, {@code typed} what the
     * user types into an empty field (or null).
     */
    static Activity follow(Application context, Intent intent, String end, int seconds, String typed, String... taps)
            throws Exception {
        Set<String> tapped = new HashSet<>();
        // A screen that waits for another one's result, with the intent it started that one with.
        Deque<Object[]> callers = new ArrayDeque<>();
        Object answered = null;
        WebView browsed = null;
        List<ActivityController<? extends Activity>> task = new ArrayList<>();
        Activity screen = null;
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        for (int hop = 0; intent != null && hop < 12; hop++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            screen = controller.setup().get();
            task.add(controller);
            System.out.println("Opened: " + screen.getClass().getName());
            long opened = System.currentTimeMillis();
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
                WebView web = (WebView) find(screen.getWindow().getDecorView(), WebView.class);
                if (web != null && shadowOf(web).getLastLoadedUrl() != null
                        && shadowOf(web).getLastLoadedUrl().startsWith("http") && web != browsed) {
                    browsed = web;
                    Host.browse(web, Host.MDN);
                }
                // The user types into an empty field that the screen shows.
                EditText field = typed == null ? null : (EditText) find(screen.getWindow().getDecorView(), EditText.class);
                if (field != null && field.getText().length() == 0 && !tapped.contains(screen + "typed")) {
                    tapped.add(screen + "typed");
                    field.setText(typed);
                }
                // The user reads a screen's list before going on: its buttons wait for the list's rows (5 s at most).
                AbsListView list = (AbsListView) find(screen.getWindow().getDecorView(), AbsListView.class);
                boolean loading = list != null && list.getAdapter() == null && System.currentTimeMillis() - opened < 5000;
                for (String word : loading ? new String[0] : taps) {
                    View button = tapped.contains(screen + word) ? null : find(screen.getWindow().getDecorView(), word);
                    if (button != null) {
                        System.out.println("Tapped: " + word);
                        tapped.add(screen + word);
                        button.performClick();
                    }
                }
                ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
                if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    // the system's permission dialog, answered above
                    next = null;
                }
                if (next != null && next.intent.getComponent() != null) {
                    if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        // a new task: the screens of the old one are gone
                        callers.clear();
                        for (ActivityController<? extends Activity> open : task) {
                            if (!open.get().isDestroyed()) {
                                open.pause().stop().destroy();
                            }
                        }
                        task.clear();
                    }
                    if (next.requestCode >= 0) {
                        callers.push(new Object[] {screen, next.intent});
                    }
                    intent = next.intent;
                } else if (screen.isFinishing() && callers.isEmpty() && below(task, screen) != null) {
                    // The screen closed: the one below it in the task shows again.
                    screen = below(task, screen);
                    System.out.println("Back to: " + screen.getClass().getName());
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

    /** The last screen of the task before this one that is still open. */
    private static Activity below(List<ActivityController<? extends Activity>> task, Activity screen) {
        Activity found = null;
        for (ActivityController<? extends Activity> open : task) {
            if (open.get() == screen) {
                return found;
            }
            found = open.get().isFinishing() ? found : open.get();
        }
        return null;
    }

    /** The shown, enabled button or menu item that reads the word. */
    static View find(View view, String word) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && view.isClickable() && view.isEnabled() && word.contentEquals(((TextView) view).getText())) {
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

    /** Whether a shown text reads the words. */
    static boolean shows(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && words.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), words)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first shown view of the type. */
    static View find(View view, Class<? extends View> type) {
        if (view.getVisibility() != View.VISIBLE || type.isInstance(view)) {
            return type.isInstance(view) ? view : null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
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
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = " #" + view.getId(); // an id the code set, not a resource
            }
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
