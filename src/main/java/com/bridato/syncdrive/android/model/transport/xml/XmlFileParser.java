/*
 * Turns an XML stream of file entries into a list of FileNode objects, using the pull parser that
 * BaseParser holds. parseFiles walks the events from the parser's current position to the end of
 * the document. A "file" start tag opens a new node, later start tags fill in its fields, and the
 * matching end tag appends it to the result. A "searchResults" tag records its totalCount
 * attribute in a field. The underlying stream is closed when parsing ends, whether it returns or
 * throws.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.SystemAttributeKeys;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * AutoFactory generates a factory for this class that injects Converter and Log, while the caller
 * supplies the stream or parser.
 */
@AutoFactory
public class XmlFileParser extends BaseParser implements SystemAttributeKeys {
    /**
     * Holds the totalCount attribute of the last searchResults start tag seen; it stays 0 if no
     * such tag appears.
     */
    private int totalCount;

    /**
     * Both constructors leave parser setup to BaseParser: one wraps a raw stream, the other reuses
     * a parser the caller already has.
     */
    public XmlFileParser(@Provided Converter converter, @Provided Log log, InputStream stream) {
        super(converter, log, stream);
    }

    public XmlFileParser(@Provided Converter converter, @Provided Log log, XmlPullParser parser) {
        super(converter, log, parser);
    }

    /**
     * Parsing starts from the parser's current event rather than from the start of the document,
     * so a parser that is already positioned resumes where it stands. A node reaches the list only
     * at its "file" end tag, so a file element that is never closed is dropped.
     */
    public final ArrayList<FileNode> parseFiles() throws XmlPullParserException, IOException {
        ArrayList<FileNode> list = new ArrayList<>();
        XmlPullParser parser = getParser();
        int eventType = parser.getEventType();

        FileNode file = null;

        try {
            while (XmlPullParser.END_DOCUMENT != eventType) {
                String name;
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equalsIgnoreCase("searchResults")) {
                            totalCount = Converter.parseIntValue(parser.getAttributeValue(null, "totalCount"));
                        }
                        // The empty link list must exist before any child tag arrives, because the
                        // link branch appends to it directly.
                        if (name.equalsIgnoreCase("file")) {
                            file = new FileNode();
                            file.setLinks(new ArrayList<Link>());
                        } else if (null != file) {
                            // its links (content, thumbnail, alternates), as the description factory reads them
                            if (name.equalsIgnoreCase("link")) {
                                file.getLinks().add(new Link(parser.getAttributeValue(null, "href"),
                                        parser.getAttributeValue(null, "rel"), parser.getAttributeValue(null, "type"),
                                        parser.getAttributeValue(null, "width"), parser.getAttributeValue(null, "height")));
                            }
                            if (name.equalsIgnoreCase("name")) {
                                // nextText consumes the element's text and leaves the parser on
                                // its end tag, and the next() at the bottom of the loop steps past
                                // it, so the END_TAG case never sees end tags of elements read
                                // this way.
                                file.setFileName(parser.nextText());
                            }
                            if (name.equalsIgnoreCase("repository")) {
                                file.setRepository(parser.nextText());
                            }
                            if (name.equalsIgnoreCase("parentPath")) {
                                file.setPath(Converter.toPath(parser.nextText()));
                            }
                            // If the size text fails to parse, the stack trace is printed and the
                            // size keeps its previous value.
                            if (name.equalsIgnoreCase("size")) {
                                try {
                                    file.setSize(Converter.parseLongValue(parser.nextText()));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                            // If versionCreated does not parse, the current time is stored, so the
                            // node never lacks a created date once this tag is seen.
                            if (name.equalsIgnoreCase("versionCreated")) {
                                try {
                                    file.setCreatedDate(converter.parseDate(parser.nextText()));
                                } catch (ParseException e) {
                                    file.setCreatedDate(new Date());
                                }
                            }

                            if (name.equalsIgnoreCase("systemAttribute")) {
                                // The attribute name is matched case-insensitively. A name not
                                // listed below is ignored, and its text is simply stepped over by
                                // the loop. If the name attribute is missing, atName is null and
                                // the resulting exception is rethrown below as
                                // XmlPullParserException.
                                String atName = parser.getAttributeValue(null, "name");
                                if (atName.equalsIgnoreCase("Timeline-Date")) {
                                    // Unlike versionCreated, a ParseException here is not caught
                                    // locally; it reaches the generic catch and aborts the whole
                                    // parse.
                                    file.setTimelineDate(converter.parseDate(parser.nextText()));
                                } else if (atName.equalsIgnoreCase("Mime-Type")) {
                                    file.setMimeType(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Favorite")) {
                                    file.setFavorite(Boolean.parseBoolean(parser.nextText()));
                                } else if (atName.equalsIgnoreCase("Album")) {
                                    file.setAlbum(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Artist")) {
                                    file.setArtist(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Duration")) {
                                    file.setDuration(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Genre")) {
                                    file.setGenre(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Width")) {
                                    file.setWidth(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Height")) {
                                    file.setHeight(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Title")) {
                                    file.setTitle(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Track")) {
                                    file.setTrack(parser.nextText());
                                }
                            }

                            if (name.equalsIgnoreCase("fileAttribute")) {
                                String atName = parser.getAttributeValue(null, "name");
                                if (atName.equalsIgnoreCase("ContentPermissions")) {
                                    file.setContentPermissions(parser.nextText());
                                } else if (atName.equalsIgnoreCase("ContentPermissionsDetail")) {
                                    file.setContentPermissionsDetail(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Width")) {
                                    file.setWidth(parser.nextText());
                                } else if (atName.equalsIgnoreCase("Height")) {
                                    file.setHeight(parser.nextText());
                                }
                            }

                            if (name.equalsIgnoreCase("checksum")) {
                                file.setChecksum(parser.nextText());
                            }

                            if (name.equalsIgnoreCase("contentToken")) {
                                file.setContentToken(parser.nextText());
                            }
                            if (name.equalsIgnoreCase("extension")) {
                                file.setExtension(parser.nextText());
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // The null check skips a "file" end tag that arrives without an open node.
                        if (name.equalsIgnoreCase("file") && null != file) {
                            list.add(file);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException ex) {
            throw ex;
        } catch (XmlPullParserException ex) {
            throw ex;
        } catch (Exception e) {
            throw new XmlPullParserException(e.getMessage());
        } finally {
            closeStream();
        }
        return list;
    }
}
