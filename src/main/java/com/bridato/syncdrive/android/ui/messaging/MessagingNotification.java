package com.bridato.syncdrive.android.ui.messaging;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.mms.MmsClientMessageStore;
import com.bridato.syncdrive.android.model.util.sync.mm.sms.SmsClientMessageStore;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.app.NotificationBuilder;
import com.minonia.mockable.android.app.NotificationBuilderFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles notification of new messages
 */
@Singleton
public class MessagingNotification {

    private final Log log;

    private final Context context;

    private final NotificationUtils notificationUtils;
    private final NotificationBuilderFactory notificationBuilderFactory;

    /**
     * Constructor
     * 
     * @param applicationContext application context
     * @param log logging
     * @param notificationUtils utility class for notification management
     */
    @Inject
    public MessagingNotification(Context applicationContext, Log log, NotificationUtils notificationUtils, NotificationBuilderFactory notificationBuilderFactoryParam) {
        this.context = applicationContext;
        this.log = log;
        this.notificationUtils = notificationUtils;
        this.notificationBuilderFactory = notificationBuilderFactoryParam;
    }

    /**
     * Displays a notification for a new message
     * 
     * @param uri URI of the message in the mms database
     * @param address the address to display in the notification
     * @param body body to display in the notification
     * @param notificationTag Notification tag to distinguish notification
     */
    public final void showNotification(Uri uri, String address, String body, String notificationTag) {
        // Play the default notification sound
        try {
            // Any failure while playing the sound, such as a null ringtone, is swallowed so the
            // notification is still posted.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
            ringtone.play();
        }catch (Exception ignored) {
        }
        String contactDisplayName = getContactDisplayName(context, address, log);
        NotificationBuilder builder = notificationBuilderFactory.create()
                .setSmallIcon(R.drawable.cx)
                .setContentTitle(context.getString(R.string.jq, contactDisplayName))
                .setContentText(body);

        // Use uri's last segment as notification id
        // The uri are in the form: content://mms/[MESSAGE_ID] or content://sms/[MESSAGE_ID]
        final int notificationId = Integer.valueOf(uri.getLastPathSegment());
        // Integer.valueOf above throws NumberFormatException if the last path segment is not
        // numeric. NEW_TASK is required to start an activity from a non-activity context.
        Intent intent = new Intent("com.bridato.syncdrive.intent.action.DISPLAY_NEW_MESSAGE");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("MESSAGE_URI", uri);
        intent.putExtra("MESSAGE_ADDRESS", address);
        intent.putExtra("MESSAGE_BODY", body);
        intent.putExtra("MESSAGE_DISPLAY_NAME", contactDisplayName);
        intent.putExtra("MESSAGE_TYPE", notificationTag);
        // The message id is the request code, so pending intents for different messages stay
        // distinct; FLAG_ONE_SHOT lets each one be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(pendingIntent);
        log.verboseFormat("MessagingNotification", "notificationId: " + notificationId);
        // The tag and id pair identifies the notification, so posting again for the same message
        // replaces it.
        notificationUtils.notifyWithTag(notificationTag, notificationId, builder.build());

        ContentValues values = new ContentValues();
        // Any tag other than NEW_SMS_NOTIFICATION writes the MMS seen column.
        if ("NEW_SMS_NOTIFICATION".equals(notificationTag)) {
            values.put(SmsClientMessageStore.seenDescription.columnName, true);
        } else {
            values.put(MmsClientMessageStore.seenAttribute.columnName, true);
        }
        // The message is marked seen only after the notification is posted.
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Return the contact name for the specified phone number
     */
    private static String getContactDisplayName(Context context, String address, Log log) {
        boolean isContactPermissionGranted = false;

        // Falls back to the raw address when no contact matches or the lookup throws, for instance
        // without contacts permission.
        String retVal = address;
        try {
            Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                    .encode(address));
            // Get display name by querying the provider
            Cursor cursor = context.getContentResolver().query(personUri,
                    new String[] {
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                    }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    retVal = name;
                    isContactPermissionGranted = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only addresses with no contact match are formatted as phone numbers; on Lollipop and
        // later, US is the default country.
        if (!isContactPermissionGranted) {
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                retVal = PhoneNumberUtils.formatNumber(retVal, "US");
            }else {
                retVal = PhoneNumberUtils.formatNumber(retVal);
            }
            if (retVal == null) {
                retVal = address;
            }
        }

        log.verboseFormat("MessagingNotification", "Display name: " + retVal);
        return retVal;
    }

    /**
     * Gets the contacts for mms and display a notification for a new MMS
     * 
     * @param mmsUri URI of the message
     */
    public final void notifyNewMms(Uri mmsUri) {
        String text = context.getString(R.string.iX);

        // Get MMS address to display in the notification
        String addrWhere = MmsClientMessageStore.typeAttribute.columnName + "=137";
        // Only the first matching addr row is used; with none, the address stays empty and is
        // formatted for display.
        Cursor addrCur = context.getContentResolver().query(Uri.parse("content://mms/" + mmsUri.getLastPathSegment() + "/addr"),
                new String[] {
                    "address"
                }, addrWhere, null, null);
        String address = "";
        if (addrCur != null && addrCur.moveToFirst()) {
            address = addrCur.getString(0);
        }
        if (addrCur != null) {
            addrCur.close();
        }

        showNotification(mmsUri, address, text, "NEW_MMS_NOTIFICATION");
    }
}
