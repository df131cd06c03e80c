/*
 * Feeds XML from memory to parsers made by the app's XmlPlaylistParserFactory and checks where
 * each element ends up. A playlist answer becomes a PlaylistNode whose elements carry the file's
 * fields under the generic member names, plus strings passed to create. A playlist definitions
 * answer becomes a PlaylistDefinitions list. No server is involved, so only the parsing rules are
 * exercised.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitions;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

/**
 * A playlist's contents and the list of playlists, as the dv extension answers them, parsed into
 * the members RemoteDescriptionFactory reads (title = file name, remark = folder, label =
 * repository, checksum = content token, hash = checksum, summary = MIME type, length = size,
 * modified/created = the song's title/artist, description/mode = permissions).
 */
@RunWith(RobolectricTestRunner.class)
public class XmlPlaylistParserTest {

    private XmlPlaylistParserFactory parsers;

    @Before
    public void setUp() {
        parsers = AppGraph.get(XmlPlaylistParserFactory.class);
    }

    /**
     * Encodes the text as UTF-8 bytes, the form the parsers read from a stream.
     */
    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aPlaylistsSongsAndTheListOfPlaylists() throws Exception {
        // The strings passed to create after the stream reappear on element a: "server" as its
        // preview and "dv" as its token.
        PlaylistNode node = parsers.create(xml("<playlist totalCount=\"2\">"
                + "<playlistElement><filename>a.mp3</filename><mimeType>audio/mpeg</mimeType>"
                + "<contentToken>tok-a</contentToken><checksum>sum-a</checksum>"
                + "<repositoryPath>music:/Albums/Road/a.mp3</repositoryPath><size>1234</size><order>1</order>"
                + "<extension>mp3</extension><title>Song A</title><artist>Band</artist>"
                + "<fileAttribute name=\"contentPermissions\">allow</fileAttribute>"
                + "<fileAttribute name=\"CI_COMPLETE\">true</fileAttribute>"
                + "<fileAttribute name=\"Genre\">Rock</fileAttribute></playlistElement>"
                + "<playlistElement><filename>b.mp3</filename><repositoryPath>music:/b.mp3</repositoryPath>"
                + "<size>99</size></playlistElement></playlist>"), null, "server", "media", "dv").parsePlaylist();

        assertEquals(2, node.getTotal());
        assertEquals(2, node.getElements().size());
        PlaylistElement a = node.getElements().get(0);
        assertEquals("a.mp3", a.getTitle());
        // The repository path splits at the colon: music:/Albums/Road/a.mp3 gives label music and
        // remark /Albums/Road, the folder without the file name.
        assertEquals("/Albums/Road", a.getRemark());
        assertEquals("music", a.getLabel());
        assertEquals("tok-a", a.getChecksum());
        assertEquals("sum-a", a.getHash());
        assertEquals("audio/mpeg", a.getSummary());
        assertEquals(Long.valueOf(1234), a.getLength());
        assertEquals("mp3", a.getContentType());
        assertEquals("Song A", a.getModified());
        assertEquals("Band", a.getCreated());
        // The contentPermissions and CI_COMPLETE attributes go to description and owner; any other
        // attribute name, such as Genre, goes into the attributes map.
        assertEquals("allow", a.getDescription());
        assertEquals("true", a.getOwner());
        assertEquals("Rock", a.getAttributes().get("Genre"));
        assertEquals("server", a.getPreview());
        assertEquals("dv", a.getToken());
        // not a share's playlist: no share uid, so the factory builds the item's own paths
        assertFalse(a.hasLocation());
        assertTrue(a.getLinks().isEmpty());
        PlaylistElement b = node.getElements().get(1);
        assertEquals("b.mp3", b.getTitle());
        // music:/b.mp3 sits at the root, so the remark is "/" rather than empty.
        assertEquals("/", b.getRemark());
        // An element without fileAttribute entries gets an empty map, not null.
        assertTrue(b.getAttributes().isEmpty());

        PlaylistDefinitions definitions = parsers.create(xml("<playlistDefinitions totalCount=\"1\">"
                + "<playlistDefinition><uid>p1</uid><name>Road trip</name>"
                + "<repositoryPath>music:/a.mp3</repositoryPath><repositoryPath>music:/b.mp3</repositoryPath>"
                + "<validPathCount>2</validPathCount></playlistDefinition></playlistDefinitions>"),
                null, null, null, null).parsePlaylistDefinitions();
        assertEquals(1, definitions.getTotal());
        PlaylistDefinition road = definitions.getDefinitions().get(0);
        assertEquals("p1", road.getId());
        assertEquals("Road trip", road.getName());
        // The count comes from validPathCount, and the repeated repositoryPath entries are kept as
        // values in document order.
        assertEquals(2, road.getCount());
        assertEquals(Arrays.asList("music:/a.mp3", "music:/b.mp3"), road.getValues());
    }
}
