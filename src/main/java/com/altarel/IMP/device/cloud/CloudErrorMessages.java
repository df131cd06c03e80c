/*
 * Turns cloud failures into DeviceException objects that carry a numeric error code, an optional
 * title and a localized message, and shows them as alert dialogs. loadStrings caches localized
 * strings in static fields from the current activity, and the builders read those fields, so it
 * must run first or the affected titles and messages stay null. Callers enter through
 * interpretServerMessage for raw HTTP statuses, or through createDeviceException and
 * createDeviceExceptionWithValues. Those two check for an activity and a network connection, then
 * buildException routes on the source value to one of the per-source builders. showError and
 * showUpgradeDialog present the results through AlertDialogController.
 */
package com.altarel.IMP.device.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.device.User;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.TagLogger;

public class CloudErrorMessages
{    
    /**
     * Each cached string below starts null and is set only by loadStrings when an activity is
     * available; tosErrorMessage is the only one readable from outside the class.
     */
    public static String tosErrorMessage = null;
    private static String noConnectionMessage = null;
    private static String notConnectedMessage = null;
    
    private static String playbackErrorTitle = null;
    private static String playbackNotAvailableMessage = null;
    
    private static String signInTitle = null;
    private static String signInFailedTitle = null;
    private static String serverIssueMessage = null;
    private static String unavailableMessage = null;
    private static String wrongPasswordMessage = null;
    private static String betaUnauthorizedMessage = null;
    private static String createAccountFailedTitle = null;
    
    private static String updateTitle = null;
    private static String unrecoverableMessage = null;
    
    private static String unsupportedRegion = null;
    private static String unsupportedRegionMessage = null;

    private static String serverErrorMessage = null;
    private static String syncImportErrorMessage = null;
    private static String syncErrorMessage = null;
    
    private static String deviceLimitTitle = null;

    private static String unableToPlayTitle = null;

    private static String uploadRequiredMessage = null;
    
    private static String facebookEmailErrorMessage = null;

    private static String kddiUnlinkMessage = null;
    private static String kddiLinkFailMessage = null;

    private static String accountDisconnectedTitle = null;
    private static String accountAuthenticationTitle = null;

    private static String carrierAccountClosedMessage = null;
    
    private static String accountNotFoundMessage = null;

    private static String accountLockedMessage = null;
    
    private static String tokenSignInMessage = null;
    
    private static String syncParsingTitle = null;
    
    // must be called for String Resources to be ready to be fetched.
    public static void loadStrings(){
    	
    	// With no current activity nothing is assigned, and every field keeps its previous value,
    	// which is null before the first successful call; repeat calls overwrite each field with
    	// the current resource text.
    	Context context = AppContext.getInstance().getActivity();
        
        if (context != null) {
    	
	        unsupportedRegion = context.getResources().getString(R.string.cloud_unsupported_region);
	    	
	        signInTitle = context.getResources().getString(R.string.cloud_signin);        
	        signInFailedTitle = context.getResources().getString(R.string.cloud_signin_failed);
	    	createAccountFailedTitle = context.getResources().getString(R.string.cloud_create_account_failed_title);

	        noConnectionMessage = context.getResources().getString(R.string.cloud_no_conn);        
	        notConnectedMessage = context.getResources().getString(R.string.generic_not_connected_error);
	        
	        playbackErrorTitle = context.getResources().getString(R.string.playback_err_title);
	        playbackNotAvailableMessage = context.getResources().getString(R.string.playback_err_not_available);

	        serverIssueMessage = context.getResources().getString(R.string.cloud_err_server_issue);
	        unavailableMessage = context.getResources().getString(R.string.cloud_unavailable);
	        // Reads the same resource as serverIssueMessage, so the two fields hold identical text
	        // after loading.
	        serverErrorMessage = context.getResources().getString(R.string.cloud_err_server_issue);
	        wrongPasswordMessage = context.getResources().getString(R.string.cloud_err_wrong_password);
	        betaUnauthorizedMessage = context.getResources().getString(R.string.cloud_err_beta_unauthorized);
	        
	        unsupportedRegionMessage = context.getResources().getString(R.string.cloud_unsupported_region_message);

	        unrecoverableMessage = context.getResources().getString(R.string.cloud_err_unrecoverable);
	        updateTitle = context.getResources().getString(R.string.update_title);
	        
	        deviceLimitTitle = context.getResources().getString(R.string.cloud_device_limit_exceeded_title);
	        
	        uploadRequiredMessage = context.getResources().getString(R.string.videoplayer_message_uploadrequired);
	        
	        unableToPlayTitle = context.getResources().getString(R.string.videoplayer_title_unable_to_play);
	        
	        facebookEmailErrorMessage = context.getResources().getString(R.string.cloud_err_invalid_facebook_email);

	        tosErrorMessage = context.getResources().getString(R.string.cloud_err_tos);

	        kddiUnlinkMessage = context.getResources().getString(R.string.kddi_unlink_sign_back_in_message);
	        kddiLinkFailMessage = context.getResources().getString(R.string.kddi_link_fail_message);
	        
	        accountDisconnectedTitle = context.getResources().getString(R.string.account_disconnected_title);

	        accountAuthenticationTitle = context.getResources().getString(R.string.account_authentication_title);

	        carrierAccountClosedMessage = context.getResources().getString(R.string.carrier_account_closed);
	        
	        accountNotFoundMessage = context.getResources().getString(R.string.account_not_found_message);

	        accountLockedMessage = context.getResources().getString(R.string.account_locked_message);
	        
	        tokenSignInMessage = context.getResources().getString(R.string.token_sign_back_in_message);
	        
	        syncParsingTitle = context.getResources().getString(R.string.cloud_err_sync_parsing_title);
	        syncErrorMessage = context.getResources().getString(R.string.cloud_err_sync);
	        syncImportErrorMessage = context.getResources().getString(R.string.cloud_err_sync_importation);
        }
        
    }	

