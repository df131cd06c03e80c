package com.torsavio.syncml.sdk.syncmlcodecs.syncml11;

import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecException;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLChal;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.utils.StringTokenizerStrict;
import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.XmlPullParserV2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XmlPull parser by hand and matches tags against names taken from the ElementsMap. Each
 * branch of a child loop leaves the parser on the end tag of the child it handled, and the loop's
 * trailing next() moves to the following sibling. A loop ends at the first event that is not a
 * start tag, normally the parent's end tag. Numbers go through Integer.parseInt, so a malformed
 * number surfaces as NumberFormatException rather than ProtocolCodecException. The decoder keeps
 * its position in the shared parser, so calls on one instance must not interleave.
 */
public class SyncMLDecoder {

    /** XML Pull parser */
	protected final XmlPullParser parser;

    /** Mapping table of elements tags */
	private final ElementsMap elements;

    /**
     * Instantiates a new SyncML decoder.
     *
     * @param parser the pull parser
     * @param elements the elements mapping table
     */
    public SyncMLDecoder(final XmlPullParser parser, final ElementsMap elements) {
        this.parser   = parser;
        this.elements = elements;
    }

    /**
     * Decode a SyncML document.
     *
     * @return the decoded document
     * @throws ProtocolCodecException the protocol codec exception
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public final SyncMLDocument decodeDocument()
			throws ProtocolCodecException, XmlPullParserException, IOException {

        // create the document
        SyncMLDocument document = new SyncMLDocument();

        // read the <SyncML> start tag
        parser.next();
        // The parser must sit before the root, so the first next() yields the SyncML start tag. A
        // null namespace in require matches any namespace; only the event type and name are
        // checked.
        parser.require(XmlPullParser.START_TAG, null, elements.getElementName(1));
        // SyncHdr must be the first child of SyncML.
        parser.next();

        // read the <SyncHdr> start tag
        parser.require(XmlPullParser.START_TAG, null, elements.getElementName(2));

        // initialize the header
        SyncMLHeader header = new SyncMLHeader();

        // read the <SyncHdr> elements
        parser.next();
        // The header always carries command id 0.
        header.setCommandId(0);
        // Header children may come in any order; any child not listed below throws.
        while (XmlPullParser.START_TAG == parser.getEventType()) {

            if (parser.getName().equals(elements.getElementName(3))) {

                // read the <VerProto> element
                header.setVerProto(readText());
            } else if (parser.getName().equals(elements.getElementName(4))) {

                // read the <VerDTD> element
                header.setVerDtd(readText());
            } else if (parser.getName().equals(elements.getElementName(5))) {

                // read the <SessionID> element
                header.setSessionId(readText());
            } else if (parser.getName().equals(elements.getElementName(6))) {

                // read the <MsgID> element
                header.setMsgId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elements.getElementName(8))) {

                // read the <Target> element
                header.setTargetUri(readElementText());
            } else if (parser.getName().equals(elements.getElementName(9))) {

                // read the <Source> element
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, elements.getElementName(10));

                // read the <LocURI> element
                String uri = readText();

                // read the possible <LocName> element
                parser.next();
                String name;
                // After the LocURI end tag, the parser is on a LocName start tag or on the Source
                // end tag. In the LocName case, the next() below moves on to the Source end tag,
                // so both paths end where the loop's trailing next() expects.
                if (XmlPullParser.START_TAG == parser.getEventType()
                        && parser.getName()
                                 .equals(elements.getElementName(25))) {
                    name = readText();
                    parser.next();
                } else {
                    name = null;
                }
                // The name is null when no LocName follows the LocURI.
                final String[] locParts = {uri, name};
                header.setSourceUri(locParts[0]);
                header.setSourceName(locParts[1]);
            } else if (parser.getName().equals(elements.getElementName(26))) {

                // read the <RespURI> element
                header.setRespUri(readText());
            } else if (parser.getName()
                             .equals(elements.getElementName(40))) {

                // read the <NoResp> element
                header.setNoResponse(true);
                // NoResp is an empty flag element; nextTag() moves from its start tag to its end
                // tag.
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(11))) {

                // read the <Meta> element
                parser.next();
                while (XmlPullParser.START_TAG == parser.getEventType()) {
                    if (parser.getName().equals(elements.getElementName(103))) {
                        header.setMaxMsgSize(Integer.parseInt(readText()));
                    } else if (parser
                        .getName()
                        .equals(elements.getElementName(110))) {
                            header.setEmi(readText());
                    } else {

                        // skip unknown elements
                        parser.nextTag();
                    }
                    parser.next();
                }
            } else {

                // unexpected element
                throw new ProtocolCodecException(
                    "unknown SyncHdr element: " + parser.getName());
            }
            parser.next();
        }

        // set the header
        document.setHeader(header);

        // read the <SyncBody> start tag
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, elements.getElementName(7));

        // read and set the body
        document.setBody(decodeBody());
        // Moves from the SyncBody end tag to the SyncML end tag.
        parser.next();

        // read the </SyncML> end tag
        parser.next();
        // The SyncML end tag must be the last event; anything after it fails require.
        parser.require(XmlPullParser.END_DOCUMENT, null, null);

        // return the document
        return document;
    }

    /**
     * Decode a SyncML body.
     *
     * @return the decoded body
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
	private SyncMLBody decodeBody()
			throws XmlPullParserException, IOException, ProtocolCodecException {

        // initialize the body
        SyncMLBody body = new SyncMLBody();

        // read the commands
        parser.next();
        while (XmlPullParser.START_TAG == parser.getEventType()) {

            // get the command tag name
            if (parser.getName()
                      .equals(elements.getElementName(12))) {

                // initialize the status
                SyncMLStatus status = new SyncMLStatus();

                // read the <Status> elements
                parser.next();
                while (XmlPullParser.START_TAG == parser.getEventType()) {
                    if (parser.getName()
                              .equals(elements.getElementName(13))) {

                        // read the <CmdID> element
                        status.setCommandId(Integer.parseInt(readText()));
                    } else if (parser.getName()
                                     .equals(elements.getElementName(15))) {

                        // read the <MsgRef> element
                        status.setMsgRef(Integer.parseInt(readText()));
                    } else if (parser.getName()
                                     .equals(elements.getElementName(16))) {

                        // read the <CmdRef> element
                        status.setCommandRef(Integer.parseInt(readText()));
                    } else if (parser.getName()
                                     .equals(elements.getElementName(17))) {

                        // read the <Cmd> element
                        status.setCommand(readText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(19))) {

                        // read the <TargetRef> element
                        status.setTargetRef(readText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(18))) {

                        // read the <SourceRef> element
                        status.setSourceRef(readText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(21))) {

                        // initialize the challenge
                        SyncMLChal chal = new SyncMLChal();

                        // read the challenge data
                        parser.next();
                        // Chal's first child must be Meta.
                        parser.require(XmlPullParser.START_TAG, null, elements.getElementName(11));
                        parser.next();
                        while (XmlPullParser.START_TAG == parser.getEventType()) {
                            if (parser.getName()
                                      .equals(elements.getElementName(101))) {

                                // read the Chal/Meta/Format element
                                chal.setFormat(readText());
                            } else if (parser.getName()
                                             .equals(elements.getElementName(102))) {

                                // read the Chal/Meta/Type element
                                chal.setType(readText());
                            } else if (parser.getName()
                                             .equals(elements.getElementName(107))) {

                                // read the <Chal/Meta/NextNonce> element
                                chal.setNextNonce(readText());
                            } else {
                                throw new ProtocolCodecException(
                                		"unknown Chal element: "
                                		+ parser.getName());
                            }

                            parser.next();
                        }

                        // set the challenge
                        parser.next();
                        status.setChallenge(chal);
                    } else if (parser.getName()
                                     .equals(elements.getElementName(20))) {

                        // read the <Data> element
                        status.setData(readText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(23))) {

                        // skip the <Item> element
                        skipElement();
                    } else {
                        throw new ProtocolCodecException(
                            "unknown Status element: " + parser.getName());
                    }

                    parser.next();
                }

                // check the status command type
                if (status.getCommandRef() == 0) {

                    // add the <Status> to the body
                    body.addStatus(status);
                } else {

                    // add the <Status> to the body as a command
                    body.addCommand((SyncMLCommand) status);
                }
            } else if (parser.getName().equals(elements.getElementName(27))) {
                body.addCommand(decodeGet());
            } else if (parser.getName()
                             .equals(elements.getElementName(22))) {
                body.addCommand(decodeAlert());
            } else if (parser.getName().equals(elements.getElementName(29))) {
                body.addCommand(decodeSync());
            } else if (parser.getName()
                             .equals(elements.getElementName(14))) {

                // add the <Final> to the body
                body.setFinal(true);
                // Final is an empty flag; nextTag() lands on its end tag.
                parser.nextTag();
            } else {

                // unknown command
                throw new ProtocolCodecException(
                    "unknown SyncBody element: " + parser.getName());
            }

            parser.next();
        }

        return body;
    }

    /**
     * Decode a sync command.
     *
     * @return the decoded sync command
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
    private SyncMLSync decodeSync()
			throws XmlPullParserException, IOException, ProtocolCodecException {

        // initialize the Sync command
        SyncMLSync sync = new SyncMLSync();

        // read the <Sync> elements
        parser.next();
        while (XmlPullParser.START_TAG == parser.getEventType()) {
            if (parser.getName().equals(elements.getElementName(13))) {

                // read the <CmdID> element
                sync.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName()
                             .equals(elements.getElementName(8))) {

                // read the <Target> element to get the LocURI
                sync.setTargetUri(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(9))) {

                // read the <Source> element to get the LocURI
                sync.setSourceUri(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(33))) {

                // read the <NumberOfChanges> element
                sync.setNumberOfChanges(Integer.parseInt(readText()));
            } else if (parser.getName()
                             .equals(elements.getElementName(30))) {

                // decode the add command
                decodeModificationCommand(sync, new SyncMLAdd());
            } else if (parser.getName()
                             .equals(elements.getElementName(34))) {

                // decode the replace command
                decodeModificationCommand(sync, new SyncMLReplace());
            } else if (parser.getName()
                             .equals(elements.getElementName(35))) {

                // decode the delete command
                decodeModificationCommand(sync, new SyncMLDelete());
            } else if (parser.getName()
                             .equals(elements.getElementName(36))) {

                // decode the move command
                decodeModificationCommand(sync, new SyncMLMove());
            } else if (parser.getName()
                             .equals(elements.getElementName(40))) {

                // add the <NoResp> to the command
                sync.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(11))) {
                
                // read the <Meta> element (Mem container or EMI)
                parser.next();
                // Meta in Sync accepts only a Mem container or the EMI text; any other child
                // throws.
                while (XmlPullParser.START_TAG == parser.getEventType()) {
                	if (parser.getName().equals(elements.getElementName(113))) {
                        parser.next();
                        // Mem accepts only the free-memory element; any other child throws.
                        while (XmlPullParser.START_TAG == parser.getEventType()) {
                        	if (parser.getName().equals(elements.getElementName(114))) {
                        		sync.setFreeMemory(Integer.parseInt(readText()));
                        	} else { 
                                throw new ProtocolCodecException(
                                        "Unexpected element in Mem container: "
                                                + parser.getName());
                            }
                            parser.next();
                        }
                	} else if (parser.getName().equals(elements.getElementName(110))) {
                		parseEmi(sync);
                	} else {
                        throw new ProtocolCodecException(
                                "Unexpected Meta element in Sync container: "
                                        + parser.getName());
                	}
                // Moves past the Mem or EMI end tag to the next Meta child or the Meta end tag.
                parser.next();
                }
            } else {

                // unexpected element
                throw new ProtocolCodecException(
                    "unknown Sync element: " + parser.getName());
            }

            parser.next();
        }

        // return the command
        return sync;
    }

    /**
     * Parse the EMI text, a comma separated list of key=value change counts.
     */
	private void parseEmi(SyncMLSync sync) throws ProtocolCodecException, XmlPullParserException, IOException {
		// Entries are split on ',' and each entry on '=', with a backslash as the escape character
		// in both steps.
		StringTokenizerStrict emiTokenizer = new StringTokenizerStrict(readText(), ',', '\\');
        while (emiTokenizer.hasMoreTokens()) {
        	StringTokenizerStrict emiKVTokenizer = new StringTokenizerStrict(emiTokenizer.nextToken(), '=', '\\');
            String emiKey;
            int emiValue;
            if (emiKVTokenizer.hasMoreTokens()) {
            	emiKey = emiKVTokenizer.nextToken();
            } else {
            	throw new ProtocolCodecException("Unexpected EMI element key");
            }
            if (emiKVTokenizer.hasMoreTokens()) {
            	// The value is not trimmed, so "Adds= 3" throws NumberFormatException.
            	emiValue = Integer.parseInt(emiKVTokenizer.nextToken());
            } else {
            	// An entry without a value token, such as a bare "Adds", fails the whole decode.
            	throw new ProtocolCodecException("Unexpected EMI element value");
            }
            // Keys are trimmed and compared case-sensitively, and unknown keys are ignored. A key
            // repeated later sets its count again. Example: "Adds=3,Deletes=1" sets adds to 3 and
            // deletes to 1 and leaves moves and replaces untouched.
            switch (emiKey.trim()) {
            case "Adds":
            	sync.getEmi().setAdds(emiValue);
            	break;
            case "Deletes":
            	sync.getEmi().setDeletes(emiValue);
            	break;
            case "Moves":
            	sync.getEmi().setMoves(emiValue);
            	break;
            case "Replaces":
            	sync.getEmi().setReplaces(emiValue);
            	break;
            }
		}
	}
	
