/*
 * Every getter calls the synchronized load first, so the file is parsed once by whichever thread
 * gets there while other callers wait, and loaded becomes true only after parse returns. load
 * takes the file name from the registration under PROPERTIES_PID and opens it from the app's
 * assets, so start must have stored the BundleContext before any getter runs. parse makes a single
 * pass over start tags and fills the fields and collections in document order.
 */
package com.torsavio.android.sync.glue.dao.mapping;

import android.content.Context;

import com.torsavio.android.exceptions.SyncPlatformServiceException;
import com.torsavio.android.sync.glue.dao.AccountToSync;
import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DataBaseFieldImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The contacts mapping read from an XML asset (the "xmlMappingFile" attribute of the registration
 * under {@link AndroidDBMapping#PROPERTIES_PID}, dbMapping.xml): the mapping items, the read and
 * write accounts, the mime types' complexity and the default fields. It is read on first use;
 * a missing or broken file fails every call with error code 7 (configuration).
 */
public class AndroidDBPullParserMapping implements AndroidDBMapping, BundleActivator {

    private BundleContext context;

    /**
     * Set only at the end of a load whose parse succeeded.
     */
    private boolean loaded;
    private int version;
    private int initialContactVersion;
    private boolean utcDates;
    /**
     * 0 when the root tag has no maxItemSize attribute.
     */
    private int maxItemSize;
    private final List<AndroidDBMappingItem2> items = new ArrayList<>();
    private final List<AccountToSync> readAccounts = new ArrayList<>();
    private final List<AccountToSync> writeAccounts = new ArrayList<>();
    /**
     * Maps a mime type name to its complex attribute; if a name repeats, its last tag wins.
     */
    private final Map<String, Boolean> mimeTypesComplexity = new HashMap<>();
    private final Set<DataBaseField> defaultFields = new HashSet<>();

    @Override
    public void start(BundleContext bc) throws Exception {
        this.context = bc;
    }

    /**
     * Being synchronized makes a concurrent first call wait for this parse instead of starting a
     * second one.
     */
    private synchronized void load() throws SyncPlatformServiceException {
        if (loaded) {
            return;
        }
        ServiceReference ref = context.getServiceReferenceByPid(PROPERTIES_PID);
        // A missing registration and a registration without the attribute both leave file null and
        // fail with code 7.
        String file = ref != null ? (String) ref.getAttribute(XML_MAPPING_FILE) : null;
        if (file == null) {
            throw new SyncPlatformServiceException(7, "no contacts mapping file configured");
        }
        Context androidContext = (Context) context.getService(Context.class.getName());
        // try-with-resources closes the asset stream even when parsing throws.
        try (InputStream in = androidContext.getAssets().open(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // The encoding is given explicitly rather than detected from the stream.
            parser.setInput(in, "UTF-8");
            parse(parser);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            throw new SyncPlatformServiceException(7, "contacts mapping " + file + " not readable", 0, e);
        }
        loaded = true;
    }

    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        AndroidDBMappingItem2 item = null;
        // Only start tags and the end of an item change state; text and any other events are
        // passed over.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "dbmapping":
                        // Missing attributes give version 1, initialContactVersion 1 and
                        // maxItemSize 0.
                        version = intAttr(parser, "version", 1);
                        initialContactVersion = intAttr(parser, "initialContactVersion", 1);
                        // parseBoolean yields false for null and for anything other than "true" in
                        // any letter case, so a missing utcDates means false.
                        utcDates = Boolean.parseBoolean(parser.getAttributeValue(null, "utcDates"));
                        maxItemSize = intAttr(parser, "maxItemSize", 0);
                        break;
                    case "read":
                    case "write":
                        // The same code handles both tags; the tag name then chooses whether the
                        // account goes into the read list or the write list. Missing flags default
                        // to false.
                        AccountToSync account = new AccountToSync(parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "type"),
                                Boolean.parseBoolean(parser.getAttributeValue(null, "preverified")));
                        account.setClearDeletedContacts(Boolean.parseBoolean(parser.getAttributeValue(null, "clearDeleted")));
                        ("read".equals(parser.getName()) ? readAccounts : writeAccounts).add(account);
                        break;
                    case "mimetype":
                        mimeTypesComplexity.put(parser.getAttributeValue(null, "name"),
                                Boolean.parseBoolean(parser.getAttributeValue(null, "complex")));
                        break;
                    case "field":
                        defaultFields.add(new DataBaseFieldImpl(intAttr(parser, "id", 0), parser.getAttributeValue(null, "value")));
                        break;
                    case "item":
                        // Unset attributes default to complexity NO_SUBITEMS, valueType
                        // VALUE_TYPE_STRING, and 0 for id, limit and parent.
                        item = new AndroidDBMappingItem2(intAttr(parser, "id", 0), parser.getAttributeValue(null, "table"),
                                parser.getAttributeValue(null, "mimetype"), intAttr(parser, "complexity", AndroidDBMappingItem2.NO_SUBITEMS),
                                parser.getAttributeValue(null, "column"), null, intAttr(parser, "valueType", AndroidDBMappingItem2.VALUE_TYPE_STRING),
                                intAttr(parser, "limit", 0), intAttr(parser, "parent", 0));
                        item.setPriority(intAttr(parser, "priority", 0));
                        // Items are kept in document order, and the current item stays open so the
                        // restrictions that follow can attach to it.
                        items.add(item);
                        break;
                    case "restriction":
                        // A restriction attaches to the item whose tag is still open; one outside
                        // any item is dropped.
                        if (item != null) {
                            item.appendRestriction(new MappingRestriction(parser.getAttributeValue(null, "column"),
                                    parser.getAttributeValue(null, "value"),
                                    Boolean.parseBoolean(parser.getAttributeValue(null, "accessData"))));
                        }
                        break;
                    default:
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                // Closing the item means a later restriction outside it is not attached to it.
                item = null;
            }
        }
    }

    private static int intAttr(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // For example, "7" or " 7 " gives 7, and a missing or empty attribute gives the default; a
        // value of only spaces passes the empty check, and parseInt then throws
        // NumberFormatException on the trimmed empty string.
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    @Override
    public int getMappingInfoVersion() throws SyncPlatformServiceException {
        load();
        return version;
    }

    @Override
    public int getInitialContactVersion() throws SyncPlatformServiceException {
        load();
        return initialContactVersion;
    }

    @Override
    public Set<DataBaseField> getDefaultDatabaseFields() throws SyncPlatformServiceException {
        load();
        // Returns the same set parse filled, so any change a caller makes is seen by later
        // callers.
        return defaultFields;
    }

    @Override
    public Map<String, Boolean> getMimeTypesComplexity() throws SyncPlatformServiceException {
        load();
        return mimeTypesComplexity;
    }

    @Override
    public AccountToSync[] getWriteAccounts() throws SyncPlatformServiceException {
        load();
        // Copies the list into a new array, so changing the array leaves the list untouched; the
        // AccountToSync objects themselves are shared.
        return writeAccounts.toArray(new AccountToSync[0]);
    }

    @Override
    public AccountToSync[] getReadAccounts() throws SyncPlatformServiceException {
        load();
        return readAccounts.toArray(new AccountToSync[0]);
    }

    @Override
    public boolean isUsingUtcDates() throws SyncPlatformServiceException {
        load();
        return utcDates;
    }

    @Override
    public List<AndroidDBMappingItem2> getMappingItems() throws SyncPlatformServiceException {
        load();
        // Returns the parsed list itself, in document order.
        return items;
    }

    @Override
    public int getMaxItemSize() throws SyncPlatformServiceException {
        load();
        return maxItemSize;
    }
}