    // Interprets the HTTP errors from the library directly.
    public static Exception interpretServerMessage( int statusCode, String message, int device_type )
    {   
    	// Starts null and is set only when the chosen message is non-empty, so a status whose
    	// branch leaves no message makes the method return null rather than an exception.
    	DeviceException returnValue = null;

    	String title = null;
    	
        switch( statusCode )
        {
        // Server Unavailable Dialog Box.
            case -400:
                 // A status of -400 swaps in the sign-in title and the server-issue text,
                 // discarding whatever message the caller passed.
                 title = signInTitle;
                 message = serverIssueMessage;
                 break;
                 
            case 403:
                title = updateTitle;
                message = unrecoverableMessage;
                break;
                
            case 412:
                title = playbackErrorTitle;
                message = playbackNotAvailableMessage; 
                break;
            
            // A 409 conflict keeps no title and replaces the caller's message with the
            // link-failure text.
            case 409:
            	title = null;
            	message = kddiLinkFailMessage; 
            	break;
            
            case 400: // bad request
            case 401: // Unauthorized
            case 404: // Not found
            case 405: // Method Not Allowed
            case 410: // the server is no longer there
                 // These client-error statuses keep the caller's own message untouched; for
                 // example, status 404 with message "gone" yields DeviceException(404, null,
                 // "gone").
                 title = null;
                 break;
                 
            default:
                // For unlisted statuses only device type 8 gets the unavailable and server-error
                // pair; any other type clears the message, so status 500 on type 3 logs the
                // warning and returns null.
                if(device_type == 8)
                { 
                    title = unavailableMessage;
                    message = serverErrorMessage;
                    
                }
                else 
                {
                	title = null;
                	message = null;
                }
                break;
        }
        
        // be sure message has NOT been returned empty   
    	if( null != message && !message.isEmpty() ) 
    	{
    		returnValue = new DeviceException( statusCode, title, message );
    	}
    	else
    	{
    		TagLogger.error("RPcloudMessageInterpreter", "ATTENTION : interpretServerMessage -- message : null or empty");
    	}
    	
    	return returnValue;
    }
    
    // Generic function to show errors.
    public static void showError( DeviceException e )
    {
        // Title and text come straight from the exception, and the single OK button passes a null
        // completion handler, so dismissing the dialog triggers nothing further.
        Resources resources = AppContext.getInstance().getResources();

        AlertDialogController.showSingleButtonAlert( e.getMessageTitle(), e.getMessage(),
                resources.getString(R.string.dialog_button_ok), null );
    }
    
