/*
 * Shares a message by handing it to a messaging app through an Intent instead of sending it
 * directly. The constructor looks up the default SMS app on API levels above JELLY_BEAN_MR2.
 * send() builds the intent through the IntentFactory singleton, puts the joined recipients into
 * its address, binds it to the default app when one was found and starts it for a result.
 * SmsSender.isSupported tests an intent from the same factory, so the checked form and the
 * launched form match.
 */
package com.altarel.IMP.sms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class IntentSmsSender extends SmsSender {
    private static final List<String> messagingPackages;
    
    static {
        messagingPackages = new ArrayList<String>();
        messagingPackages.add("com.google.android.apps.messaging");
        messagingPackages.add("com.google.android.talk");
    }
    
    protected String defaultSmsPackage;
    
    public IntentSmsSender(MediaEntity media) {
        super(media);
        
        // Telephony.Sms.getDefaultSmsPackage exists from KitKat on; on older versions the field
        // stays null and the intent is not bound to any package.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(AppContext.getInstance().getActivity());
        }
    }
    
    @Override
    public void send() {
        // Does nothing when messageText is null or empty, which holds until sendMessage or
        // sendKddiMessage has run, or when no activity can handle the intent.
        if (messageText != null && !messageText.isEmpty() && isSupported(SmsSenderType.SMS_INTENT_SENDER, AppContext.getInstance().getActivity())) {
            NotificationCenter.getInstance().postNotification("sms.activity.will.start", null, this);
            Intent messageIntent = null;
            
            // With no recipients the address extra is left out, and the user picks recipients
            // inside the messaging app.
            if (recipients != null && recipients.size() > 0) {
                messageIntent = IntentFactory.getInstance().createIntent(messageText, false, formatTitle());
            } else {
                messageIntent = IntentFactory.getInstance().createIntent(messageText, false, null);
            }
            
            if (isDefaultPackageSet()) {
                messageIntent.setPackage(defaultSmsPackage);
            }
            
            // The outcome comes back to the activity's onActivityResult under request code 201.
            AppContext.getInstance().getActivity().startActivityForResult(messageIntent, 201);
        }
    }
    
    /**
     * Joins recipients with semicolons and no trailing separator, e.g. ["5551", "5552"] gives
     * "5551;5552".
     */
    private String formatTitle() {
        StringBuilder strBuilder = new StringBuilder();
        
        for (int i = 0, len = recipients.size(); i < len; ++i) {
            strBuilder.append(recipients.get(i));
            
            if (i < len - 1) {
                strBuilder.append(";");
            }
        }
        
        return strBuilder.toString();
    }

    private boolean isDefaultPackageSet() {
        return (defaultSmsPackage != null && !defaultSmsPackage.isEmpty());
    }
    
    public abstract static class IntentFactory {
        public static IntentFactory instance;
        
        public abstract Intent createIntent(String messageText, boolean attachMedia, String title);
        
        /**
         * Creates the shared factory on first use and returns the same object afterwards; a value
         * assigned to the public field beforehand is returned instead.
         */
        public static IntentFactory getInstance() {
            if (instance == null) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    instance = new SendIntentFactory();
                } else {
                    instance = new ViewIntentFactory();
                }
            }
            
            return instance;
        }
    }
    
    private static final class SendIntentFactory extends IntentFactory {
        @SuppressLint("NewApi") @Override
        public final Intent createIntent(String messageText, boolean attachMedia, String title) {
            Intent intent = new Intent("android.intent.action.SEND");
            
            if (title != null && !title.isEmpty()) { 
                intent.putExtra("address", title);
            }
            
            if (attachMedia) {
                intent.setType("image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setType("text/plain");
            }
            
            intent.putExtra("android.intent.extra.TEXT", messageText);
            
            return intent;
        }
    }
    
    private static final class ViewIntentFactory extends IntentFactory {
        @Override
        public final Intent createIntent(final String messageText, boolean attachMedia, String title) {
            // The pre-KitKat form puts the body in sms_body with the SMS/MMS type and
            // exit_on_sent; attachMedia is ignored.
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.putExtra("sms_body", messageText);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("exit_on_sent", true);
            
            if (title != null && !title.isEmpty()) {
                intent.putExtra("address", title);
            }
            
            return intent;
        }
    }
}
