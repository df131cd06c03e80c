package android.ex.chips;

import android.net.Uri;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

/**
 * Contact suggestion for a recipient field; ids below zero mark entries not backed by a contact
 * row.
 */
public class RecipientEntry {
	/**
	 * Sentinel ids: constructRecentEntry stores -3 as the data id, constructGeneratedEntry uses
	 * -2, constructFakeEntry uses -1.
	 */
	public static final int RECENT_CONTACT = -3;
	public static final int GENERATED_CONTACT = -2;
	static final int INVALID_CONTACT = -1;
	private final String mDisplayName;
	private final long mDataId;
	private final String mFirstName;
	private final String mLastName;
	private final String mKey;
	private final long mContactId;
	private final Uri mPhotoThumbnailUri;
	private final String mDestination;
	private final DestinationType mDestinationType;
	private URL mPhotoThumbnailURL;
	private byte[] mPhotoBytes;
	private boolean mIsRealtimesUser;
	private ShareParticipant mShareParticipant;

	/**
	 * True only for the three sentinel ids; any other value, including 0, is a real id.
	 */
	public static boolean isCreatedRecipient(long paramLong) {
		boolean bool = false;
		if ((paramLong == -3L) || (paramLong == -1L) || (paramLong == -2L))
			bool = true;
		return bool;
	}

	public static RecipientEntry constructFakeEntry(String paramString) {
		// Name and destination are the same string, and both ids are -1.
		return new RecipientEntry(paramString, paramString, -1, -1);
	}

	/**
	 * Returns the first string only when paramInt exceeds 20; at 20 or below the second string
	 * (the destination) becomes the display name.
	 */
	private static String pickDisplayName(int paramInt, String paramString1,
			String paramString2) {
		String str;
		if (paramInt > 20)
			str = paramString1;
		else
			str = paramString2;
		return str;
	}

	public static RecipientEntry constructGeneratedEntry(
			String paramString1, String paramString2) {
		return new RecipientEntry(paramString1, paramString2, -2, -2);
	}

	public static RecipientEntry constructRecentEntry(String paramString1,
			String paramString2, String paramString3, String paramString4,
			DestinationType paramDestinationType, long paramLong,
			URL paramURL, boolean paramBoolean,
			ShareParticipant paramShareParticipant) {
		// The data id is always -3 here, so isCreatedRecipient(getDataId()) holds and
		// isAddressBookSource() is false.
		return new RecipientEntry(paramString1, paramString2, paramString3,
				paramString4, paramDestinationType, paramLong, -3L, paramURL,
				paramBoolean, paramShareParticipant);
	}

	public static RecipientEntry constructTopLevelEntry(
			String paramString1, int paramInt, String paramString2,
			long paramLong1, long paramLong2, String paramString3,
			boolean paramBoolean) {
		String str = pickDisplayName(paramInt, paramString1, paramString2);
		if (paramString3 != null) {
			return new RecipientEntry(str, paramString2, paramLong1,
					paramLong2, Uri.parse(paramString3), paramBoolean);
		} else {
			return new RecipientEntry(str, paramString2, paramLong1,
					paramLong2, null, paramBoolean);
		}
	}

	public static RecipientEntry constructAddressBookEntry(
			String paramString1, String paramString2, String paramString3,
			String paramString4, long paramLong1, long paramLong2,
			String paramString5, boolean paramBoolean) {
		Uri localUri = null;
		if (paramString5 != null)
			localUri = Uri.parse(paramString5);
		return new RecipientEntry(paramString1, paramString2, paramString3,
				paramString4, paramLong1, paramLong2, localUri, paramBoolean);
	}

