package start;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * Stand-in for the system's search dialog, part of the host: a screen's {@code startSearch} opens it (Robolectric's
 * search manager shows none), and what the user types and submits goes, as ACTION_SEARCH with the query and the
 * screen's search data, to the program's searchable activity; an empty query is not sent, as the dialog's field
 * sends none. Used with {@code @Config(shadows = SearchDialogStandIn.class)}.
 */
@Implements(SearchManager.class)
public class SearchDialogStandIn extends ShadowSearchManager {

    private static ComponentName openedBy;
    private static Bundle appData;

    @Implementation
    protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
            Bundle appSearchData, boolean globalSearch) {
        openedBy = launchActivity;
        appData = appSearchData;
    }

    @Resetter
    public static void reset() {
        openedBy = null;
        appData = null;
    }

    /** Whether a screen opened the dialog (and nothing was submitted since). */
    public static boolean isOpen() {
        return openedBy != null;
    }

    /** The user types the words and submits them: the intent the dialog started, or null for empty words. */
    public static Intent submit(Context context, String words) {
        if (openedBy == null || TextUtils.getTrimmedLength(words) == 0) {
            return null;
        }
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(openedBy.getPackageName())
                .putExtra(SearchManager.QUERY, words).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (appData != null) {
            search.putExtra(SearchManager.APP_DATA, appData);
        }
        ResolveInfo searchable = context.getPackageManager().resolveActivity(search, 0);
        search.setClassName(searchable.activityInfo.packageName, searchable.activityInfo.name);
        openedBy = null;
        appData = null;
        context.startActivity(search);
        return search;
    }
}
