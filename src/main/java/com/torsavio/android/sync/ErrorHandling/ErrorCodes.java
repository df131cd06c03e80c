/*
 * Declares shared integer result codes as interface constants, so a class can read them qualified
 * or, by implementing the interface, unqualified. The values are grouped into numeric bands rather
 * than listed in order. They are compile-time constants that callers inline, so changing a value
 * means recompiling every class that uses it. Zero means no error.
 */
package com.torsavio.android.sync.ErrorHandling;

/**
*
*	The interface that contains various error codes
*
*/
public interface ErrorCodes {
	
	/**
	 * The small codes from 1 to 43 are consecutive except that 12 is not assigned.
	 */
	public static final int INVALID_SERVICE_STATE_ERROR = 1;
	public static final int PARAMETERS_MISSING_ERROR = 2;
	public static final int INVALID_PARAMETERS_ERROR = 3;
	public static final int UNSUPPORTED_DATACLASS_ERROR = 4;
	public static final int COMMUNICATION_ERROR = 5;
	public static final int AUTHENTICATION_ERROR = 6;
	public static final int CONFIGURATION_ERROR = 7;
	public static final int SERVER_BUSY_ERROR = 8;
	public static final int SECURITY_ERROR = 9;
	public static final int DATABASE_ERROR = 10;
	public static final int UNKNOWN_ERROR = 11;
	public static final int UPDATE_REQUIRED = 13;
	public static final int MANDATORY_UPDATE_REQUIRED = 14;
	public static final int MDN_CHANGED = 15;
	public static final int ACCOUNT_ALREADY_EXISTS = 16;
	public static final int REQUIRED_SERVICE_MISSING = 17;
	public static final int UNSUPPORTED_ROAMING_NETWORK_TYPE = 18;
	public static final int USER_NOT_ELIGIBLE = 19;
	public static final int DEVICE_LOCKED = 20;
	public static final int ACCOUNT_LOCKED = 21;
	public static final int FMS_CONNECTION_FAILED = 22;
	public static final int OPERATION_NOT_ALLOWED = 23;
	public static final int OPERATION_FAILED = 24;
	public static final int SYNC_UNAUTHORIZED_ERROR = 25;
	public static final int WIFI_IS_ENABLED = 26;
	public static final int INVALID_ACCOUNT_STATE = 27;
	public static final int INVALID_SYNC_REQUEST = 28;
	public static final int SERVER_UNAVAILABLE_ERROR = 29;
	public static final int CONTACTS_SYNC_DISABLED = 30;
	public static final int SERVER_FORBIDDEN_ERROR = 31;
	public static final int SYNC_TEMPORARILY_DISABLED = 32;
	public static final int DEVICE_MDN_NOT_FOUND = 33;
	public static final int SSO_TOKEN_EXCEPTION = 34;
	public static final int SSO_CLIENT_NOT_INSTALLED = 35;
	public static final int PIN_SMS_NOT_RECEIVED = 36;
	public static final int SAM_AUTH_CREDENTIALS_REQUIRED=37;
	public static final int ACCOUNT_NOT_PROVISIONED = 38;
	public static final int DEVICE_CONFIG_NOT_FOUND = 39;
	public static final int INVALID_SUBSCRIBER = 40;
	public static final int USER_SUSPENDED = 41;
	public static final int SYNCML_ENDPOINT_NOT_EXIST = 42;
	public static final int EXTERNAL_STORAGE_UNAVAILABLE = 43;
	/**
	 * These 4001 to 4019 codes are declared out of order, and each DEDUPE code sits exactly 1000
	 * above a matching code further down, for example DEDUPE_SERVER_BUSY 4002 against SERVER_BUSY
	 * 3002 and DEDUPE_LOGIN_FAILED 4001 against LOGIN_FAILED 3001.
	 */
	public static final int DATABASE_OPERATION_ERROR=4019;
	public static final int INVALID_XML = 4010;
	public static final int MATCHING_DATA_NOT_FOUND = 4005;
	public static final int DEDUPE_INVALID_REQUEST = 4004;
	public static final int DEDUPE_SERVER_INTERNAL_ERROR = 4003;
	public static final int DEDUPE_SERVER_BUSY = 4002;
	public static final int DEDUPE_LOGIN_FAILED = 4001;
	
	/**
	 * Codes in this group and the next two run from 4052 to 4178 without any ordering, so the
	 * first and last declared values are not the bounds of the band.
	 */
	public static final int ERROR_WHILE_ADDING_ENDPOINT = 4052;
	public static final int UNABLE_TO_CONNECT_ENDPOINT_CREDENTAILS = 4065;
	public static final int ENDPOINT_TYPE_MISMATCH = 4098;
	public static final int ENDPOINT_DOESNOT_EXIST = 4096;
	public static final int USERNAME_IS_NOT_VALID = 4086;
	public static final int ERROR_WHILE_VALIDATING_ENDPOINT_CREDENTIALS = 4092;
	public static final int ERROR_WHILE_MODIFING_ENDPPOINT = 4090;
	public static final int ENDPOINT_CREDENTIALS_MISSING = 4053;
	public static final int XML_PROCESS_ERROR = 4061;
	public static final int ENDPOINT_NOT_ALLOWED_FOR_THIS_PLAN = 4105;
	public static final int ENDPOINT_EXCEEDS_IMITATION= 4106;
	public static final int ENDPOINT_ID_ALREADY_EXISTS = 4148;
	