	private RecipientEntry(String paramString1, String paramString2,
			String paramString3, String paramString4, long paramLong1,
			long paramLong2, Uri paramUri, boolean paramBoolean) {
		mDisplayName = paramString1;
		mFirstName = paramString2;
		mLastName = paramString3;
		// Anything IMPUtil does not accept as a phone number is typed EMAIL, so this path never
		// yields UNKNOWN.
		mDestinationType = parseContactType(paramString4);
		mDestination = paramString4;
		mContactId = paramLong1;
		mDataId = paramLong2;
		mPhotoThumbnailUri = paramUri;
		mPhotoThumbnailURL = null;
		mPhotoBytes = null;
		mIsRealtimesUser = paramBoolean;
		mShareParticipant = null;
		// Key is the display name, or the contact id when there is no name
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(paramLong1));
	}

	private RecipientEntry(String paramString1, String paramString2,
			long paramLong1, long paramLong2, Uri paramUri,
			boolean paramBoolean) {
		mDisplayName = paramString1;
		// Names are empty strings rather than null on this path.
		mFirstName = "";
		mLastName = "";
		mDestinationType = parseContactType(paramString2);
		mDestination = paramString2;
		mContactId = paramLong1;
		mDataId = paramLong2;
		mPhotoThumbnailUri = paramUri;
		mPhotoThumbnailURL = null;
		mPhotoBytes = null;
		mIsRealtimesUser = paramBoolean;
		mShareParticipant = null;
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(paramLong1));
	}

	public void setShareParticipant(ShareParticipant paramShareParticipant) {
		mShareParticipant = paramShareParticipant;
	}

	public ShareParticipant getShareParticipant() {
		return mShareParticipant;
	}

	private RecipientEntry(String paramString1, String paramString2,
			String paramString3, String paramString4,
			DestinationType paramDestinationType, long paramLong1,
			long paramLong2, URL paramURL, boolean paramBoolean,
			ShareParticipant paramShareParticipant) {
		mDisplayName = paramString1;
		mFirstName = paramString2;
		mLastName = paramString3;
		mDestination = paramString4;
		mContactId = paramLong1;
		mDataId = paramLong2;
		// The Uri is parsed from the URL spec; a null URL leaves both photo fields null.
		Uri localUri = null;
		if (paramURL != null)
			localUri = Uri.parse(paramURL.getSpec());
		mPhotoThumbnailUri = localUri;
		mPhotoThumbnailURL = paramURL;
		mPhotoBytes = null;
		// The type is taken as given, not parsed from the destination, so it may be UNKNOWN or
		// null.
		mDestinationType = paramDestinationType;
		mIsRealtimesUser = paramBoolean;
		mShareParticipant = paramShareParticipant;
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(paramLong1));
	}

	public RecipientEntry(String paramString1, String paramString2,
			int paramInt1, int paramInt2) {
		// The int ids widen to long; no photo, and the entry starts as a non-Realtimes user.
		this(paramString1, paramString2, paramInt1, paramInt2, null, false);
	}

	public String getKey() {
		return mKey;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getDestination() {
		return mDestination;
	}

	public long getContactId() {
		return mContactId;
	}

	public long getDataId() {
		return mDataId;
	}

	/**
	 * Only a positive data id counts; 0 and the sentinels -1 to -3 return false.
	 */
	public boolean isAddressBookSource() {
		boolean bool;
		if (mDataId > 0L)
			bool = true;
		else
			bool = false;
		return bool;
	}

	public Uri getPhotoThumbnailUri() {
		return mPhotoThumbnailUri;
	}

	/**
	 * Photo bytes, the Realtimes flag and the photo URL are the only fields that change after
	 * construction, so their accessors share the instance lock.
	 */
	public synchronized void setPhotoBytes(byte[] paramArrayOfByte) {
		mPhotoBytes = paramArrayOfByte;
	}

	public synchronized byte[] getPhotoBytes() {
		return mPhotoBytes;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public DestinationType getDestinationType() {
		return mDestinationType;
	}

	public synchronized boolean isRealtimesUser() {
		return mIsRealtimesUser;
	}

	public synchronized void setIsRealtimesUser(boolean paramBoolean) {
		mIsRealtimesUser = paramBoolean;
	}

	public synchronized URL getPhotoThumbnailURL() {
		return mPhotoThumbnailURL;
	}

	public synchronized void setPhotoThumbnailURL(URL paramURL) {
		mPhotoThumbnailURL = paramURL;
	}

	/**
	 * Phone destinations go through both IMPUtil normalizers before comparison; other types are
	 * compared exactly, so case differences in e-mail addresses count.
	 */
	public boolean equalsByDestination(RecipientEntry paramRecipientEntry) {
		boolean bool = false;
		if (paramRecipientEntry != null) {
			String str1;
			if (getDestinationType() == DestinationType.PHONE)
				str1 = IMPUtil.normalizePhoneNumber(IMPUtil
						.normalizePhoneDigits(getDestination()));
			else
				str1 = getDestination();
			String str2;
			if (paramRecipientEntry.getDestinationType() == DestinationType.PHONE)
				str2 = IMPUtil.normalizePhoneNumber(IMPUtil
						.normalizePhoneDigits(paramRecipientEntry
								.getDestination()));
			else
				str2 = paramRecipientEntry.getDestination();
			bool = str1.equals(str2);
		}
		return bool;
	}

	public int hashCode() {
		int i = ((1 * 31 + mKey.hashCode()) * 31 + (mDisplayName == null ? 0
				: mDisplayName.hashCode()))
				* 31
				+ (mFirstName == null ? 0 : mFirstName.hashCode());
		int j;
		if (mLastName == null)
			j = 0;
		else
			j = mLastName.hashCode();
		int k = (((i * 31 + j) * 31 + (mDestination == null ? 0 : mDestination
				.hashCode()))
				* 31 + (mPhotoThumbnailURL == null ? 0 : mPhotoThumbnailURL
				.hashCode()))
				* 31;
		int m;
		if (mPhotoThumbnailUri == null)
			m = 0;
		else
			m = mPhotoThumbnailUri.hashCode();
		int n = (m + k)
				* 31
				+ (mShareParticipant == null ? 0 : mShareParticipant.hashCode());
		// Each long is folded to an int as high 32 bits XOR low 32 bits, the same fold
		// Long.hashCode uses.
		int i1 = (int) (n * 31 + (mContactId ^ mContactId >>> 32)) * 31
				+ (int) (mDataId ^ mDataId >>> 32);
		int i2;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		if (mIsRealtimesUser)
			i2 = 1231;
		else
			i2 = 1237;
		return (i1 * 31 + i2) * 31 + mDestinationType.hashCode();
	}

	/**
	 * Photo bytes take no part in equality, so entries that differ only in a loaded photo compare
	 * equal.
	 */
	public boolean equals(Object paramObject) {
		boolean bool = true;
		if (this != paramObject) {
			if (paramObject == null) {
				bool = false;
			} else if (getClass() != paramObject.getClass()) {
				bool = false;
			} else {
				RecipientEntry localRecipientEntry = (RecipientEntry) paramObject;
				if (!areEqual(mKey, localRecipientEntry.mKey)) {
					bool = false;
				} else if (!areEqual(mDisplayName,
						localRecipientEntry.mDisplayName)) {
					bool = false;
				} else if (!areEqual(mFirstName, localRecipientEntry.mFirstName)) {
					bool = false;
				} else if (!areEqual(mLastName, localRecipientEntry.mLastName)) {
					bool = false;
				} else if (!areEqual(mDestination,
						localRecipientEntry.mDestination)) {
					bool = false;
				} else if (!areEqual(mShareParticipant,
						localRecipientEntry.mShareParticipant)) {
					bool = false;
				} else if (!areEqual(mPhotoThumbnailURL,
						localRecipientEntry.mPhotoThumbnailURL)) {
					bool = false;
				} else if (!areEqual(mPhotoThumbnailURL,
						localRecipientEntry.mPhotoThumbnailURL)) {
					bool = false;
				} else if (mContactId != localRecipientEntry.mContactId) {
					bool = false;
				} else if (mDataId != localRecipientEntry.mDataId) {
					bool = false;
				} else if (mIsRealtimesUser != localRecipientEntry.mIsRealtimesUser) {
					bool = false;
				} else if (mDestinationType != localRecipientEntry.mDestinationType) {
					bool = false;
				}
			}
		}
		return bool;
	}

	public String toString() { String str = "\n" + getClass().getName() + ": " + hashCode() + " = {\n";
	StringBuilder localStringBuilder1 = new StringBuilder("Key: ").append(getKey());
	String str1 = "ContactID: " + getContactId() + " (: " + getDataId() + ")\n";
	String str2 = "RT-user: " + isRealtimesUser() + "\n";
	String str3 = getDisplayName() + "\n";
	StringBuilder localStringBuilder4 = new StringBuilder("Destination: ").append(getDestination());
	return str + localStringBuilder1 + "\n" + str1 + str2 + str3 + localStringBuilder4 + "\n}\n";
	 }

	/**
	 * Null-tolerant equality: null matches only null, otherwise the first argument's equals
	 * decides.
	 */
	public static boolean areEqual(Object paramObject1, Object paramObject2) {
		boolean bool = true;
		if (paramObject1 == null) {
			bool = false;
			if (paramObject2 == null)
				bool = true;
		} else {
			bool = paramObject1.equals(paramObject2);
		}
		return bool;
	}

	private static DestinationType parseContactType(String paramString) {
		DestinationType localDestinationType;
		if (IMPUtil.isPhoneNumber(paramString))
			localDestinationType = DestinationType.PHONE;
		else
			localDestinationType = DestinationType.EMAIL;
		return localDestinationType;
	}

	/**
	 * Only the recent-entry path can carry UNKNOWN; parseContactType never returns it.
	 */
	public static enum DestinationType {
		EMAIL, PHONE, UNKNOWN
	}
}
