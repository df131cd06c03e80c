/*
 * Builds a SyncML 1.2 server message in memory and encodes it with the codec that
 * ProtocolCodecFactorySyncML12 returns for the WBXML media type. It then checks two facts of the
 * raw bytes and decodes them with a fresh codec. The decoded tree is compared with what was set,
 * down to byte-exact vCard data.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The WBXML encoding of a SyncML 1.2 message (the default encoding of a contacts sync): tag tokens,
 * code pages, opaque item data and empty elements read back as they were written.
 */
public class SyncMLWbxmlCodecTest {

    /**
     * The media type selects the WBXML codec from the factory, for encoding and decoding alike.
     */
    private static final String WBXML = "application/vnd.syncml+wbxml";

    @Test
    public void aServerMessageReadsBackFromWbxml() throws Exception {
        SyncMLDocument message = new SyncMLDocument();
        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId("77");
        header.setMsgId(2);
        header.setTargetUri("a1b2c3d4");
        header.setSourceUri("http://127.0.0.1/syncml");
        header.setMetaVersion("65536");
        message.setHeader(header);
        SyncMLBody body = new SyncMLBody();
        SyncMLStatus headerStatus = new SyncMLStatus();
        headerStatus.setCommandId(1);
        headerStatus.setMsgRef(1);
        headerStatus.setCommandRef(0);
        headerStatus.setCommand("SyncHdr");
        // This status on SyncHdr does not come back among the commands: three commands are added
        // but the decoded body lists two, alert and sync, while "212" is read through
        // getStatus().getCode().
        headerStatus.setData("212");
        body.addCommand(headerStatus);
        SyncMLAlert alert = new SyncMLAlert();
        alert.setCommandId(2);
        alert.setData("201");
        alert.setTargetUri("contacts");
        alert.setSourceUri("CON");
        alert.setNextAnchor("5");
        body.addCommand(alert);
        SyncMLSync sync = new SyncMLSync();
        sync.setCommandId(3);
        sync.setTargetUri("contacts");
        sync.setSourceUri("CON");
        // The umlauts make the UTF-8 bytes differ from the characters, so the final byte-array
        // comparison shows item data travels as opaque bytes, not re-encoded text.
        byte[] vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:M\u00fcller;J\u00fcrgen;;;\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8);
        for (String guid : new String[] {"g1", "g2"}) {
            SyncMLAdd add = new SyncMLAdd();
            add.setCommandId(guid.equals("g1") ? 4 : 5);
            SyncMLItem item = new SyncMLItem();
            item.setSourceUri(guid);
            item.setContentType("text/x-vcard");
            item.setData(vcard);
            add.addItem(item);
            sync.addCommand(add);
        }
        body.addCommand(sync);
        // Final has no content, so isFinal on the decoded body shows that an empty element
        // survives.
        body.setFinal(true);
        message.setBody(body);

        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        new ProtocolCodecFactorySyncML12().getCodec(WBXML).encode(message, wbxml, false);
        byte[] bytes = wbxml.toByteArray();
        // WBXML 1.2, UTF-8, the SyncML 1.2 public id in the string table
        assertEquals(2, bytes[0]);
        // ISO-8859-1 maps each byte to one char, so the ASCII public id can be searched in the raw
        // bytes without any decoding failure.
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).contains("-//SYNCML//DTD SyncML 1.2//EN"));

        // A new factory instance decodes, so nothing from encoding is shared.
        SyncMLDocument read = new ProtocolCodecFactorySyncML12().getCodec(WBXML).decode(new ByteArrayInputStream(bytes));
        assertEquals("77", read.getHeader().getSessionId());
        // setMsgId took the int 2; the decoded header gives it back as the string "2".
        assertEquals("2", read.getHeader().getMsgId());
        assertEquals("a1b2c3d4", read.getHeader().getTargetUri());
        assertEquals("212", read.getBody().getStatus().getCode());
        assertTrue(read.getBody().isFinal());
        assertEquals(2, read.getBody().getCommands().size());
        SyncMLAlert readAlert = (SyncMLAlert) read.getBody().getCommands().get(0);
        assertEquals("201", readAlert.getData());
        assertEquals("contacts", readAlert.getTargetUri());
        SyncMLSync readSync = (SyncMLSync) read.getBody().getCommands().get(1);
        assertEquals(2, readSync.getChildren().size());
        // Child 1 of the sync is the second Add, whose first child is the item with source g2.
        SyncMLItem second = (SyncMLItem) readSync.getChildren().get(1).getChildren().get(0);
        assertEquals("g2", second.getSourceUri());
        assertEquals("text/x-vcard", second.getContentType());
        assertArrayEquals(vcard, second.getData());
    }
}
