/*
 * Reads a repository listing into a list of RepositoryItem with name and totalUsage, in document
 * order. A repository tag starts a new item and adds it to the list at once, so later name and
 * totalUsage tags fill the most recent item. Such tags before the first repository are read and
 * dropped. The stream is closed in a finally block whether or not the parse succeeds.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlRepoParser extends BaseParser {

    public XmlRepoParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
        super(converter, log, stream);
    }

    /**
     * Returns an empty list for a document with no repository tags. Non-numeric totalUsage throws
     * NumberFormatException, and closeStream still runs.
     */
    public final ArrayList<RepositoryItem> parseRepositories() throws XmlPullParserException, IOException {
        RepositoryItem repositoryItem = null;
        ArrayList<RepositoryItem> repositories = new ArrayList<>();

        try {

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            int event = parser.getEventType();

            while (XmlPullParser.END_DOCUMENT != event) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        repositories = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        String elementName = parser.getName();
                        if (elementName.equalsIgnoreCase("repository")) {
                            repositoryItem = new RepositoryItem();
                            // The item is added before its children are read, so it appears in the
                            // result even without a name or usage.
                            repositories.add(repositoryItem);
                        } else if (elementName.equalsIgnoreCase("name")) {
                            // The text is read even when there is no current item, so the parser
                            // still moves past the element.
                            String name = parser.nextText();
                            if (repositoryItem != null) {
                                repositoryItem.setName(name);
                            }
                        } else if (elementName.equalsIgnoreCase("totalUsage")) {
                            long totalUsage = Long.parseLong(parser.nextText());
                            if (repositoryItem != null) {
                                repositoryItem.setTotalUsage(totalUsage);
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        } finally {
            closeStream();
        }
        return repositories;
    }
}
