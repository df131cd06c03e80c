/*
 * Converts messaging model objects to and from org.json trees. The write side runs one way:
 * messagesToJson walks each Message through messageToJson, which in turn uses attributesToJson and
 * linksToJson for the nested lists. The read side covers more types: message lists, single
 * messages, counts, statistics, import results and error lists. The shared readAttributes and
 * readLinks helpers fill vectors that the model objects already own. Output leaves out empty
 * vectors and null scalars. Parsing mostly uses opt* lookups that fall back to defaults, except
 * for statistics, which fail on missing data.
 */
package com.bridato.lcc.mm;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Attribute;
import com.bridato.lcc.mm.model.Error;
import com.bridato.lcc.mm.model.Errors;
import com.bridato.lcc.mm.model.ImportResult;
import com.bridato.lcc.mm.model.ImportResults;
import com.bridato.lcc.mm.model.Link;
import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.Messages;
import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.lcc.mm.model.MessagesStats;
import com.bridato.lcc.mm.model.Stat;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so no state is shared between calls and callers may invoke
 * them in any order.
 */
public class MMJSONConvertor {

	/**
	 * Adds "messages" and "links" only when their vectors are non-empty, so an empty Messages
	 * serializes to "{}". Both vectors must be non-null because size() is called on them directly.
	 */
	public static String messagesToJson(Messages messages) throws JSONException {
		JSONObject obj = new JSONObject();
		Vector vector = messages.getMessages();
		if (vector.size() > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < vector.size(); i++) {
				// Each element is cast to Message, so a vector holding any other type throws
				// ClassCastException.
				JSONObject msgObj = messageToJson((Message) vector.elementAt(i));
				array.put(msgObj);
			}
			obj.put("messages", array);
		}
		vector = messages.getLinks();
		if (vector.size() > 0) {
			obj.put("links", linksToJson(vector));
		}
		return obj.toString();
	}
	
	/**
	 * putOpt skips a key whose value is null, so unset fields are left out instead of appearing as
	 * JSON null, and the reader's null defaults bring them back as null.
	 */
	private static JSONObject messageToJson(Message message) throws JSONException {
		JSONObject msgObj = new JSONObject();
		msgObj.putOpt("id", message.getId());
		msgObj.putOpt("correlationId", message.getCorrelationId());
		msgObj.putOpt("type", message.getType());
		msgObj.putOpt("subType", message.getSubType());
		msgObj.putOpt("deviceId", message.getDeviceId());

		msgObj.putOpt("duration", message.getDuration());
		// Dates are written with IsoDate argument 3, the same argument messageFromJson passes to
		// stringToDate, so sent and received use a single format both ways.
		if (message.getSent() != null)
			msgObj.putOpt("sent", IsoDate.dateToString(message.getSent(), 3));
		if (message.getReceived() != null)
			msgObj.putOpt("received", IsoDate.dateToString(message.getReceived(), 3));
		msgObj.putOpt("direction", message.getDirection());
		msgObj.putOpt("status", message.getStatus());

		msgObj.putOpt("sender", message.getSender());
		
		Vector vector = message.getRecipients();
		if (vector.size() > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < vector.size(); i++) {
				// Recipients are stored as each element's toString(), so any non-string recipient
				// becomes its string form.
				array.put(vector.elementAt(i).toString());
			}
			msgObj.put("recipients", array);
		}
		
		msgObj.putOpt("title", message.getTitle());
		msgObj.putOpt("body", message.getBody());
		msgObj.putOpt("language", message.getLanguage());
		
		vector = message.getAttributes();
		if (vector.size() > 0)
			msgObj.put("attributes", attributesToJson(vector));
		
		// Each attachment is built inline and reuses the same attribute and link helpers as the
		// message level, so nested lists share one JSON shape.
		vector = message.getAttachments();
		if (vector.size() > 0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < vector.size(); i++) {
				Attachment attachment = (Attachment) vector.elementAt(i);
				JSONObject attachmentObj = new JSONObject();
				attachmentObj.putOpt("contentToken", attachment.getContentToken());
				attachmentObj.putOpt("content", attachment.getContent());
				attachmentObj.putOpt("filename", attachment.getFilename());
				attachmentObj.putOpt("contentType", attachment.getContentType());

				attachmentObj.putOpt("size", attachment.getSize());
				attachmentObj.putOpt("checksum", attachment.getChecksum());

				Vector vector2 = attachment.getAttributes();
				if (vector2.size() > 0)
					attachmentObj.put("attributes", attributesToJson(vector2));

				vector2 = attachment.getLinks();
				if (vector2.size() > 0)
					attachmentObj.put("links", linksToJson(vector2));

				array.put(attachmentObj);
			}
			msgObj.put("attachments", array);
		}
		
		vector = message.getLinks();
		if (vector.size() > 0)
			msgObj.put("links", linksToJson(vector));
		
		return msgObj;
	}

	/**
	 * Uses put rather than putOpt. With org.json, put with a null value removes the key, so a null
	 * name or value still drops out of that attribute object.
	 */
	private static JSONArray attributesToJson(Vector vector) throws JSONException {
		JSONArray array = new JSONArray();		
		for (int i = 0; i < vector.size(); i++) {
			Attribute attribute = (Attribute) vector.elementAt(i);
			JSONObject attributeObj = new JSONObject();
			attributeObj.put("name",  attribute.getName());
			attributeObj.put("value",  attribute.getValue());
			array.put(attributeObj);
		}
		return array;
	}
	
	private static JSONArray linksToJson(Vector vector) throws JSONException {
		JSONArray array = new JSONArray();		
		for (int i = 0; i < vector.size(); i++) {
			Link link = (Link) vector.elementAt(i);
			JSONObject linkObj = new JSONObject();
			linkObj.put("rel",  link.getRel());
			linkObj.put("href",  link.getHref());
			array.put(linkObj);
		}
		return array;
	}

	/**
	 * Entries in "messages" that are not JSON objects are skipped rather than failing. Top-level
	 * links are appended to the new Messages' own links vector.
	 */
	public static Messages messagesFromJson(JSONObject msgObj) throws Exception {
		Messages messages = new Messages();
		JSONArray array = msgObj.optJSONArray("messages");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject m = array.optJSONObject(i);
				if (m != null)
					messages.getMessages().addElement(messageFromJson(m));
			}
		}
		array = msgObj.optJSONArray("links");
		if (array != null)
			readLinks(messages.getLinks(), array);

		return messages;
	}
	
	/**
	 * String fields use optString with a null default, so missing keys stay null, matching the
	 * putOpt omissions on the write side.
	 */
	public static Message messageFromJson(JSONObject msgObj) {
		Message message = new Message();

		message.setId(msgObj.optString("id", null));
		message.setCorrelationId(msgObj.optString("correlationId", null));
		message.setType(msgObj.optString("type", null));
		message.setSubType(msgObj.optString("subType", null));
		message.setDeviceId(msgObj.optString("deviceId", null));
		
		// optLong returns 0 for a missing key. For example, {"id":"a"} reads back with duration 0,
		// not null, even though a null duration would have been omitted when written.
		message.setDuration(new Long(msgObj.optLong("duration")));
		// optString without a default yields "" for a missing "sent" or "received", and that empty
		// string is what IsoDate.stringToDate receives.
		message.setSent(IsoDate.stringToDate(msgObj.optString("sent"), 3));
		message.setReceived(IsoDate.stringToDate(msgObj.optString("received"), 3));
		message.setDirection(msgObj.optString("direction", null));
		message.setStatus(msgObj.optString("status", null));

		message.setSender(msgObj.optString("sender", null));
		
		JSONArray array = msgObj.optJSONArray("recipients");
		if (array != null) {
			for (int i = 0; i < array.length(); i++)
				message.getRecipients().addElement(array.opt(i));
		}
		
		message.setTitle(msgObj.optString("title", null));
		message.setBody(msgObj.optString("body", null));
		message.setLanguage(msgObj.optString("language", null));
		
		array = msgObj.optJSONArray("attachments");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject attachmentObj = array.optJSONObject(i);
				Attachment attachment = new Attachment();
				attachment.setContentToken(attachmentObj.optString("contentToken", null));
				attachment.setContent(attachmentObj.optString("content", null));
				attachment.setFilename(attachmentObj.optString("filename", null));
				attachment.setContentType(attachmentObj.optString("contentType", null));

				// As with duration, a missing size becomes 0.
				attachment.setSize(new Long(attachmentObj.optLong("size")));
				attachment.setChecksum(attachmentObj.optString("checksum", null));

				JSONArray array2 = attachmentObj.optJSONArray("attributes");
				if (array2 != null)
					readAttributes(attachment.getAttributes(), array2);

				array2 = attachmentObj.optJSONArray("links");
				if (array2 != null)
					readLinks(attachment.getLinks(), array2);

				message.getAttachments().addElement(attachment);
			}
		}
		
		array = msgObj.optJSONArray("attributes");
		if (array != null)
			readAttributes(message.getAttributes(), array);
		
		array = msgObj.optJSONArray("links");
		if (array != null)
			readLinks(message.getLinks(), array);
		
		return message;
	}

	/**
	 * Each count defaults to 0 through optInt. For example, {"sms":4} gives call 0, sms 4, mms 0,
	 * total 0. Total is read as given and not summed from the other counts.
	 */
	public static MessagesCounts messagesCountsFromJson(JSONObject msgObj) {
		MessagesCounts counts = new MessagesCounts();
		counts.setCall(new Integer(msgObj.optInt("call")));
		counts.setSms(new Integer(msgObj.optInt("sms")));
		counts.setMms(new Integer(msgObj.optInt("mms")));
		counts.setTotal(new Integer(msgObj.optInt("total")));
		return counts;
	}

	/**
	 * Granularity falls back to "" when absent. The rows are read with getJSONArray,
	 * getJSONObject, getInt and getLong, which throw JSONException when a key is absent or cannot
	 * be converted. So "sms", "mms" and "calls" must all be present, and every row needs period,
	 * count and bytes, or the whole call fails.
	 */
	public static MessagesStats messagesStatsFromJson( JSONObject statsObj) throws JSONException {
		MessagesStats stats = new MessagesStats();
		stats.setProperty("granularity", statsObj.optString("granularity"));

		JSONArray smsArray = statsObj.getJSONArray("sms");
		if (smsArray != null) {
			for (int i = 0; i < smsArray.length(); i++) {
				JSONObject o = smsArray.getJSONObject(i);
				Stat stat = new Stat();
				stat.setPeriod(new Integer(o.getInt("period")));
				stat.setCount(new Long(o.getLong("count")));
				stat.setBytes(new Long(o.getLong("bytes")));
				// Stats are appended under their category name in the order of the JSON array.
				stats.addStat("sms", stat);
			}
		}

		JSONArray mmsArray = statsObj.getJSONArray("mms");
		if (mmsArray != null) {
			for (int i = 0; i < mmsArray.length(); i++) {
				JSONObject o = mmsArray.getJSONObject(i);
				Stat stat = new Stat();
				stat.setPeriod(new Integer(o.getInt("period")));
				stat.setCount(new Long(o.getLong("count")));
				stat.setBytes(new Long(o.getLong("bytes")));
				stats.addStat("mms", stat);
			}
		}

		JSONArray callsArray = statsObj.getJSONArray("calls");
		if (callsArray != null){
			
		for (int i = 0; i < callsArray.length(); i++) {
			JSONObject o = callsArray.getJSONObject(i);
			Stat stat = new Stat();
			stat.setPeriod(new Integer(o.getInt("period")));
			stat.setCount(new Long(o.getLong("count")));
			stat.setBytes(new Long(o.getLong("bytes")));
			stats.addStat("calls", stat);
		    }
		 }

		return stats;
	}
	
	/**
	 * Appends to the caller's vector, so elements already in it are kept. A missing name or value
	 * becomes "" through optString.
	 */
	private static void readAttributes(Vector vector, JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject attributeObj = array.optJSONObject(i);
			Attribute a = new Attribute();
			a.setName(attributeObj.optString("name"));
			a.setValue(attributeObj.optString("value"));
			vector.addElement(a);
		}
	}
	
	/**
	 * Same pattern as readAttributes: missing rel or href becomes "", and links are appended after
	 * any existing ones.
	 */
	private static void readLinks(Vector vector, JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject linkObj = array.optJSONObject(i);
			Link link = new Link();
			link.setRel(linkObj.optString("rel"));
			link.setHref(linkObj.optString("href"));
			vector.addElement(link);
		}
	}
	
	/**
	 * Entries that are not objects are skipped. An "error" object and an id are mutually
	 * exclusive: for example, {"correlationId":"c1","status":"s","error":{"code":5}} gives error
	 * code 5 with message "" and no id. Without "error", the id is read, defaulting to "".
	 */
	public static ImportResults importResultsFromJson(JSONObject resultsObj) {
		ImportResults results = new ImportResults();
		JSONArray array = resultsObj.optJSONArray("importResults");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject msgObj = array.optJSONObject(i);
				if (msgObj != null) {
					ImportResult msgResult = new ImportResult();
					msgResult.setCorrelationId(msgObj.optString("correlationId"));
					msgResult.setStatus(msgObj.optString("status"));
					JSONObject errorObj = msgObj.optJSONObject("error");
					if (errorObj != null) {
						Error err = new Error();
						err.setCode(new Integer(errorObj.optInt("code")));
						err.setMessage(errorObj.optString("message"));
						msgResult.setError(err);
					} else {
						msgResult.setId(msgObj.optString("id"));
					}
					results.getImportResults().addElement(msgResult);
				}
			}
		}
		return results;
	}

	/**
	 * Returns an empty Errors, never null, when "errors" is absent. Non-object entries are skipped
	 * and a missing code becomes 0.
	 */
	public static Errors errorsFromJson(JSONObject respObj) {
		Errors errors = new Errors();;
		JSONArray array = respObj.optJSONArray("errors");
		if (array != null) {
			errors = new Errors();
			for (int i = 0; i < array.length(); i++) {	
				JSONObject errorObj = array.optJSONObject(i);
				if (errorObj != null) {
					Error err = new Error();
					// The Error is added before its fields are set. The vector holds the same
					// reference, so the setters that follow still show in the list.
					errors.getErrors().addElement(err);
					err.setCode(new Integer(errorObj.optInt("code")));
					err.setMessage(errorObj.optString("message"));
				}
			}
		}
		return errors;
	}
}