    /**
     * Convenience form without extra values, so builders receive null ContentValues; source 300000
     * with status 400 reads the values unchecked and must go through
     * createDeviceExceptionWithValues instead.
     */
    public static DeviceException createDeviceException( int source, int statusCode, String serverMessage, String errorMessage )
    {
        return buildException(source, statusCode, serverMessage, errorMessage, null);
    }
    
    /**
     * Passes the server-supplied ContentValues through so builders can read keys such as "field",
     * "message" and "value".
     */
    public static DeviceException createDeviceExceptionWithValues( int source, int statusCode, String serverMessage, String errorMessage, ContentValues values )
    {
        return buildException(source, statusCode, serverMessage, errorMessage, values);
    }
    
    /**
     * Decides in this order: no activity gives code 1 with an empty title and the caller's
     * errorMessage; no network gives code 6 with the no-connection strings; only otherwise does
     * source select a builder.
     */
    private static DeviceException buildException( int source, int statusCode, String serverMessage, String errorMessage, ContentValues values )
    {
        DeviceException exception = null;
        
        AppContext appContext = AppContext.getInstance();
        Context context = null;
        if (appContext != null) {
        	context = appContext.getActivity();
        }
        
        if (context == null) {
            // Skips the resource lookups below, which need a Context, and keeps the raw
            // errorMessage as the message.
            exception = new DeviceException(1, "", errorMessage);
        } else {
        
            Resources resources = context.getResources();
       
            // validate Internet connection
            boolean connected = NetworkMonitor2.getInstance().isConnected();  
            
            if(!connected){
                // Read directly from resources rather than from the cached fields, so this text is
                // available even if loadStrings never ran.
                exception = new DeviceException( 6, resources.getString(R.string.cloud_no_conn),
                        resources.getString(R.string.generic_not_connected_error) );
            } else {

                switch (source) {      

                    // Coded responses from the server
                    case 0:
                        exception = buildCodeException(statusCode, serverMessage, errorMessage);
                        break;
                    case 1:
                        exception = buildDetailedException(statusCode, serverMessage, errorMessage, values);
                        break;
                    // Sources 300000, 400000 and 600000 pick the content, simple and auth
                    // builders. Source 500000 assigns nothing, so the method returns null for it,
                    // and any unlisted source falls to a code-1 exception with the caller's
                    // errorMessage.
                    case 300000:
                        exception = buildContentException(statusCode, values);
                        break;
                    case 400000:
                        exception = buildSimpleException(statusCode, serverMessage, errorMessage);
                        break;
                    case 500000:
                        break;
                    case 600000:
                        exception = buildAuthException(statusCode, serverMessage, errorMessage, values);
                        break;
                    default:
                        exception = new DeviceException(1, "", errorMessage);
                        break;
                }
            }
        }
        
        return exception;
    }
    
    /**
     * Error codes for coded server responses, one per HTTP status named in each constant; the
     * Google-variant 409 code is the generic 409 code plus one.
     */
    private static final int CODED_400 =              7040000;
    private static final int CODED_401 =              7040100;
    private static final int CODED_403 =              7040300;
    private static final int CODED_404 =              7040400;
    private static final int CODED_405 =              7040500;
    private static final int CODED_406 =              7040600;
    private static final int CODED_409 =              7040900;
    private static final int CODED_409_GPLUS =        CODED_409 + 1;
    private static final int CODED_410 =              7041000;
    private static final int CODED_415 =              7041500;
    private static final int CODED_429 =              7042900;
    private static final int CODED_500 =              7050000;
    private static final int CODED_503 =              7050300;
    private static final int CODED_507 =              7050700;
    
    /**
     * Produces an exception with an empty title, the caller's errorMessage and the HTTP status
     * recorded through withStatusCode. Status 400 derives the code from serverMessage, 405 uses
     * CODED_405, and anything else stays at 1.
     */
    static DeviceException buildSimpleException( int statusCode, String serverMessage, String errorMessage )
    {
        String message = "";
        int errorCode = 1;
        switch (statusCode) {
            case 400: {
                errorCode = errorCodeFor(serverMessage);
                break;
            }
            case 405:
                errorCode = CODED_405;
                break;
        }
        
        return new DeviceException(errorCode, message, errorMessage).withStatusCode(statusCode);
    }
    
