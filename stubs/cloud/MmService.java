/*
 * Stand-in for the cloud's message store (mm, JSON, application/vnd.bridato.message-1.0+json),
 * part of CloudServer. Every call needs `Authorization: NWB token="…"` with a token the atp
 * service issued for the user of the path. Below /mm/user/{uid}/messages:
 *   POST                 {"messages":[…]} → {"importResults":[{correlationId, status, id|error}]};
 *                        a message without a type fails (code 4006), a repeated correlationId is
 *                        "duplicate"
 *   GET                  ?type=…&id=…&startDate=…&endDate=…&size=N&offset=K&sort=asc|desc →
 *                        {"messages":[…], "links":[{"rel":"next","href":…}]} newest first (desc) unless
 *                        asc; startDate and endDate bound the listing where it starts and ends in that
 *                        order (newest first, endDate is the oldest date)
 *   GET counts           {"call","sms","mms","total"}
 *   GET stats            ?granularity=day|month|year&period=N… (the messages of the last N days,
 *                        months or years, 0 all) → {"granularity", "sms":[{period,count,bytes}], "mms", "calls"}
 *   GET {id}             one message
 *   POST|DELETE purge    drops the user's messages (?id= limits it to those)
 * Errors answer {"errors":[{"code","message"}]}.
 */
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the token's user against the user in the path, then handles the request while holding the
 * lock on that user's message map. Calls for one user therefore run one at a time, while different
 * users never share a lock. Imported messages are stored as copies with a generated id added.
 * Listings, counts and statistics all take a message's date from sent, or else from received, and
 * its kind from its type.
 */
final class MmService {

    static final String TYPE = "application/vnd.bridato.message-1.0+json";

    private final CloudServer server;
    /** Messages of each user by id, in import order. */
    private final Map<String, Map<String, JsonObject>> store = new ConcurrentHashMap<>();

    MmService(CloudServer server) {
        this.server = server;
    }

    void handle(Exchange ex) throws IOException {
        String lcid = server.authorizedLcid(ex);
        if (lcid == null) {
            error(ex, 401, 401, "missing or unknown token");
            return;
        }
        List<String> seg = ex.segments;
        if (seg.size() < 4 || !"user".equals(seg.get(1)) || !"messages".equals(seg.get(3))) {
            error(ex, 404, 404, "no such resource");
            return;
        }
        if (!lcid.equals(seg.get(2))) {
            error(ex, 403, 403, "token is not for user " + seg.get(2));
            return;
        }
        Map<String, JsonObject> mine = store.computeIfAbsent(lcid, k -> new LinkedHashMap<>());
        String sub = seg.size() > 4 ? seg.get(4) : null;
        synchronized (mine) {
            if (sub == null) {
                if ("POST".equals(ex.method)) {
                    importMessages(ex, mine);
                } else if ("GET".equals(ex.method)) {
                    list(ex, lcid, mine);
                } else {
                    error(ex, 405, 405, ex.method);
                }
            } else if ("counts".equals(sub)) {
                counts(ex, mine);
            } else if ("stats".equals(sub)) {
                stats(ex, mine);
            } else if ("purge".equals(sub)) {
                List<String> ids = ex.params("id");
                mine.keySet().removeIf(id -> ids.isEmpty() || ids.contains(id));
                ex.sendEmpty(204);
            } else {
                JsonObject m = mine.get(sub);
                if (m == null) {
                    error(ex, 404, 404, "no message " + sub);
                } else if ("DELETE".equals(ex.method)) {
                    mine.remove(sub);
                    ex.sendEmpty(204);
                } else {
                    ex.sendText(200, TYPE, m.toString());
                }
            }
        }
    }

