/*
 * Base for the two ways of sending shared media by SMS. It composes the text from the media's
 * title and a URL, collects recipients and leaves send() to subclasses. sendMessage keeps the text
 * to one SMS by shortening the title, and sendKddiMessage uses URL-only formats. One of these
 * builders has to run before send(), which does nothing without text.
 */
package com.altarel.IMP.sms;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.SmsManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SmsSender {
    protected MediaEntity media;
    
    protected String messageText;
    protected Context context;
    protected List<String> recipients;

    public enum SmsSenderType {
        SMS_INTENT_SENDER,
        SMS_MANAGER_SENDER;
    }
    public SmsSender(MediaEntity media) {
        this.media = media;
        this.context = AppContext.getInstance().getActivity();
        this.recipients = new ArrayList<String>();
    }
    
    public static boolean isSupported(SmsSenderType senderType, Context context) {
        boolean isSupported = false;
        
        switch (senderType) {
            case SMS_MANAGER_SENDER:
                isSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT; 
                break;
            case SMS_INTENT_SENDER:  
            default:
                // The intent sender counts as supported when IMPUtil.canHandleIntent accepts a
                // sample intent from the same factory that send() uses.
                isSupported = IMPUtil.canHandleIntent(IntentSmsSender.IntentFactory.getInstance().createIntent("message", false, null));
                break;
        }
        
        return isSupported;
    }

    public static boolean isMultipart(String text) {
        final SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits text by SMS length limits, so more than one part means the text
        // does not fit a single SMS.
        return smsManager.divideMessage(text).size() > 1;
    }
    
    public boolean addRecipient(String number) {
        boolean success = false;
        
        // Null or empty numbers are rejected with false; duplicates are accepted.
        if (number != null && !number.isEmpty()) {
            recipients.add(number);
            success = true;
        }
        
        return success;
    }
    
    public abstract void send();
    
    public void sendMessage(final String urlStr) {
        if (media != null) {
            // formatTitle caps the title and wraps it in quotes, and stripQuotes removes that
            // outer pair; media without a title gives an empty string.
            String title = stripQuotes(formatTitle());
            
            buildMessage(urlStr, title);
            
            final int initialTitleLen = title.length();
            
            // Shorten the title until the message fits into a single SMS
            while (isMultipart(messageText) && title.length() > 1) {
                // Drops one character per pass and rebuilds, but keeps at least one character even
                // if the text still needs several parts.
                title = title.substring(0, title.length() - 1);
                buildMessage(urlStr, title);
            }
            
            // After shortening, the last three characters become "..." and the length stays the
            // same, e.g. a 40-character title cut to 35 ends as 32 characters plus "...".
            if (title.length() != initialTitleLen) {
                title = truncate(title);
                
                buildMessage(urlStr, title);
            }
        }
    }
    
    public void sendKddiMessage(final String urlStr) {
        buildKddiMessage(urlStr);
    }
    
    private String formatTitle() {
        String title = null;
        
        if (media != null) {
            title = media.getTitle();
            
            if (title != null) {
                final int titleLen = title.length();
                
                // Over 40 characters becomes the first 37 plus "...", so 50 becomes 40. Quotes are
                // added only when the original has more than one character, so that title ends as
                // 42.
                if (titleLen > 40) {
                    title = title.substring(0, 37) + "...";
                }
                
                if (titleLen > 1) {
                    title = "\"" + title + "\"";
                }
            }
        }
        return title;
    }
    
    /**
     * Checks the story kind before plain video; media of none of these kinds leaves messageText
     * unchanged.
     */
    private void buildMessage(final String urlStr, final String title) {
        final Resources res = AppContext.getInstance().getResources();
        
        if (media != null) {
            if (media.isRealTimesVideo()) {
                messageText = res.getString(R.string.sms_share_story_format, title,
                        urlStr);
            } else if (media.isVideo()) {
                messageText = res.getString(R.string.sms_share_video_format,
                        title, urlStr);
            } else if (media.isPhoto()) {
                messageText = res.getString(R.string.sms_share_photo_format,
                        title, urlStr);
            } else if (media.isAlbumGroup() || media.isDynamicGroup()) {
                messageText = res.getString(R.string.sms_share_album_format,
                        title, urlStr);
            }
        }
    }
    
    /**
     * Same dispatch as buildMessage, but the formats take only the URL and no single-SMS fitting
     * is done.
     */
    private void buildKddiMessage(final String urlStr) {
        final Resources res = AppContext.getInstance().getResources();
        
        if (media != null) {
            if (media.isRealTimesVideo()) {
                messageText = res.getString(R.string.sms_share_story_format_kddi_au, urlStr);
            } else if (media.isVideo()) {
                messageText = res.getString(R.string.sms_share_video_format_kddi_au, urlStr);
            } else if (media.isPhoto()) {
                messageText = res.getString(R.string.sms_share_photo_format_kddi_au, urlStr);
            } else if (media.isAlbumGroup() || media.isDynamicGroup()) {
                messageText = res.getString(R.string.sms_share_album_format_kddi_au, urlStr);
            }
        }
    }
    
    private String stripQuotes(String text) {
        // Removes at most one leading and one trailing double quote; null becomes an empty string.
        return text == null ? "" : text.replaceAll("^\"|\"$", "");
    }
    
    private String truncate(String text) {
        final int textLength = text.length();
        
        if (textLength > 3) {
            text = text.substring(0, textLength - 3) + "...";
        }
        
        return text;
    }
}
