/*
 * Writes SyncML as WBXML, tracking code pages per element scope and embedding device information
 * as a nested document. A start tag with a namespace, or the first tag, opens a scope: the old
 * scope goes onto two stacks, the page switch is written, and the switch back is written lazily by
 * the next start tag after the scope closes. The element named by entry 201 on code page 2 is
 * written to a byte buffer, and when it ends it is emitted as one block with its own header.
 * setOutput clears all of this state.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

import org.xmlpull.v1.XmlSerializer;

public class SimpleWbxmlSerializer extends BaseWbxmlSerializer {
    private String currentTag;
    private Writer savedOutput;
    private ByteArrayOutputStream devInfoBuffer;
    private byte savedCodePage;
    /**
     * These stacks hold the enclosing scopes' tag names and their saved pages, and the two are
     * always pushed and popped together.
     */
    private final ArrayDeque<String> outerTags = new ArrayDeque<String>();
    private final ArrayDeque<Byte> outerCodePages = new ArrayDeque<Byte>();
    /**
     * Set when a scope has closed but the stream is still on the inner page; the next start tag
     * without a namespace rewrites the outer page.
     */
    private boolean switchBack;

    @Override
    public void setOutput(Writer writer) {
        super.setOutput(writer);
        devInfoBuffer = null;
        savedCodePage = codePage;
        currentTag = null;
        outerTags.clear();
        outerCodePages.clear();
        switchBack = false;
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException,
            IllegalArgumentException, IllegalStateException {
        // The five header bytes are followed by a 29-character identifier made of 24 fixed
        // characters, one version digit and "//EN". A version of 2 writes the character '2'.
        writer.write(2);
        writer.write(0);
        writer.write(0);
        writer.write(106);
        writer.write(29);
        writer.write("-//SYNCML//DTD SyncML 1.");
        writer.write((char) elementsMap.getVersion() + '0');
        writer.write("//EN");
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException,
            IllegalArgumentException, IllegalStateException {
        if (namespace != null || currentTag == null) {
            if (currentTag != null) {
                outerTags.push(currentTag);
                outerCodePages.push(savedCodePage);
            }
            switchBack = false;
            savedCodePage = codePage;
            currentTag = name;
            if (namespace != null) {
                codePage = elementsMap.getCodePage(namespace);
            }
            // Only one buffer is open at a time, and the buffered element starts without a page
            // switch of its own.
            if (this.devInfoBuffer == null && 2 == codePage
                    && name.equals(elementsMap.getElementName(201))) {
                savedOutput = writer;
                devInfoBuffer = new ByteArrayOutputStream();
                writer = new BinaryWriter(devInfoBuffer);
            } else {
                writer.write(0);
                writer.write(codePage);
            }
        } else if (switchBack) {
            // The stream is still on the closed inner element's page.
            switchBack = false;
            writer.write(0);
            writer.write(codePage);
        }
        return super.startTag(namespace, name);
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException,
            IllegalArgumentException, IllegalStateException {
        if (!inTag) {
            writer.write(1);
        }
        inTag = false;

        if (devInfoBuffer != null && name.equals(elementsMap.getElementName(201))) {
            writer = savedOutput;
            savedOutput = null;

            byte data[] = devInfoBuffer.toByteArray();
            devInfoBuffer = null;

            // The length data.length + 34 covers the five header bytes, the 29-character
            // identifier and the buffered bytes. Those bytes already include the end byte written
            // above, before output was switched back.
            writer.write(195);
            writeVarint(data.length + 34);
            writer.write(2);
            writer.write(0);
            writer.write(0);
            writer.write(106);
            writer.write(29);
            writer.write("-//SYNCML//DTD DevInf 1.");
            writer.write((char) elementsMap.getVersion() + '0');
            writer.write("//EN");

            for (int i = 0, len = data.length; i < len; ++i) {
                writer.write(data[i]);
            }
        }

        // Only closing the scope's own tag restores its page. Popping an outer scope sets
        // switchBack, so that scope's next child start tag writes its page again.
        if (name.equals(currentTag)) {
            codePage = savedCodePage;
            currentTag = outerTags.poll();
            if (currentTag != null) {
                savedCodePage = outerCodePages.pop();
                switchBack = true;
            }
        }

        return this;
    }
}
