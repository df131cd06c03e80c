/*
 * Runs Android runtime-permission requests for activities and keeps the contacts and messages sync
 * settings in line with what is granted. A per-category "asked and refused" flag is stored in the
 * "GeneralPref" shared preferences and decides whether a request goes to the system or ends in the
 * app's own permission dialog. requestPermission gives each request an id, stores its callable in
 * pendingOperations, and then either hands it to handlePermissionRequest or posts an immediate
 * success. The host must forward the system's answer to onRequestPermissionsResult, which notifies
 * listeners, refreshes sync settings and posts the result. The handler's callback removes the
 * pending entry and calls onRequestCompleted; listener add, remove and notify run through the same
 * handler.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.minonia.mockable.android.os.HandlerFactory;
import com.minonia.mockable.android.support.v4.app.ActivityCompat;
import com.minonia.mockable.android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementing PermissionConstant lets the permission arrays be used here without qualification.
 */
@Singleton
public class PermissionManager implements PermissionConstant {
    /**
     * Keyed by request id (100 to 10099). An entry is put by requestPermission and removed only
     * when the handler processes MSG_RESULT for that id; an id whose result never arrives stays in
     * the map.
     */
    private final HashMap<Integer, OperationEntry> pendingOperations = new HashMap<Integer, OperationEntry>();
    /**
     * A set, so registering the same listener twice keeps one entry. It is changed only inside the
     * handler callback.
     */
    private final HashSet<OnPermissionsChangedListener> permissionListeners = new HashSet<OnPermissionsChangedListener>();

    public static interface OnPermissionsChangedListener {
        void onPermissionsChanged();
    }

    /**
     * Posted rather than added at once; a notification already queued before this message does not
     * reach the new listener.
     */
    public final void addListener(OnPermissionsChangedListener listener) {
        handler.obtainMessage(MSG_ADD_LISTENER, listener).sendToTarget();
    }

    public final void removeListener(OnPermissionsChangedListener listener) {
        handler.obtainMessage(MSG_REMOVE_LISTENER, listener).sendToTarget();
    }

    private final SyncConfigurationPrefHelper syncConfigPrefHelper;
    private final PermissionRequestFactory requestFactory;
    private final ContextCompat contextCompat;
    private final ActivityCompat activityCompat;
    private       Context       context;

