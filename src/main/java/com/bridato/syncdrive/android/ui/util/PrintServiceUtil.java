/*
 * Opens the photo print shop for a selection of cloud items, reached from gallery screens or from
 * a deep link. launchPrintShop first requires a non-empty vault cache, then routes the selection
 * by query type. Timeline selections are re-queried in order, album selections are fetched, and
 * the resulting items pass through buildPrintShopWithItems, which may show a warning dialog before
 * launchPrintShopForItems turns the items into content tokens. Every SDK launch goes through
 * launchPrintShopAfterSdkClose and startPrintShopSession, which close any SDK object still held in
 * fujifilmSdk, count the entry in preferences, send analytics and launch a fresh SDK. getCartCount
 * reuses or creates that same held SDK object, and launchPrintShopFromUrl parses a deep link,
 * refreshes an expired token or sends the user to login, and re-enters launchPrintShop through
 * startPrintShop.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.elsadex.spa.verizonsdk.FujifilmSDKErrorCode;
import com.elsadex.spa.verizonsdk.FujifilmVerizonSDK;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MediaDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.MediaItemBuilder;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.PhotoPrintShopActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceBuilderFactory;
import com.bridato.syncdrive.android.ui.printshop.PrintServiceInfo;
import com.bridato.syncdrive.android.ui.printshop.PrintShopCloudActivity;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.content.IntentFactory;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrintServiceUtil {
    final Log log;
    public PrintServiceBuilderFactory printServiceBuilderFactory;
    protected NabUiUtils nabUiUtils;
    /**
     * The single SDK object this singleton holds. It is null until the first launch or cart query.
     * startPrintShopSession replaces it on every launch, getCartCount creates a default one when
     * none exists, and launchPrintShopAfterSdkClose closes whatever is held before a new session
     * starts.
     */
    protected FujifilmVerizonSDK fujifilmSdk;
    protected QueryLogicHelper queryLogicHelper;
    protected AuthenticationManager authenticationManager;
    final AuthenticationStorage authenticationStorage;
    final DialogFactory dialogFactory;
    private VaultCursorBuilder vaultCursorBuilder;
    private final IntentFactory intentFactory;
    private final Analytics analytics;
    private final ApiConfigManager apiConfigManager;
    private final DownloadHelper downloadHelper;
    private final LooperUtils looperUtils;

    /**
     * Every collaborator arrives through this injected constructor; fujifilmSdk is the only field
     * left unset here.
     */
    @Inject
    public PrintServiceUtil(NabUiUtils nabUiUtils,
                            PrintServiceBuilderFactory printServiceBuilderFactory,
                            DialogFactory dialogFactory,
                            Log log,
                            ApiConfigManager apiConfigManager,
                            DownloadHelper downloadHelper,
                            QueryLogicHelper queryLogicHelper,
                            AuthenticationManager authenticationManager,
                            Analytics analytics,
                            VaultCursorBuilder vaultCursorBuilder,
                            LooperUtils looperUtils,
                            AuthenticationStorage authenticationStorage,
                            IntentFactory intentFactory) {
        this.nabUiUtils = nabUiUtils;
        this.printServiceBuilderFactory = printServiceBuilderFactory;
        this.dialogFactory = dialogFactory;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.downloadHelper = downloadHelper;
        this.queryLogicHelper = queryLogicHelper;
        this.authenticationManager = authenticationManager;

        this.analytics = analytics;
        this.vaultCursorBuilder = vaultCursorBuilder;
        this.looperUtils = looperUtils;
        this.authenticationStorage = authenticationStorage;
        this.intentFactory = intentFactory;
    }

	/**
	 * Get cloud media items to print in group. If no items are selected then
	 * launch Print Shop with no items.
	 *
	 * @param {PrintServiceInfo}printServiceInfo  PrintServiceInfo containing information needed to display print shop.
	 * @return true if print shop has been launched, false if not.
	 */
    public final boolean launchPrintShop(PrintServiceInfo printServiceInfo) {
        // showPrintShopInfo becomes false only when the vault cache query finds no rows. That is
        // the only case in which this method returns false; every other path returns true, even
        // when the launch completes later inside a callback.
        boolean showPrintShopInfo = true;
        // With an empty vault cache, a second query over file columns picks the message. No rows
        // there either produces the titled "unavailable" dialog; otherwise a title-less dialog
        // says the vault has no items. Neither dialog launches anything.
        if (!hasVaultCursorItems()) {
            if (!hasStoryCursorItems()) {
                showInfoDialog(printServiceInfo.getActivity(),
                        printServiceInfo.getActivity().getString(R.string.print_shop_unavailable_title),
                        printServiceInfo.getActivity().getString(R.string.print_shop_unavailable_message),
                        printServiceInfo.getActivity().getString(R.string.print_shop_unavailable_button));
            } else {
                showInfoDialog(printServiceInfo.getActivity(), null,
                        printServiceInfo.getActivity().getString(R.string.print_shop_no_vault_items_message),
                        printServiceInfo.getActivity().getString(R.string.print_shop_ok));
            }
            showPrintShopInfo = false;
        }

        if (!showPrintShopInfo) {
            return false;
        }

        // A null or empty selection skips all routing and opens the print shop with no content
        // tokens.
        if (printServiceInfo.getSelectedItems() != null && !printServiceInfo.getSelectedItems().isEmpty()) {
            ListQueryDto listQueryDto = printServiceInfo.getListQueryDto();
            boolean handleSelectedItemCollection = false;
            // Only these four query types, compared without regard to case, qualify for the
            // ordered timeline path.
            if (listQueryDto.getTypeOfItem().equalsIgnoreCase("MONTH_TIMELINE_GALLERY") ||
                    listQueryDto.getTypeOfItem().equalsIgnoreCase("MONTH_TIMELINE_VIDEOS") ||
                    listQueryDto.getTypeOfItem().equalsIgnoreCase("MONTH_TIMELINE_IMAGES") ||
                    listQueryDto.getTypeOfItem().equalsIgnoreCase("TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES")) {
                handleSelectedItemCollection = true;
            }

            // Timeline handling applies only when every selected item is a timeline item
            List<DescriptionItem> itemList = printServiceInfo.getSelectedItems();
            // An empty list would leave this true, but the enclosing check has already excluded
            // empty selections.
            boolean allowSelected = true;
            if (itemList != null) {
                for (DescriptionItem descriptionItem : itemList) {
                    if (!(descriptionItem instanceof TimeLineDescriptionItem)) {
                        allowSelected = false;
                        break;
                    }
                }
            }
            // Both conditions must hold. For example, a MONTH_TIMELINE_IMAGES query whose
            // selection includes one non-timeline item falls to the else branch, as does an
            // all-timeline selection under any other query type.
            if (handleSelectedItemCollection && allowSelected) {
                ArrayList<DescriptionItem> selectedDescriptionItems = (ArrayList<DescriptionItem>)
                        printServiceInfo.getSelectedItems();
                //Input validations
                if (queryLogicHelper.isSupportedQueryType(printServiceInfo.getListQueryDto().getTypeOfItem())
                        && !selectedDescriptionItems.isEmpty()) {
                    //First retrieve the ordered items
                    ListQueryDto listQueryOrdered = queryLogicHelper.buildTimelineQuery(
                            printServiceInfo.getListQueryDto(), selectedDescriptionItems);
                    // The ordered query is resolved asynchronously. The items it returns, not the
                    // original selection, are classified, and the entry point is fixed to "Photo
                    // Video TimeLine" instead of the one in printServiceInfo.
                    downloadHelper.queryItems(listQueryOrdered, new SimpleGuiCallback<List<DescriptionItem>>() {
                        @Override
                        public void onResult(List<DescriptionItem> descriptionItems) {
                            buildPrintShopWithItems(printServiceInfo.getActivity(),
                                    printServiceInfo.getFragment(),
                                    descriptionItems, "Photo Video TimeLine",
                                    printServiceInfo.isItemsShared());
                        }
                    });
                }
            }  else {
                // A progress dialog is shown while the items behind the selected album entries are
                // fetched. The fetched items, not the album entries, are then classified.
                if (printServiceInfo.getListQueryDto().getTypeOfItem().equalsIgnoreCase("GALLERY_ALBUMS")) {
                    Dialog dialog = dialogFactory.createPlainProgressDialog(
                            printServiceInfo.getActivity(), false, null, null);
                    dialogFactory.showDialog(printServiceInfo.getActivity(), dialog);
                    downloadHelper.fetchGroupItems(printServiceInfo.getSelectedItems(),
                            new SimpleGuiCallback<List<DescriptionItem>>() {
                                @Override
                                public void onResult(final List<DescriptionItem> items) {
                                    // The dismiss is posted only while the dialog is still showing
                                    // and the activity is still available. The print shop is built
                                    // whether or not the dialog was dismissed.
                                    if (dialog != null && dialog.isShowing() &&
                                            printServiceInfo.getActivity() != null) {
                                        // Dismiss the progress dialog on the UI thread
                                        printServiceInfo.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                    buildPrintShopWithItems(printServiceInfo.getActivity(),
                                            printServiceInfo.getFragment(), items,
                                            printServiceInfo.getEntryPoint(),
                                            printServiceInfo.isItemsShared());
                                }
                            });
                }  else if (printServiceInfo.getListQueryDto().getTypeOfItem().equalsIgnoreCase("GALLERY_FLASHBACKS") &&
                            printServiceInfo.getItemCount() != 0) {
                        // Flashback selections with a non-zero item count skip classification and
                        // open the print shop with no content tokens. A count of zero falls
                        // through to the generic branch below.
                        launchPrintShopAfterSdkClose(printServiceInfo.getActivity(), null,
                                printServiceInfo.getEntryPoint(),
                                printServiceInfo.isItemsShared(),
                                printServiceInfo.getOpenParam(),
                                printServiceInfo.getSource());
                } else {
                    // Every other query type classifies the selection exactly as given, using the
                    // entry point from printServiceInfo.
                    buildPrintShopWithItems(printServiceInfo.getActivity(), printServiceInfo.getFragment(),
                            printServiceInfo.getSelectedItems(),
                            printServiceInfo.getEntryPoint(),
                            printServiceInfo.isItemsShared());
                }
            }

        } else {
            log.verboseFormat(
                    "PrintServiceUtil", "buildAndLaunchPrintShop with null selectedContectTokens");
            // The open parameter and source are forwarded only on this path and the flashback
            // path; item-based launches pass null for both.
            launchPrintShopAfterSdkClose(printServiceInfo.getActivity(), null, printServiceInfo.getEntryPoint(),
                    printServiceInfo.isItemsShared(),
                        printServiceInfo.getOpenParam(),
                        printServiceInfo.getSource());
        }
        return true;
    }

    /**
     * Reports whether the file-column query over MediaItemBuilder.mediaColumns returns at least
     * one row; a null cursor counts as empty. The finally block closes the cursor on every exit,
     * including the early returns.
     */
    private boolean hasStoryCursorItems() {
        Cursor cursor = null;
        boolean hasItems = false;
        try {
            cursor = vaultCursorBuilder.queryFileColumns(MediaItemBuilder.mediaColumns);
            if (cursor == null) {
                return hasItems;
            }
            int count = cursor.getCount();
            if (count <= 0) {
                return hasItems;
            }
        } finally {
            closeCursor(cursor);
        }
        hasItems = true;
        return hasItems;
    }

    /**
     * Acts as the gate in launchPrintShop. It is true only when the vault cache cursor is non-null
     * and has a positive row count. hasItems is set after the try, so it can become true only once
     * the cursor has been closed with no early return.
     */
    public final boolean hasVaultCursorItems() {
        Cursor cursor = null;
        boolean hasItems = false;
        try {
            cursor = vaultCursorBuilder.queryVaultCache();
            if (cursor == null) {
                return hasItems;
            }
            int count = cursor.getCount();
            if (count <= 0) {
                return hasItems;
            }
        } finally {
            closeCursor(cursor);
        }
        hasItems = true;
        return hasItems;
    }

    /**
     * Tolerates null so the finally blocks can call it even when the query returned null or threw
     * before the cursor was assigned.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Tallies a selection for buildPrintShopWithItems. A picture is kept only when its extension
     * is jpg, jpeg or png and both of its dimensions are non-zero; everything else is only
     * counted. The counters start at zero and are only ever increased, so a second classifyItems
     * call on the same instance would add to the earlier counts while starting a new
     * supportedItems list.
     */
    static class SupportedItems {
        int totalItemCount;
        int movieCount;
        int unknownTypeCount;
        int jpegUnsupportedCount;
        int pngUnsupportedCount;
        boolean hasUnsupportedItems;
        List<DescriptionItem> supportedItems;

        /**
         * Example: a.jpg at 100x80, b.jpeg with height 0, c.png at 40x40, a d.gif picture and one
         * movie give totalItemCount 5, supportedItems [a, c], jpegUnsupportedCount 1,
         * unknownTypeCount 1, movieCount 1 and hasUnsupportedItems true. Items that are neither
         * pictures nor movies count only toward the total.
         */
        public final void classifyItems(List<DescriptionItem> items) {
            totalItemCount = items.size();
            supportedItems = new ArrayList<>();
            for (DescriptionItem item : items) {
                if (item instanceof PictureDescriptionItem) {
                    // formatCode is a local tag set here: 200 for jpg or jpeg, 300 for png and 100
                    // for any other extension. A null extension also gets 100, because the
                    // equalsIgnoreCase calls are made on the literal.
                    int formatCode = 0;
                    if ("jpg".equalsIgnoreCase(item.getExtension()) ||
                            "jpeg".equalsIgnoreCase(item.getExtension())) {
                        formatCode = 200;
                    } else if ("png".equalsIgnoreCase(item.getExtension())) {
                        formatCode = 300;
                    } else {
                        // Unsupported format
                        formatCode = 100;
                    }

                    // If the format is unsupported then all we do is keep track of how many unsupported items there
                    // are. The user will be shown this information in the dialog.
                    if (100 == formatCode ) {
                        hasUnsupportedItems = true;
                        unknownTypeCount = unknownTypeCount + 1;
                    } else {
                        // The cast relies on every PictureDescriptionItem also being a
                        // MediaDescriptionItem. A zero height or width makes the picture unusable,
                        // and it is counted under png or jpeg according to its format tag.
                        MediaDescriptionItem mediaItem = (MediaDescriptionItem) item;
                        boolean validSize = mediaItem.getHeight() != 0 && mediaItem.getWidth() != 0;
                        if (!validSize) {
                            hasUnsupportedItems = true;
                            if (300 == formatCode) {
                                pngUnsupportedCount = pngUnsupportedCount + 1;
                            } else {
                                jpegUnsupportedCount = jpegUnsupportedCount + 1;
                            }
                        } else {
                            supportedItems.add(item);
                        }
                    }
                } else if (item instanceof MovieDescriptionItem) {
                    // Movies are never added to supportedItems; they only cause the warning
                    // dialog.
                    movieCount = movieCount + 1;
                }
            }
        }
    }

    /**
     * Classifies the items and reports dimension errors to analytics. It then chooses one of three
     * outcomes: a too-many-items dialog, a direct launch, or a warning dialog whose Continue
     * button launches with only the supported items.
     */
    protected final void buildPrintShopWithItems(final Activity activity, final Fragment fragment,
                                           List<DescriptionItem> items, String entryPoint,
                                           boolean itemsShared) {
        SupportedItems supportedItems = new SupportedItems();
        supportedItems.classifyItems(items);
        // Only jpeg and png pictures with missing dimensions are reported. Unknown extensions and
        // movies are not part of this event.
        if (supportedItems.jpegUnsupportedCount > 0 || supportedItems.pngUnsupportedCount > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("JPEG/JPG", String.valueOf(supportedItems.jpegUnsupportedCount));
            params.put("PNG", String.valueOf(supportedItems.pngUnsupportedCount));
            analytics.trackEventWithParams("Cloud Print File Import Error", params);
        }
        // The limit applies to supported items only. For example, with a limit of 100 and 120
        // supported items, the dialog shows 100 and receives null as its item list, so its OK
        // button launches nothing.
        if (supportedItems.supportedItems.size() > apiConfigManager.getPrintShopMaxItemCount()) {
            showPrintShopDialog(activity, fragment, R.string.print_shop_too_many_items_title,
                    activity.getString(R.string.print_shop_too_many_items_message,
                            apiConfigManager.getPrintShopMaxItemCount()),
                    R.string.print_shop_ok, null, entryPoint, itemsShared);
        } else if (supportedItems.movieCount <= 0 && !supportedItems.hasUnsupportedItems) {
            // A direct launch needs no movies and no unsupported pictures. A selection made up
            // only of items that are neither pictures nor movies also lands here, with an empty
            // list.
            launchPrintShopForItems(activity, supportedItems.supportedItems, entryPoint, itemsShared);
        } else {
            // The message joins up to three string resources. Example: 5 selected, 1 movie and 2
            // unsupported give the selected-items text with 5, the movies text with 1, and the
            // unsupported text with 2, which is the sum of the unknown, jpeg and png counts. If no
            // supported items remain, Continue launches nothing.
            StringBuilder sb = new StringBuilder();
            sb.append(activity.getString(R.string.print_shop_selected_items_message, supportedItems.totalItemCount));
            if (supportedItems.movieCount > 0) {
                sb.append(activity.getString(R.string.print_shop_movies_message, supportedItems.movieCount));
            }
            if (supportedItems.hasUnsupportedItems) {
                sb.append(activity.getString(R.string.print_shop_unsupported_items_message,
                        supportedItems.unknownTypeCount +
                                supportedItems.jpegUnsupportedCount +
                                supportedItems.pngUnsupportedCount));
            }
            String message = sb.toString();
            showPrintShopDialog(activity, fragment,
                    R.string.print_shop_unsupported_title, message, R.string.print_shop_continue,
                    supportedItems.supportedItems, entryPoint,
                    itemsShared);
        }
    }

    protected final void launchPrintShopForItems(Activity activity,
                                           List<DescriptionItem> items,
                                           String fromScreen,
                                           boolean itemsShared) {
        // Tokens keep the order of the items, so an order set earlier, such as the timeline query
        // order, reaches the print shop unchanged.
        ArrayList<String> selectedContentTokens = new ArrayList<>();
        for (DescriptionItem descriptionItem : items) {
            selectedContentTokens.add(descriptionItem.getContentToken());
        }
        log.verboseFormat("PrintServiceUtil", "buildAndLaunchPrintShop group selectedContectTokens"
                + selectedContentTokens);
        launchPrintShopAfterSdkClose(activity, selectedContentTokens, fromScreen, itemsShared,
                null, null);
    }

    /**
     * Closes the SDK first if one is already open, then starts the print shop session.
     */
    private void launchPrintShopAfterSdkClose(final Activity activity,
                                              final ArrayList<String> selectedContentTokens,
                                              final String fromScreen,
                                              final boolean itemsShared,
                                              final String openParam,
                                              final String source) {
        // With no SDK held, the session starts at once. Otherwise the held SDK is closed with
        // USER_CANCELED, and the new session starts only from the close callback, so it begins
        // after the previous one reports closed.
        if (fujifilmSdk == null) {
            startPrintShopSession(activity, selectedContentTokens, fromScreen, itemsShared, openParam,
                    source);
        } else {
            fujifilmSdk.closeSdkWithCallback(activity, FujifilmSDKErrorCode.USER_CANCELED, new FujifilmVerizonSDK.CloseSDKCallback() {
                @Override
                public void onClosed() {
                    startPrintShopSession(activity, selectedContentTokens, fromScreen, itemsShared,
                            openParam, source);
                }
            });
        }
    }

    /**
     * Performs the actual launch. The callers inside this class reach it through
     * launchPrintShopAfterSdkClose so that any previous SDK is closed first.
     */
    final void startPrintShopSession(Activity activity, ArrayList<String> selectedContentTokens,
                               String entryPoint, boolean itemsShared,
                               String openParam, String source) {
        // The entry counter is read, incremented and written back on every launch, Native Share
        // included. The value read back below is what analytics receives, for example 5 after a
        // stored 4.
        int nPhotoPrintShopCount = nabUiUtils.getNabPreferences().getInt(
                "Photo_Service_Entry_Count", 0);
        nabUiUtils.getNabPreferences().edit().putInt("Photo_Service_Entry_Count",
                ++nPhotoPrintShopCount).apply();

        // Native Share launches send no analytics. Otherwise the photo count is the number of
        // tokens, or "0" when tokens are null, as in empty-selection and flashback launches.
        // Shared items take the "Print Shop Items Shared" event ahead of the entry-point event,
        // and when there is neither a shared flag nor an entry point only the timing is tracked.
        if (!"Native Share".equals(entryPoint)) {
            Map<String, String> params = new HashMap<>();
            nPhotoPrintShopCount = nabUiUtils.getNabPreferences().getInt(
                    "Photo_Service_Entry_Count", 0);
            if (selectedContentTokens != null) {
                params.put("Number of Photos", String.valueOf(selectedContentTokens.size()));
            } else {
                params.put("Number of Photos", "0");
            }
            analytics.trackTiming("Print Service Session Count", nPhotoPrintShopCount);
            if (itemsShared) {
                analytics.trackEventWithParams("Print Shop Items Shared", params);
            } else if (entryPoint != null) {
                params.put("Entry Point", entryPoint);
                analytics.trackEventWithParams("Cloud Print Shop Entry", params);
            }
        }
        // The new SDK replaces any held one in the field. buildSdk receives null tokens for
        // launches made without a selection.
        fujifilmSdk = printServiceBuilderFactory.buildSdk(selectedContentTokens, entryPoint, openParam,
                source);
        fujifilmSdk.launchSdk(activity);
        // Only a PrintShopCloudActivity host is finished after the SDK is launched; any other
        // activity stays open.
        finishCloudActivity(activity);
    }

    private static void finishCloudActivity(Activity activity) {
        if (activity instanceof PrintShopCloudActivity) {
            activity.finish();
        }
    }

	/**
	 * Shows alert dialog for user to continue launching PrintShop.
	 * @param {Activity} activity - need to be activity in case we need to leave activity if OK button is chosen.
	 * @param {Fragment} fragment that hosts the alert dialog. fragment can be null.
	 * @param {int} titleId titleId for dialog
	 * @param {String} message message shown in the dialog
	 * @param {int} buttonId titleId for dialog button
	 */
    private void showPrintShopDialog(final Activity activity,
                                     final Fragment fragment, final int titleId, final String message,
                                     final int buttonId, final List<DescriptionItem> selectedItems,
                                     final String entryPoint, final boolean itemsShared) {
        // Nothing is shown when the activity is null. The dialog is built on the UI thread and
        // skipped when a fragment was given but is no longer added, so results that arrive after
        // that screen is gone show nothing. It is not cancelable, so its button is the only way
        // out.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment == null || isFragmentAttached(fragment)) {
                        AlertDialog dialog = DialogFactory.createSimpleAlertDialog(activity,
                                activity.getString(titleId), message,
                                activity.getString(buttonId), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Launch Print Shop with remainder of previous selection.
                                        if (selectedItems != null && !selectedItems.isEmpty()) {
                                            launchPrintShopForItems(activity, selectedItems,
                                                    entryPoint, itemsShared);
                                        } else if (activity instanceof PhotoPrintShopActivity) {
                                            // With nothing left to launch, a
                                            // PhotoPrintShopActivity host finishes itself.
                                            // finishCloudActivity then acts only if the same
                                            // activity is also a PrintShopCloudActivity.
                                            activity.finish();
                                            finishCloudActivity(activity);
                                        } else {
                                            finishCloudActivity(activity);
                                        }
                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Shows a non-cancelable message on the UI thread; the title may be null, as it is for the
     * no-vault-items message. The button only finishes a PhotoPrintShopActivity host and never
     * launches the print shop.
     */
    private void showInfoDialog(final Activity activity, final String title,
                                     final String message, final String buttonTitle) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = DialogFactory.createSimpleAlertDialog(activity, title,
                            message, buttonTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity instanceof PhotoPrintShopActivity) {
                                        activity.finish();
                                    }
                                }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }

	/**
	 * Does fragment associated with activity exist and hasn't been removed, detached or replaced.
	 * {@link Fragment#isAdded()} returns "Return true if the fragment is currently added to its
	 * activity." This is better than simply checking if Fragment is null.
	 * @param fragment to check if its associated with an activity
	 * @return true if fragment is still associated with an activity, false if not.
	 */
	protected static boolean isFragmentAttached(Fragment fragment) {
		if (fragment!= null && fragment.isAdded()) {
			return true;
		}
		return false;
	}

    /**
     * Gets the cart item count from the Fuji SDK and passes it to the callback.
     *
     * @param hostingActivity activity where we get this call from.
     * @param callback The callback that will be called from the SDK
     */
    public final void getCartCount(Activity hostingActivity, final SimpleGuiCallback<Integer> callback) {
        // When the service is disabled, the method returns without calling the callback, so
        // callers receive neither a result nor an error.
        if (!apiConfigManager.isFujiPrintServiceEnabled()) {
            log.verboseFormat("PrintServiceUtil", "Fuji is disabled so don't get getCartCount");
            return;
        }

        log.verboseFormat("PrintServiceUtil", "getCountCartItems getCartCount from Fuji SDK");
        try {
            // A missing SDK is created with default settings and kept in the field, so a later
            // launch first closes this instance through launchPrintShopAfterSdkClose.
            if (fujifilmSdk == null) {
                fujifilmSdk = printServiceBuilderFactory.buildDefaultSdk();
            }
            fujifilmSdk.getCartDetails(hostingActivity, new FujifilmVerizonSDK.PrintServiceCartCallback() {
                @Override
                public void onCartDetails(FujifilmVerizonSDK.CartDetails details) {
                    log.verboseFormat("PrintServiceUtil", "getCartItemsCount CartItemDetails = " + details);
                    // A null details object is only logged, and the callback then receives
                    // nothing.
                    if (details != null) {
                        int cartCount = details.getQuantity();
                        log.verboseFormat("PrintServiceUtil", "getCartItemsCount Fuji cartCount = %d", cartCount);
                        callback.onResult(cartCount);
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown directly by building the SDK or by the getCartDetails call
            // reach onError.
            log.verboseWithThrowable("PrintServiceUtil", "error getting cart count from Fuji", e);
            callback.onError(e);
        }
    }

    /**
     * Parses a purchase prints deep link and launches the print shop, authenticating first when needed.
     *
     * @param deepLinkUrl the deep link to parse
     * @param deepLinkSource source of the deep link
     */
    public final void launchPrintShopFromUrl(final Activity activity, String deepLinkUrl, String deepLinkSource) {
        String[] segments;
        if (deepLinkUrl.startsWith("printapp://")) {
            segments = deepLinkUrl.split("printapp://purchaseprints" + "/");
        } else {
            segments = deepLinkUrl.split("internal://purchaseprints/");
        }
        String urlSegment = "";
        if (segments != null && segments.length > 1) {
            urlSegment = segments[1];
        }
        String[] pageInfo = urlSegment.split("\\?");

        String pageName = pageInfo[0];
        String param = null;
        // Only the value of the first query pair is kept, and a query without "=", such as
        // "cart?flag", gives a null param.
        if (1 < pageInfo.length) {
            String[] paramParts = pageInfo[1].split("=");
            param = 1 < paramParts.length ? paramParts[1] : null;
        }

        // An expired token is refreshed in a task before the launch, while a valid one launches at
        // once with the parsed page, param and source.
        if (authenticationStorage.isTokenExpired(2)) {
            final String finalPageName = pageName;
            final String finalPageParam = param;
            final String finalDeepLinkSource = deepLinkSource;
            // onPreExecute shows a progress dialog, and doInBackground runs the blocking token
            // request. onPostExecute dismisses the dialog and then either continues to
            // startPrintShop with a non-empty token or, for a null or empty one, opens WifiLogin.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(log, looperUtils) {
                private Dialog progressDialog;

                @Override
                protected String doInBackground(Void... params) {
                    return obtainAuthToken();
                }

                @Override
                protected void onPostExecute(String token) {
                    dialogFactory.dismissDialog(activity, progressDialog);
                    if (token != null && !token.isEmpty()) {
                        startPrintShop(activity, finalPageName, finalPageParam, finalDeepLinkSource);
                    } else {
                        log.verboseFormat("PrintServiceUtil", "token is null, so we will do auth");
                        // The login screen receives the original, unparsed deep link and its
                        // source as extras. The flags start it in a new task and clear any
                        // activities above an existing instance.
                        Intent intent = IntentFactory.createIntentForClass(activity, WifiLogin.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("use_def_res_handler", true);
                        intent.putExtra("printsAndGiftsDeepLinkUrl", deepLinkUrl);
                        intent.putExtra("printsAndGiftsDeepLinkSource", finalDeepLinkSource);
                        activity.startActivity(intent);
                    }
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = dialogFactory.createPlainProgressDialog(activity,
                            false, null, null);
                    dialogFactory.showDialog(activity, progressDialog);
                }

                // Forces a token fetch and then returns the stored short-lived token. A
                // ModelException yields null, which onPostExecute treats as needing login; other
                // exceptions are not caught here.
                private String obtainAuthToken() {
                    try {
                        authenticationManager.getAuthToken(true, true);
                        return authenticationStorage.getShortLivedToken();
                    } catch (ModelException e) {
                        log.verboseFormat("PrintServiceUtil", "authentication catch, no token so we" +
                                " will do auth");
                    }
                    return null;
                }
            };
            task.execute();
        } else {
            startPrintShop(activity, pageName, param, deepLinkSource);
        }
    }

    /**
     * @param activity User's context from where we can access resources and perform navigation
     * @param pageName Name of the page we will navigate to. This will determine the route.
     * @param param    parameter/filters for the destination page if any
     * @param source   Source of the deep link
     */
    protected final void startPrintShop(Activity activity, String pageName, String param, String source) {
        // Only the activity, source and page name are set, plus the param when it is present; no
        // selected items are set here. launchPrintShop still applies its vault check before
        // opening anything.
        PrintServiceInfo.Builder builder = new PrintServiceInfo.Builder()
                .setActivity(activity)
                .setSource(source)
                .setPageName(pageName);
        if (param != null) {
            builder.setParam(param);
        }
        launchPrintShop(builder.build());
    }
}
