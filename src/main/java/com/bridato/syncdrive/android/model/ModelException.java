/*
 * Checked exception that carries a string code along with an optional message and an optional
 * wrapped exception, so callers can branch on getCode instead of on the exception type. The public
 * constants supply the known codes, and the int constructors turn a numeric code into its decimal
 * string. Wrapping another exception copies its code when it is itself a ModelException and uses
 * "0" otherwise. getMessage always joins the code and the stored message, and setCode lets a
 * caller replace the code after construction.
 */
package com.bridato.syncdrive.android.model;

public class ModelException extends Exception {
    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 3836767764528777660L;

    /**
     * Codes are plain strings, so matching code can only compare them by text with equals; editing
     * a value changes the code every exception built from that constant carries.
     */
    public static final String ERR_PARS_XML = "pars_xml";
    public static final String ERR_PARS_INT = "pars_integer";
    public static final String ERR_PARS_LONG = "pars_long";
    public static final String ERR_PARS_DATE = "pars_date";
    public static final String ERR_IO = "err_io";
    public static final String ERR_XML = "err_xml";
    public static final String ERR_CONN = "err_conn";
    public static final String ERR_CANNOT_LOGIN = "err_cannot_login";
    public static final String ERR_BOUNDS = "err_outofbounds";
    public static final String ERR_URL = "err_url";
    public static final String ERR_HTTP_CODE = "err_httpcode";
    public static final String ERR_NO_SPACE = "err_no_space_on_device";
    public static final String ERR_SECURITY = "err_security";
    public static final String ERR_ILLEGAL = "err_illegalargument";
    public static final String ERR_KEY_MANAGAMENT = "err_keymanagament";
    public static final String ERR_NO_ALGORITHM = "err_no_algorithm";
    public static final String ERR_CARD_NOT_INSERTED = "err_card_not_inserted";
    public static final String ERR_SDCARD_UNMOUNTED = "err_sdcard_unmounted";
    public static final String ERR_LOST_CONN = "lost_connection";
    public static final String ERR_COULDNT_DOWN = "err_file_could_not_be_downloaded";
    public static final String ERR_COULDNT_UPLO = "err_file_could_not_be_uploaded";
    public static final String ERR_CANCEL_QUEUE = "err_cancel_queue";
    public static final String ERR_SHARE_NOT_FOUND = "err_share_not_found";
    public static final String ERR_CALLBACK_CANCELLED = "err_callback_cancelled";
    public static final String ERR_EMAIL_EMPTY = "email_is_empty";
    public static final String ERR_BACKUP_ABORTED = "err_backup_aborted";
    public static final String ERR_BACKUP_ABORTED_DOWNLOAD_IN_PROGRESS = "err_backup_aborted_downl_progr";
    public static final String ERR_BACKUP_ABORTED_NO_WIFI = "err_backup_aborted_no_wifi";
    public static final String ERR_BACKUP_ON_MOBILE = "err_backup_on_mobile";
    public static final String ERR_UPLO_IN_PROGRESS = "err_uploading_in_progress";
    public static final String ERR_COULDNT_UPLO_NEED_TO_LOG_IN = "err_file_could_not_be_uploaded_need_to_log_in";
    public static final String ERR_FOLDER_FULL = "err_folder_full";
	public static final String ERR_ONE_TOUCH_TOKEN = "err_one_touch_token_auth";
	public static final String ERR_ONE_TOUCH_TOKEN_USER_CANCEL = "err_one_touch_token_auth_user_cancel";
	public static final String ERR_GENERIC = "err_generic";
	public static final String ERR_NEED_CLEAR_CACHE_THUMBNAILS = "err_need_clear_thumbnails";
	public static final String ERR_NO_TMP_SPACE = "err_no_tmp_space_on_device";
	public static final String ERR_FILENOTFOUND = "err_filenotfound";

