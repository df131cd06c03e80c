/*
 * Represents a person taking part in shares as a map of media properties, read and written through
 * the typed accessors inherited from MediaEntity, plus two in-memory lists of primary and
 * secondary entities that are not part of that map. Display names are built from first and last
 * name, with the order depending on the device's locale, then fall back to the email, a service
 * label or the shared id, and can carry a localized honorific. resolveContact queries the device's
 * contacts provider and fills in the contact key and, when missing, a name. Equality adds the two
 * entity lists to the inherited check, while content comparison ignores four properties.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * this class represents a share participant.
 */
public class ShareParticipant extends MediaEntity {

    /**
     * The first ten properties each pass a different single bit as the second argument, while the
     * rest share 1L, as the share event properties do.
     */
    public static final MediaProperty shareIdType = new MediaProperty("SHAREIDTYPE", 0x0020000000000000L);
    public static final MediaProperty status = new MediaProperty("STATUS", 0x0040000000000000L);
    public static final MediaProperty lastSharedFromDate = new MediaProperty("LASTSHAREDFROMDATE", 0x0080000000000000L);
    public static final MediaProperty lastSharedToDate = new MediaProperty("LASTSHAREDTODATE", 0x0100000000000000L);
    public static final MediaProperty email = new MediaProperty("EMAIL", 0x0200000000000000L);
    public static final MediaProperty firstName = new MediaProperty("FIRSTNAME", 0x0400000000000000L);
    public static final MediaProperty imageUrl = new MediaProperty("IMAGEURL", 0x1L);
    public static final MediaProperty lastName = new MediaProperty("LASTNAME", 0x0800000000000000L);
    public static final MediaProperty sharedId = new MediaProperty("SHAREDID", 0x1000000000000000L);
    public static final MediaProperty userId = new MediaProperty("USERID", 0x2000000000000000L);
    public static final MediaProperty mdn = new MediaProperty("MDN", 0x4000000000000000L);
    public static final MediaProperty authMode = new MediaProperty("AUTHMODE", 0x1L);
    public static final MediaProperty sources = new MediaProperty("SOURCES", 0x1L);
    public static final MediaProperty itemsSharedFrom = new MediaProperty("ITEMSSHAREDFROM", 0x1L);
    public static final MediaProperty sharedFrom = new MediaProperty("SHAREDFROM", 0x1L);
    public static final MediaProperty itemsSharedTo = new MediaProperty("ITEMSHAREDTO", 0x1L);
    public static final MediaProperty sharedTo = new MediaProperty("SHAREDTO", 0x1L);
    public static final MediaProperty usage = new MediaProperty("USAGE", 0x1L);
    public static final MediaProperty permissions = new MediaProperty("PERMISSIONS", 0x1L);
    public static final MediaProperty contactKey = new MediaProperty("CONTACTKEY", 0x1L);
    public static final MediaProperty displayName = new MediaProperty("DISPLAYNAME", 0x1L);

    /**
     * list of primary media entities
     */
    private List<MediaEntity> primaryEntities = new ArrayList<MediaEntity>();

    /**
     * list of secondary media entities
     */
    private List<MediaEntity> secondaryEntities = new ArrayList<MediaEntity>();

    /**
     * creates a new share participant entity
     */
    public ShareParticipant() {
    }

    /**
     * creates a share participant item from the content values passed in
     *
     * @param values the values used to create the object
     */
    public ShareParticipant(Map<MediaProperty, Object> values) {
        super(values);
    }

    /**
     * creates a share participant item from the content values passed in
     *
     * @param values the values used to create the object
     */
    public ShareParticipant(Map<MediaProperty, Object> values, boolean isNew) {
        super(values, isNew);
    }

    // creates a copy of the given participant with the entity as its primary entity
    public ShareParticipant(ShareParticipant participant, MediaEntity entity) {
        // Only the values below carry over from the source participant; first and last name, phone
        // number, user id, image and auth mode are not copied, so the copy's display name falls
        // back to its email.
        this.setLastSharedToDate(participant.getLastSharedToDate());
        this.setSharedId(participant.getSharedId());
        this.setLastModificationDate(participant.getLastModificationDate());
        this.setEmail(participant.getEmail());
        this.setStatus(participant.getStatus());

        // The share date is copied as a raw value through the generic getter, and the setter takes
        // the value before the property.
        Object date = participant.getValueForProperty(ShareEvent.shareDate);
        setValueForProperty(date, ShareEvent.shareDate);

        // The new participant's primary list holds just this one entity, and its secondary list
        // starts empty.
        addPrimaryEntity(entity);
        this.setOwnerID(participant.getOwnerID());
    }

