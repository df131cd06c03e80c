/*
 * Parses a folder listing in XML into a single FolderNode that holds the listing's files and
 * subfolders. parseFolderList opens its own pull parser on the stream. It builds a FileNode for
 * each file element and a FolderNode for each folder element at depth two or more, and routes
 * child tags to whichever of these is open, checking the file first. Links go into one shared
 * list, which is handed to a node at its end tag. totalCount is static, so all instances share it:
 * each constructor resets it, and getTotalCount reports whatever value was written last.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.dv.SystemAttributeKeys;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The generated factory injects Converter and Log; the caller supplies the stream, the folder path
 * and the base URL.
 */
@AutoFactory
public class XmlFolderListParser extends BaseParser implements SystemAttributeKeys {

    /**
     * Copied onto every FileNode this parser creates; folder nodes do not receive it.
     */
    private final String baseUrl;
    /**
     * Shared by all instances, so it holds whichever value a constructor or parse wrote last.
     */
    private static int totalCount;
    /**
     * Copied onto every FileNode as its folder path; folder nodes do not receive it.
     */
    private final String folderPath;
    /**
     * Counts file elements and folder elements at depth two or more. It is used only as a fallback
     * total and is not reset between calls on the same instance.
     */
    private int nodeCount;

    public XmlFolderListParser(@Provided Converter converter, @Provided Log log, InputStream stream, String folderPath, String baseUrl) {
        super(converter, log, stream);
        // Resets the shared total so that the coming parse can set it, because the nodeCollection
        // attribute is read only while the total is 0.
        totalCount = Converter.parseIntValue("0");
        this.folderPath = folderPath;
        this.baseUrl = baseUrl;
    }

    public static int getTotalCount() {
        return XmlFolderListParser.totalCount;
    }