    /**
     * Maps each listed HTTP status to its CODED_ constant, and -400 to 7000000, with an empty
     * title. The message is the cached server-error text whatever serverMessage and errorMessage
     * hold, and an unlisted status keeps code 1.
     */
    private static DeviceException buildCodeException( int statusCode, String serverMessage, String errorMessage )
    {
        
        int errorCode = 1;
        String message = serverErrorMessage;
        
        switch (statusCode) {
            case 400: errorCode = CODED_400; break;
            case 401: errorCode = CODED_401; break;
            case 403: errorCode = CODED_403; break;
            case 404: errorCode = CODED_404; break;
            case 405: errorCode = CODED_405; break;
            case 406: errorCode = CODED_406; break;
            case 409: errorCode = CODED_409; break;
            case 410: errorCode = CODED_410; break;
            case 415: errorCode = CODED_415; break;
            case 429: errorCode = CODED_429; break;
            case 500: errorCode = CODED_500; break;
            case 503: errorCode = CODED_503; break;
            case 507: errorCode = CODED_507; break;
            case -400: errorCode = 7000000; break;
            default: break;
        }
        
        return new DeviceException( errorCode, "", message );
    }
    
    /**
     * For status 400 the "field" value picks the code: "since" gives 7040003, and anything else,
     * including a missing field, gives 7040001. The message is taken from the "message" value,
     * which may be null, and values is read without a null check here. Other statuses give code 1
     * with the server-error text, and the title is always null.
     */
    private static DeviceException buildContentException( int statusCode, ContentValues values )
    {
        
        int errorCode = 1;
        String message = serverErrorMessage;
        
        switch (statusCode) {
            case 400: {
                String field = values.getAsString("field");
                if (IMPUtil.isNonEmpty(field) && field.equals("since")) {
                    errorCode = 7040003;
                } else {
                    errorCode = 7040001;
                }
                message = values.getAsString("message");
                break;
            }
            default:
                break;
        }
        
        return new DeviceException( errorCode, null, message );
    }
    
