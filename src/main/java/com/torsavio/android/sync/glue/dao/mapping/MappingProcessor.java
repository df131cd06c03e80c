package com.torsavio.android.sync.glue.dao.mapping;

import android.annotation.TargetApi;
import android.os.Build;

import com.torsavio.android.LangUtils.LangUtils;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.DataBaseField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mapping information for populating SyncML contact with android specific data.
 *
 */
public class MappingProcessor implements BundleActivator {
    // Public constants

    public static final String CONTACTS = "raw_contacts";

    /**
     * Items whose table is this value are indexed against the data projection. Any other table
     * uses the raw contacts projection.
     */
    public static final String DATA = "data";

    public static final String RAW_CONTACT_ID = "raw_contact_id";

    /**
     * These indexes are positions in createRawContactsProjection, so reordering that list breaks
     * them.
     */
    public static final int RAW_CONTACTS_TABLE_ID_COLUMN = 0;

    public static final int RAW_CONTACTS_TABLE_VERSION_COLUMN = 1;

    public static final int RAW_CONTACTS_TABLE_ACCOUNT_COLUMN = 2;

    public static final int RAW_CONTACTS_TABLE_CONTACT_ID_COLUMN = 3;

    /**
     * These indexes, including DATA_TABLE_MIME_TYPE_COLUMN, are positions in createDataProjection,
     * so reordering that list breaks them.
     */
    public static final int DATA_TABLE_ID_COLUMN = 0;

    public static final int DATA_TABLE_CONTACT_ID_COLUMN = 1;

    public static final int DATA_TABLE_RAW_CONTACT_ID_COLUMN = 2;

    static final int DATA_TABLE_MIME_TYPE_COLUMN = 3;

    public static final int CONTACTS_TABLE_ID_COLUMN = 0;

    // Package scope constants
    static final int NO_VALUE = -1;

    // Private fields
    private List<AndroidDBMappingItem2> dbMappingItems;

    // cache for items which are not subitems
    private List<AndroidDBMappingItem2> tempFields;

    // cache for subitems
    private List<AndroidDBMappingItem2> tempSubfields;

    /**
     * Holds only items that are not sub items, grouped by mime type.
     */
    private HashMap<String, List<AndroidDBMappingItem2>> itemsByMimeType;

    private List<AndroidDBMappingItem2> itemsWithoutMimeType;

    private String[] fDataProjection;

    private String[] fRawContactsProjection;

    private int fInitialContactVersion;

    private int fMaxItemSize;

    private boolean fUseUtcDates;

    private AccountToSync[] fReadAccounts;

    private AccountToSync[] fWriteAccounts;

    private Set<DataBaseField> fDefaultDataBaseFields;

    private boolean mappingProcessorInitialized = false;

    private BundleContext context;

    private Map<String, Boolean> mimetypesComplexity;

    /**
     * Initializes the class from AndroidDBMapping got from context
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void init() throws com.torsavio.android.exceptions.SyncPlatformServiceException {
        final AndroidDBMapping mapping = (AndroidDBMapping) context.getService(AndroidDBMapping.class
                .getName());

        final SessionManager sessionManager = (SessionManager) context.getService(SessionManager.class.getName());

        final List<String> dataProjection = createDataProjection();
        final List<String> rawContactProjection = createRawContactsProjection();
        this.mimetypesComplexity = new HashMap<String, Boolean>();

        dbMappingItems = mapping.getMappingItems();
        fReadAccounts = mapping.getReadAccounts();
        fWriteAccounts = mapping.getWriteAccounts();
        fInitialContactVersion = mapping.getInitialContactVersion();
        sessionManager.putInt("dbmapping-version", mapping.getMappingInfoVersion());
        fUseUtcDates = mapping.isUsingUtcDates();
        fMaxItemSize = mapping.getMaxItemSize();

        // Column indexes must be computed before the projection arrays are built, because
        // calculateColumnIndexes appends missing columns to the lists.
        if (dbMappingItems != null) {

            for (final AndroidDBMappingItem2 item : dbMappingItems) {

                if (DATA.equals(item.getTable())) {
                    calculateColumnIndexes(item, dataProjection);

                } else {
                    calculateColumnIndexes(item, rawContactProjection);
                }
            }
        }

        fDataProjection = new String[dataProjection.size()];
        dataProjection.toArray(fDataProjection);
        fRawContactsProjection = new String[rawContactProjection.size()];
        rawContactProjection.toArray(fRawContactsProjection);
        fDefaultDataBaseFields = mapping.getDefaultDatabaseFields();
        this.mimetypesComplexity= mapping.getMimeTypesComplexity();
        if (dbMappingItems == null) {
            dbMappingItems = new ArrayList<AndroidDBMappingItem2>();
        }
        // The caches are filled before the sort, so getItems and getSubItems keep the mapping's
        // original order.
        fillItemsAndSubitemsCache();
        // The binary search in convertFieldIdToAndroidDBMappingItem needs this sorted order.
        Collections.sort(dbMappingItems);
        // Set last, so it is true only after init finished without throwing.
        mappingProcessorInitialized = true;
    }

    /**
     * @return true - if mapping processor was successfully init()
     */
    public boolean isMappingProcessorInitialized() {
        return mappingProcessorInitialized;
    }

