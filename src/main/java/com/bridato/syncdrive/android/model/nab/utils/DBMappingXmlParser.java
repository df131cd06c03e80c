package com.bridato.syncdrive.android.model.nab.utils;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the contacts engine's database mapping (the "dbMapping.xml" asset) for what the app needs
 * of it: the device accounts whose contacts are read and written, under the key "accounts" as a
 * List of Account (ReadAccount, WriteAccount), each with the account type its "type" attribute
 * names (none: every account).
 */
@Singleton
public class DBMappingXmlParser {

    private final Context context;

    @Inject
    public DBMappingXmlParser(Context context) {
        this.context = context;
    }

    public static class Account {
        public String type;
    }

    /** An account whose contacts are backed up. */
    public static class ReadAccount extends Account {
    }

    /** An account into which restored contacts are written. */
    public static class WriteAccount extends Account {
    }

    /**
     * @return the mapping's entries, or null when the asset can't be read
     */
    public Map<String, Object> parseDBMapping() {
        try (InputStream in = context.getAssets().open("dbMapping.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Map<String, Object> mapping = new HashMap<>();
            List<Account> accounts = new ArrayList<>();
            boolean inAccounts = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("accounts".equals(name)) {
                        inAccounts = true;
                    } else if (inAccounts && ("read".equals(name) || "write".equals(name))) {
                        Account account = "read".equals(name) ? new ReadAccount() : new WriteAccount();
                        account.type = parser.getAttributeValue(null, "type");
                        accounts.add(account);
                    }
                } else if (event == XmlPullParser.END_TAG && "accounts".equals(parser.getName())) {
                    inAccounts = false;
                }
            }
            mapping.put("accounts", accounts);
            return mapping;
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }
}
