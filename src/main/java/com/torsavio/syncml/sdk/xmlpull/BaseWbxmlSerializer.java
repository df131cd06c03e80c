/*
 * Writes XmlSerializer calls as WBXML tokens, getting each tag's token and empty-tag status from
 * the elementsMap property for the current code page. startTag writes the token, with the content
 * flag 64 only for non-empty tags, and endTag writes the end token 1 only when the last start tag
 * was not empty. Text and opaque bytes are both written as a 195 token, a varint byte length and
 * the bytes themselves. BinaryWriter turns the Writer calls into bytes on an OutputStream, with
 * strings encoded as UTF-8.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

public abstract class BaseWbxmlSerializer extends WBXMLCommon implements
		XmlSerializerV2 {
	protected byte codePage;
	/**
	 * One flag rather than a stack: startTag sets it for an empty tag and endTag clears it, so
	 * with A non-empty holding B empty, endTag(B) writes nothing and endTag(A) writes 1.
	 */
	protected boolean inTag;
	protected Writer writer;

	public void setFeature(String name, boolean state)
			throws IllegalArgumentException, IllegalStateException {
		// relaxed processing is always enabled
		if (!name.equals("torsavio.xml.feature.process.relaxed")) {
			throw new IllegalArgumentException("unsupported feature: " + name);
		}
	}

	public boolean getFeature(String name) {
		if (name.equals("torsavio.xml.feature.process.relaxed")) {
			return true;
		}

		return false;
	}

	public void setProperty(String name, Object value)
			throws IllegalArgumentException, IllegalStateException {
		if (name.equals("torsavio.xml.property.syncml.map")) {
			elementsMap = (ElementsMap) value;
		} else {
			throw new IllegalArgumentException("unsupported property: " + name);
		}
	}

	public Object getProperty(String name) {
		if (name.equals("torsavio.xml.property.syncml.map")) {
			return elementsMap;
		}

		return null;
	}

	public void setOutput(OutputStream outputStream, String encoding) {
		if (outputStream == null) {
			throw new IllegalArgumentException("output stream is null");
		}

		// The encoding argument is ignored; BinaryWriter always encodes text as UTF-8.
		this.setOutput(new BinaryWriter(outputStream));
	}

	public void setOutput(Writer newWriter) {
		this.writer = newWriter;
		this.codePage = 0;
		this.inTag = false;
	}

	public void endDocument() throws IOException, IllegalArgumentException,
			IllegalStateException {
		flush();
	}

	public void setPrefix(String prefix, String namespace) {
	}

	public String getPrefix(String namespace, boolean generatePrefix) {
		return null;
	}

	public int getDepth() {
		return 0;
	}

	public String getNamespace() {
		return elementsMap.getNamespace(codePage);
	}

	public String getName() {
		return null;
	}

	public XmlSerializer startTag(String namespace, String name)
			throws IOException, IllegalArgumentException, IllegalStateException {
		// look up the tag token in the current code page
		byte cp = elementsMap.getToken(codePage, name);
		// empty tags are written without the content flag and need no end token
		inTag = elementsMap.isEmptyTag(cp, codePage);
		// write the tag token
		if (this.inTag) {
			// An empty tag has no content and gets no end token, so the content flag is left off.
			writer.write(cp);
		} else {
			writer.write(cp | 64);
		}

		return this;
	}

	public XmlSerializer attribute(String namespace, String name, String value) {
		return this;
	}

	public XmlSerializer endTag(String namespace, String name)
			throws IOException, IllegalArgumentException, IllegalStateException {
		if (!this.inTag) {
			this.writer.write(1);
		}
		this.inTag = false;

		return this;
	}

	public XmlSerializer text(String text) throws IOException,
			IllegalArgumentException, IllegalStateException {
		this.writer.write(195);
		// The length is the UTF-8 byte count, which matches what BinaryWriter writes; with another
		// Writer the bytes written depend on that writer's encoding.
		this.writeVarint(text.getBytes("UTF-8").length);
		this.writer.write(text);
		return this;
	}

    /* Writes raw bytes as opaque data */
    @Override
    public final XmlSerializerV2 opaque(byte[] data)
            throws IOException {
        this.writer.write(195);      //0xC3
        this.writeVarint(data.length);
        // BinaryWriter writes the array directly; for any other Writer each byte is passed as an
        // unsigned value 0 to 255.
        if (this.writer instanceof BinaryWriter) {
            ((BinaryWriter) this.writer).writeBytes(data);
        } else {
            for (int i = 0; i < data.length; i++) {
                this.writer.write(data[i] & 0xFF);
            }
        }
        return this;
    }

	public XmlSerializer text(char[] buf, int start, int len)
			throws IOException, IllegalArgumentException, IllegalStateException {
		return text(new String(buf, start, len));
	}

	public void cdsect(String data) {
	}

	public void entityRef(String name) {
	}

	public void processingInstruction(String text) {
	}

	public void comment(String text) {
	}

	public void docdecl(String text) {
	}

	public void ignorableWhitespace(String text) {
	}

	public void flush() throws IOException {
		this.writer.flush();
	}

	protected final void writeVarint(int value) throws IOException {
		int width;
		int shift;
		int pos;

		// Scans varintMasks from index 0 up to the first mask that shares a bit with value; width
		// counts that mask and those after it, with a minimum of 1.
		for (width = varintMasks.length; (1 < width)
				&& (0 == (varintMasks[varintMasks.length - width] & value)); width--)
			;

		width--;
		shift = width * 7;
		// Emits width bytes, high group first, with 128 on all but the last; when width is 2, 160
		// gives (160>>7)|128 = 129, then 160&127 = 32.
		for (pos = shift; pos >= 0; pos = pos - 7) {
			this.writer.write((((value >> pos) & 127) | ((0 == pos) ? 0 : 128)));
		}
	}

	/**
	 * write(int) passes one byte to the stream and strings go out as UTF-8 bytes, so the
	 * byte-oriented token writes above reach the stream unchanged.
	 */
	public static class BinaryWriter extends Writer {
		private final OutputStream out;

		public BinaryWriter(final OutputStream mOut) {
			super();
			this.out = mOut;
		}

		public void close() throws IOException {
			this.out.close();
		}

		/**
		 * Does nothing; bytes go straight to the stream on each write, so endDocument() does not
		 * flush the stream.
		 */
		public void flush() throws IOException {
		}

		public void write(char[] cbuf, int off, int len) throws IOException {
			this.write(new String(cbuf, off, len));
		}

		@Override
		public void write(int c) throws IOException {
			this.out.write(c);
		}

		public final void writeBytes(byte[] data) throws IOException {
			this.out.write(data);
		}

        public void write(String outputStr) throws IOException {
            this.writeBytes(outputStr.getBytes("UTF-8"));
        }
    }
}
