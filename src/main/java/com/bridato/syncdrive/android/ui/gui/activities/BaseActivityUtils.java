package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.util.Log;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * What the screens ask about the device and the product profile (tablet, layouts, which dialogs
 * and menus there are: the bool resources of bools_uistart.xml), the search state, the warnings
 * for a file that cannot be opened, and the layout parameter helpers of lists and empty views.
 */
@Singleton
public class BaseActivityUtils {

    private final Context context;
    private final Log log;
    private final OfflineModeManager offlineModeManager;
    /**
     * A provider: WarningFactory itself asks for this class.
     */
    private final Provider<WarningFactory> warningFactory;

    private volatile boolean searchActive;

    private final ApiConfigManager apiConfigManager;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManager;

    /**
     * The screen that handed its default actions over (handleDefaultActions): the file warnings
     * show over it while it lives, else in a task of their own.
     */
    private WeakReference<Activity> defaultActionsActivity;

    @Inject
    public BaseActivityUtils(Context context, Log log, OfflineModeManager offlineModeManager,
            Provider<WarningFactory> warningFactory, ApiConfigManager apiConfigManager,
            Provider<ThumbnailCacheManager> thumbnailCacheManager) {
        this.context = context;
        this.log = log;
        this.offlineModeManager = offlineModeManager;
        this.warningFactory = warningFactory;
        this.apiConfigManager = apiConfigManager;
        this.thumbnailCacheManager = thumbnailCacheManager;
    }

    private boolean flag(int id) {
        return context.getResources().getBoolean(id);
    }

    /**
     * A large or extra large screen.
     */
    public final boolean isTablet() {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * A tablet held in landscape shows list and detail side by side.
     */
    public final boolean isMultiPane() {
        return isTablet() && Configuration.ORIENTATION_LANDSCAPE
                == context.getResources().getConfiguration().orientation;
    }

    public final boolean isCompactLayout() {
        return flag(R.bool.ui_compact_layout);
    }

    public final boolean isShowingAuthor() {
        return flag(R.bool.ui_show_author_in_grid);
    }

    public final boolean shouldShowDialogTitle() {
        return flag(R.bool.ui_settings_dialog_title);
    }

    public final boolean isCancelOnTouchOutsideDisabled() {
        return flag(R.bool.ui_cancel_on_touch_outside_disabled);
    }

    public final boolean shouldShowAlertDialog() {
        return flag(R.bool.ui_backup_alert_dialog);
    }

    public final boolean isSettingsActionOverridden() {
        return flag(R.bool.ui_settings_action_overridden);
    }

    public final boolean isDrawerRestricted() {
        return flag(R.bool.ui_drawer_restricted);
    }

    public final boolean isContactsSyncRestricted() {
        return flag(R.bool.ui_contacts_sync_restricted);
    }

    public final boolean isWifiLoginRequired() {
        return flag(R.bool.ui_wifi_login_required);
    }

    public final boolean isNabSupported() {
        return flag(R.bool.ui_nab_supported);
    }

    public final boolean isOnboardingSuppressed() {
        return flag(R.bool.ui_onboarding_suppressed);
    }

    /**
     * Whether the transfer status screen closes once everything is done.
     */
    public final boolean canFinishActivity() {
        return flag(R.bool.ui_finish_status_when_complete);
    }

    /**
     * Whether an empty list says so.
     */
    public final boolean shouldShowEmptyMessage() {
        return flag(R.bool.ui_list_empty_message);
    }

    /**
     * Whether a folder opens as a grid (or as a list).
     */
    public final boolean useGridView() {
        return flag(R.bool.ui_folders_as_grid);
    }

    public final boolean isOfflineMode() {
        return offlineModeManager.isOfflineState();
    }

    /**
     * Set while the system search is up, cleared when it is cancelled.
     */
    public final void setSearchActive(boolean active) {
        log.verboseFormat("BaseActivityUtils", "setSearchActive(%b)", active);
        searchActive = active;
    }

    public final boolean isSearchActive() {
        return searchActive;
    }

    /**
     * The item is above the size that may be opened here.
     */
    public final void showLargeFileDialog(DescriptionItem item) {
        log.verboseFormat("BaseActivityUtils", "showLargeFileDialog(%s)", item);
        showWarning("err_file_too_large");
    }

    /**
     * The item is not on the device and could not be fetched.
     */
    public final void showItemNotCachedDialog(DescriptionItem item) {
        log.verboseFormat("BaseActivityUtils", "showItemNotCachedDialog(%s)", item);
        showWarning("err_file_could_not_be_downloaded");
    }

    private void showWarning(String code) {
        final Activity activity = defaultActionsActivity == null ? null : defaultActionsActivity.get();
        if (activity != null && !activity.isFinishing()) {
            warningFactory.get().showWarning(activity, code);
        } else {
            warningFactory.get().showWarningNewTask(context, code);
        }
    }

    /**
     * The screen takes the default handling of its actions' warnings: they show over it from now
     * on (AbstractFileActivity, while its dialogs are enabled).
     */
    public final void handleDefaultActions(Activity activity) {
        defaultActionsActivity = new WeakReference<>(activity);
    }

    /**
     * Fetches the item's preview, at screen size, into the thumbnail cache, so a small file shows
     * at once when it is opened (AbstractFileActivity, after the item's details came).
     */
    public final void loadSmallAutopreview(DescriptionItem item) {
        if (item == null || android.text.TextUtils.isEmpty(item.getItemUid())) {
            return;
        }
        final int width = apiConfigManager.getScreenWidth();
        final int height = apiConfigManager.getScreenHeight();
        final ThumbnailCacheManagerImpl.CloudLoadRequest request = ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
        request.initialize(item.getItemUid(), item.getPreviewUrl(apiConfigManager, width, height), null, width,
                height, null, "media_downloader");
        request.setValueType(ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(item));
        thumbnailCacheManager.get().preload(request);
    }

    /**
     * The first ancestor of view with the given id, or null.
     */
    public static ViewParent findParent(View view, int id) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent instanceof View && ((View) parent).getId() != id) {
            parent = parent.getParent();
        }
        return parent instanceof View ? parent : null;
    }

    /**
     * Layout parameters for a child of the view whose own parameters are given (their kind tells
     * the container's kind), copied from source and placed by gravity.
     */
    public static ViewGroup.LayoutParams createLayoutParams(ViewGroup.LayoutParams containerParams, int gravity,
            ViewGroup.MarginLayoutParams source) {
        if (containerParams instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(source);
            params.gravity = gravity;
            return params;
        }
        if (containerParams instanceof LinearLayout.LayoutParams) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(source);
            params.gravity = gravity;
            return params;
        }
        if (containerParams instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(source);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            return params;
        }
        return new ViewGroup.MarginLayoutParams(source);
    }

    /**
     * Sets width and height (0 keeps the present value) and, where the kind of parameters has
     * one, the gravity; returns the same parameters.
     */
    public static ViewGroup.LayoutParams setLayoutSize(ViewGroup.LayoutParams params, int width, int height,
            int gravity) {
        if (width != 0) {
            params.width = width;
        }
        if (height != 0) {
            params.height = height;
        }
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        }
        return params;
    }
}