    /**
     * Starts from the sign-in-failed title and the caller's errorMessage, then overrides title,
     * message and code per status; a 404, for instance, keeps both defaults and only sets code
     * 8040400.
     */
    private static DeviceException buildDetailedException( int statusCode, String serverMessage, String errorMessage, ContentValues values )
    {
        
        int errorCode = 1;
        String title = signInFailedTitle;
        String message = errorMessage;
        
        switch( statusCode )
        {
            case -400:
                title = CloudErrorMessages.signInTitle;
                message = serverIssueMessage;
                errorCode = 7000000;
                break;
                
            case 401:
                // The serverMessage "beta_not_authorized" separates a beta-access refusal from an
                // ordinary bad password; null or any other value is treated as a wrong password.
                if (serverMessage != null && serverMessage.equals("beta_not_authorized") == true) {
                    title = CloudErrorMessages.createAccountFailedTitle;
                    message = betaUnauthorizedMessage;
                    errorCode = 8040102;
                } else {
                    message = wrongPasswordMessage;
                    errorCode = 8040100;
                }
                break;
                
            case 400:
                // An empty errorMessage means the response carried no usable text, so the
                // server-error text is used and serverMessage alone decides the code through
                // errorCodeFor.
                if (null == errorMessage || errorMessage.isEmpty()) // invalid response
                {
                    message = serverErrorMessage;
                    errorCode = errorCodeFor(serverMessage);
                } else if (errorMessage.equals("invalid_value.tos_agree")) {
                    message = tosErrorMessage;
                    errorCode = 8040500;
                } else {
                    // Only when the ContentValues name the "email" field is this treated as the
                    // Facebook email error with code 7040001. Otherwise the caller's errorMessage
                    // is kept and serverMessage picks the code; for example, "missing_field" gives
                    // 7040002.
                    String field = null;
                    if (values != null && values.containsKey("field"))
                    {
                        field = values.getAsString("field");
                    }
                    
                    if (IMPUtil.isNonEmpty(field) && field.equals("email")) {
                    
                        errorCode = 7040001;
                        message = facebookEmailErrorMessage;
                    
                    } else {
                        errorCode = errorCodeFor(serverMessage);
                    }
                }
                
                break;
                
            case 405: {
                // "missing_field" keeps the default title and the caller's message with code
                // 8040500, and "not_allowed" switches to the unsupported-region strings. A null or
                // any other serverMessage falls back to the server-error text with code 1.
                if (serverMessage != null) {
                    if (serverMessage.equals("missing_field")) {
                        errorCode = 8040500;
                    } else if (serverMessage.equals("not_allowed")) {
                        title = CloudErrorMessages.unsupportedRegion;
                        message = CloudErrorMessages.unsupportedRegionMessage;
                        errorCode = 8040501;
                    } else {
                        message = serverErrorMessage;
                        errorCode = 1;
                    }
                } else {
                    message = serverErrorMessage;
                    errorCode = 1;
                }
                break;
            }
                 
            case 409: {
                // The code depends on the conflicting field, while the message is always the
                // link-failure text.
                errorCode = conflictErrorCode(values);
                message = kddiLinkFailMessage;
                break;
            }
                
            case 403:
                
                // Only "device_limit_exceeded" produces the device-limit dialog, whose message
                // embeds the server's count and can be null when values is null or no activity
                // exists; any other 403 asks for an update, as 453 does.
                if (serverMessage != null && serverMessage.equals("device_limit_exceeded") == true) 
                {
                    title = deviceLimitTitle;
                    message = limitExceededMessage(values);
                    errorCode = 8040301;
                } else {
                    title = updateTitle;
                    message = unrecoverableMessage;
                    errorCode = 8040300;
                }
                break;

            case 404:
                errorCode = 8040400;
                break;
            
            case 453:
                title = updateTitle;
                message = unrecoverableMessage;
                errorCode = 8054300;
                break;
            
            default:
                
                // On a background thread the internet check chooses between the no-connection and
                // unavailable titles. On the main thread that check is skipped, keeping the
                // sign-in-failed title with the server-error text, and the code is 1 either way.
                boolean isUIThread = IMPUtil.isOnMainThread();
                if (!isUIThread) {
                    if (!NetworkMonitor2.getInstance().isInternetAvailable()) {
                    
                        title = noConnectionMessage;
                        message = notConnectedMessage;
                    
                    } else {
                        title = unavailableMessage;
                        message = serverErrorMessage;
                    }
                } else {
                    message = serverErrorMessage;
                }
                errorCode = 1;
                
        }
        
        return new DeviceException( errorCode, title, message );
    }
    
    /**
     * Starts from the generic 409 code and returns the Google-variant code only when the "field"
     * value contains the Google identity's short name. A missing field, a non-matching field, or a
     * value that is not a String leaves the generic code. The loop body runs once, so continue and
     * break both simply leave it.
     */
    private static int conflictErrorCode( ContentValues values ) 
    {
        
        int errorCode = CODED_409;
        
        boolean firstLoop = true;
        
        do{
                                        
            if (firstLoop) {
                firstLoop = false;
                
                if (values != null && values.get("field")!=null) {
                         
                    try {
                        String field = (String)values.get("field");
                        if (field.contains(User.ExternaIdentityType.Google.getShortName())) {
                            errorCode = CODED_409_GPLUS;
                            continue;
                        }
                        else { 
                            // otherwise keep the generic conflict code
                            break;
                        }
                    } catch (Exception e) {
                        TagLogger.error("RP-CloudDevice", "Error interpreting conflict error core: " + e.getMessage());
                    }
                    
                    // if values exist but are somehow incorrect
                    // we still want to show 409.
                }
                
            }    
       } while (false);
        
        return errorCode;
    }
    
