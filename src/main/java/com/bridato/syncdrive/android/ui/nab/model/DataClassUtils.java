/*
 * Builds the list of sync categories shown to the user, one DataClass per supported category.
 * getDataClasses picks a limited or full category array from resources and walks its positions.
 * For each position it consults feature flags from ApiConfigManager, cached size and count maps
 * from JsonStore, the sync settings table through a ContentResolver, and the login state from
 * AuthenticationStorage. When the user is logged in, the photo, video, music, document, message
 * and call-log categories come back disabled and unselected, and their settings are written back
 * as 0, so reading the list also changes stored settings. getTypeString maps a category's type key
 * to a short label.
 */
package com.bridato.syncdrive.android.ui.nab.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.utils.JsonStore;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per Dagger graph, built through DataClassUtils$$InjectAdapter. It keeps no
 * mutable state of its own, and each call reads fresh values from the injected collaborators.
 */
@Singleton
public class DataClassUtils {

    private final NabUtil nabPrefsUtil;
    private final ApiConfigManager apiConfigManager;
    private final BaseActivityUtils baseActivityUtils;

    private final AuthenticationStorage authenticationStorage;
    private final JsonStore jsonStore;
    private final Context context;

    @Inject
    public DataClassUtils(
            Context context,
            ApiConfigManager apiConfigManager,
            NabUtil nabPrefsUtil,
            BaseActivityUtils baseActivityUtils,
            AuthenticationStorage authenticationStorage,
            JsonStore jsonStore) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.nabPrefsUtil = nabPrefsUtil;
        this.baseActivityUtils = baseActivityUtils;
        this.authenticationStorage = authenticationStorage;
        this.jsonStore = jsonStore;
    }

    /**
     * Maps a DataClass type key to a fixed label, e.g. "calllogs.sync" gives "CallHistory" and
     * "document.sync" gives "Documents". Unknown types return the empty string. A null type throws
     * NullPointerException, as any switch on a null String does.
     */
    public static String getTypeString(DataClass dataClass) {
        String result = "";
        switch (dataClass.type) {
            case "contacts.sync":
                result = "Contacts";
                break;
            case "photos.sync":
                result = "Photos";
                break;
            case "videos.sync":
                result = "Videos";
                break;
            case "music.sync":
                result = "Music";
                break;
            case "document.sync":
                result = "Documents";
                break;
            case "messages.sync":
                result = "Messages";
                break;
            case "calllogs.sync":
                result = "CallHistory";
                break;
            default:
                break;
        }
        return result;
    }

    public DataClass[] getDataClasses() {
        return getDataClasses(false);
    }

    /**
     * Returns a new array on each call, ordered by position in the chosen resource array.
     * Categories whose feature flag is off, and positions without a case, are left out. The array
     * can therefore be shorter than the resource array, and its indexes need not match the *_IDX
     * constants.
     */
    public DataClass[] getDataClasses(boolean requestSizeAndCount) {
        ContentResolver cr = context.getContentResolver();
        Resources resources = context.getResources();
        // Inactive or prepaid accounts get the limited array. Only its length matters here,
        // because the loop switches on the position, not on the string. A shorter array never
        // reaches the higher positions: a length of 3 visits only positions 0 to 2, so contacts
        // and photos can appear but videos and later categories cannot.
        String[] dataclassStrings = (apiConfigManager.isDvAccountInactive() || nabPrefsUtil.isPrepaidAccount())
                ? resources.getStringArray(R.array.dataclasses_limited)
                : resources.getStringArray(R.array.dataclasses_full);
        List<DataClass> dataClassList = new ArrayList<>();

        // Cached per-media statistics keyed by names such as "PICTURE" or "SONG". Values are read
        // as Double and truncated with intValue, so 12.7 becomes 12. Each case checks for a null
        // map and a missing key and falls back to 0.
        HashMap<String, Double> sizeMap = jsonStore.getObject("size_map", HashMap.class);
        HashMap<String, Double> countMap = jsonStore.getObject("count_map", HashMap.class);

        // Selects the _disabled icon variant for every category except contacts.
        boolean isLoggedIn = authenticationStorage.isLoggedIn();

        // Declared outside the loop and assigned on every switch path that does not continue,
        // which lets the compiler accept their use after the switch.
        int icon, title, size, maxSize, time, count;
        String type;
        boolean selected;
        boolean enabled;
        for (int i = 0; i < dataclassStrings.length; i++) {
            switch (i) {
                // Photos: maxSize and count come from the cached maps under "PICTURE", while size
                // and time stay 0. Once the account is provisioned, the stored setting decides the
                // selection, with 1 meaning selected. Before that, the ApiConfigManager default
                // applies.
                case DataClass.PHOTO_IDX:
                    if (apiConfigManager.isPhotosEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_photos_disabled : R.drawable.dataclass_photos;
                        title = R.string.dataclass_photos_title;
                        maxSize = 0;

                        if (sizeMap != null && sizeMap.containsKey("PICTURE")) {
                            maxSize = sizeMap.get("PICTURE").intValue();
                        }
                        size = 0;
                        if (countMap != null && countMap.containsKey("PICTURE")) {
                            count = countMap.get("PICTURE").intValue();
                        } else {
                            count = 0;
                        }
                        type = "photos.sync";
                        time = 0;
                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "photos.sync").intValue();
                        } else {
                            selected = apiConfigManager.isPhotosSelectedDefault();
                        }
                        // Logging in overrides everything above: the category is shown disabled
                        // and unselected, and its stored setting is forced to 0, so a later
                        // provisioned read also returns unselected. The video, music, document,
                        // message and call-log cases repeat this step.
                        if (authenticationStorage.isLoggedIn()) {
                            enabled = false;
                            selected = false;
                            updateSettingsTable(context, "photos.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        // A feature that is off skips the rest of this iteration, including the
                        // list add below, so the category is absent rather than shown as disabled.
                        continue;
                    }
                    break;
                // Videos, music and documents follow the photo pattern, using the map keys
                // "MOVIE", "SONG" and "DOCUMENT" and their own feature and default flags.
                case DataClass.VIDEO_IDX:
                    if (apiConfigManager.isVideosEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_videos_disabled : R.drawable.dataclass_videos;
                        title = R.string.dataclass_videos_title;
                        maxSize = 0;

                        if (sizeMap != null && sizeMap.containsKey("MOVIE")) {
                            maxSize = sizeMap.get("MOVIE").intValue();
                        }
                        size = 0;
                        if (countMap != null && countMap.containsKey("MOVIE")) {
                            count = countMap.get("MOVIE").intValue();
                        } else {
                            count = 0;
                        }
                        type = "videos.sync";
                        time = 0;
                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "videos.sync").intValue();
                        } else {
                            selected = apiConfigManager.isVideosSelectedDefault();
                        }
                        if (authenticationStorage.isLoggedIn()) {
                            enabled = false;
                            selected = false;
                            updateSettingsTable(context, "videos.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        continue;
                    }
                    break;
                case DataClass.MUSIC_IDX:
                    if (apiConfigManager.isMusicEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_music_disabled : R.drawable.dataclass_music;
                        title = R.string.dataclass_music_title;
                        maxSize = 0;

                        if (sizeMap != null && sizeMap.containsKey("SONG")) {
                            maxSize = sizeMap.get("SONG").intValue();
                        }
                        size = 0;
                        if (countMap != null && countMap.containsKey("SONG")) {
                            count = countMap.get("SONG").intValue();
                        } else {
                            count = 0;
                        }
                        type = "music.sync";
                        time = 0;
                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "music.sync").intValue();
                        } else {
                            selected = apiConfigManager.isMusicSelectedDefault();
                        }
                        if (authenticationStorage.isLoggedIn()) {
                            enabled = false;
                            selected = false;
                            updateSettingsTable(context, "music.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        continue;
                    }
                    break;
                case DataClass.FILE_IDX:
                    if (apiConfigManager.isDocumentsEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_documents_disabled : R.drawable.dataclass_documents;

                        title = R.string.dataclass_documents_title;
                        maxSize = 0;

                        if (sizeMap != null && sizeMap.containsKey("DOCUMENT")) {
                            maxSize = sizeMap.get("DOCUMENT").intValue();
                        }
                        size = 0;
                        if (countMap != null && countMap.containsKey("DOCUMENT")) {
                            count = countMap.get("DOCUMENT").intValue();
                        } else {
                            count = 0;
                        }
                        type = "document.sync";
                        time = 0;
                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "document.sync").intValue();
                        } else {
                            selected = apiConfigManager.isDocumentsSelectedDefault();
                        }
                        if (authenticationStorage.isLoggedIn()) {
                            enabled = false;
                            selected = false;
                            updateSettingsTable(context, "document.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        continue;
                    }
                    break;
                // Messages and call logs have no size: maxSize and size stay 0, and count is read
                // from sizeMap under "MESSAGES" or "CALL_LOGS" rather than from countMap.
                case DataClass.MESSAGE_IDX:
                    if (apiConfigManager.isMessagesEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_messages_disabled : R.drawable.dataclass_messages;

                        title = R.string.dataclass_messages_title;
                        maxSize = 0;
                        size = 0;
                        time = 0;
                        type = "messages.sync";
                        if (sizeMap != null && sizeMap.containsKey("MESSAGES")) {
                            count = sizeMap.get("MESSAGES").intValue();
                        } else {
                            count = 0;
                        }

                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "messages.sync").intValue();
                        } else {
                            selected = apiConfigManager.isMessagesSelectedDefault();
                        }
                        if (authenticationStorage.isLoggedIn()) {
                            enabled = false;
                            selected = false;
                            updateSettingsTable(context, "messages.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        continue;
                    }
                    break;
                case DataClass.LOGS_IDX:
                    if (apiConfigManager.isCallsEnabled()) {
                        icon = isLoggedIn ? R.drawable.dataclass_call_logs_disabled : R.drawable.dataclass_call_logs;

                        title = R.string.dataclass_call_logs_title;
                        maxSize = 0;
                        size = 0;
                        time = 0;
                        type = "calllogs.sync";
                        if (sizeMap != null && sizeMap.containsKey("CALL_LOGS")) {
                            count = sizeMap.get("CALL_LOGS").intValue();
                        } else {
                            count = 0;
                        }
                        if (nabPrefsUtil.isStateProvisioned()) {
                            selected = 1 == Settings.SettingsTable.getIntSetting(cr,
                                    "calllogs.sync").intValue();
                        } else {
                            selected = apiConfigManager.isCallsSelectedDefault();
                        }
                        if (authenticationStorage.isLoggedIn()) {
                            selected = false;
                            enabled = false;
                            updateSettingsTable(context, "calllogs.sync", 0);
                        } else {
                            enabled = true;
                        }
                    } else {
                        continue;
                    }
                    break;
                // Contacts appear when contact sync is not restricted or the always_show_contacts
                // resource forces them, and only if the contacts feature is on. Unlike the other
                // cases, contacts are never disabled or deselected by login, and they use a single
                // icon. Their count is the pending-items figure of the "contacts" dataclass
                // statistics, or 0 when no statistics row exists.
                case DataClass.CONTACT_IDX:
                    if (!baseActivityUtils.isContactsSyncRestricted()
                            || context.getResources().getBoolean(R.bool.always_show_contacts)) {
                        if (apiConfigManager.isContactsEnabled()) {
                            icon = R.drawable.dataclass_contacts;
                            title = R.string.dataclass_contacts_title;
                            maxSize = 0;
                            size = 0;
                            type = "contacts.sync";
                            time = 0;

                            Dataclasses.DataclassStatistics contactDataclassStatistics = Dataclasses.DataclassStatistics
                                    .getByDataclassName(context.getContentResolver(),
                                            "contacts");
                            if (contactDataclassStatistics != null) {
                                count = contactDataclassStatistics.getPendingItemsCount();
                            } else {
                                count = 0;
                            }

                            if (nabPrefsUtil.isStateProvisioned()) {
                                selected = 1 == Settings
                                        .SettingsTable.getIntSetting(cr,
                                                "contacts.sync").intValue();
                            } else {
                                selected = apiConfigManager.isContactsSelectedDefault();
                            }
                            enabled = true;
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    break;
                // Positions without a case, such as 1 or any position past 7, get a null type
                // here, and the check after the switch uses that to drop them.
                default:
                    title = -1;
                    icon = -1;
                    maxSize = -1;
                    size = -1;
                    selected = true;
                    type = null;
                    time = -1;
                    count = 0;
                    enabled = false;
                    break;

            }

            // Filters out default-case entries, since every named case sets a non-empty type.
            if (!TextUtils.isEmpty(type)) {

                // Only photos carry the instant-upload setting. Every other category keeps -1, and
                // so do photos when that setting is absent.
                int instantUpload = -1;
                if ("photos.sync".equals(type)) {
                    Integer value = Settings.SettingsTable.getIntSetting(cr, "instant.photo.upload");
                    instantUpload = (value != null) ? value : -1;
                }

                DataClass dataClass = new DataClass(icon, title, size,
                        maxSize, selected, instantUpload, type, time, count, enabled);
                dataClassList.add(dataClass);
            }
        }

        // Copies the list into an exactly sized array so callers get DataClass[] rather than a
        // List. An empty list yields an empty array, not null.
        DataClass[] dataClassArray = new DataClass[dataClassList.size()];
        dataClassList.toArray(dataClassArray);
        return dataClassArray;
    }

    /**
     * Writes a name/value row through the settings provider, matching the row by settingName. The
     * value is stored as an int; getDataClasses passes 0 to deselect a category.
     */
    private void updateSettingsTable(Context ctx, String settingName, int value) {
        ContentValues values = new ContentValues();
        values.put("name", settingName);
        values.put("value", value);
        Settings.SettingsTable.updateSettingByName(ctx.getContentResolver(), settingName, values);
    }
}