    public String getEmail() {
        return getValueForStringProperty(email);
    }

    public void setEmail(String email) {
        this.setValueForStringProperty(ShareParticipant.email, email);
    }

    public int getShareIdType() {
        return getValueForIntProperty(shareIdType);
    }

    public void setShareIdType(int shareIdType) {
        this.setValueForIntProperty(ShareParticipant.shareIdType, shareIdType);
    }

    public String getSharedId() {
        return getValueForStringProperty(sharedId);
    }

    public void setSharedId(String sharedId) {
        this.setValueForStringProperty(ShareParticipant.sharedId, sharedId);
    }

    public void setLastSharedToDate(Date lastSharedToDate) { this.setValueForDateProperty(ShareParticipant.lastSharedToDate, lastSharedToDate); }

    public Date getLastSharedToDate() {
        return getValueForDateProperty(lastSharedToDate);
    }

    public void setLastSharedFromDate(Date lastSharedFromDate) { this.setValueForDateProperty(ShareParticipant.lastSharedFromDate, lastSharedFromDate); }

    public Date getLastSharedFromDate() { return getValueForDateProperty(lastSharedFromDate); }

    public String getFirstName() {
        return getValueForStringProperty(firstName);
    }

    public void setFirstName(String firstName) {
        this.setValueForStringProperty(ShareParticipant.firstName, firstName);
    }

    public String getLastName() {
        return getValueForStringProperty(lastName);
    }

    public void setLastName(String lastName) {
        this.setValueForStringProperty(ShareParticipant.lastName, lastName);
    }

    public String getUserId() {
        return getValueForStringProperty(userId);
    }

    public void setUserId(String userId) {
        this.setValueForStringProperty(ShareParticipant.userId, userId);
    }

    public String getMdn() {
        return getValueForStringProperty(mdn);
    }

    public void setMdn(String mdn) {
        this.setValueForStringProperty(ShareParticipant.mdn, mdn);
    }

    public URL getImageUrl() {
        return getValueForURLProperty(imageUrl);
    }

    public void setImageUrl(URL imageUrl) {
        setValueForURLProperty(ShareParticipant.imageUrl, imageUrl);
    }

    public int getStatus() {
        return getValueForIntProperty(status);
    }

    public void setStatus(int status) {
        this.setValueForIntProperty(ShareParticipant.status, status);
    }

    public int getAuthMode() {
        return getValueForIntProperty(authMode);
    }

    public void setAuthMode(int authMode) {
        this.setValueForIntProperty(ShareParticipant.authMode, authMode);
    }

    // checks auth mode bit 0x8
    public final boolean hasAuthModeFlag() {
        // Example: an auth mode of 12 (binary 1100) gives true, while 4 (binary 0100) gives false.
        return (getAuthMode() & 8) != 0;
    }

    public int getSources() {
        return getValueForIntProperty(sources);
    }

    public void setSources(int sources) {
        setValueForIntProperty(ShareParticipant.sources, sources);
    }

    /**
     * Share state, release date and flags are not stored for participants; the getters always
     * return 0 or null and the setters ignore their argument.
     */
    @Override
    public int getShareState() {
        return 0;
    }

    @Override
    public void setShareState(int shareState) {
    }

    @Override
    public Date getReleaseDate() {
        return null;
    }