    public static final String ERR_CANT_TRANSFER_BACKUP_IN_PROGRESS = "cant_transfer_backup_in_progress";
    public static final String ERR_CANT_RESTORE_DOWNLOAD_IN_PROGRESS = "cant_restore_download_in_progress";
    public static final String ERR_CANT_TRANSFER_DOWNLOAD_IN_PROGRESS = "cant_transfer_download_in_progress";
    public static final String ERR_CANT_TRANSFER_RESTORE_IN_PROGRESS = "cant_transfer_restore_in_progress";
    public static final String ERR_CANT_DOWNLOAD_RESTORE_IN_PROGRESS = "cant_download_restore_in_progress";
    public static final String ERR_CANT_RESTORE_RESTORE_IN_PROGRESS = "cant_restore_restore_in_progress";
    
    public static final String ERR_ANDROID_NOTSUPPORT = "err_file_not_supported_by_android";

    public static final String ERR_FILE_NOT_FOUND_TRANSCODED =  "err_file_not_found_transcoded";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_PROCESSING =  "err_file_not_found_transcoded_processing";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_FAILED =  "err_file_not_found_transcoded_failed";
    public static final String ERR_FILE_NOT_FOUND_TRANSCODED_PLAY =  "err_file_not_found_transcoded_play";

    /**
     * Unlike the lowercase key-style codes around it, this value is a readable sentence, and it
     * appears verbatim wherever it is used as a code or message.
     */
    public static final String ERR_MSG_UNABLE_RUN_PROVISIOING = "Unable to run nab";
    
    public static final String ERR_CP = "err_clientprotocol";
    public static final String ERR_CAST = "err_classcast";
    public static final String ERR_PERMISSIONS_PENDING = "err_permissions_pending";
    public static final String ERR_PERMISSIONS_VIRUS = "err_permissions_virus";
    
    public static final String ERR_FILE_TOO_LARGE = "err_file_too_large";
    public static final String ERR_SONG_TOO_LARGE = "err_song_too_large";

    /**
     * mCode is null only when a String constructor receives null; mMessage stays null for the
     * code-only constructors and then prints as "null" in getMessage.
     */
    private String mCode;
	private String mMessage;
	/**
	 * The wrapped exception is kept only in this field and is never handed to the Exception
	 * superclass, so getCause returns null and stack traces print no "Caused by" section for it.
	 */
	private Exception mException;

	public ModelException(String code) {
	    mCode = code;
	}
	
	/**
	 * The code becomes its decimal text, so 500 is stored as "500" and getCode returns the string,
	 * not the int.
	 */
	public ModelException(int code) {
		mCode = String.valueOf(code);
	}
	
	public ModelException(String code, String message) {
	    mCode = code;
	    mMessage = message;
	}

	public ModelException(int code, String message) {
		mCode = String.valueOf(code);
		mMessage = message;
	}
	
	public ModelException(String code, String message, Exception e) {
	    mCode = code;
		mMessage = message;
		mException = e;
	}

	/**
	 * Calls e.getMessage() at once, so a null argument throws NullPointerException. Wrapping a
	 * ModelException with code "err_io" and message "disk" keeps code "err_io" but stores its
	 * already formatted text, giving "Abnormal situation Code err_io/ Abnormal situation Code
	 * err_io/ disk".
	 */
	public ModelException(Exception e) {
		mException = e;
		mMessage = e.getMessage();
        if(e instanceof ModelException) {
            ModelException me = (ModelException) e;
            mCode = me.mCode;
        }
        else {
            mCode = "0";
        }
    }

	/**
	 * Builds the text from the fields instead of Exception's own message, which no constructor
	 * sets; code "err_io" with message "disk full" gives "Abnormal situation Code err_io/ disk
	 * full", and with no message ends in "/ null".
	 */
	@Override
	public String getMessage() {
		return "Abnormal situation Code " + mCode + "/ " + mMessage;
	}

	public String getCode() {
		return mCode;
	}

    /**
     * Overwrites the code after construction; a later getMessage reports the new code, while the
     * stored message stays unchanged.
     */
    public void setCode(String code) {
        mCode = code;
    }

}