	public static final int ENDPOINT_NAME_ALREADY_EXISTS = 4158;
	public static final int ENDPOINT_PASSWORD_ENCRYPT_ERROR= 4154;
	public static final int ENDPOINT_NOT_ALLOWED_PROMOTE_SETTING = 4135;
	
	public static final int DEVICE_LINK_LIMIT_REACHED = 4175;
	public static final int DEVICE_LINK_NOT_ALLOWED = 4174;
	public static final int ACCOUNT_IS_DEACTIVATED = 4178;
	public static final int ACCOUNT_IS_DISABLED = 4177;
	public static final int ACCOUNT_NOT_FOUND = 4176;
	public static final int ENDPOINT_ALREADY_IN_DELETE_PENDING = 4168;
	
	public static final int USER_INVALID = 430;
	public static final int NAB_TOKEN_EXPIRED = 433;
	public static final int NAB_TOKEN_INVALID = 434;
	public static final int SPC_CONNECTION_FAILED = 427;
	public static final int SYNC_SPC_CONNECTION_FAILED = 426;
	
	public static final int LDAP_CONNECTION_FAILED = 350;
	public static final int LDAP_APPTOKEN_INVALID = 351;
	public static final int USER_FOUND_IN_SPC_BUT_NOT_EXISTS_IN_NAB = 353;
	public static final int USER_SPC_AUTHENTICATION_FAILED = 352;
	
	public static final int SPG_DUPLICATE_REQUEST = 4602;
	
	/**
	 * Account codes are split across several groups: 4509 here, 4542 to 4548 and 4552 further
	 * down, with 4549 to 4551 unassigned.
	 */
	public static final int ACCOUNT_WITH_MDN_ALREADY_EXIST = 4542;
	public static final int INVALID_EMAIL_FORMAT = 4509;
	
	/**
	 * Because NO_ERRORS is 0, an int result left at its default value reads as success.
	 */
	public static final int NO_ERRORS = 0;
	
	public static final int SERVER_BUSY = 3002;
	public static final int SERVER_INTERNAL_ERROR = 3003;
	public static final int LOGIN_FAILED = 3001;
	public static final int INVALID_REQUEST = 3004;
	public static final int CANNOT_UNDO_ROLLBACK = 3006;
	
	/**
	 * Codes 10000 to 10009 form one band, declared out of order.
	 */
	public static final int ACCOUNT_NOT_ACTIVE = 10007;
	public static final int USER_NOT_FOUND = 10001;
	public static final int ENDPOINT_CANT_ACCESS_RESOURCE = 10002;
	public static final int PASSWORD_NOT_VALID = 10003; 
	public static final int INVALID_DEVICE_PASSWORD = 10004;
	public static final int TOKEN_EXPIRED = 10006;
	public static final int TOKEN_NOT_VALID = 10008;
	/**
	 * Same value as TOKEN_EXPIRED above, so either name matches a 10006 result, but the two cannot
	 * both be case labels in one switch.
	 */
	public static final int NAB_TOKEN_EXPIRED_FROM_SERVER = 10006;
	public static final int WSG_UNKNOWN_ERROR = 10000;
	public static final int PASSWORD_NOT_PROVIDED = 10005;
	public static final int WSG_ACCOUNT_LOCKED = 10009;
	
	/**
	 * 401, 403, 404, 500 and the 422 below equal the HTTP status codes Unauthorized, Forbidden,
	 * Not Found, Internal Server Error and Unprocessable Entity.
	 */
	public static final int AUTHENTICATION_FALIED = 401;
	public static final int AUTHORIZATION_FALIED = 403;
	
	public static final int INTERNAL_SERVER_ERROR = 500;
	
	public static final int ACCOUNT_NOT_EXISTS = 404;
	
	public static final int EMAIL_ALREADY_EXIST = 4543;
	
	public static final int UPDATE_ACCOUNT_ERROR = 4545;
	public static final int CREATE_ACCOUNT_ERROR = 4544;
	
	public static final int DV_ACCOUNT_DEACTIVATED = 4546;
	public static final int DV_ACCOUNT_SUSPENDED = 4547;
	public static final int DV_ACCOUNT_BLOCKED = 4548;
	public static final int GOVT_ACCOUNT_CODE = 4552;
	
	public static final int UNPROCESSABLE_ENTITY = 422;
}