    /**
     * @return the array of the column names for the <code>data</code> table.
     *         each list element corresponds to the android native column named.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private List<String> createDataProjection() {
        final List<String> projection = new ArrayList<String>();
        // This order fixes the DATA_TABLE_* constants: _id is 0, contact_id 1, raw_contact_id 2
        // and mimetype 3.
        projection.add("_id");
        projection.add("contact_id");
        projection.add("raw_contact_id");
        projection.add("mimetype");
        return projection;
    }

    /**
     * @return the array of the column names for the <code>raw_contacts</code>
     *         table. each list element corresponds to the android native column
     *         named.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private List<String> createRawContactsProjection() {
        final List<String> projection = new ArrayList<String>();
        // This order fixes the RAW_CONTACTS_TABLE_* constants. Mapped columns are appended after
        // these six.
        projection.add("_id");
        projection.add("version");
        projection.add("account_name");
        projection.add("contact_id");
        projection.add("starred");
        projection.add("send_to_voicemail");
        return projection;
    }

    /**
     * Calculates index value in result <code>Cursor</code> for each column name.
     *
     * @param item            mapped item instance
     * @param projection      column names list
     */
    private void calculateColumnIndexes(AndroidDBMappingItem2 item,
                                        List<String> projection) {
        // For example, the data projection starts with 4 columns. The first item on "data1"
        // appends it at index 4, and later items on "data1" reuse 4. The projection is shared by
        // all items, so each column appears once.
        int index = projection.indexOf(item.getDataColumnName());
        if (NO_VALUE == index) {
            projection.add(item.getDataColumnName());
            index = projection.size() - 1;
        }

        item.setColumnIndex(index);

        if (item.getRestrictions() != null) {

            for (MappingRestriction restriction : item.getRestrictions()) {
                // Restriction columns join the same projection, so a restriction can read a column
                // that no item maps.
                index = projection.indexOf(restriction.getColumnName());
                if (NO_VALUE == index) {
                    projection.add(restriction.getColumnName());
                    index = projection.size() - 1;
                }

                restriction.setColumnIndex(index);
            }
        }
    }

    /**
     * Looks up with parent id 0.
     */
    public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(
            int fieldId) {
        return convertFieldIdToAndroidDBMappingItem(fieldId, 0);
    }

