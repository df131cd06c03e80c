/*
 * Holds one signed-in account's profile, cloud tokens, storage figures, plan and linked external
 * identities, plus two class-wide overrides. Class loading runs refreshConfigAccountType and
 * initOwnerName, so the configured account type and owner name exist before any instance is built.
 * When set, they win over each instance's own accountType and accountName in getAccountType and
 * getActiveAccountName. Three locks split the state: the instance monitor guards most fields,
 * listLock guards the identities list, and accountLock guards the two statics. updateAccountType
 * derives the plan from the user type text and storage used, then may raise it for promotions.
 */
package com.altarel.IMP.device;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.cloud.CloudEnvironment;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.util.IMPUtil;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class User
{
	/**
	 * Class-wide account name override; null means none, and getActiveAccountName then falls back
	 * to the instance's accountName.
	 */
	private static String ownerName = null;
	/**
	 * Configured account type override; NONE means no override. It is written only under
	 * accountLock.
	 */
	static AccountType configAccountType;
	/**
	 * Guards configAccountType and ownerName. Instance methods take it while already holding the
	 * instance monitor, so code holding this lock must not then lock a User instance.
	 */
	static final Object accountLock = new Object();
	private int storageFlags;
	private boolean promoStories;
	private boolean promoBonus;
	private String sessionId;
	private URL avatarUrl;

	public static enum Status
	{
		active,
		deleted
	}

	public static enum AccountType
	{
		NONE,
		UNKNOWN,
		FREE,
		PREMIUM,
		UNLIMITED,
		UNLIMITED_STORIES
	}

	/**
	 * Provider of a linked identity; each constant carries the short code that getShortName
	 * returns.
	 */
	public static enum ExternaIdentityType
	{
		Facebook("FB"),
		Twitter("TW"),
		Kddi("KDDI"),
		Google("GG"),
		Dropbox("DBX"),
		Vodafone("VF"),
		Vivo("VV"),
		Verizon("SID_VERIZON"),;

		private String mTypeShort;
		private ExternaIdentityType(String name) {
			mTypeShort = name;
		}

		public final String getShortName() {
			return mTypeShort;
		}
	}

	/**
	 * Set per user through setDevice; new users start at None.
	 */
	public static enum UserDevice
	{
		Kddi,
		Facebook,
		Twitter,
		RealTimes,
		Google,
		Vodafone,
		Dropbox,
		Vivo,
		Verizon,
		None
	}

	/**
	 * One account at an outside provider linked to this user, with its token and profile data;
	 * instances are collected in the user's identities list.
	 */
	public static class ExternalIdentity
	{
		/**
		 * Every public constructor chains here, so status starts active and externalId starts as
		 * an empty string rather than null.
		 */
		private ExternalIdentity() {
			status = Status.active;
			externalId = "";
		}
		
		public ExternalIdentity(ExternaIdentityType provider) {
			this();
			this.provider = provider;
		}
		
		public ExternalIdentity(ExternaIdentityType provider, String externalId) {
			this(provider);
			this.externalId = externalId;
		}
		
		private String externalId;
		private ExternaIdentityType provider;
		private Date expiresAt;
		private String token;
		private Status status;
		private String displayName;
		private String emailAddress;
		private String profileUrl;
		private String secret;
		private String username;

		public String getExternalId()
		{
			return externalId;
		}

		public ExternaIdentityType getProvider()
		{
			return provider;
		}

		public String getProfileUrl()
		{
			return profileUrl;
		}

		public Date getExpiresAt()
		{
			return expiresAt;
		}

		public void setExternalId(String value)
		{
			externalId = value;
		}

		public void setProfileUrl(String value)
		{
			profileUrl = value;
		}

		public void setExpiresAt(Date value)
		{
			expiresAt = value;
		}

		public void setStatus(Status newValue)
		{
			status = newValue;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public String getEmailAddress()
		{
			return emailAddress;
		}

		public void setToken(String newValue)
		{
			token = newValue;
		}

		public String getToken()
		{
			return token;
		}

		/** The user's name at the identity's provider. */
		public String getUsername()
		{
			return username;
		}

		public void setUsername(String newValue)
		{
			username = newValue;
		}

		public void setDisplayName(String newValue)
		{
			displayName = newValue;
		}
		
		public void setEmailAddress(String newValue)
		{
			emailAddress = newValue;
		}

		public void setSecret(String newValue)
		{
			secret = newValue;
		}

		/**
		 * Identities are equal when their providers match and, if both ids are non-null, the ids
		 * match too; if either id is null, only the provider counts. Example: Google with id "a"
		 * equals Google with a null id, but not Google with id "b".
		 */
		@Override
		public boolean equals(Object compared)
		{
			boolean result = false;

			if (compared != null && compared instanceof ExternalIdentity) {
				if (externalId != null && ((ExternalIdentity) compared).getExternalId() != null)
					result = provider == ((ExternalIdentity) compared).provider
							&& externalId.equals(((ExternalIdentity) compared).getExternalId());
				else
					result = provider == ((ExternalIdentity) compared).provider;
			}

			return result;
		}
	}

	/**
	 * Runs once when the class loads, so both overrides are read from configuration before any
	 * User exists; later configuration changes take effect only through refreshConfigAccountType
	 * or setOwnerName.
	 */
	static
	{
		refreshConfigAccountType();
		initOwnerName();
	}

///////////////////////////////////////////////////////////////////////////////
// PRIVATE FIELDS
///////////////////////////////////////////////////////////////////////////////

	private String firstName;
	private String lastName;
	private String email;
	private Date endDate;
	private Date startDate;
	private String userId;
	private String username;
	private String usernameType;
	private String password;
	private String screenName;
	private String primaryComm;
	private String primaryCommType;
	private String partnerId;
	private boolean nameConfirmed;
	private boolean storageHidden;
	private int authMode;
	private int authModes;
	private String token;
	private String primaryKey;
	private String secondaryKey;
	private String displayName;
	private String region;
	private long storageLimit;
	/**
	 * Storage used sets the thresholds that updateAccountType applies.
	 */
	private long storageUsed;
	private List<ExternalIdentity> identities;
	private String authToken;
	private String refreshToken;
	private int accessFlags;
	private String accountName;
	private boolean linked;

	private AccountType accountType;
	private String userTypeText;

	private UserDevice device;

	private boolean active = false;
	private int statusCode = 0;

	/**
	 * Guards the identities field and list; the synchronized accessors use the instance monitor
	 * instead, so the two don't block each other.
	 */
	private Object listLock = new Object();

	private boolean verified;
	private boolean syncEnabled;

///////////////////////////////////////////////////////////////////////////////
// CONSTRUCTION
///////////////////////////////////////////////////////////////////////////////

	public User()
	{
		// Starts as UNKNOWN with user type text "free"; updateAccountType later turns that into
		// FREE when storage used is under the limit.
		accountType = AccountType.UNKNOWN;
		setAccountType(AccountType.UNKNOWN);
		userTypeText = "free";
		// Empty rather than null, because getFullName calls length() on both names.
		firstName = "";
		lastName = "";
		identities = new ArrayList<ExternalIdentity>();
		device = UserDevice.None;
	}

	/**
	 * Builds a copy field by field from the source's getters. The no-arg constructor is not run,
	 * so fields not copied here, such as username, sessionId, avatarUrl, the promo and storage
	 * flags and linked, keep Java defaults. Each getter locks separately, so the copy is not one
	 * atomic snapshot if the source changes in the meantime.
	 */
	public User(User user)
	{
		this.email = user.getEmail();
		this.endDate = user.getEndDate();
		this.startDate = user.getStartDate();
		this.userId = user.getUserId();
		this.firstName = user.getFirstName();
		this.lastName = user.getLastName();
		this.token = user.getToken();
		this.primaryKey = user.getPrimaryKey();
		this.secondaryKey = user.getSecondaryKey();
		this.displayName = user.getDisplayName();
		this.region = user.getRegion();
		this.storageLimit = user.getStorageLimit();
		this.storageUsed = user.getStorageUsed();
		// The list is copied under the source's listLock, but the ExternalIdentity objects inside
		// are shared with the source.
		synchronized (user.listLock) {
			this.identities = (user.identities != null ? new ArrayList<ExternalIdentity>(user.identities) : null);
		}
		this.active = user.isActive();
		this.statusCode = user.getStatusCode();
		this.authToken = user.getAuthToken();
		this.refreshToken = user.getRefreshToken();
		this.device = user.getDevice();
		this.setUserTypeText(user.getUserTypeText());
		// getAccountType returns the configured override when one is set, so the copy's own
		// accountType may become that override rather than the source's field.
		this.setAccountType(user.getAccountType());
		// Reads the field directly under the source's monitor, because getActiveAccountName would
		// return ownerName instead of the stored name.
		synchronized (user) {
			this.setAccountName(user.accountName);
		}
		this.accessFlags = user.getAccessFlags();
		this.verified = user.isVerified();
		this.syncEnabled = user.isSyncEnabled();
	}

	public User(String displayName, String userId, String firstName, String lastName, String token, boolean active)
	{
		// Sets the defaults first, including the empty identity list and the UNKNOWN account type;
		// the setters then turn null names into empty strings.
		this();		
		this.userId = userId;
		this.setFirstName(firstName);
		this.setLastName(lastName);
		this.token = token;
		this.displayName = displayName;
		this.active = active;
		this.region = "";
		this.statusCode = 0;
		// the sign-in form (CloudDevice): the name signed in with is the token, its password the user id
		this.username = token;
		this.password = userId;
	}

///////////////////////////////////////////////////////////////////////////////
// HELPERS
///////////////////////////////////////////////////////////////////////////////

	public synchronized String getRegion()
	{
		return region;
	}

	public synchronized void setRegion(final String value)
	{
		this.region = value;
	}

	/**
	 * Returns the internal list itself, not a copy; the lock covers only the read of the field.
	 * Callers cannot take listLock, so their iteration is not protected against concurrent
	 * addIdentity or clearIdentities calls.
	 */
	public List<ExternalIdentity> getIdentities()
	{
		synchronized (listLock) {
			return identities;
		}
	}

	public void addIdentity(final ExternalIdentity identity)
	{
		synchronized (listLock) {
			// The list can be null after copying a source whose list was null, so it is created on
			// demand.
			if (identities == null)
				identities = new ArrayList<ExternalIdentity>();
			identities.add(identity);
		}
	}

	public void clearIdentities()
	{
		synchronized (listLock) {
			if (identities != null)
				identities.clear();
		}
	}

	public synchronized String getEmail()
	{
		return email;
	}

	public synchronized void setEmail(final String value)
	{
		this.email = value;
	}

	public synchronized Date getStartDate()
	{
		return startDate;
	}

	public synchronized void setStartDate(final Date value)
	{
		this.startDate = value;
	}

	public synchronized Date getEndDate()
	{
		return endDate;
	}

	public synchronized void setEndDate(final Date value)
	{
		this.endDate = value;
	}

	public synchronized String getFirstName()
	{
		return firstName;
	}

	/**
	 * Null is stored as an empty string, which keeps firstName non-null for getFullName.
	 */
	public synchronized void setFirstName(final String value)
	{
		this.firstName = (value != null ? value : "");
	}

	public synchronized String getLastName()
	{
		return lastName;
	}

	public synchronized void setLastName(final String value)
	{
		this.lastName = (value != null ? value : "");
	}

	public synchronized String getAuthToken()
	{
		return authToken;
	}

	public synchronized void setAuthToken(final String value)
	{
		this.authToken = value;
	}

	public synchronized String getRefreshToken()
	{
		return refreshToken;
	}

	public synchronized void setRefreshToken(final String value)
	{
		this.refreshToken = value;
	}

	public synchronized String getToken()
	{
		return token;
	}

	public synchronized void setToken(final String value)
	{
		// Both null and an empty string are stored as null, so a cleared token reads back as null.
		this.token = (value != null && value.length() > 0) ? value : null;
	}

	public synchronized boolean isVerified()
	{
		return verified;
	}

	public synchronized void setVerified(final boolean value)
	{
		this.verified = value;
	}

	public synchronized void setPrimaryKeys(final String primary, final String secondary)
	{
		this.primaryKey = primary;
		this.secondaryKey = secondary;
	}

	public synchronized String getPrimaryKey()
	{
		return primaryKey;
	}

	public synchronized String getSecondaryKey()
	{
		return secondaryKey;
	}

	public synchronized String getDisplayName()
	{
		return displayName;
	}

	public synchronized void setDisplayName(final String value)
	{
		this.displayName = (value != null && value.length() > 0) ? value : null;
	}

	public synchronized String getSessionId()
	{
		return sessionId;
	}

	public synchronized void setSessionId(final String value)
	{
		// Only a value that IMPUtil.isNonEmpty accepts replaces the session id; any other value
		// leaves the previous one in place, so this method cannot clear it.
		if (IMPUtil.isNonEmpty(value))
			this.sessionId = value;
	}

	public synchronized void setUserId(final String value)
	{
		this.userId = value;
	}

	/** The name the user signs in with, and its kind ("email", "phone"...). */
	public synchronized String getUsername()
	{
		return username;
	}

	public synchronized void setUsername(final String value)
	{
		this.username = value;
	}

	public synchronized String getUsernameType()
	{
		return usernameType;
	}

	public synchronized void setUsernameType(final String value)
	{
		this.usernameType = value;
	}

	/** Never stored: null unless a sign-in in progress holds it. */
	public synchronized String getPassword()
	{
		return password;
	}

	public synchronized String getScreenName()
	{
		return screenName;
	}

	public synchronized void setScreenName(final String value)
	{
		this.screenName = value;
	}

	/** How the user is reached (an address or number) and its kind. */
	public synchronized String getPrimaryComm()
	{
		return primaryComm;
	}

	public synchronized String getPrimaryCommType()
	{
		return primaryCommType;
	}

	public synchronized void setPrimaryComm(final String value, final String type)
	{
		this.primaryComm = value;
		this.primaryCommType = type;
	}

	public synchronized String getPartnerId()
	{
		return partnerId;
	}

	public synchronized void setPartnerId(final String value)
	{
		this.partnerId = value;
	}

	public synchronized boolean isNameConfirmed()
	{
		return nameConfirmed;
	}

	public synchronized void setNameConfirmed(final boolean value)
	{
		this.nameConfirmed = value;
	}

	public synchronized boolean isStorageHidden()
	{
		return storageHidden;
	}

	public synchronized void setStorageHidden(final boolean value)
	{
		this.storageHidden = value;
	}

	/**
	 * When the cloud token was issued and when it expires: the end and start dates the cloud's answer
	 * gives the user (the server's date and the token's expiry, CloudDeviceClient).
	 */
	public synchronized Date getTokenAcquisitionDate()
	{
		// Token acquisition date and end date share the endDate field, so setEndDate and
		// setTokenAcquisitionDate overwrite each other; likewise, expiration date and start date
		// share startDate.
		return endDate;
	}

	public synchronized void setTokenAcquisitionDate(final Date value)
	{
		this.endDate = value;
	}

	public synchronized Date getTokenExpirationDate()
	{
		return startDate;
	}

	public synchronized void setTokenExpirationDate(final Date value)
	{
		this.startDate = value;
	}

	/** The sign-in mode in use, and the set of modes the account allows (bits). */
	public synchronized int getAuthMode()
	{
		return authMode;
	}

	public synchronized void setAuthMode(final int value)
	{
		this.authMode = value;
	}

	public synchronized int getAuthModes()
	{
		return authModes;
	}

	public synchronized void setAuthModes(final int value)
	{
		this.authModes = value;
	}

	/** The account is on the free plan. */
	public synchronized boolean isFree()
	{
		// Goes through getAccountType, so a configured override such as UNLIMITED makes this false
		// even when the stored type is FREE.
		return getAccountType() == AccountType.FREE;
	}

	public synchronized String getUserId()
	{
		return userId;
	}

	@NotNull
	public synchronized String getFullName()
	{
		String result = null;

		// Example: first "First", last "Last" gives "First Last", or "Last First" when
		// DeviceHelper reports a CJK locale. When only one part is non-empty, that part is
		// returned alone.
		if (lastName.length() > 0) {
			if (firstName.length() > 0) {
				if (DeviceHelper.isCjkLocale())
					result = lastName + " " + firstName;
				else
					result = firstName + " " + lastName;
			}
			else {
				result = lastName;
			}
		}
		else if (firstName.length() > 0) {
			result = firstName;
		}

		return (result != null ? result : "");
	}
	
	@NotNull
	public synchronized String getDisplayLabel()
	{
		// Uses the full name first, then displayName when the full name is empty; null becomes an
		// empty string so the result honours @NotNull.
		String label = getFullName();
		if (!IMPUtil.isNonEmpty(label)) {
			label = displayName;
		}
		return label != null ? label : "";
	}
	
	public synchronized long getStorageLimit()
	{
		return storageLimit;
	}

	public synchronized void setStorageLimit(final long limit)
	{
		storageLimit = limit;
	}

	public synchronized long getStorageUsed()
	{
		return storageUsed;
	}

	public synchronized void setStorageUsed(final long used)
	{
		storageUsed = used;
	}
	
	public synchronized URL getAvatarUrl()
	{
		return avatarUrl;
	}

	public synchronized void setAvatarUrl(final URL value)
	{
		avatarUrl = value;
	}
	
	public synchronized boolean isActive()
	{
		return active;
	}

	public synchronized void setActive(final boolean active)
	{
		this.active = active;
	}

	public synchronized void setStatusCode(final int code)
	{
		statusCode = code;
	}

	public synchronized void setStatusFromString(final String status)
	{
		// Maps the server's words to codes 1 to 3; anything else, such as "suspended", becomes 0,
		// which getStatus then reports as null.
		if (status.equals("pending"))
			setStatusCode(1);
		else if (status.equals("approved"))
			setStatusCode(2);
		else if (status.equals("active"))
			setStatusCode(3);
		else
			setStatusCode(0);
	}

	public synchronized int getStatusCode()
	{
		return statusCode;
	}

	/** the status as the server names it (pending, approved, active); null when not known */
	public synchronized String getStatus()
	{
		switch (statusCode)
		{
		case 1: return "pending";
		case 2: return "approved";
		case 3: return "active";
		default: return null;
		}
	}

	/** a profile is complete once the user has a name and an email */
	public synchronized boolean isProfileComplete()
	{
		return IMPUtil.isNonEmpty(getFullName()) && IMPUtil.isNonEmpty(email);
	}

	public synchronized AccountType getAccountType()
	{
		// A configured override other than NONE wins over the field that setAccountType and
		// updateAccountType write. This takes accountLock inside the instance monitor.
		synchronized (accountLock) {
			if (configAccountType != AccountType.NONE)
				return configAccountType;
		}
		return accountType;
	}

	public synchronized void setAccountType(AccountType value)
	{
		accountType = value;
	}

	public static String getOwnerName()
	{
		synchronized (accountLock) {
			return ownerName;
		}
	}

	/**
	 * ownerName, when set, is returned for every user in place of that user's accountName.
	 */
	public synchronized String getActiveAccountName()
	{
		synchronized (accountLock) {
			if (ownerName != null)
				return ownerName;
		}
		return accountName;
	}

	public synchronized void setAccountName(String value)
	{
		accountName = value;
	}

	public synchronized void setPromoStories(boolean value)
	{
		this.promoStories = value;
	}

	public synchronized boolean isPromoStories()
	{
		return promoStories;
	}

	public synchronized void setPromoBonus(boolean value)
	{
		this.promoBonus = value;
	}

	public synchronized boolean isPromoBonus()
	{
		return promoBonus;
	}

	/**
	 * Only updateAccountType calls this, and it does so while holding the instance monitor.
	 * Promotions raise FREE or PREMIUM to UNLIMITED_STORIES and leave every other type unchanged.
	 */
	private void upgradeForPromos()
	{
		if ((promoStories || promoBonus) && (accountType == AccountType.FREE || accountType == AccountType.PREMIUM))
			accountType = AccountType.UNLIMITED_STORIES;
	}

	/**
	 * Example: type "free" with 30000000000 used fails the first test, then passes the second on
	 * storage alone. It stays below 10995116277760 (10 × 2^40), so it becomes PREMIUM, then
	 * UNLIMITED_STORIES if a promo flag is set. Type "paid" at or above that limit gives
	 * UNLIMITED; any other text under 25000000000 gives UNKNOWN.
	 */
	public synchronized void updateAccountType()
	{
		String userType = getUserTypeText();
		final String TAG = "RP-UserInfo";

		TagLogger.debug(TAG, "updateAccountType ++ userType : " + userType);

		if (userType != null) {
			if (userType.equals("free") && getStorageUsed() < 25000000000L) {
				accountType = AccountType.FREE;
				upgradeForPromos();
			}
			else if (userType.equals("paid") || getStorageUsed() >= 25000000000L) {
				if (getStorageUsed() < 10995116277760L) {
					accountType = AccountType.PREMIUM;
					upgradeForPromos();
				}
				else
					accountType = AccountType.UNLIMITED;
			}
			else
				accountType = AccountType.UNKNOWN;
		}
		else
			accountType = AccountType.UNKNOWN;

		TagLogger.debug(TAG, "updateAccountType -- mAccountType :  " + accountType);
	}

	public synchronized void setUserTypeText(String value)
	{
		userTypeText = value;
	}

	public synchronized String getUserTypeText()
	{
		return userTypeText;
	}

	public synchronized UserDevice getDevice()
	{
		return device;
	}

	public synchronized void setDevice(UserDevice device)
	{
		this.device = device;
	}

	/**
	 * Returns the first identity whose provider is the same enum constant, or null when none
	 * matches.
	 */
	public ExternalIdentity findIdentity(ExternaIdentityType provider)
	{
		synchronized (listLock) {
			if (provider != null || identities != null) {
				for (ExternalIdentity identity : identities) {
					if (provider == identity.getProvider())
						return identity;
				}
			}

			return null;
		}
	}

	/**
	 * Add access flags to user
	 * @param newFlags - Flags to add to existing access flags
	 */
	public synchronized void addAccessFlags(int newFlags)
	{
		// Bits are only added here, never removed: flags 1 followed by addAccessFlags(2) leaves 3.
		// Use clearAccessFlags or setAccessFlags to drop bits.
		accessFlags |= newFlags;
	}

	/**
	 * Clear user access flags
	 */
	public synchronized void clearAccessFlags()
	{
		accessFlags = 0;
	}

	/**
	 * Retrieve user access flags
	 * @return access flag integer
	 */
	public synchronized int getAccessFlags()
	{
		return accessFlags;
	}

	/**
	 * Set user access flags
 	 * @param newAccessFlags - access flag integer
	 */
	public synchronized void setAccessFlags(int newAccessFlags)
	{
		accessFlags = newAccessFlags;
	}

	public synchronized void setStorageFlags(int newStorageFlags)
	{
		storageFlags = newStorageFlags;
	}

	public synchronized int getStorageFlags()
	{
		return storageFlags;
	}
	
	/**
	 * Locks the class for the whole call but takes accountLock only to store the result, so
	 * getAccountType callers never wait on the configuration read in resolveAccountType.
	 */
	public static synchronized void refreshConfigAccountType()
	{
		AccountType result = resolveAccountType();

		synchronized (accountLock) {
			configAccountType = result;
		}
	}

	/**
	 * Returns the account type override from the configuration. Without one,
	 * the "barp" cloud defaults to UNLIMITED and any other cloud to NONE.
	 */
	public static AccountType resolveAccountType()
	{
		// The stored configuration object must be an AccountType, or the cast throws
		// ClassCastException.
		AccountType result = (AccountType) AppConfig.getObject("overriden_account_type", null);

		if (result == null) {
			CloudEnvironment env = CloudEnvironment.getCurrent();

			if ("barp".equals(env.getCloudId()))
				result = AccountType.UNLIMITED;
			else
				result = AccountType.NONE;
		}

		return result;
	}

	public static void setOwnerName(String accountName)
	{
		synchronized (accountLock) {
			// The value "Automatic", in any letter case, means no override and is stored as null;
			// any other value, including null, is stored as given.
			ownerName = "Automatic".equalsIgnoreCase(accountName) ? null : accountName;
		}
	}

	private static void initOwnerName()
	{
		// Seeds the owner override at class load from IMPUtil.getHomeCountryOverride.
		setOwnerName(IMPUtil.getHomeCountryOverride());
	}

	public boolean isSyncEnabled()
	{
		return syncEnabled;
	}

	public void setSyncEnabled(boolean value)
	{
		syncEnabled = value;
	}

	public boolean isLinked()
	{
		return linked;
	}

	public void setLinked(boolean b)
	{
		linked = b;
	}


}