    private void importMessages(Exchange ex, Map<String, JsonObject> mine) throws IOException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(ex.bodyText());
        } catch (RuntimeException e) {
            error(ex, 400, 400, "body is no JSON");
            return;
        }
        if (!parsed.isJsonObject()) {
            error(ex, 400, 400, "body is no JSON object");
            return;
        }
        JsonArray in = parsed.getAsJsonObject().getAsJsonArray("messages");
        JsonArray results = new JsonArray();
        if (in != null) {
            for (JsonElement e : in) {
                if (!e.isJsonObject()) {
                    continue;
                }
                JsonObject m = e.getAsJsonObject();
                JsonObject r = new JsonObject();
                String correlationId = str(m, "correlationId");
                if (correlationId != null) {
                    r.addProperty("correlationId", correlationId);
                }
                JsonObject dup = null;
                for (JsonObject old : mine.values()) {
                    if (correlationId != null && correlationId.equals(str(old, "correlationId"))) {
                        dup = old;
                    }
                }
                if (str(m, "type") == null) {
                    r.addProperty("status", "failed");
                    JsonObject err = new JsonObject();
                    err.addProperty("code", 4006);
                    err.addProperty("message", "message type missing");
                    r.add("error", err);
                } else if (dup != null) {
                    r.addProperty("status", "duplicate");
                    r.addProperty("id", str(dup, "id"));
                } else {
                    JsonObject stored = m.deepCopy();
                    String id = server.newId(10);
                    stored.addProperty("id", id);
                    mine.put(id, stored);
                    r.addProperty("status", "created");
                    r.addProperty("id", id);
                }
                results.add(r);
            }
        }
        JsonObject out = new JsonObject();
        out.add("importResults", results);
        ex.sendText(200, TYPE, out.toString());
    }

    private void list(Exchange ex, String lcid, Map<String, JsonObject> mine) throws IOException {
        List<String> types = ex.params("type");
        List<String> ids = ex.params("id");
        String startDate = ex.param("startDate");
        String endDate = ex.param("endDate");
        Date start = startDate == null ? null : parseDate(startDate);
        Date end = endDate == null ? null : parseDate(endDate);
        if (startDate != null && start == null || endDate != null && end == null) {
            error(ex, 400, 400, "bad startDate or endDate");
            return;
        }
        // startDate and endDate are where the listing starts and ends in its order: newest first
        // (desc, the default), the end is the oldest date (a restore since a date sends it as endDate)
        String sort = ex.param("sort");
        boolean asc = "asc".equalsIgnoreCase(sort);
        Date oldest = asc ? start : end;
        Date newest = asc ? end : start;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject m : mine.values()) {
            if (!types.isEmpty() && !types.contains(str(m, "type"))) {
                continue;
            }
            if (!ids.isEmpty() && !ids.contains(str(m, "id"))) {
                continue;
            }
            Date d = dateOf(m);
            if (newest != null && d != null && d.after(newest) || oldest != null && d != null && d.before(oldest)) {
                continue;
            }
            hits.add(m);
        }
        Comparator<JsonObject> byDate = Comparator.comparing(m -> {
            Date d = dateOf(m);
            return d == null ? new Date(0) : d;
        });
        hits.sort(asc ? byDate : byDate.reversed());
        int offset = intParam(ex, "offset", 0);
        int size = intParam(ex, "size", hits.size());
        if (size <= 0) {
            size = Math.max(1, hits.size());
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + size); i++) {
            page.add(hits.get(i));
        }
        JsonObject out = new JsonObject();
        out.add("messages", page);
        JsonArray links = new JsonArray();
        if (offset + size < hits.size()) {
            StringBuilder next = new StringBuilder(server.baseUrl() + "/mm/user/" + lcid + "/messages?offset="
                    + (offset + size) + "&size=" + size);
            for (String t : types) {
                next.append("&type=").append(URLEncoder.encode(t, "UTF-8"));
            }
            if (startDate != null) {
                next.append("&startDate=").append(URLEncoder.encode(startDate, "UTF-8"));
            }
            if (endDate != null) {
                next.append("&endDate=").append(URLEncoder.encode(endDate, "UTF-8"));
            }
            if (sort != null) {
                next.append("&sort=").append(URLEncoder.encode(sort, "UTF-8"));
            }
            JsonObject link = new JsonObject();
            link.addProperty("rel", "next");
            link.addProperty("href", next.toString());
            links.add(link);
        }
        out.add("links", links);
        ex.sendText(200, TYPE, out.toString());
    }

    private void counts(Exchange ex, Map<String, JsonObject> mine) throws IOException {
        int call = 0;
        int sms = 0;
        int mms = 0;
        for (JsonObject m : mine.values()) {
            String t = kind(m);
            if ("calls".equals(t)) {
                call++;
            } else if ("sms".equals(t)) {
                sms++;
            } else if ("mms".equals(t)) {
                mms++;
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("call", call);
        out.addProperty("sms", sms);
        out.addProperty("mms", mms);
        out.addProperty("total", call + sms + mms);
        ex.sendText(200, TYPE, out.toString());
    }

    private void stats(Exchange ex, Map<String, JsonObject> mine) throws IOException {
        String granularity = ex.param("granularity");
        if (granularity == null) {
            granularity = "day";
        }
        int unit;
        switch (granularity) {
            case "day": unit = Calendar.DAY_OF_YEAR; break;
            case "month": unit = Calendar.MONTH; break;
            case "year": unit = Calendar.YEAR; break;
            default:
                error(ex, 400, 400, "bad granularity " + granularity);
                return;
        }
        List<String> periods = ex.params("period");
        if (periods.isEmpty()) {
            error(ex, 400, 400, "period missing");
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("granularity", granularity);
        for (String kind : new String[] {"sms", "mms", "calls"}) {
            JsonArray a = new JsonArray();
            for (String p : periods) {
                if (!p.matches("\\d{1,6}")) {
                    error(ex, 400, 400, "bad period " + p + " for " + granularity);
                    return;
                }
                // the last N units, today's included (0: all messages)
                int n = Integer.parseInt(p);
                Calendar from = Calendar.getInstance();
                from.add(unit, -(n - 1));
                from.set(Calendar.HOUR_OF_DAY, 0);
                from.set(Calendar.MINUTE, 0);
                from.set(Calendar.SECOND, 0);
                from.set(Calendar.MILLISECOND, 0);
                long count = 0;
                long bytes = 0;
                for (JsonObject m : mine.values()) {
                    Date d = dateOf(m);
                    if (kind.equals(kind(m)) && (n == 0 || d != null && !d.before(from.getTime()))) {
                        count++;
                        bytes += bytesOf(m);
                    }
                }
                JsonObject s = new JsonObject();
                s.addProperty("period", n);
                s.addProperty("count", count);
                s.addProperty("bytes", bytes);
                a.add(s);
            }
            out.add(kind, a);
        }
        ex.sendText(200, TYPE, out.toString());
    }

    /** "sms", "mms" or "calls" for a message's type. */
    private static String kind(JsonObject m) {
        String t = str(m, "type");
        if (t == null) {
            return null;
        }
        t = t.toLowerCase();
        return t.startsWith("call") ? "calls" : t;
    }

    private static long bytesOf(JsonObject m) {
        long n = 0;
        String body = str(m, "body");
        if (body != null) {
            n += body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        }
        JsonArray att = m.has("attachments") && m.get("attachments").isJsonArray() ? m.getAsJsonArray("attachments") : null;
        if (att != null) {
            for (JsonElement a : att) {
                if (a.isJsonObject() && a.getAsJsonObject().has("size")) {
                    n += a.getAsJsonObject().get("size").getAsLong();
                }
            }
        }
        return n;
    }

    private static Date dateOf(JsonObject m) {
        String s = str(m, "sent");
        if (s == null) {
            s = str(m, "received");
        }
        return s == null ? null : parseDate(s);
    }

    static Date parseDate(String text) {
        // A '+' of a zone offset left unescaped in a query reads back as a space.
        String s = text.trim().replace(' ', '+');
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int intParam(Exchange ex, String name, int dflt) throws IOException {
        String v = ex.param(name);
        try {
            return v == null ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static void error(Exchange ex, int status, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", a);
        ex.sendText(status, TYPE, o.toString());
    }
}