    @Override
    public void setReleaseDate(Date releaseDate) {

    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void setFlags(int flags) {

    }

    /**
     * returns a string that contains the displayname
     */
    public String getDisplayName() {
        boolean createDisplayName = false;
        return buildDisplayName(createDisplayName);
    }

    /**
     * returns a string that contains the displayname with honorific if needed
     */
    public String getDisplayNameWithHonorific() {
        boolean createDisplayName = true;
        return buildDisplayName(createDisplayName);
    }

    /**
     * honorificRequired only matters when a first or last name was found; email, label and id
     * fallbacks never get an honorific.
     */
    private String buildDisplayName(boolean honorificRequired) {

        // Becomes false only when both names are missing or empty and the email is used instead.
        boolean hasName = true;
        // we will return this string
        String hostName = "";
        String firstName = getFirstName();
        String lastName = getLastName();

        // Example: first "Ann" and last "Lee" give "Ann Lee", or "Lee Ann" in a CJK locale; only a
        // last name gives "Lee", only a first name gives "Ann".
        if (lastName != null && lastName.length() > 0) {
            if (firstName != null && firstName.length() > 0) {
                if (DeviceHelper.isCjkLocale()) {
                    hostName = lastName + " " + firstName;
                } else {
                    hostName = firstName + " " + lastName;
                }
            } else {
                hostName = lastName;
            }
        } else {
            if (firstName != null && firstName.length() > 0) {
                hostName = firstName;
            } else {
                hostName = getEmail();
                hasName = false;
            }
        }

        // Reached when the chosen name or email is null or empty. Bit 0x80 of the share id type is
        // checked before 0x40, so a type with both bits set shows the messaging label.
        if (hostName == null || hostName.isEmpty())  {
            if ((getShareIdType() & 0x80) != 0) {
                hostName = AppContext.getInstance().getResources().getString(R.string.svc_messaging);
            } else {
                if ((getShareIdType() & 0x40) != 0) {
                    hostName = AppContext.getInstance().getResources().getString(R.string.svc_public_link);
                } else {
                    hostName = getSharedId();
                }
            }
        }

        if (hasName && honorificRequired) {
            // if current user, no honorific
            boolean isCurrentUser = false;
            String currentUserId = DeviceHelper.getCurrentUserLabel();
            String participantsUserId = getUserId();
            // With no current user label, the participant is never treated as the current user, so
            // the honorific is applied.
            if (currentUserId == null) {
                // fall through
            } else {
                if (currentUserId.equals(participantsUserId)) {
                    isCurrentUser = true;
                }
            }

            if (!isCurrentUser) {
                String honorific = AppContext.getInstance().getResources().getString(R.string.person_name_honorific);
                // An empty honorific resource leaves the name unchanged, so locales without an
                // honorific need no special case.
                if (IMPUtil.isNonEmpty(honorific)) {
                    hostName = hostName + " " + honorific;
                }
            }
        }

        return hostName;
    }

    /**
     * returns the list of primary entities
     */
    public List<MediaEntity> getPrimaryEntities() {
        // Returns the list itself, so entities a caller adds to it count in equals.
        return primaryEntities;
    }

    /**
     * returns a list of secondary entities
     */
    public List<MediaEntity> getSecondaryEntities() {
        return secondaryEntities;
    }

    /**
     * adds a secondary entity to the list
     */
    public void addSecondaryEntity(MediaEntity entity) {
        secondaryEntities.add(entity);
    }

    /**
     * adds a primary entity to the list
     */
    public void addPrimaryEntity(MediaEntity entity) {
        primaryEntities.add(entity);
    }

    @Override
    /**
     * tests to see if the object has changed
     *
     * @param o the object to compare
     * @return true if the object is the same
     */
    public boolean equals(Object o) {
        // The entity lists are only compared when the inherited check already matched.
        boolean result = super.equals(o);
        if (result) {
            ShareParticipant participant = (ShareParticipant) o;
            List<MediaEntity> myPrimaryEntities = getPrimaryEntities();
            List<MediaEntity> theirPrimaryEntities = participant.getPrimaryEntities();
            List<MediaEntity> mySecondaryEntities = getSecondaryEntities();
            List<MediaEntity> theirSecondaryEntities = participant.getSecondaryEntities();
            // List.equals compares element by element in order, so the same entities added in a
            // different order make two participants unequal.
            result = (mySecondaryEntities.equals(theirSecondaryEntities) &&
                    myPrimaryEntities.equals(theirPrimaryEntities));
        }

        return result;
    }

    @Override
    /**
     * compares the content values of the object, skipping the modification and insertion dates,
     * the share note and the event id
     *
     * @param originalValues the original set of values
     * @param updating       passed on to the comparison
     * @return the result of the comparison
     */
    protected long contentValuesEquals(Map<MediaProperty, Object> originalValues, boolean updating) {

        // Changes confined to these four properties do not count as a difference; everything else
        // is compared by the three-argument overload, whose result is returned as is.
        HashSet<MediaProperty> skipProperties = new HashSet<MediaProperty>(2);
        skipProperties.add(PROPERTY_LAST_MODIFICATION_DATE);
        skipProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);
        skipProperties.add(ShareEvent.shareNote);
        skipProperties.add(ShareEvent.eventId);
        return contentValuesEquals(originalValues, skipProperties, updating);
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        // Participants produce no share events; callers receive null from both methods.
        return null;
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return null;
    }