    /**
     * This uses its own pull parser over stream rather than getParser(). A null encoding makes the
     * parser detect the encoding itself. closeStream() runs whether or not the loop throws.
     */
    public final FolderNode parseFolderList() throws XmlPullParserException, IOException{
        // A single list collects link tags while a file or folder is open. At that node's end tag
        // the list is handed to the node and replaced with a fresh one, so a file opened inside an
        // open folder also takes the folder's links gathered so far.
        List<Link> linkList = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        // The root node that is returned; it gets its files, subfolders and links only at the very
        // end of the document.
        FolderNode listNode = new FolderNode();
        listNode.setRemote(true);
        FolderNode child = null;
        List<FolderNode> children = null;
        FileNode file = null;
        List<FileNode> files = null;

        int eventType = parser.getEventType();
        try {
        while (XmlPullParser.END_DOCUMENT != eventType) {
            String tag = null;
            switch (eventType) {
                // Right after setInput the current event is START_DOCUMENT, so the lists are
                // created before any tag is handled.
                case XmlPullParser.START_DOCUMENT:
                    children = new ArrayList<>();
                    files = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    // Only the first nodeCollection seen while the total is 0 sets it. For
                    // example, totalCount="25" makes the total 25, and later nodeCollection tags
                    // leave it unchanged.
                    if (tag.equalsIgnoreCase("nodeCollection") && totalCount == 0) {
                        totalCount = Converter.parseIntValue(parser.getAttributeValue(null, "totalCount"));
                    }
                    if (tag.equalsIgnoreCase("file")) {
                        file = new FileNode();
                        file.setRemote(true);
                        file.setBaseUrl(baseUrl);
                        file.setFolderPath(folderPath);
                        nodeCount++;
                    } else if (tag.equalsIgnoreCase("folder") && 2 <= parser.getDepth()) {
                        child = new FolderNode();
                        child.setRemote(true);
                        nodeCount++;
                    } else if (null != file) {
                        if (tag.equalsIgnoreCase("link")) {
                            // mimeType and width are read in a namespace, while rel and href are
                            // read without one.
                            String mimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String rel = parser.getAttributeValue(null, "rel");
                            String href = parser.getAttributeValue(null, "href");
                            String width = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            // When href is absent, the link's text content is used as the address.
                            if (null == href) {
                                href = parser.nextText();
                            }
                            if ("file".equals(rel)) {
                                file.setFileLink(href);
                            } else if ("folder".equals(rel)) {
                                String token = "?path=";
                                // If the token is missing, indexOf returns -1 and pos becomes 5,
                                // which fails the check below; a token at index 0 gives 6, which
                                // fails as well.
                                int pos = href.indexOf(token) + token.length();
                                if (pos > token.length()) {
                                    // the link carries a path parameter, take the parent path from it
                                    String parentPath = href.substring(pos);
                                    parentPath = converter.decodeUrl(parentPath);
                                    // drop the last path segment
                                    int idx = parentPath.lastIndexOf('/');
                                    if (idx >= 0) {
                                        parentPath = parentPath.substring(0, idx);
                                        file.setPath(Converter.toPath(parentPath));
                                    }
                                }
                            }
                            // Every link is kept, whatever its rel, including the file and folder
                            // links handled above.
                            Link link = new Link(href, rel, mimeType, width);
                            linkList.add(link);
                        }

                        if (tag.equalsIgnoreCase("name")) {
                            file.setFileName(parser.nextText());
                        }

                        if (tag.equalsIgnoreCase("parentPath")) {
                            // A parentPath tag overwrites any path taken from a folder link, so
                            // the later of the two wins.
                            file.setPath(Converter.toPath(parser.nextText()));
                        }
                        if (tag.equalsIgnoreCase("size")) {
                            try {
                                file.setSize(Converter.parseLongValue(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // versionCreated fills the date only while it is unset, and lastModified
                        // always overwrites it. If both are present, lastModified wins in either
                        // order. A failed lastModified parse stores the current time.
                        if (tag.equalsIgnoreCase("versionCreated") && null == file.getCreatedDate()) {
                            try {
                                file.setCreatedDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException ignored) {}
                        }

                        if (tag.equalsIgnoreCase("lastModified")) {
                            try {
                                file.setCreatedDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException e) {
                                file.setCreatedDate(new Date());
                            }
                        }

                        if (tag.equalsIgnoreCase("systemAttribute")) {
                            String attr = parser.getAttributeValue(null, "name");
                            if (attr.equalsIgnoreCase("Timeline-Date")) {
                                try {
                                    // A bad Timeline-Date is ignored and leaves the field unset;
                                    // the parse continues.
                                    file.setTimelineDate(converter.parseDate(parser.nextText()));
                                } catch (ParseException e) {
                                }
                            } else if (attr.equalsIgnoreCase("Mime-Type")) {
                                file.setMimeType(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Album")) {
                                file.setAlbum(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Artist")) {
                                file.setArtist(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Duration")) {
                                file.setDuration(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Genre")) {
                                file.setGenre(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Width")) {
                                file.setWidth(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Height")) {
                                file.setHeight(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Title")) {
                                file.setTitle(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Track")) {
                                file.setTrack(parser.nextText());
                            }
                        }

                        if (tag.equalsIgnoreCase("fileAttribute")) {
                            String attr = parser.getAttributeValue(null, "name");
                            if (attr.equalsIgnoreCase("ContentPermissions")) {
                                String val = parser.nextText();
                                file.setContentPermissions(val);
                            } else if (attr.equalsIgnoreCase("ContentPermissionsDetail")) {
                                String val = parser.nextText();
                                file.setContentPermissionsDetail(val);
                            } else if (attr.equalsIgnoreCase("Width")) {
                                file.setWidth(parser.nextText());
                            } else if (attr.equalsIgnoreCase("Height")) {
                                file.setHeight(parser.nextText());
                            }
                        }

                        // These two tags are matched case-sensitively, unlike the others.
                        // Boolean.valueOf yields true only for the text "true", in any case.
                        if (tag.equals("contentAccessible"))
                            file.setContentAccessible(Boolean.valueOf(parser.nextText()));

                        if (tag.equals("uri"))
                            file.setUri(parser.nextText());

                        if (tag.equalsIgnoreCase("checksum"))
                            file.setChecksum(parser.nextText());

                        if (tag.equalsIgnoreCase("contentToken"))
                            file.setContentToken(parser.nextText());

                        if (tag.equalsIgnoreCase("extension"))
                            file.setExtension(parser.nextText());

                        if (tag.equalsIgnoreCase("repository"))
                            file.setRepository(parser.nextText());
                    } else if (child != null) {
                        if (tag.equalsIgnoreCase("link")) {
                            String mimeType = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "mimeType");
                            String rel = parser.getAttributeValue(null, "rel");
                            String href = parser.getAttributeValue(null, "href");
                            String width = parser.getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            if (null == href) {
                                href = parser.nextText();
                            }
                            if ("folder".equals(rel)) {
                                String token = "?path=";
                                int pos = href.indexOf(token) + token.length();
                                if (pos > token.length()) {
                                    // the link carries a path parameter, take the parent path from it
                                    String parentPath = href.substring(pos);
                                    parentPath = converter.decodeUrl(parentPath);
                                    int idx = parentPath.lastIndexOf('/');
                                    if (idx >= 0) {
                                        // For example, a decoded path /Photos/Trip gives /Photos/
                                        // as the folder's path.
                                        parentPath = parentPath.substring(0, idx + 1);//keep the trailing slash
                                        child.setPath(Converter.toPath(parentPath));
                                    }
                                }
                            }
                            Link link = new Link(href, rel, mimeType, width);
                            linkList.add(link);
                        }
                        if (tag.equalsIgnoreCase("name")) {
                            child.setFileName(parser.nextText());
                        }
                        if (tag.equalsIgnoreCase("parentPath")) {
                            child.setPath(Converter.toPath(parser.nextText()));
                        }
                        if (tag.equalsIgnoreCase("size")) {
                            try {
                                child.setSize(Converter.parseLongValue(parser.nextText()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        // Same date rules as for files: lastModified wins over versionCreated, and
                        // a failed lastModified parse stores the current time.
                        if (tag.equalsIgnoreCase("versionCreated") && null == child.getCreatedDate()) {
                            try {
                                child.setCreatedDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException ignored) {}
                        }
                        if (tag.equalsIgnoreCase("lastModified")) {
                            try {
                                child.setCreatedDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException e) {
                                child.setCreatedDate(new Date());
                            }
                        }

                        if (tag.equalsIgnoreCase("repository"))
                            child.setRepository(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if (tag.equalsIgnoreCase("file") && null != file) {
                        file.setLinks(linkList);
                        linkList = new ArrayList<Link>();
                        // files and children are null only if START_DOCUMENT was never seen, and
                        // in that case finished nodes are discarded.
                        if (files != null) {
                            files.add(file);
                        }
                        // Clearing the file routes later tags back to an open folder, or to no
                        // node at all.
                        file = null;
                    }
                    if (tag.equalsIgnoreCase("folder") && null != child) {
                        child.setLinks(linkList);
                        linkList = new ArrayList<Link>();
                        if (children != null) {
                            children.add(child);
                        }
                        child = null;
                    }
                    break;
            }
            // tag is set only for start and end tags. So the results are attached only when the
            // document ends directly after a nodeCollection end tag; any other root leaves the
            // returned node without files or subfolders.
            eventType = parser.next();
            if (XmlPullParser.END_DOCUMENT == eventType
                    && "nodeCollection".equalsIgnoreCase(tag)) {
                listNode.setLinks(linkList);
                linkList = new ArrayList<Link>();
                listNode.setFiles(files);
                listNode.setSubFolders(children);
            }
        }
        } finally {
            closeStream();
        }

        // When the fallback applies, getTotalCount also reports this node count.
        if (totalCount == 0) {
            // fall back to the number of parsed nodes when no total was reported
            totalCount = nodeCount;
        }
        return listNode;
    }

}
