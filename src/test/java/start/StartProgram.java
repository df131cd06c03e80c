package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs a program of this tree under Robolectric, its host here, from
 * its launcher in the manifest, follows the screens it opens by itself (answering the runtime
 * permissions they ask for with Allow, and handing a finished screen's result back to the one that
 * waits for it) and prints the screen it comes to rest on. Not a test: surefire runs it only when named,
 * {@code mvn -B -q test -Dtest=StartProgram -Dprogram=media-hub}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        boolean hub = "media-hub".equals(System.getProperty("program"));
        String category = Intent.CATEGORY_LAUNCHER;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // the media hub is the launcher named Splash
        found.removeIf(r -> hub && !r.activityInfo.name.equals("com.norritix.Splash"));
        if (found.isEmpty()) {
            throw new IllegalStateException("no activity in the manifest for " + category);
        }
        intent.setClassName(context, found.get(0).activityInfo.name);
        // A screen that waits for another one's result, with the intent it started that one with.
        Deque<Object[]> callers = new ArrayDeque<>();
        Object answered = null;
        Activity screen = null;
        for (int hop = 0; intent != null && hop < 10; hop++) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            System.out.println("Opened: " + screen.getClass().getName());
            intent = null;
            for (int i = 0; i < 300 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                // The user taps Allow on the permissions the screen asks for.
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked != null && asked != answered) {
                    answered = asked;
                    shadowOf((Application) context).grantPermissions(asked.requestedPermissions);
                    int[] results = new int[asked.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                }
                ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
                if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    // the system's permission dialog, answered above
                    next = null;
                }
                if (next != null) {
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
            if (intent != null && intent.getComponent() == null) {
                intent = null;
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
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
