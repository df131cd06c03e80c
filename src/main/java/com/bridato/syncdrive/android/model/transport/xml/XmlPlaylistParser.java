/*
 * Turns playlist XML into a PlaylistNode of PlaylistElements, or a definitions listing into
 * PlaylistDefinitions, in one XmlPullParser pass over the stream held by BaseParser. Each method
 * walks events in order. A START_TAG for the container element opens a new object, and child tags
 * fill it through nextText. The container's END_TAG hands the collected per-item lists to it and
 * adds it to the result. Repository paths become full content URLs built from ApiConfigManager
 * settings and the user id from AuthenticationManager.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@AutoFactory
public class XmlPlaylistParser extends BaseParser {

    /**
     * Supplies the user id that goes into every repository content URL built in parsePlaylist.
     */
    private final AuthenticationManager authenticationManager;
    private final String baseUrl;
    private final String ownerId;
    private final String parentId;
    private final String deviceId;
    /**
     * Supplies the host, path pieces and carrier index values used when building hrefs and
     * choosing thumbnails.
     */
    private final ApiConfigManager apiConfigManager;

    /**
     * baseUrl, ownerId, parentId and deviceId are copied onto every PlaylistElement. A null or
     * empty baseUrl (the share uid, null for an own playlist) turns off the playlist-level links.
     */
    public XmlPlaylistParser(@Provided Converter converter, @Provided Log log,
            @Provided ApiConfigManager apiConfigManager,
            @Provided AuthenticationManager authenticationManager, InputStream stream,
            String baseUrl, String ownerId, String parentId, String deviceId) {
        super(converter, log, stream);
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.baseUrl = baseUrl;
        this.ownerId = ownerId;
        this.parentId = parentId;
        this.deviceId = deviceId;
    }

    /**
     * Builds the node in a single pass. playlistElement holds the element being filled and is
     * never set back to null, so once the first playlistElement tag is seen, every later child tag
     * is treated as part of an element.
     */
    public final PlaylistNode parsePlaylist() throws XmlPullParserException, IOException {
        PlaylistNode playlistNode = new PlaylistNode();
        PlaylistElement playlistElement = null;
        List<PlaylistElement> playlistElements = null;
        List<Link> links = new ArrayList<>();
        // Holds the links of the element being filled; they are handed over at its END_TAG.
        List<Link> perPlaylistElementLinks = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        // Holds any fileAttribute whose name is not one of the three mapped names, keyed by that
        // name; a repeated name keeps its last text.
        Map<String, String> fileAttribute = new HashMap<>();

        // A null encoding lets the pull parser detect the encoding from the document itself.
        parser.setInput(stream, null);
        int event = parser.getEventType();

        while (XmlPullParser.END_DOCUMENT != event) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    // getEventType reports START_DOCUMENT first, so this list exists before any
                    // element is added to it.
                    playlistElements = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName();
                    // Because playlistElement is never reset, only link tags that come before the
                    // first playlistElement are read here.
                    if (playlistElement == null && elementName.equalsIgnoreCase(
                            "link") && !TextUtils.isEmpty(baseUrl)) {

                        final String type = parser.getAttributeValue(null, "type");
                        final String rel = parser.getAttributeValue(null, "rel");
                        String href = parser.getAttributeValue(null, "href");
                        final String width = parser
                                .getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                        // A link without an href attribute carries its URL as element text.
                        if (href == null) {
                            href = parser.nextText();
                        }
                        links.add(new Link(href, rel, type, width));
                    }
                    if (elementName.equalsIgnoreCase("playlist")) {
                        String countAttr = parser.getAttributeValue(null, "totalCount");
                        // A non-numeric totalCount gives 0 instead of failing the whole parse.
                        try {
                            playlistNode.setTotal(Converter.parseLongValue(countAttr));
                        } catch (ParseException e) {
                            playlistNode.setTotal(0);
                        }
                    }

                    if (elementName.equalsIgnoreCase("playlistElement")) {
                        playlistElement = new PlaylistElement();

                        // The four constructor values are copied onto the element before any of
                        // its children are read.
                        playlistElement.setLocation(baseUrl);
                        playlistElement.setAlias(parentId);
                        playlistElement.setPreview(ownerId);
                        playlistElement.setToken(deviceId);
                    } else if (playlistElement != null) {

                        // href stays empty unless text is read into it, and an empty href is
                        // dropped at the end, so a link used as the thumbnail never joins the
                        // element's links.
                        if (elementName.equalsIgnoreCase("link")) {
                            String href = "";
                            final String type = parser
                                    .getAttributeValue("http://alternate.bridato.com/ns/1.0",
                                            "mimeType");
                            final String rel = parser.getAttributeValue(null, "rel");
                            final String width = parser
                                    .getAttributeValue("http://alternate.bridato.com/ns/1.0", "width");
                            if (type != null && type.equalsIgnoreCase("image/jpeg")) {
                                final String height = parser
                                        .getAttributeValue("http://alternate.bridato.com/ns/1.0",
                                                "height");
                                // A JPEG counts as the thumbnail only when its width and height
                                // equal the carrier index and sub-index as decimal strings. For
                                // example, with 2 and 5 only width="2" height="5" matches.
                                if (width != null && height != null && width.equals(Integer.toString(
                                        apiConfigManager.getCarrierIndex())) && height
                                        .equals(Integer.toString(
                                                apiConfigManager.getCarrierSubIndex()))) {
                                    final String URL = parser.nextText();
                                    // Only a cid: reference sets the thumbnail, minus its prefix:
                                    // cid:ab12 gives ab12. Any other text from a matched link is
                                    // discarded.
                                    if (URL.startsWith("cid:")) {
                                        final String contentToken = URL
                                                .substring(4, URL.length());
                                        playlistElement.setThumbnail(contentToken);
                                    }
                                } else {
                                    href = parser.nextText();
                                }
                            } else {
                                href = parser.nextText();
                            }
                            if (href != null && !href.isEmpty()) {
                                perPlaylistElementLinks.add(new Link(href, rel, type, width));
                            }
                        }

                        if (elementName.equalsIgnoreCase("filename")) {
                            playlistElement.setTitle(parser.nextText());
                        }

                        if (elementName.equalsIgnoreCase("mimeType")) {
                            playlistElement.setSummary(parser.nextText());
                        }

                        // Three names map to element fields, compared case-insensitively; every
                        // other name goes into fileAttribute.
                        if (elementName.equalsIgnoreCase("fileAttribute")) {
                            if (parser.getAttributeValue(null, "name")
                                    .equalsIgnoreCase("contentPermissions")) {
                                playlistElement.setDescription(parser.nextText());
                            } else {
                                if (parser.getAttributeValue(null, "name")
                                        .equalsIgnoreCase("contentPermissionsDetail")) {
                                    playlistElement.setMode(parser.nextText());
                                } else {
                                    if (parser.getAttributeValue(null, "name")
                                            .equalsIgnoreCase("CI_COMPLETE")) {
                                        playlistElement.setOwner(parser.nextText());
                                    } else {
                                    fileAttribute.put(
                                            parser.getAttributeValue(null, "name"),
                                            parser.nextText());
                                    }
                                }
                            }
                        }

                        if (elementName.equalsIgnoreCase("contentToken")) {
                            playlistElement.setChecksum((parser.nextText()));
                        }

                        if ("uri".equalsIgnoreCase(elementName)) {
                            playlistElement.setTicket(parser.nextText());
                        }
                        // Unlike the other tags, checksum is matched case-sensitively.
                        if ("checksum".equals(elementName)) {
                            playlistElement.setHash(parser.nextText());
                        }

                        if (elementName.equalsIgnoreCase("repositoryPath")) {
                            String fileName = "";
                            String path = "";

                            // For photos:/2020/a.jpg the delimiter is at 6, so fileName is photos
                            // and path becomes /2020/a.jpg once the slash is added. Text with no
                            // :/, or with :/ at index 0, is used as the href unchanged and leaves
                            // fileName empty.
                            final String rawRepoPath = parser.nextText();
                            final int repositoryDelimiterIdx = rawRepoPath.indexOf(":/");

                            String planeHref;
                            if (repositoryDelimiterIdx > 0) {
                                fileName = rawRepoPath.substring(0, repositoryDelimiterIdx);
                                path = rawRepoPath.substring(repositoryDelimiterIdx + 2);
                                // A path that already starts with an encoded slash is left alone,
                                // so no second slash is added.
                                if (!path.startsWith("/") && !path.startsWith("%2F")) {
                                    path = "/" + path;
                                }

                                // Joins host, user prefix, user id, repository base, repository
                                // name, file prefix and content parameter, then adds the
                                // URL-encoded path as the path query value.
                                planeHref =
                                        apiConfigManager.getServerHost() + apiConfigManager
                                                .getUserPathPrefix() + authenticationManager
                                                .getDvUserId()
                                                + apiConfigManager.getRepositoryBasePath()
                                                + fileName
                                                + apiConfigManager.getFilePathPrefix()
                                                + apiConfigManager.getContentParam() + "?path="
                                                + converter.encodeUrlSimple(path);
                            } else {
                                planeHref = rawRepoPath;
                            }

                            // Takes the folder part. photos:/2020/a.jpg gives /2020 (index 7 up to
                            // the last slash at 12), photos:/a.jpg gives /, and a/b/c.txt, which
                            // has no :/, gives a/b.
                            final int folderDelimiterIdx = rawRepoPath.lastIndexOf('/');
                            if (folderDelimiterIdx > 0 && folderDelimiterIdx
                                    > repositoryDelimiterIdx + 1) {
                                playlistElement.setRemark(rawRepoPath
                                        .substring(repositoryDelimiterIdx + 1, folderDelimiterIdx));
                            } else {
                                playlistElement.setRemark("/");
                            }

                            playlistElement.setLabel(fileName);
                            playlistElement.setPath(Converter.toPath(planeHref));

                            // Only the first link collected so far is rewritten, so a link tag
                            // must come before repositoryPath inside the element to be affected;
                            // later links are kept as read.
                            if (!perPlaylistElementLinks.isEmpty()) {
                                final Link currentLink = perPlaylistElementLinks.get(0);
                                // Without a repository href, map the playlist content link to the repository file link
                                if (planeHref.isEmpty()) {
                                    // planeHref is empty only when the repositoryPath text is
                                    // empty. Every playlist/<word>/content match and every ext
                                    // user segment is replaced, so
                                    // .../dv/ext/user/u1/playlist/p9/content becomes
                                    // .../dv/api/user/u1/repository/<fileName>/file.
                                    final String updatedPath = currentLink.getPath().
                                            replaceAll("(playlist/\\w+/content)",
                                                    "repository/" + fileName + "/file").
                                            replace("/dv/ext/user/", "/dv/api/user/");
                                    // The new Link keeps the rel, content type and width of the
                                    // one it replaces.
                                    perPlaylistElementLinks.set(0, new Link(updatedPath,
                                            currentLink.getRel(),
                                            currentLink.getContentType(),
                                            currentLink.getWidth()));
                                } else {
                                    perPlaylistElementLinks.set(0, new Link(planeHref,
                                            currentLink.getRel(),
                                            currentLink.getContentType(),
                                            currentLink.getWidth()));
                                }
                            }
                        }

                        if (elementName.equalsIgnoreCase("size")) {
                            // Non-numeric size text throws NumberFormatException out of the whole
                            // parse.
                            final String sizeElement = parser.nextText();
                            final Long elementSize = Long.parseLong(sizeElement);
                            playlistElement.setLength(elementSize);
                        }

                        if (elementName.equalsIgnoreCase("order")) {
                            playlistElement.setIndex(Converter.parseIntValue(parser.nextText()));
                        }

                        if (elementName.equalsIgnoreCase("extension")) {
                            playlistElement.setContentType((parser.nextText()));
                        }

                        if (elementName.equalsIgnoreCase("title")) {
                            playlistElement.setModified((parser.nextText()));
                        }

                        if (elementName.equalsIgnoreCase("artist")) {
                            playlistElement.setCreated((parser.nextText()));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Every element gets its own links (the description factory walks them).
                    if (parser.getName().equalsIgnoreCase("playlistElement")
                            && playlistElement != null) {
                        // The list and map are passed by reference, so fresh ones are created for
                        // the next element rather than cleared.
                        playlistElement.setLinks(perPlaylistElementLinks);
                        perPlaylistElementLinks = new ArrayList<>();
                        playlistElement.setAttributes(fileAttribute);
                        fileAttribute = new HashMap<>();
                        playlistElements.add(playlistElement);
                    }
                    break;
            }
            // After nextText the parser sits on the child's END_TAG, so next() moves past it; only
            // the playlistElement END_TAG needs handling.
            event = parser.next();
            if (XmlPullParser.END_DOCUMENT == event) {
                // The collected elements are attached to the node only when the pass reaches
                // END_DOCUMENT.
                playlistNode.setElements(playlistElements);
            }
        }
        closeStream();
        return playlistNode;
    }

    /**
     * Uses the same event walk for a definitions listing. Each playlistDefinition collects its
     * uid, name, creationDate, validPathCount and every repositoryPath child. Its END_TAG stores
     * the paths on it and adds it to the list.
     */
    public final PlaylistDefinitions parsePlaylistDefinitions()
            throws XmlPullParserException, IOException {
        PlaylistDefinitions definitions = new PlaylistDefinitions();
        PlaylistDefinition definition = null;
        List<PlaylistDefinition> definitionsNodes = null;
        // Collects the paths of the definition being read, in document order, with duplicates
        // kept.
        List<String> repositoryPaths = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        int event = parser.getEventType();

        while (XmlPullParser.END_DOCUMENT != event) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    definitionsNodes = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName();
                    if (elementName.equalsIgnoreCase("playlistDefinitions")) {
                        String countAttr = parser.getAttributeValue(null, "totalCount");
                        // A non-numeric totalCount gives 0.
                        try {
                            definitions.setTotal(Converter.parseLongValue(countAttr));
                        } catch (ParseException e) {
                            definitions.setTotal(0);
                        }
                    }
                    if (elementName.equalsIgnoreCase("playlistDefinition")) {
                        definition = new PlaylistDefinition();
                    } else if (definition != null) {
                        if (elementName.equalsIgnoreCase("uid")) {
                            definition.setId(parser.nextText());
                        }
                        if (elementName.equalsIgnoreCase("name")) {
                            definition.setName((parser.nextText()));
                        }
                        if (elementName.equalsIgnoreCase("repositoryPath")) {
                            repositoryPaths.add(parser.nextText());
                        }
                        if (elementName.equalsIgnoreCase("creationDate")) {
                            try {
                                // An unparseable creationDate falls back to the time of parsing.
                                definition.setDate(converter.parseDate(parser.nextText()));
                            } catch (ParseException e) {
                                definition.setDate(new Date());
                            }
                        }
                        if (elementName.equalsIgnoreCase("validPathCount")) {
                            definition.setCount(Converter.parseIntValue(parser.nextText()));
                        }
                    }

                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equalsIgnoreCase("playlistDefinition")
                            && definition != null) {
                        // The list goes to the definition by reference, so a new one is started
                        // for the next definition.
                        definition.setValues(repositoryPaths);
                        repositoryPaths = new ArrayList<>();
                        definitionsNodes.add(definition);
                    }
                    break;
            }
            event = parser.next();
            if (XmlPullParser.END_DOCUMENT == event) {
                definitions.setDefinitions(definitionsNodes);
            }
        }
        closeStream();
        return definitions;
    }
}