    /**
     * Find an {@code AndroidDBMappingItem2} that handles a fieldId and
     * parentId.
     *
     * @param fieldId  The field ID.
     * @param parentId The parent ID
     * @return {@code AndroidDBMappingItem2}
     */
    public AndroidDBMappingItem2 convertFieldIdToAndroidDBMappingItem(
            final int fieldId, final int parentId) {
        // Binary search that assumes dbMappingItems is sorted by id, then parent id, matching the
        // sign of these differences.
        int listItemId = 0;
        final int numDbItems = dbMappingItems.size();
        AndroidDBMappingItem2 result = null;
        int low = 0;
        int high = numDbItems - 1;

        // Stops when the midpoint equals low, after which that midpoint and high are checked
        // directly. For example, with 3 items, low 0 and high 2 give mid 1. If the target is
        // greater, low becomes 1, mid is again 1, and the loop ends with items 1 and 2 still to
        // check.
        while ((listItemId = (high + low) >> 1) != low) {
            final AndroidDBMappingItem2 dbMappingItem = dbMappingItems
                    .get(listItemId);
            int lookupDiff = fieldId - dbMappingItem.getId();

            if (lookupDiff == 0) {
                lookupDiff = parentId - dbMappingItem.getParentId();

                if (lookupDiff == 0) {
                    result = dbMappingItem;
                    break;
                }
            }

            if (lookupDiff > 0) {
                low = listItemId;
            } else {
                high = listItemId;
            }

        }

        // If we are fairly confident that we have a match, walk backwards until
        // we find the
        // first item that matches the lookup, in the case where we have
        // duplicate fieldIds
        // with different parentIds.
        if (result == null) {
            // Check the top and bottom values.
            AndroidDBMappingItem2 dbMappingItem = dbMappingItems
                    .get(listItemId);
            int lookupDiff = fieldId - dbMappingItem.getId();
            if (lookupDiff == 0 && parentId - dbMappingItem.getParentId() == 0) {
                result = dbMappingItem;
            } else {
                dbMappingItem = dbMappingItems.get(high);
                lookupDiff = fieldId - dbMappingItem.getId();
                if (lookupDiff == 0
                        && parentId - dbMappingItem.getParentId() == 0) {
                    result = dbMappingItem;
                }
            }
        } else {
            // Check for more matches lower down.
            for (int i = listItemId - 1; i >= 0; i--) {
                final AndroidDBMappingItem2 dbMappingItem = dbMappingItems
                        .get(i);
                final int lookupDiff = fieldId - dbMappingItem.getId();
                if (lookupDiff == 0
                        && parentId - dbMappingItem.getParentId() == 0) {
                    result = dbMappingItem;
                } else {
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Return all items list
     *
     * @return list of {@link AndroidDBMappingItem2} objects
     */
    public Collection<AndroidDBMappingItem2> getAllItems() {
        return dbMappingItems;
    }

    /**
     * Null or empty counts as complex. A type absent from the mapping counts as not complex.
     */
    public boolean isComplexMimetype(String mimeType){
        return LangUtils.isNullOrEmpty(mimeType) || Boolean.TRUE.equals(this.mimetypesComplexity.get(mimeType));
    }

    /**
     * Null selects the items without a mime type. An unknown mime type returns null.
     */
    public List<AndroidDBMappingItem2> getItems(String mimeType) {
        return mimeType == null ? itemsWithoutMimeType : itemsByMimeType.get(mimeType);
    }

    /**
     * Returns a new list in mapping order, empty when nothing matches.
     */
    public List<AndroidDBMappingItem2> getSubItems(String mimeType, int fieldId) {
        List<AndroidDBMappingItem2> subItems = new ArrayList<AndroidDBMappingItem2>();

        for (AndroidDBMappingItem2 subField : tempSubfields) {
            if (subField.compareMimeType(mimeType) && itemIsChildOfOtherDbField(subField, fieldId)) {
                subItems.add(subField);
            }
        }

        return subItems;
    }

    /**
     * Fills two temporary lists of dbMappingItems - one for all items which
     * are not subitems and one for all items which are subitems
     */
    public void fillItemsAndSubitemsCache() {
        // Built once, so later calls do nothing even if dbMappingItems has changed. Sub items
        // never enter itemsByMimeType or itemsWithoutMimeType.
        if (tempFields == null) {
            tempFields = new ArrayList<AndroidDBMappingItem2>();
            tempSubfields = new ArrayList<AndroidDBMappingItem2>();
            itemsByMimeType = new HashMap<String, List<AndroidDBMappingItem2>>();
            itemsWithoutMimeType = new ArrayList<AndroidDBMappingItem2>();

            for (AndroidDBMappingItem2 item : dbMappingItems) {
                if (item.isSubItem()) {
                    tempSubfields.add(item);
                } else {
                    tempFields.add(item);
                    if (item.getMimeType() == null) {
                        itemsWithoutMimeType.add(item);
                    } else {
                        List<AndroidDBMappingItem2> list = itemsByMimeType.get(item.getMimeType());
                        if (list == null) {
                            list = new ArrayList<AndroidDBMappingItem2>();
                            itemsByMimeType.put(item.getMimeType(), list);
                        }

                        list.add(item);
                    }
                }
            }
        }
    }

    /**
     * @return the array of the accounts from which contacts will be read during
     *         synchronization.
     */
    public AccountToSync[] getReadAccounts() {
        return fReadAccounts;
    }

    /**
     * @return the array of the accounts to which contacts will be written during
     *         synchronization.
     */
    public AccountToSync[] getWriteAccounts() {
        return fWriteAccounts;
    }

    /**
     * @return the array of the column names for the <code>data</code> table.
     *         each list element corresponds to the android native column named.
     */
    public String[] getDataProjection() {
        return fDataProjection;
    }

    /**
     * @return the array of the column names for the <code>raw_contacts</code>
     *         table. each list element corresponds to the android native column
     *         named.
     */
    public String[] getRawContactsProjection() {
        return fRawContactsProjection;
    }

    /**
     * @return the initial contact revision value
     */
    public int getInitialContactVersion() {
        return fInitialContactVersion;
    }

    /**
     * Check if a DB item is a child item of another DB item.
     *
     * @param childItem the DB item to check.
     * @param childId   the field ID of the possible parent item.
     * @return true if the parent ID of childItem equals the ID of the item
     *         mapped to that field ID.
     */
    public boolean itemIsChildOfOtherDbField(AndroidDBMappingItem2 childItem, int childId) {
        // The parent is looked up with parent id 0. A child matches when its parent id equals that
        // item's id.
        return childItem.getParentId() == convertFieldIdToAndroidDBMappingItem(childId, 0).getId();
    }

    /**
     * Only stores the context; init reads its services from it later.
     */
    public void start(BundleContext context) throws Exception {
        this.context = context;
    }

    public void stop(BundleContext context) throws Exception {
    }

    /**
     * @return whether the mapping uses UTC dates.
     */
    public boolean isUsingUtcDates() {
        return fUseUtcDates;
    }

    /**
     * @return the maximum item size from the mapping.
     */
    public int getMaxItemSize() {
        return fMaxItemSize;
    }

}