    @Inject
    public PermissionManager(SyncConfigurationPrefHelper syncConfigPrefHelper,
            PermissionRequestFactory requestFactory,
            ContextCompat contextCompat,
            ActivityCompat activityCompat,
            HandlerFactory handlerFactory,
            Context context) {
        this.syncConfigPrefHelper = syncConfigPrefHelper;
        this.requestFactory = requestFactory;
        this.contextCompat = contextCompat;
        this.activityCompat = activityCompat;
        this.context = context;
        // One callback serves all five message codes; it returns false for any other code so the
        // message counts as unhandled.
        handler = HandlerFactory.createHandlerWithCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean processed = true;
                switch(msg.what) {
                    case MSG_RESULT:
                        // remove yields null for an unknown or already delivered id, so a second
                        // result for the same id is dropped. The stored argument is not passed on.
                        OperationEntry entry = pendingOperations.remove(msg.arg1);
                        if (entry != null) {
                            entry.callable.onRequestCompleted();
                        }
                        break;
                    case MSG_ADD_LISTENER:
                        OnPermissionsChangedListener addListener =
                                (OnPermissionsChangedListener) msg.obj;
                        permissionListeners.add(addListener);
                        break;
                    case MSG_REMOVE_LISTENER:
                        OnPermissionsChangedListener removeListener =
                                (OnPermissionsChangedListener) msg.obj;
                        permissionListeners.remove(removeListener);
                        break;
                    case MSG_NOTIFY_LISTENERS:
                            // Safe to iterate here: a listener that calls addListener or
                            // removeListener only posts a message, so the set is not changed
                            // during this loop.
                            for (OnPermissionsChangedListener listener: permissionListeners) {
                                listener.onPermissionsChanged();
                            }
                        break;
                    case MSG_CALL_PERM_CALLBACK:
                        // obj is the activity posted by handlePermissionRequest; an activity that
                        // does not implement this callback interface fails at this cast.
                        android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback callback =
                                (android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback) msg.obj;
                        Bundle data = msg.getData();
                        callback.onRequestPermissionsResult(
                                        data.getInt("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE"),
                                        data.getStringArray("com.bridato.syncdrive.android.permission.extra.PERMISSIONS"),
                                        data.getIntArray("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS"));
                        break;
                    default:
                        processed = false;
                        break;
                }
                return processed;
            }
        });
    }

    /**
     * what codes for the handler; only these five are processed.
     */
    private static final int MSG_RESULT = 1;
    private static final int MSG_ADD_LISTENER = 2;
    private static final int MSG_REMOVE_LISTENER = 3;
    private static final int MSG_NOTIFY_LISTENERS = 4;
    private static final int MSG_CALL_PERM_CALLBACK = 5;

    private final Handler handler;

    /**
     * Cycles through 0 to 9999; see requestPermission.
     */
    private int requestCounter;

    /**
     * Request code for the dialog activity started by showPermissionDialog, read on each call; it
     * is public and not final.
     */
    public static int dialogRequestCode = 987;

    /**
     * Request permission asynchronously.
     * @param activity An Activity used to request the permissions.
     * @param operation A {@link PermissionCallable} that is notified when the request completes.
     * @param argument An optional parameter which is stored with the pending operation
     * @return a request id.
     */
    public final int requestPermission(Activity activity, PermissionCallable operation, Object argument) {
        PermissionRequest request = operation.getRequest();
        // Example: counter 0 gives id 100 and the counter becomes 1. After 9999 the counter wraps
        // to 0, so ids run from 100 to 10099 and repeat after 10000 requests; put would then
        // replace a still-pending entry with the same id. Ids of 100 and up never equal the codes
        // 2 and 4 handled in onRequestPermissionsResult.
        int requestId = requestCounter;
        requestCounter = (requestCounter + 1) % 10000;
        requestId += 100;
        request.setRequestType(requestId);

        // Stored before any check, so the already-granted path below also finds its entry when the
        // handler processes the posted result.
        pendingOperations.put(requestId, new OperationEntry(operation, argument));
        if (!hasPermissions(activity, request.getPermissions())) {
            String[] permissions = request.getPermissions();
            for (String p : permissions) {
                // No rationale to show: for the first matching category only, set its deny flag if
                // it is not set yet. A permission in no category changes nothing.
                if (!ActivityCompat.shouldShowPermissionRationale(activity, p)) {
                    if(containsPermission(contactsAccountPermissionsCopy, p)) {
                        if(!isPermissionDenyChecked(activity, "checked_contacts_deny")) {
                            markPermissionDenied(activity, p);
                        }
                    } else if (containsPermission(smsPermissions, p)) {
                        if(!isPermissionDenyChecked(activity, "checked_messages_deny")) {
                            markPermissionDenied(activity, p);
                        }
                    } else if (containsPermission(storageOnlyPermissions, p)) {
                        if(!isPermissionDenyChecked(activity, "checked_storage_deny")) {
                            markPermissionDenied(activity, p);
                        }
                    } else if( containsPermission(phonePermissions, p)) {
                        if(!isPermissionDenyChecked(activity, "checked_phone_deny")) {
                            markPermissionDenied(activity, p);
                        }
                    }
                } else if (ActivityCompat.shouldShowPermissionRationale(activity, p)) {
                    // With a rationale to show, the flags of every category in the whole request
                    // are cleared, not just the category of p.
                    clearDenyFlags(activity, permissions);
                }
            }

            // handlePermissionRequest runs its own checks against the category flags, which the
            // loop above may have just set.
            handlePermissionRequest(activity,
                    request.toBuilder().setRequestType(requestId).build());
        } else {
            // Already granted: the deny flags are cleared and success (0) is posted.
            // onRequestCompleted runs later on the handler, not before this method returns.
            clearDenyFlags(activity, request.getPermissions());
            postResult(requestId, 0);
        }
        // The returned id is both the pendingOperations key and the request code used with the
        // system.
        return requestId;
    }

    private static boolean containsPermission(String[] permissionSet, String permission) {
        return Arrays.asList(permissionSet).contains(permission);
    }

    private void postResult(int requestId, int result) {
        // arg1 and obj carry the id and arg2 the result code; the handler reads only arg1.
        handler.obtainMessage(MSG_RESULT, requestId, result, requestId).sendToTarget();
    }

    /**
     * permissionKind selects the set and is also the system request code, so the answer reaches
     * onRequestPermissionsResult with that code. Example: kind 6 with contacts granted and SMS not
     * requests only the four SMS permissions. The method returns false and requests nothing when
     * every permission is granted.
     */
    public final boolean requestPermissionGroup(Activity activity, int permissionKind) {
        String[] groups;
        switch (permissionKind) {
            case 6:
                groups = contactsSmsPermissions;
                break;
            case 10:
                groups = storageContactsPhonePermissions;
                break;
            case 11:
                groups = storageContactsPermissions;
                break;
            default:
                groups = allPermissions;
                break;
        }

        List<String> permissions = new ArrayList<String>();
        for (String p : groups) {
            if (contextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(p);
            }
        }
        boolean hasRequested = !permissions.isEmpty();
        if (hasRequested) {
            activityCompat.requestPermissions(activity,
                                               permissions.toArray(new String[permissions.size()]),
                                               permissionKind);
        }
        return hasRequested;
    }

    /**
     * Checks against the given context, not the stored one.
     */
    public final boolean hasPermission(Context context, String p) {
        return contextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted. An empty array yields true.
     */
    public final boolean hasPermissions(Context context, String[] permissions) {
        boolean hasPermissions = true;
        for (String p : permissions) {
            hasPermissions = contextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermissions) {
                break;
            }
        }
        return hasPermissions;
    }

    /**
     * True means already granted and nothing requested; false means a request was started with the
     * factory's primary request.
     */
    public final boolean requestContactsPermissions(Activity activity) {
        final boolean hasPermissions = hasPermissions(activity, contactsAccountPermissionsCopy);
        if (!hasPermissions) {
            handlePermissionRequest(activity, requestFactory.createPrimaryRequest());
        }
        return hasPermissions;
    }

    /**
     * The same for SMS, using the factory's secondary request.
     */
    public final boolean requestMessagesPermissions(Activity activity) {
        final boolean hasPermissions = hasPermissions(activity, smsPermissions);
        if (!hasPermissions) {
            handlePermissionRequest(activity, requestFactory.createSecondaryRequest());
        }
        return hasPermissions;
    }

    /**
     * Requests the permissions when needed; otherwise reports the current grant results and shows the
     * permission dialog for the first permission of the request.
     */
    public final void handlePermissionRequest(Activity activity, PermissionRequest request) {
        // Once true this stays true: every assignment below writes true. It becomes true when a
        // permission has a rationale to show, or has none but its category flag was still unset.
        boolean needsPermission = false;

        for(String permission : request.getPermissions()) {
            if (!ActivityCompat.shouldShowPermissionRationale(activity,
                    permission)) {

                if(containsPermission(contactsAccountPermissionsCopy, permission))
                {
                    if(!isPermissionDenyChecked(activity, "checked_contacts_deny"))
                    {
                        needsPermission = markPermissionDenied(activity, permission);
                    }
                }
                else if(containsPermission(smsPermissions, permission))
                {
                    if(!isPermissionDenyChecked(activity, "checked_messages_deny"))
                    {
                        needsPermission = markPermissionDenied(activity, permission);
                    }
                }
                else if (containsPermission(storageOnlyPermissions, permission))
                {
                    if(!isPermissionDenyChecked(activity, "checked_storage_deny"))
                    {
                        needsPermission = markPermissionDenied(activity, permission);
                    }
                }
                else if( containsPermission(phonePermissions, permission)) {
                    if(!isPermissionDenyChecked(activity, "checked_phone_deny"))
                    {
                        needsPermission = markPermissionDenied(activity, permission);
                    }
                }
            } else {
                // This also sets the category flag, and the request is forced even for a
                // permission outside the four categories.
                markPermissionDenied(activity, permission);
                needsPermission = true;
            }

        }

        if (needsPermission) {
            // The request's own type is the request code, so the answer matches a pending id or
            // the switch in onRequestPermissionsResult.
            activityCompat.requestPermissions(activity,
                    request.getPermissions(),
                    request.getRequestType());
        }else {
            String[] permissions = request.getPermissions();
            // Each slot holds the current check result, PERMISSION_GRANTED or PERMISSION_DENIED.
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; ++i) {
                results[i] = contextCompat.checkSelfPermission(activity, permissions[i]);
            }
            // The activity travels as obj and receives the results through the handler once this
            // method has returned; only then does its result callback run.
            Message msg = handler.obtainMessage(MSG_CALL_PERM_CALLBACK, activity);
            Bundle extras = new Bundle();
            extras.putInt("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE", request.getRequestType());
            extras.putStringArray("com.bridato.syncdrive.android.permission.extra.PERMISSIONS", permissions);
            extras.putIntArray("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS", results);
            msg.setData(extras);
            msg.sendToTarget();
            // Only the first permission chooses the dialog category; an empty permission array
            // throws here.
            showPermissionDialog(activity, permissions[0]);
        }
    }

    /**
     * Opens the app's permission dialog (PermissionDialogActivity, answering under
     * dialogRequestCode): why the permission's category is needed and where to turn it on. A
     * permission outside the four categories shows no dialog.
     */
    public final void showPermissionDialog(Activity activity, String per) {
            int code = dialogRequestCode;
            String message;
            String title;
                if(containsPermission(contactsAccountPermissionsCopy, per)) {
                    title = context.getString(R.string.x);
                    message = context.getString(R.string.t);
                    showPermissionDialog(activity, title, message, code);
                } else if(containsPermission(smsPermissions, per)) {
                    title = context.getString(R.string.y);
                    message = context.getString(R.string.u);
                    showPermissionDialog(activity, title, message, code);
                }
                else if(containsPermission(storageOnlyPermissions, per))
                {
                    title = context.getString(R.string.A);
                    message = context.getString(R.string.w);
                    showPermissionDialog(activity, title, message, code);
                }
                else if( containsPermission(phonePermissions, per)) {
                    title = context.getString(R.string.z);
                    message = context.getString(R.string.v);
                    showPermissionDialog(activity, title, message, code);
                }
    }

    /**
     * The categories are tested in the order contacts, SMS, storage, phone, and the first match
     * wins. It returns false and writes nothing for a permission outside them. apply updates the
     * in-memory preferences at once.
     */
    private boolean markPermissionDenied(Activity activity, String permission) {
        boolean markAsDenied = true;

        SharedPreferences settings = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if(containsPermission(contactsAccountPermissionsCopy, permission)) {
            editor.putBoolean("checked_contacts_deny", true).apply();
        } else if(containsPermission(smsPermissions, permission)) {
            editor.putBoolean("checked_messages_deny", true).apply();
        } else if( containsPermission(storageOnlyPermissions, permission)) {
            editor.putBoolean("checked_storage_deny", true).apply();
        } else if( containsPermission(phonePermissions, permission)) {
            editor.putBoolean("checked_phone_deny", true).apply();
        } else {
            markAsDenied = false;
        }

        return markAsDenied;
    }

    /**
     * Unlike markPermissionDenied, every category is tested for every permission. It returns true
     * if any flag was cleared.
     */
    private boolean clearDenyFlags(Activity activity, String[] permissions) {
        boolean markAsDenied = false;
        SharedPreferences settings = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for(String permission : permissions) {
            if(containsPermission(contactsAccountPermissionsCopy, permission)) {
                editor.putBoolean("checked_contacts_deny", false).apply();
                markAsDenied = true;
            }
            if(containsPermission(smsPermissions, permission)) {
                editor.putBoolean("checked_messages_deny", false).apply();
                markAsDenied = true;
            }
            if( containsPermission(storageOnlyPermissions, permission)) {
                editor.putBoolean("checked_storage_deny", false).apply();
                markAsDenied = true;
            }
            if( containsPermission(phonePermissions, permission)) {
                editor.putBoolean("checked_phone_deny", false).apply();
                markAsDenied = true;
            }
        }

        return markAsDenied;
    }

    /**
     * permission is one of the "checked_*_deny" keys; an absent key reads as false.
     */
    private static boolean isPermissionDenyChecked(Activity activity, String permission) {
        SharedPreferences settings = activity.getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
        return settings.getBoolean(permission, false);
    }

    /**
     * The dialog activity is found through its intent action. Its result comes back to the
     * activity's onActivityResult under requestCode, and "permission_code" is always 1.
     */
    private void showPermissionDialog(Activity activity, String headerPermission, String contentPermissionRequest, int requestCode) {
        Intent intent = new Intent("com.bridato.syncdrive.intent.action.PERMISSION_DIALOG_ACTIVITY");
        intent.putExtra("permission_dialog_text", headerPermission);
        intent.putExtra("permission_dialog_text_request", contentPermissionRequest);
        intent.putExtra("permission_code", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Contacts are checked before messages; each call reads and may write the sync settings.
     */
    public final void updateSyncSettings() {
        updateSyncPreference(PermissionConstant.contactsAccountPermissionsCopy, "contacts.sync");
        updateSyncPreference(PermissionConstant.smsPermissions, "messages.sync");
    }

    /**
     * "-1" marks a sync that was enabled but switched off because its permissions were missing.
     * Example: contacts.sync is enabled and READ_CONTACTS is revoked, so "-1" is saved; once the
     * permissions are granted again the setting is re-enabled. A sync not marked "-1" is left as
     * it is.
     */
    private void updateSyncPreference(String[] permissionGroup, String preferenceKey) {
        if ((!hasPermissions(context, permissionGroup)) &&
            syncConfigPrefHelper.isSettingEnabled(preferenceKey)) {
             syncConfigPrefHelper.saveSetting(preferenceKey, "-1");
        }
        else if (hasPermissions(context, permissionGroup) &&
                 "-1".equals(syncConfigPrefHelper.getSetting(preferenceKey))){
             syncConfigPrefHelper.setSettingEnabled(preferenceKey, true);
        }
    }

    /**
     * Listener notification is queued first, sync settings are refreshed at once, then a pending
     * request gets 0 (all granted) or -1. An empty grantResults counts as all granted.
     */
    public final void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        handler.sendEmptyMessage(MSG_NOTIFY_LISTENERS);
        updateSyncSettings();
        if (pendingOperations.containsKey(requestCode)) {
            postResult(requestCode, allGranted(grantResults) ? 0 : -1);
        } else {
            switch(requestCode) {
            // Codes that are not pending ids: 2 sets contacts.sync and 4 sets messages.sync to
            // match the outcome.
            case 2:
                boolean permissionNotAllowed = !allGranted(grantResults);
                if (permissionNotAllowed) {
                    syncConfigPrefHelper.setSettingEnabled("contacts.sync", false);
                } else {
                    syncConfigPrefHelper.setSettingEnabled("contacts.sync", true);
                }
                break;
            case 4:
                permissionNotAllowed = !allGranted(grantResults);
                if (permissionNotAllowed) {
                    syncConfigPrefHelper.setSettingEnabled("messages.sync", false);
                } else {
                    syncConfigPrefHelper.setSettingEnabled("messages.sync", true);
                }
                break;
            }
        }
    }

    /**
     * Returns true for an empty array.
     */
    public static boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * A sync counts as wanted when it is enabled or marked "-1". When both are wanted and both
     * lack permissions, a combined request with code 6 is built; otherwise the missing one gets
     * its factory request. The result is null when nothing is missing.
     */
    public final PermissionRequest getMissingPermissionRequest(Context context) {
        final boolean isContactsSyncedEnabled = "-1".equals(syncConfigPrefHelper.getSetting("contacts.sync")) || syncConfigPrefHelper.isSettingEnabled("contacts.sync");
        final boolean isMessagesSyncedEnabled = "-1".equals(syncConfigPrefHelper.getSetting("messages.sync")) || syncConfigPrefHelper.isSettingEnabled("messages.sync");
        final boolean isContactsSyncedGranted = hasPermissions(context, PermissionConstant.contactsAccountPermissionsCopy);
        final boolean isMessagesSyncedGranted = hasPermissions(context, PermissionConstant.smsPermissions);
        PermissionRequest result = null;
        if (isContactsSyncedEnabled && isMessagesSyncedEnabled) {
            if(!isContactsSyncedGranted && !isMessagesSyncedGranted) {
                result = new PermissionRequest.Builder(6)
                        .addPermissions(PermissionRequestFactory.contactsSmsPermissions)
                        .setMessage(requestFactory.resources.getString(R.string.r))
                        .setTitle(requestFactory.resources.getString(R.string.s))
                        .build();
            } else if (!isContactsSyncedGranted) {
                result = requestFactory.createPrimaryRequest();
            } else if (!isMessagesSyncedGranted) {
                result = requestFactory.createSecondaryRequest();
            }
        } else {
            if (isContactsSyncedEnabled && !isContactsSyncedGranted) {
                result = requestFactory.createPrimaryRequest();
            } else if (isMessagesSyncedEnabled && !isMessagesSyncedGranted) {
                result = requestFactory.createSecondaryRequest();
            }
        }

        return result;
    }

    public final String[] getRequiredPermissions(boolean needPhonePermission) {
        String[] permissions = null;
        if (needPhonePermission) {
            // The telephony feature is checked only when a phone permission is needed.
            permissions = hasTelephony() ? storageAndPhonePermissions : storagePermissions;
        } else {
            permissions = storageCallLogPermissions;
        }
        return permissions;
    }

    /**
     * True gives contacts only; false gives contacts plus SMS.
     */
    public static String[] getSyncPermissions(boolean isPrimaryPermissionRequest) {
        return isPrimaryPermissionRequest ? contactsAccountPermissions : contactsSmsPermissions;
    }

    public final boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The callable and argument for one pending request id.
     */
    static class OperationEntry {
        final PermissionCallable callable;
        final Object argument;

        OperationEntry(PermissionCallable callable, Object argument) {
            this.callable = callable;
            this.argument = argument;
        }
    }
}