    /**
     * Decode a modification command.
     *
     * @param sync the sync command
     * @param command the modification command to decode
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
    private void decodeModificationCommand(
    		final SyncMLSync sync,
    		final SyncMLModificationCommand command)
			throws ProtocolCodecException, XmlPullParserException, IOException {

        // initialize the command data
        boolean noResp = false;
        parser.next();
        String sourceURI = null;
        boolean complete = false;
        int cmdRef = 0;

        // read the command elements and items
        while (XmlPullParser.START_TAG == parser.getEventType()) {
            if (parser.getName().equals(elements.getElementName(13))) {

                // read the <CmdID> element
                command.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName().equals(elements.getElementName(11))) {

                // read the <Meta> element
                for (parser.next(); XmlPullParser.START_TAG == parser.getEventType();
                                    parser.next()) {
                    if (parser.getName().equals(elements.getElementName(102))) {

                        // read the text meta value passed on to the items
                        sourceURI = readText();
                    } else if (parser.getName()
                                     .equals(elements.getElementName(109))) {

                        // read the numeric meta value passed on to the items
                        cmdRef = Integer.parseInt(readText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(112))) {

                        // read the empty flag element
                        parser.nextTag();
                        // The flag stays set for all items that follow in this command.
                        complete = true;
                    } else {
                        throw new ProtocolCodecException(
                        		"unknown " + command.getCommandName()
                                + "/Meta element: "
                                + parser.getName());
                    }
                }
            } else if (parser.getName()
                             .equals(elements.getElementName(40))) {

                // add the <NoResp> to the command
                noResp = true;
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(23))) {

                // read an item
                SyncMLItem item = decodeItem();

                // copy the command data and the command ID
                item.setCommandId(command.getCommandId());
                // Command-level Meta values are applied after decodeItem returns. When present,
                // they replace the Size and meta text the item read from its own Meta. Absent
                // values (null text, or a size of 0 or less) leave the item's own values in place.
                if (sourceURI != null) {
                    item.setContentType(sourceURI);
                }

                if (cmdRef > 0) {
                    item.setSize(cmdRef);
                }

                // complete and noResp are never reset inside one command, so once set they apply
                // to every later item of that command.
                item.setLast(complete);
                item.setNoResponse(noResp);
                item.setCommandName(command.getCommandName());

                // add the item to the command
                command.addItem(item);
            } else {

                // unexpected element
                throw new ProtocolCodecException(
                		"unknown " + command.getCommandName()
                		+ " element: " + parser.getName());
            }

            parser.next();
        }

        // set the command to the sync
        sync.addCommand(command);
    }

    /**
     * Decode an item.
     *
     * @return the decoded item
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
    private SyncMLItem decodeItem() throws ProtocolCodecException, XmlPullParserException, IOException {

        // initialize the Item
        SyncMLItem item = new SyncMLItem();

        // read the <Item> elements
        parser.next();
        while (XmlPullParser.START_TAG == parser.getEventType()) {
            if (parser.getName()
                     .equals(elements.getElementName(8))) {

                // read the <Target> element to get the LocURI
                item.setTargetUri(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(9))) {

                // read the <Source> element to get the LocURI
                item.setSourceUri(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(38))) {

                // read the <TargetParent> element
                item.setTargetParent(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(39))) {

                // read the <SourceParent> element
                item.setSourceParent(readElementText());
            } else if (parser.getName()
                             .equals(elements.getElementName(37))) {

                // add the <MoreData> element
                item.setMoreData(true);
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(20))) {

                // read the data (as raw bytes if the parser supports it)
                byte[] data;
                // Both paths end on the Data end tag, as readText does.
                if (parser instanceof XmlPullParserV2) {
                    parser.next();
                    parser.require(XmlPullParser.TEXT, null, null);
                    data = ((XmlPullParserV2) parser).getTextBytes();
                    parser.next();
                } else {
                    // String.getBytes() with no charset uses the platform default encoding, so the
                    // bytes of non-ASCII data depend on the JVM. The XmlPullParserV2 path takes
                    // the bytes from the parser instead.
                    data = readText().getBytes();
                }

                // set the item's data
                item.setData(data);
            } else if (parser.getName()
                             .equals(elements.getElementName(11))) {

                // read the meta data
                parser.next();
                // Item-level meta values; command-level ones may replace them afterwards in
                // decodeModificationCommand.
                while (XmlPullParser.START_TAG == parser.getEventType()) {

                    // read the <Meta> element
                    if (parser.getName().equals(elements.getElementName(109))) {

                        // read the <Size> element
                        item.setSize(Integer.parseInt(readText()));
                    } else if (parser.getName()
                                     .equals(elements.getElementName(102))) {

                        // read the text meta value
                        item.setContentType(readText());
                    } else {
                        throw new ProtocolCodecException(
                        		"unknown " + item.getCommandName()
                                + "/Meta element: "
                                + parser.getName());
                    }

                    parser.next();
                }
            } else {
                throw new ProtocolCodecException(
                        "unknown " + item.getCommandName()
                        + " element: "
                        + parser.getName());
            }

            parser.next();
        }

        // return the item
        return item;
    }

    /**
     * Decode an alert command.
     *
     * @return the decoded alert
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
    private SyncMLAlert decodeAlert()
			throws XmlPullParserException, IOException, ProtocolCodecException {

        // initialize the alert
        SyncMLAlert alert = new SyncMLAlert();

        // read the <Alert> elements
        parser.next();
        while (XmlPullParser.START_TAG == parser.getEventType()) {
            if (parser.getName().equals(elements.getElementName(13))) {

                // read the <CmdID> element
                alert.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName()
                             .equals(elements.getElementName(20))) {

                // read the <Data> element
                alert.setData(readText());
            } else if (parser.getName()
                             .equals(elements.getElementName(40))) {

                // add the <NoResp> to the alert
                alert.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(23))) {

                // read the Alert/Item elements
                for (parser.next(); XmlPullParser.START_TAG == parser.getEventType();
                        parser.next()) {
                    if (parser.getName()
                              .equals(elements.getElementName(8))) {

                        // read the <Target> element to get the LocURI
                        alert.setTargetUri(readElementText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(9))) {

                        // read the <Source> element to get the LocURI
                        alert.setSourceUri(readElementText());
                    } else if (parser.getName()
                                     .equals(elements.getElementName(11))) {

                        // read the meta tag and the anchors
                        for (
                            parser.next();
                            XmlPullParser.START_TAG == parser.getEventType();
                            parser.next()) {
                            if (parser.getName()
                                      .equals(elements.getElementName(104))) {
                                // Anchor children are read until the Anchor end tag; the enclosing
                                // for-loop's update then moves to the next Meta child.
                                parser.next();
                                while (XmlPullParser.START_TAG == parser.getEventType()) {

                                    // read the <Next> element of the anchor
                                    if (parser.getName()
                                              .equals(elements.getElementName(106))) {
                                        alert.setNextAnchor(readText());
                                    } else if (
                                        parser.getName()
                                              .equals(elements.getElementName(105))) {

                                        // read the <Last> element of the anchor
                                        alert.setLastAnchor(readText());
                                    } else {
                                        throw new ProtocolCodecException(
                                                "unknown Alert/Item/Meta/Anchor element: "
                                                + parser.getName());
                                    }
                                    parser.next();
                                }
                            } else if (!parser.getName()
                                              .equals(elements.getElementName(108))) {

                                // unexpected element
                                throw new ProtocolCodecException(
                                		"unknown Alert/Item/Meta element: "
                                		+ parser.getName());
                            }
                        }
                    } else {
                        throw new ProtocolCodecException(
                        		"unknown Alert/Item element: "
                        		+ parser.getName());
                    }
                }
            } else {
                throw new ProtocolCodecException(
                		"unknown Alert element: "
                		+ parser.getName());
            }

            parser.next();
        }

        // return the alert
        return alert;
    }

    /**
     * Decode a get command.
     *
     * @return the decoded get
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ProtocolCodecException the protocol codec exception
     */
    private SyncMLGet decodeGet()
			throws XmlPullParserException, IOException, ProtocolCodecException {

        // initialize the get
        SyncMLGet get = new SyncMLGet();

        // read the <Get> elements
        parser.next();
        while (XmlPullParser.START_TAG == parser.getEventType()) {
            if (parser.getName().equals(elements.getElementName(13))) {

                // read the <CmdID> element
                get.setCommandId(Integer.parseInt(readText()));
            } else if (parser.getName()
                             .equals(elements.getElementName(23))) {

                // read the Get/Item elements
                parser.next();
                // A Get Item must hold exactly one Target and nothing else. The Target start tag
                // is required here, and the Item end tag is required right after it.
                parser.require(XmlPullParser.START_TAG, null, elements.getElementName(8));
                if (parser.getName()
                          .equals(elements.getElementName(8))) {

                    // read the <Target> element to get the LocURI
                    get.setTargetUri(readElementText());
                }

                // read the <Item> end tag
                parser.next();
                // Leaves the parser on the Item end tag, like the other branches.
                parser.require(XmlPullParser.END_TAG, null, elements.getElementName(23));
            } else if (parser.getName()
                             .equals(elements.getElementName(40))) {

                // add the <NoResp> to the get
                get.setNoResponse(true);
                parser.nextTag();
            } else if (parser.getName()
                             .equals(elements.getElementName(11))) {

                // skip the <Meta> element
                skipElement();
            } else {
                throw new ProtocolCodecException(
                    "unknown Get element: " + parser.getName());
            }

            parser.next();
        }

        return get;
    }