    /**
     * Starts from the account-disconnected title, the server-error text and code 7000000. A 401
     * with a non-empty serverMessage maps "account_closed", "not_found" and "account_locked" to
     * their own codes under the authentication title. Any other value gets the token sign-in text
     * under the disconnected title, keeping code 7000000.
     */
    private static DeviceException buildAuthException( int statusCode, String serverMessage, String errorMessage, ContentValues values )
    {
        
        int errorCode = 7000000;
        String message = serverErrorMessage;
        String title =  accountDisconnectedTitle;
        
        switch (statusCode) {
                 
            case 401: {
                // A null or empty serverMessage skips the break below and falls through into
                // default, so such a 401 is handled exactly like an unlisted status.
                if( IMPUtil.isNonEmpty(serverMessage) ){
                    
                    if(serverMessage.equals("account_closed")) {
                        
                        title = accountAuthenticationTitle;
                        message = carrierAccountClosedMessage;
                        errorCode = 8040104;
                    
                    } else if (serverMessage.equals("not_found")) {
                            
                        title = accountAuthenticationTitle;
                        message = accountNotFoundMessage;
                        errorCode = 8040103;
                    
                    } else if(serverMessage.equals("account_locked")) {
                        
                        title = accountAuthenticationTitle;
                        message = accountLockedMessage;
                        errorCode = 8040105;
                    
                    } else {
                        
                        message = tokenSignInMessage;
                    }
                    
                    break;
                }
            }
                
            default:  
            {
                // Off the main thread, no internet gives the no-connection strings with code 1,
                // while available internet gives the unavailable title with the token sign-in text
                // and keeps code 7000000. On the main thread only the code changes to 1, leaving
                // the disconnected title and server-error text.
                boolean isUIThread = IMPUtil.isOnMainThread();
                
                if (!isUIThread) {
                    if (!NetworkMonitor2.getInstance().isInternetAvailable()) {
                        
                        title = noConnectionMessage;
                        message = notConnectedMessage;
                        errorCode = 1;
                    
                    } else {
                        title = unavailableMessage;
                        message = tokenSignInMessage;
                    }
                } else {
                    errorCode = 1;
                }
                break;
            }
        }
        
        return new DeviceException( errorCode, title, message );
    }
    
    /**
     * Maps the two known validation strings to codes: "invalid_value" gives 7040001,
     * "missing_field" gives 7040002, and null or anything else gives 1.
     */
    private static int errorCodeFor( String serverMessage )
    {
        int errorCode = 1;
        if (serverMessage != null && serverMessage.equals("invalid_value")) {
            errorCode = 7040001;
        } else if (serverMessage != null && serverMessage.equals("missing_field")) {
            errorCode = 7040002;
        }
        return errorCode;
    }
    
    // show upgrade dialog for external link
    public static void showUpgradeDialog( String title, String message )
    {
        Resources resources = AppContext.getInstance().getResources();
        
        // The dialog shows the cached update title and unrecoverable text, with the upgrade and
        // cancel labels read from resources each time.
        AlertDialogController.showTwoButtonAlert( updateTitle, unrecoverableMessage,
                resources.getString(R.string.upgrade),
                resources.getString(R.string.cancel),
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int buttonIdx) {
                        // Index 1 is the upgrade button, and the page is opened through
                        // runOnActivity.
                        if (1 == buttonIdx) {      
                            // Upgrade button.
                            AppContext.getInstance().runOnActivity(new Runnable() {         
                                @Override
                                public void run() {
                                    String url = CloudEnvironment.getCurrent().getUpgradeUrl();
                                    
                                    // A null or empty upgrade URL for the current environment
                                    // means the dialog closes with nothing opened.
                                    if( url!=null && url.length() > 0 )
                                    {                                     
                                        Uri uriurl = Uri.parse(url); 
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uriurl); 
                                        // FLAG_ACTIVITY_NEW_TASK lets the viewing activity start
                                        // from a context that may not itself be an activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppContext.getInstance().startActivity(intent); 
                                    }  
                                }
                            }); 
                        }
                    }
                });        
    }
    
    /**
     * Returns the device-limit text formatted with the "value" entry as its count, so a value of
     * "5" fills 5 into the resource's placeholder; null values or no current activity return null.
     */
    public static String limitExceededMessage( ContentValues values )
    {
        String message = null;
        
        if (values != null) {
            Context context = AppContext.getInstance().getActivity();
            
            if (context != null) {
                // getAsString turns a numeric value into text and yields null when the key is
                // absent, in which case null is passed to the format.
                String count = values.getAsString("value");
            
                message = context.getResources().getString(R.string.cloud_device_limit_exceeded_message, count);
            }
        }
        
        return message;
    }


}
