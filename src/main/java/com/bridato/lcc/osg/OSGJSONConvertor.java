/*
 * Turns object-store replies into model objects: readString collects a response body as text, and
 * fromJSON maps the parsed JSON either to an Errors list, when an "errors" key is present, or to a
 * Content. All members are static and nothing is kept between calls.
 */
package com.bridato.lcc.osg;

import com.bridato.lcc.osg.model.Content;
import com.bridato.lcc.osg.model.Error;
import com.bridato.lcc.osg.model.Errors;
import com.bridato.lcc.osg.model.OSGObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the object store's JSON replies: a stored object ({"contentToken", "contentType", "size",
 * "checksum", "name"}, or the same under "content") and errors ({"errors":[{"code","message"}]}).
 */
final class OSGJSONConvertor {

    private OSGJSONConvertor() {
    }

    /**
     * The whole stream as UTF-8 text; the stream is left open.
     */
    static String readString(InputStream in) throws IOException {
        // Bytes are gathered and decoded once at the end, so a UTF-8 character split across two
        // reads still decodes whole; an empty stream gives "".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    static OSGObject fromJSON(JSONObject json) {
        // A reply carrying "errors" is never read as a Content, even if it also has content fields
        // beside it.
        if (json.has("errors")) {
            return errorsFromJSON(json);
        }
        // A "content" member that is missing or not an object falls back to the top level.
        JSONObject o = json.optJSONObject("content") != null ? json.optJSONObject("content") : json;
        Content content = new Content();
        content.setContentToken(o.optString("contentToken", null));
        content.setContentType(o.optString("contentType", null));
        // An absent size stays null rather than 0, while "size":2048 becomes Long 2048.
        content.setSize(o.has("size") ? Long.valueOf(o.optLong("size")) : null);
        content.setChecksum(o.optString("checksum", null));
        content.setName(o.optString("name", null));
        return content;
    }

    static Errors errorsFromJSON(JSONObject json) {
        Errors errors = new Errors();
        JSONArray array = json.optJSONArray("errors");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    Error error = new Error();
                    error.setCode(o.optString("code", null));
                    error.setMessage(o.optString("message", null));
                    errors.getErrors().addElement(error);
                }
            }
        }
        return errors;
    }
}