    /**
     * Skip the element just parsed.
     *
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     */
	private void skipElement()
			throws XmlPullParserException, IOException {

        // XmlPull reports an end tag at the same depth as its start tag. For an element holding
        // only child elements, the loop therefore stops on that element's own end tag, where the
        // other branches leave the parser. The END_DOCUMENT check ends the loop if the document
        // ends first.
        final int tagDepth = parser.getDepth();
        for (parser.next();
             XmlPullParser.END_DOCUMENT != parser.getEventType() &&
             tagDepth != parser.getDepth();
             parser.next()) {
            ; // advance until back at the starting depth
        }
    }

    /**
     * Read the LocURI text wrapped in an element, skipping a following
     * LocName element if present.
     *
     * @return the string read
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     */
	private String readElementText()
			throws XmlPullParserException, IOException {

        // read the <LocURI> start tag
        parser.next();
        // Precondition: the parser is on the start tag of the wrapping element (Target, Source and
        // the like), and LocURI must be its first child. The LocName value is read past and
        // discarded.
        parser.require(XmlPullParser.START_TAG, null, elements.getElementName(10));

        // read the LocURI string
        String uri = readText();

        // read the possible <LocName> element
        parser.next();
        // After the LocURI end tag, the next event is either a LocName start tag or the end tag of
        // the wrapping element.
        if (XmlPullParser.START_TAG == parser.getEventType()
                && parser.getName()
                         .equals(elements.getElementName(25))) {

            // jump over the <LocName> element
            parser.nextTag();
            parser.nextTag();
        }

        return uri;
    }

    /**
     * Read the text of an element.
     *
     * @return the string read
     * @throws XmlPullParserException 
     * @throws IOException Signals that an I/O exception has occurred.
     */
	private String readText()
			throws XmlPullParserException, IOException {
        // Precondition: the parser is on the element's start tag. The element must hold text; an
        // empty element fails require with XmlPullParserException. Returns with the parser on the
        // element's end tag.
        parser.next();
        parser.require(XmlPullParser.TEXT, null, null);
        String text = parser.getText();
        parser.next();
        return text;
    }
}