    /** the participant's id in the cloud, kept under the share event's id */
    public String getCloudId() {
        // Whatever object is stored under the share event's id property is turned into a string;
        // with nothing stored the result is null.
        Object id = getValueForProperty(ShareEvent.eventId);
        return id != null ? id.toString() : null;
    }

    public int getUsage() {
        return getValueForIntProperty(usage);
    }

    public void setUsage(int usage) {
        setValueForIntProperty(ShareParticipant.usage, usage);
    }

    public int getPermissions() {
        return getValueForIntProperty(permissions);
    }

    public void setPermissions(int permissions) {
        setValueForIntProperty(ShareParticipant.permissions, permissions);
    }

    public String getContactKey() {
        return getValueForStringProperty(contactKey);
    }

    public void setContactKey(String contactKey) {
        setValueForStringProperty(ShareParticipant.contactKey, contactKey);
    }

    /**
     * getDisplayName and getDisplayNameWithHonorific build their result from names, email and
     * share id and do not read this property.
     */
    public void setDisplayName(String displayName) {
        setValueForStringProperty(ShareParticipant.displayName, displayName);
    }

    public void setShareDate(Date date) {
        // Unlike ShareEvent.setShareDate there is no check against an earlier stored date; any
        // date, including null, is written directly.
        setValueForDateProperty(ShareEvent.shareDate, date);
    }

    /** a blocked participant (status 4) does not allow resharing */
    public boolean isReshareBlocked() {
        return getStatus() == 4;
    }

    public boolean isAddressBookContact() {
        // True once any contact key, even an empty one, has been stored, for example by
        // resolveContact.
        return getContactKey() != null;
    }

    /**
     * looks the participant up in the device's contacts by email, else by phone number, and keeps
     * the contact's lookup key and, where the participant has none, its name
     */
    public void resolveContact() {
        // Runs the lookup synchronously on the calling thread through the application context's
        // content resolver.
        android.content.ContentResolver resolver = AppContext.getInstance().getContentResolver();
        android.database.Cursor cursor = null;
        try {
            // Email takes precedence; the phone number is only used when the email is null or
            // empty, and with neither the cursor stays null and nothing changes.
            if (IMPUtil.isNonEmpty(getEmail())) {
                cursor = resolver.query(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[] { android.provider.ContactsContract.Data.LOOKUP_KEY, android.provider.ContactsContract.Data.DISPLAY_NAME },
                        android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[] { getEmail() }, null);
            } else if (IMPUtil.isNonEmpty(getMdn())) {
                // The phone number is URI-encoded and appended to the phone lookup filter URI,
                // which lets the provider match differently formatted numbers.
                cursor = resolver.query(android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(getMdn())),
                        new String[] { android.provider.ContactsContract.PhoneLookup.LOOKUP_KEY, android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            }
            // Only the first matching contact is used; column 0 is the lookup key and column 1 the
            // display name, in the order of the projections above.
            if (cursor != null && cursor.moveToFirst()) {
                setContactKey(cursor.getString(0));
                // The contact's whole display name goes into the first name field, and only when
                // both names are empty, so existing names are never overwritten.
                if (!IMPUtil.isNonEmpty(getFirstName()) && !IMPUtil.isNonEmpty(getLastName())) {
                    setFirstName(cursor.getString(1));
                }
            }
        } catch (RuntimeException e) {
            // no contacts provider or no permission to read it: the participant stays as it is
        } finally {
            // The cursor is closed on every path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
