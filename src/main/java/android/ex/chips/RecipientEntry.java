/*
 * Holds one recipient for the chips UI: a display name, first and last names, a destination
 * classed as phone or email, contact and data ids, and photo references. Static factories pick
 * among three private constructors; fake, generated and recent entries get the sentinel ids -1, -2
 * and -3, which isCreatedRecipient recognizes, while address book rows keep their own ids.
 * Identity fields are final and set once, with the key derived from the display name or contact
 * id. The photo bytes, photo URL and realtimes flag stay mutable behind synchronized accessors,
 * and equals and hashCode cover the identity fields plus the share participant, photo URL and
 * realtimes flag.
 */
package android.ex.chips;

import android.net.Uri;
import android.provider.ContactsContract.DisplayNameSources;

import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

public class RecipientEntry {
	/**
	 * Sentinel ids: recent entries carry -3 only as their data id, generated entries use -2 and
	 * fake entries -1 for both ids.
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
	/**
	 * Unlike the final fields above, the photo URL, photo bytes, realtimes flag and share
	 * participant can change after construction.
	 */
	private URL mPhotoThumbnailURL;
	private byte[] mPhotoBytes;
	private boolean mIsRealtimesUser;
	private ShareParticipant mShareParticipant;

	/**
	 * True only for the sentinels -3, -1 and -2; for example -2 from a generated entry returns
	 * true, while 0 or 42 returns false.
	 */
	public static boolean isCreatedRecipient(long id) {
		boolean created = false;
		if ((id == -3L) || (id == -1L) || (id == -2L))
			created = true;
		return created;
	}

	/**
	 * The address serves as both display name and destination with ids -1, so the key equals the
	 * address and isAddressBookSource returns false; no thumbnail is set and the realtimes flag is
	 * false.
	 */
	public static RecipientEntry constructFakeEntry(String address) {
		return new RecipientEntry(address, address, -1, -1);
	}

	/**
	 * Returns the display name only when displayNameSource ranks above DisplayNameSources.PHONE (20);
	 * at PHONE or below the destination becomes the display name.
	 */
	private static String pickDisplayName(int displayNameSource, String displayName,
			String destination) {
		String name;
		if (displayNameSource > DisplayNameSources.PHONE)
			name = displayName;
		else
			name = destination;
		return name;
	}

	/**
	 * Both ids are -2 and no photo is attached.
	 */
	public static RecipientEntry constructGeneratedEntry(
			String displayName, String destination) {
		return new RecipientEntry(displayName, destination, -2, -2);
	}

	/**
	 * Keeps the caller's contact id but fixes the data id at -3, and takes the destination type as
	 * given instead of parsing the destination.
	 */
	public static RecipientEntry constructRecentEntry(String displayName,
			String firstName, String lastName, String destination,
			DestinationType destinationType, long contactId,
			URL photoThumbnailURL, boolean isRealtimesUser,
			ShareParticipant shareParticipant) {
		return new RecipientEntry(displayName, firstName, lastName,
				destination, destinationType, contactId, -3L, photoThumbnailURL,
				isRealtimesUser, shareParticipant);
	}

	/**
	 * The name comes from pickDisplayName, first and last names become empty strings, and a null
	 * thumbnail string yields a null Uri without calling Uri.parse.
	 */
	public static RecipientEntry constructTopLevelEntry(
			String displayName, int displayNameSource, String destination,
			long contactId, long dataId, String thumbnailUriAsString,
			boolean isRealtimesUser) {
		String name = pickDisplayName(displayNameSource, displayName, destination);
		if (thumbnailUriAsString != null) {
			return new RecipientEntry(name, destination, contactId,
					dataId, Uri.parse(thumbnailUriAsString), isRealtimesUser);
		} else {
			return new RecipientEntry(name, destination, contactId,
					dataId, null, isRealtimesUser);
		}
	}

	/**
	 * Unlike constructTopLevelEntry, the display name is kept whatever its source, and first and
	 * last names are stored.
	 */
	public static RecipientEntry constructAddressBookEntry(
			String displayName, String firstName, String lastName,
			String destination, long contactId, long dataId,
			String thumbnailUriAsString, boolean isRealtimesUser) {
		Uri photoThumbnailUri = null;
		if (thumbnailUriAsString != null)
			photoThumbnailUri = Uri.parse(thumbnailUriAsString);
		return new RecipientEntry(displayName, firstName, lastName,
				destination, contactId, dataId, photoThumbnailUri, isRealtimesUser);
	}

	/**
	 * The destination type is derived by parseContactType, and the photo URL, bytes and share
	 * participant start empty.
	 */
	private RecipientEntry(String displayName, String firstName,
			String lastName, String destination, long contactId,
			long dataId, Uri photoThumbnailUri, boolean isRealtimesUser) {
		mDisplayName = displayName;
		mFirstName = firstName;
		mLastName = lastName;
		mDestinationType = parseContactType(destination);
		mDestination = destination;
		mContactId = contactId;
		mDataId = dataId;
		mPhotoThumbnailUri = photoThumbnailUri;
		mPhotoThumbnailURL = null;
		mPhotoBytes = null;
		mIsRealtimesUser = isRealtimesUser;
		mShareParticipant = null;
		// Key is the display name, or the contact id when there is no name
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(contactId));
	}

	/**
	 * Same as the constructor above except that first and last names are fixed to empty strings.
	 */
	private RecipientEntry(String displayName, String destination,
			long contactId, long dataId, Uri photoThumbnailUri,
			boolean isRealtimesUser) {
		mDisplayName = displayName;
		mFirstName = "";
		mLastName = "";
		mDestinationType = parseContactType(destination);
		mDestination = destination;
		mContactId = contactId;
		mDataId = dataId;
		mPhotoThumbnailUri = photoThumbnailUri;
		mPhotoThumbnailURL = null;
		mPhotoBytes = null;
		mIsRealtimesUser = isRealtimesUser;
		mShareParticipant = null;
		// For example, a null display name with contact id 42 gives the key "42".
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(contactId));
	}

	public void setShareParticipant(ShareParticipant shareParticipant) {
		mShareParticipant = shareParticipant;
	}

	public ShareParticipant getShareParticipant() {
		return mShareParticipant;
	}

	/**
	 * Used for recent entries: the Uri is parsed from the URL's spec so both photo references name
	 * the same address, and the destination type comes from the caller rather than
	 * parseContactType.
	 */
	private RecipientEntry(String displayName, String firstName,
			String lastName, String destination,
			DestinationType destinationType, long contactId,
			long dataId, URL photoThumbnailURL, boolean isRealtimesUser,
			ShareParticipant shareParticipant) {
		mDisplayName = displayName;
		mFirstName = firstName;
		mLastName = lastName;
		mDestination = destination;
		mContactId = contactId;
		mDataId = dataId;
		Uri photoThumbnailUri = null;
		if (photoThumbnailURL != null)
			photoThumbnailUri = Uri.parse(photoThumbnailURL.getSpec());
		mPhotoThumbnailUri = photoThumbnailUri;
		mPhotoThumbnailURL = photoThumbnailURL;
		mPhotoBytes = null;
		mDestinationType = destinationType;
		mIsRealtimesUser = isRealtimesUser;
		mShareParticipant = shareParticipant;
		mKey = String.valueOf(mDisplayName != null ? (Object) mDisplayName
				: (Object) Long.valueOf(contactId));
	}

	/**
	 * The int ids widen to long; this path has no thumbnail and starts with the realtimes flag
	 * false.
	 */
	public RecipientEntry(String displayName, String destination,
			int contactId, int dataId) {
		this(displayName, destination, contactId, dataId, null, false);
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
	 * Only a positive data id counts, so 0 and the sentinels -1, -2 and -3 all return false,
	 * excluding fake, generated and recent entries.
	 */
	public boolean isAddressBookSource() {
		boolean addressBookSource;
		if (mDataId > 0L)
			addressBookSource = true;
		else
			addressBookSource = false;
		return addressBookSource;
	}

	public Uri getPhotoThumbnailUri() {
		return mPhotoThumbnailUri;
	}

	/**
	 * Synchronized like the other mutable accessors, so a value set on one thread is visible to
	 * readers on another.
	 */
	public synchronized void setPhotoBytes(byte[] photoBytes) {
		mPhotoBytes = photoBytes;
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

	public synchronized void setIsRealtimesUser(boolean isRealtimesUser) {
		mIsRealtimesUser = isRealtimesUser;
	}

	public synchronized URL getPhotoThumbnailURL() {
		return mPhotoThumbnailURL;
	}

	public synchronized void setPhotoThumbnailURL(URL photoThumbnailURL) {
		mPhotoThumbnailURL = photoThumbnailURL;
	}

	/**
	 * Phone destinations pass through normalizePhoneDigits and then normalizePhoneNumber, other
	 * types compare raw, and a null other yields false. Each side is normalized by its own type,
	 * so a phone entry against an email entry compares a normalized number with a raw address.
	 */
	public boolean equalsByDestination(RecipientEntry other) {
		boolean same = false;
		if (other != null) {
			String destination;
			if (getDestinationType() == DestinationType.PHONE)
				destination = IMPUtil.normalizePhoneNumber(IMPUtil
						.normalizePhoneDigits(getDestination()));
			else
				destination = getDestination();
			String otherDestination;
			if (other.getDestinationType() == DestinationType.PHONE)
				otherDestination = IMPUtil.normalizePhoneNumber(IMPUtil
						.normalizePhoneDigits(other
								.getDestination()));
			else
				otherDestination = other.getDestination();
			same = destination.equals(otherDestination);
		}
		return same;
	}

	/**
	 * Chains fields with multiplier 31 from a start of 1; nulls add 0, each long id folds as id ^
	 * (id >>> 32), and the flag adds 1231 for true or 1237 for false. The hash changes after the
	 * photo URL, share participant or realtimes flag is set.
	 */
	public int hashCode() {
		int upToFirstName = ((1 * 31 + mKey.hashCode()) * 31 + (mDisplayName == null ? 0
				: mDisplayName.hashCode()))
				* 31
				+ (mFirstName == null ? 0 : mFirstName.hashCode());
		int lastNameHash;
		if (mLastName == null)
			lastNameHash = 0;
		else
			lastNameHash = mLastName.hashCode();
		int upToPhotoUrl = (((upToFirstName * 31 + lastNameHash) * 31 + (mDestination == null ? 0 : mDestination
				.hashCode()))
				* 31 + (mPhotoThumbnailURL == null ? 0 : mPhotoThumbnailURL
				.hashCode()))
				* 31;
		int photoUriHash;
		if (mPhotoThumbnailUri == null)
			photoUriHash = 0;
		else
			photoUriHash = mPhotoThumbnailUri.hashCode();
		int upToParticipant = (photoUriHash + upToPhotoUrl)
				* 31
				+ (mShareParticipant == null ? 0 : mShareParticipant.hashCode());
		// The cast truncates the long sum to int before the data id term is added.
		int upToDataId = (int) (upToParticipant * 31 + (mContactId ^ mContactId >>> 32)) * 31
				+ (int) (mDataId ^ mDataId >>> 32);
		int realtimesUserHash;
		if (mIsRealtimesUser)
			realtimesUserHash = 1231;
		else
			realtimesUserHash = 1237;
		return (upToDataId * 31 + realtimesUserHash) * 31 + mDestinationType.hashCode();
	}

	/**
	 * The same object is equal at once; otherwise classes must match exactly and each listed field
	 * must agree, with nullable fields checked through areEqual and the first mismatch ending the
	 * chain.
	 */
	public boolean equals(Object object) {
		boolean equal = true;
		if (this != object) {
			if (object == null) {
				equal = false;
			} else if (getClass() != object.getClass()) {
				equal = false;
			} else {
				RecipientEntry other = (RecipientEntry) object;
				if (!areEqual(mKey, other.mKey)) {
					equal = false;
				} else if (!areEqual(mDisplayName,
						other.mDisplayName)) {
					equal = false;
				} else if (!areEqual(mFirstName, other.mFirstName)) {
					equal = false;
				} else if (!areEqual(mLastName, other.mLastName)) {
					equal = false;
				} else if (!areEqual(mDestination,
						other.mDestination)) {
					equal = false;
				} else if (!areEqual(mShareParticipant,
						other.mShareParticipant)) {
					equal = false;
				} else if (!areEqual(mPhotoThumbnailURL,
						other.mPhotoThumbnailURL)) {
					equal = false;
				} else if (!areEqual(mPhotoThumbnailURL,
						other.mPhotoThumbnailURL)) {
					equal = false;
				} else if (mContactId != other.mContactId) {
					equal = false;
				} else if (mDataId != other.mDataId) {
					equal = false;
				} else if (mIsRealtimesUser != other.mIsRealtimesUser) {
					equal = false;
				} else if (mDestinationType != other.mDestinationType) {
					equal = false;
				}
			}
		}
		return equal;
	}

	public String toString() { String header = "\n" + getClass().getName() + ": " + hashCode() + " = {\n";
	StringBuilder key = new StringBuilder("Key: ").append(getKey());
	String ids = "ContactID: " + getContactId() + " (: " + getDataId() + ")\n";
	String realtimesUser = "RT-user: " + isRealtimesUser() + "\n";
	String displayName = getDisplayName() + "\n";
	StringBuilder destination = new StringBuilder("Destination: ").append(getDestination());
	return header + key + "\n" + ids + realtimesUser + displayName + destination + "\n}\n";
	 }

	/**
	 * Two nulls are equal, a null against a non-null is not, and otherwise the first object's
	 * equals decides.
	 */
	public static boolean areEqual(Object first, Object second) {
		boolean equal = true;
		if (first == null) {
			equal = false;
			if (second == null)
				equal = true;
		} else {
			equal = first.equals(second);
		}
		return equal;
	}

	/**
	 * Anything IMPUtil.isPhoneNumber rejects is classed as EMAIL, so this method never returns
	 * UNKNOWN.
	 */
	private static DestinationType parseContactType(String destination) {
		DestinationType destinationType;
		if (IMPUtil.isPhoneNumber(destination))
			destinationType = DestinationType.PHONE;
		else
			destinationType = DestinationType.EMAIL;
		return destinationType;
	}

	public static enum DestinationType {
		EMAIL, PHONE, UNKNOWN
	}
}
