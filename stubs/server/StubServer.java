// Stand-in for the PHP ERP backend that classes.Config.loadDataFromPhp talks to (README, "Backend
// stand-in"): one in-memory record store seeded from stubs/seed.json, serving POST login and
// mastercreate|masterfetch|masterupdate|masterdelete|masterpost?type=T with a JSON params body.
// Every reply is computed from the stored records. seed.json's "aliases", "keys", "numbered",
// "views", "defaults", "upsert", "sets", "copies", "spawns", "params", "replies", "ranges", "deletes",
// "quiet" and "echo" say, as data, how type names, keys, numbers and fields work.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    private static final int DEPTH = 3;
    private static final Pattern LINK = Pattern.compile("(\\w+)>([\\w+]+)\\.(\\w+)(?:\\.(\\w+))?(?:\\|(\\w+))?");
    private static final Pattern MANY = Pattern.compile("(\\w+)>>(\\w+)\\.(\\w+)");
    private final JsonObject conf;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final HttpServer http;
    private long nextId = 1;

    private StubServer(int port) throws IOException {
        conf = JsonParser.parseString(Files.readString(Path.of("stubs", "seed.json"))).getAsJsonObject();
        for (Map.Entry<String, JsonElement> t : conf.getAsJsonObject("tables").entrySet()) {
            for (JsonElement r : t.getValue().getAsJsonArray()) {
                rows(t.getKey()).add(r.getAsJsonObject());
                try {
                    nextId = Math.max(nextId, r.getAsJsonObject().get("id").getAsLong() + 1);
                } catch (RuntimeException noNumericId) {
                }
            }
        }
        tables.values().forEach(rows -> rows.forEach(r -> {
            if (!r.has("id")) {
                r.addProperty("id", nextId++);
            }
        }));
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the stand-in on the port (0 picks a free one), reading stubs/seed.json from the working directory. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.getInteger("port", 8088);
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        System.out.println("Backend stand-in listening on port " + start(port).port());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            JsonElement parsed = body.isBlank() ? null : JsonParser.parseString(body);
            JsonObject params = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            String type = "", query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                String k = URLDecoder.decode(kv[0], UTF_8), v = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
                if (k.equals("type")) {
                    type = v;
                } else {
                    params.addProperty(k, v);
                }
            }
            String verb = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            synchronized (this) {
                reply = answer(verb, type, params);
            }
            if (conf.has("quiet") && conf.getAsJsonArray("quiet").toString().contains('"' + verb + "?type=" + type.toLowerCase() + '"')) {
                JsonObject r = JsonParser.parseString(reply).getAsJsonObject();
                r.addProperty("overLoad1", "");
                reply = r.toString();
            }
        } catch (RuntimeException e) {
            reply = write(false, "The stand-in could not handle the request: " + e, null);
        }
        byte[] out = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String verb, String type, JsonObject p) {
        String t = type.toLowerCase();
        String table = conf.getAsJsonObject("aliases").has(t) ? conf.getAsJsonObject("aliases").get(t).getAsString() : t;
        if (rule("params", t) != null && !verb.equals("masterfetch")) {
            rule("params", t).entrySet().stream().filter(e -> p.has(e.getKey()) && !p.has(e.getValue().getAsString()))
                    .forEach(e -> p.add(e.getValue().getAsString(), p.get(e.getKey())));
        }
        String shape = conf.has("replies") && conf.getAsJsonObject("replies").has(t) ? conf.getAsJsonObject("replies").get(t).getAsString() : null;
        switch (verb) {
            case "login":
                return login(p);
            case "masterfetch":
                return t.equals("dashboard") ? dashboard().toString() : t.equals("pricing_group_entries") ? groupPrices().toString() : shape != null ? reshape(fetch(table, p), shape) : fetch(table, p).toString();
            case "mastercreate": {
                String r = rule("copies", t) != null ? copy(table, rule("copies", t), p) : create(table, p);
                JsonObject o = JsonParser.parseString(r).getAsJsonObject(), num = rule("numbered", table);
                if (num != null && conf.has("echo") && conf.getAsJsonArray("echo").toString().contains('"' + t + '"')) {
                    rows(table).stream().filter(x -> same(o.get("overLoad1"), x.get(num.get("field").getAsString()))).findFirst()
                            .ifPresent(x -> o.addProperty("overLoad2", view(table, x, 0).toString()));
                }
                return o.toString();
            }
            case "masterupdate":
            case "masterdelete":
            case "masterpost":
                return change(verb, t, table, p);
            default:
                return write(false, "Unknown endpoint " + verb, null);
        }
    }

    private String login(JsonObject p) {
        String name = text(p.get("userName")), password = text(p.get("password"));
        for (JsonObject u : rows("user")) {
            if (!name.isEmpty() && text(u.get("userName")).equalsIgnoreCase(name) && text(u.get("password")).equals(password)) {
                JsonObject v = view("user", u, 0);
                v.addProperty("loginStatus", true);
                v.addProperty("loginMessage", "Welcome " + text(u.get("fullName")));
                return v.toString();
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("loginStatus", false);
        r.addProperty("loginMessage", "Wrong user name or password");
        return r.toString();
    }

    /** The records whose fields equal the params they carry; an empty or nested param filters nothing. */
    private JsonArray fetch(String table, JsonObject p) {
        JsonArray out = new JsonArray();
        JsonObject ranges = rule("ranges", table);
        JsonObject spec = rule("views", table);
        Map<String, String> sources = new HashMap<>();
        for (String key : p.keySet()) {
            Matcher link = LINK.matcher(spec != null && spec.has(key) ? spec.get(key).getAsString() : "");
            if (link.matches() && link.group(4) == null) {
                sources.put(key, link.group(1));
            }
        }
        for (JsonObject r : rows(table)) {
            JsonObject v = view(table, r, 0);
            boolean match = true;
            for (Map.Entry<String, JsonElement> e : p.entrySet()) {
                String source = sources.get(e.getKey());
                JsonElement want = e.getValue(), have = r.has(e.getKey()) ? r.get(e.getKey()) : source != null ? r.get(source) : v.get(e.getKey());
                String bound = ranges != null && ranges.has(e.getKey()) ? ranges.get(e.getKey()).getAsString() : null;
                if (bound != null) {
                    String given = text(want), day = text(v.get(bound.substring(2)));
                    day = day.substring(0, Math.min(day.length(), given.length()));
                    match &= given.isEmpty() || day.isEmpty() || (bound.startsWith(">") ? day.compareTo(given) >= 0 : day.compareTo(given) <= 0);
                } else if (want.isJsonPrimitive() && !want.getAsString().isEmpty() && have != null && !have.isJsonObject() && !have.isJsonArray()) {
                    match &= same(want, have);
                }
            }
            if (match) {
                out.add(v);
            }
        }
        return out;
    }

    /** seed.json "replies": "object" gives the first record alone ({} if none); a field name gives the array of that field's values ("-field": newest first). */
    private static String reshape(JsonArray rows, String shape) {
        if (shape.equals("object")) {
            return rows.isEmpty() ? "{}" : rows.get(0).toString();
        }
        JsonArray out = new JsonArray();
        for (int i = 0; i < rows.size(); i++) {
            out.add(rows.get(shape.startsWith("-") ? rows.size() - 1 - i : i).getAsJsonObject().get(shape.replaceFirst("^-", "")));
        }
        return out.toString();
    }

    private String create(String table, JsonObject p) {
        JsonObject num = rule("numbered", table);
        String no = null;
        if (num != null) {
            String field = num.get("field").getAsString();
            no = text(p.get(field));
            if (no.isEmpty() || no.equals("0")) {
                no = nextNumber(num.get("series"));
                if (no == null) {
                    return write(false, "No number series " + num.get("series") + " for " + table, null);
                }
                p.addProperty(field, no);
            }
        }
        List<JsonObject> existing = new ArrayList<>();
        for (JsonObject r : rows(table)) {
            if (num != null ? same(p.get(num.get("field").getAsString()), r.get(num.get("field").getAsString())) : same(p.get("id"), r.get("id"))) {
                existing.add(r);
            }
        }
        if (!existing.isEmpty()) {
            existing.forEach(r -> p.entrySet().forEach(e -> r.add(e.getKey(), e.getValue())));
            split(table, existing.get(0));
            return write(true, "Record updated", reply(num, table, existing.get(0), no));
        }
        JsonObject rec = p.deepCopy();
        JsonObject defaults = rule("defaults", table);
        if (defaults != null) {
            defaults.entrySet().stream().filter(d -> text(rec.get(d.getKey())).isEmpty()).forEach(d -> rec.add(d.getKey(), d.getValue().deepCopy()));
        }
        fill(table, rec);
        if (num == null || !num.get("field").getAsString().equals("id")) {
            rec.addProperty("id", nextId++);
        }
        rows(table).add(rec);
        split(table, rec);
        JsonObject spawn = rule("spawns", table);
        for (JsonObject r : spawn == null ? List.<JsonObject>of() : new ArrayList<>(rows(spawn.get("from").getAsString()))) {
            if (spawn.getAsJsonObject("match").entrySet().stream().allMatch(m -> same(r.get(m.getKey()), rec.get(m.getValue().getAsString())))) {
                JsonObject c = r.deepCopy();
                spawn.getAsJsonObject("set").entrySet().forEach(e -> c.add(e.getKey(), rec.has(e.getValue().getAsString()) ? rec.get(e.getValue().getAsString()) : e.getValue()));
                c.addProperty("id", nextId++);
                rows(spawn.get("into").getAsString()).add(c);
            }
        }
        return write(true, "Record saved", reply(num, table, rec, no));
    }

    /** seed.json "fills": the new record's empty "set" fields taken from the first "from" record that one of its "match" fields names. */
    private void fill(String table, JsonObject rec) {
        JsonObject rule = rule("fills", table);
        if (rule == null) {
            return;
        }
        for (JsonObject r : rows(rule.get("from").getAsString())) {
            if (rule.getAsJsonObject("match").entrySet().stream().anyMatch(m -> !text(rec.get(m.getKey())).isEmpty() && same(rec.get(m.getKey()), r.get(m.getValue().getAsString())))) {
                rule.getAsJsonObject("set").entrySet().stream().filter(e -> text(rec.get(e.getKey())).isEmpty() && r.has(e.getValue().getAsString()))
                        .forEach(e -> rec.add(e.getKey(), r.get(e.getValue().getAsString())));
                return;
            }
        }
    }

    /** seed.json "splits": the JSON list that a record carries in "field" is stored as the rows of "into", with "key" set to the record's number. */
    private void split(String table, JsonObject rec) {
        JsonObject rule = rule("splits", table);
        if (rule == null || text(rec.get(rule.get("field").getAsString())).isEmpty()) {
            return;
        }
        String key = rule.get("key").getAsString();
        JsonElement no = rec.get(rule("numbered", table).get("field").getAsString());
        List<JsonObject> into = rows(rule.get("into").getAsString());
        into.removeIf(r -> same(r.get(key), no));
        for (JsonElement line : JsonParser.parseString(text(rec.get(rule.get("field").getAsString()))).getAsJsonArray()) {
            JsonObject c = line.getAsJsonObject();
            c.add(key, no);
            c.addProperty("id", nextId++);
            into.add(c);
        }
    }

    /** seed.json "copies": a create that copies the record whose number the "from" param names, with its "lines" rows, sets fields ("set": a param name or a value) and marks the source ("mark"). */
    private String copy(String table, JsonObject rule, JsonObject p) {
        String field = rule("numbered", table).get("field").getAsString();
        JsonObject src = rows(table).stream().filter(r -> same(p.get(rule.get("from").getAsString()), r.get(field))).findFirst().orElse(null);
        if (src == null) {
            return write(false, "No " + table + " record matches " + text(p.get(rule.get("from").getAsString())), null);
        }
        JsonObject rec = src.deepCopy();
        rec.remove("id");
        rec.remove(field);
        rule.getAsJsonObject("set").entrySet().forEach(e -> rec.add(e.getKey(), p.has(e.getValue().getAsString()) ? p.get(e.getValue().getAsString()) : e.getValue()));
        String reply = create(table, rec);
        rule.getAsJsonObject("mark").entrySet().forEach(e -> src.add(e.getKey(), e.getValue()));
        for (Map.Entry<String, JsonElement> child : rule.getAsJsonObject("lines").entrySet()) {
            String key = child.getValue().getAsString();
            for (JsonObject line : new ArrayList<>(rows(child.getKey()))) {
                if (same(line.get(key), src.get(field))) {
                    JsonObject c = line.deepCopy();
                    c.add(key, rec.get(field));
                    c.addProperty("id", nextId++);
                    rows(child.getKey()).add(c);
                }
            }
        }
        return reply;
    }

    private String change(String verb, String type, String table, JsonObject p) {
        List<JsonObject> rows = rows(table), hit = new ArrayList<>();
        List<JsonObject> views = new ArrayList<>();
        rows.forEach(r -> views.add(view(table, r, DEPTH)));
        List<String> keys = new ArrayList<>();
        for (JsonElement k : conf.getAsJsonArray("keys")) {
            String key = k.getAsString();
            if (!text(p.get(key)).isEmpty() && p.get(key).isJsonPrimitive() && views.stream().anyMatch(v -> v.has(key))) {
                keys.add(key);
            }
        }
        JsonObject spec = rule("views", table);
        keys.stream().filter(k -> k.equals("id") || spec != null && spec.has(k) && spec.get(k).getAsString().equals("id")).findFirst()
                .ifPresent(own -> keys.removeIf(k -> !k.equals(own)));
        for (int i = 0; i < rows.size() && !keys.isEmpty(); i++) {
            JsonObject v = views.get(i);
            if (keys.stream().allMatch(key -> same(p.get(key), v.get(key)))) {
                hit.add(rows.get(i));
            }
        }
        if (hit.isEmpty()) {
            if (verb.equals("masterupdate") && conf.getAsJsonArray("upsert").toString().contains('"' + table + '"')) {
                return create(table, p);
            }
            StringBuilder given = new StringBuilder();
            keys.forEach(key -> given.append(' ').append(key).append('=').append(text(p.get(key))));
            return write(false, "No " + table + " record matches" + (keys.isEmpty() ? " (no key given)" : given), null);
        }
        String message;
        JsonObject set = rule("sets", type) != null ? rule("sets", type) : new JsonObject();
        JsonObject when = set.has("when") ? set.getAsJsonObject("when") : new JsonObject();
        JsonObject del = rule("deletes", type);
        if (verb.equals("masterdelete") || del != null && del.entrySet().stream().allMatch(e -> same(e.getValue(), p.get(e.getKey())))) {
            rows.removeIf(r -> hit.stream().anyMatch(h -> h == r));
            message = "Deleted " + hit.size() + " record(s)";
        } else if (verb.equals("masterupdate")) {
            hit.forEach(r -> p.entrySet().forEach(e -> r.add(e.getKey(), e.getValue())));
            message = "Updated " + hit.size() + " record(s)";
        } else {
            String status = type.contains("reverse") ? "Reversed" : type.contains("void") ? "Voided" : "Posted";
            if (hit.stream().allMatch(r -> text(r.get("status")).equals(status) && (!when.entrySet().stream().allMatch(w -> same(w.getValue(), r.get(w.getKey())))
                    || set.entrySet().stream().allMatch(e -> e.getKey().equals("when") || same(e.getValue(), r.get(e.getKey())))))) {
                return write(false, "Already " + status.toLowerCase(), null);
            }
            hit.forEach(r -> {
                r.addProperty("status", status);
                r.addProperty(status.equals("Posted") ? "posted" : "reversed", true);
            });
            message = status + " " + hit.size() + " record(s)";
        }
        if (!verb.equals("masterdelete")) {
            hit.stream().filter(r -> when.entrySet().stream().allMatch(w -> same(w.getValue(), r.get(w.getKey()))))
                    .forEach(r -> set.entrySet().stream().filter(e -> !e.getKey().equals("when")).forEach(e -> r.add(e.getKey(), e.getValue().deepCopy())));
        }
        JsonObject num = rule("numbered", table);
        return write(true, message, reply(num, table, hit.get(0), num == null ? null : text(hit.get(0).get(num.get("field").getAsString()))));
    }

    /** The stored record as callers read it: seed.json's "views" add copied fields and linked records. */
    private JsonObject view(String table, JsonObject rec, int depth) {
        JsonObject v = rec.deepCopy();
        v.remove("password");
        JsonObject spec = rule("views", table);
        for (Map.Entry<String, JsonElement> e : spec == null ? new JsonObject().entrySet() : spec.entrySet()) {
            String out = e.getKey(), expr = e.getValue().getAsString();
            Matcher link = LINK.matcher(expr), many = MANY.matcher(expr);
            if (many.matches()) {
                JsonArray list = new JsonArray();
                for (JsonObject r : depth == 0 ? rows(many.group(2)) : List.<JsonObject>of()) {
                    JsonObject w = view(many.group(2), r, 0);
                    if (same(rec.get(many.group(1)), r.has(many.group(3)) ? r.get(many.group(3)) : w.get(many.group(3)))) {
                        list.add(w);
                    }
                }
                v.addProperty(out, list.toString());
            } else if (expr.endsWith("?bool")) {
                JsonElement s = rec.get(expr.substring(0, expr.length() - 5));
                if (s != null && s.isJsonPrimitive()) {
                    v.addProperty(out, same(s, JsonParser.parseString("true")));
                }
            } else if (link.matches()) {
                JsonElement s = rec.get(link.group(1));
                if (s != null && s.isJsonObject()) {
                    continue;
                }
                JsonElement hit = null;
                for (String t : link.group(2).split("\\+")) {
                    for (JsonObject r : hit == null && depth < DEPTH && s != null ? rows(t) : List.<JsonObject>of()) {
                        if (same(s, view(t, r, DEPTH).get(link.group(3)))) {
                            hit = link.group(4) == null ? view(t, r, depth + 1) : r.get(link.group(4));
                            break;
                        }
                    }
                }
                if (hit != null || link.group(5) != null) {
                    v.add(out, hit != null ? hit.deepCopy() : JsonParser.parseString(link.group(5)));
                } else if (v.has(out) && !v.get(out).isJsonObject()) {
                    v.remove(out);
                }
            } else if (!rec.has(out) && rec.has(expr)) {
                v.add(out, rec.get(expr));
            }
        }
        return v;
    }

    /** The sales dashboard's figures, counted from the stored customers, items, vendors, sales and receipts. */
    private JsonObject dashboard() {
        JsonObject d = new JsonObject();
        d.addProperty("noOfCustomers", String.valueOf(rows("customer").size()));
        d.addProperty("customerBalances", String.format("%.2f", sum("customer", "balance", null)));
        d.addProperty("availableInventory", String.format("%.2f", sum("item", "available", null)));
        d.addProperty("inventoryValue", String.format("%.2f", sum("item", "available", "buyingPrice")));
        d.addProperty("supplierBalances", String.format("%.2f", sum("vendor", "balance", null)));
        groups(d, "customer", "gender", "allGenders", "genderValues");
        groups(d, "customer", "region", "allRegionsJson", "regionValues");
        groups(d, "item", "postingGroup", "allCategoriesJson", "categoriesValues");
        Map<String, int[]> days = new TreeMap<>();
        rows("salesheader").forEach(r -> days.computeIfAbsent(text(r.get("date")), k -> new int[2])[0]++);
        rows("customerreceipt").forEach(r -> days.computeIfAbsent(text(r.get("paymentDate")), k -> new int[2])[1]++);
        days.remove("");
        JsonArray dates = new JsonArray(), sales = new JsonArray(), receipts = new JsonArray();
        days.forEach((day, n) -> {
            dates.add(day);
            sales.add(String.valueOf(n[0]));
            receipts.add(String.valueOf(n[1]));
        });
        d.addProperty("allDatesJson", dates.toString());
        d.addProperty("invoices", sales.toString());
        d.addProperty("mpesaTransactions", receipts.toString());
        return d;
    }

    /** The point of sale's group prices: one object keyed item code + "group" + pricing group id, from the stored product prices (the newest wins). */
    private JsonArray groupPrices() {
        JsonObject prices = new JsonObject();
        rows("product_price").forEach(r -> prices.add(text(r.get("itemCode")) + "group" + text(r.get("pricingGroup")), r.get("sellingPrice")));
        JsonArray out = new JsonArray();
        out.add(prices);
        return out;
    }

    private double sum(String table, String field, String factor) {
        double total = 0;
        for (JsonObject r : rows(table)) {
            total += number(r.get(field)) * (factor == null ? 1 : number(r.get(factor)));
        }
        return total;
    }

    private void groups(JsonObject d, String table, String field, String labelsKey, String valuesKey) {
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject r : rows(table)) {
            JsonElement g = view(table, r, 0).get(field);
            String label = g != null && g.isJsonObject() ? text(g.getAsJsonObject().get("name")) : text(g);
            counts.merge(label.isEmpty() ? "Unspecified" : label, 1, Integer::sum);
        }
        JsonArray labels = new JsonArray(), values = new JsonArray();
        counts.forEach((label, n) -> {
            labels.add(label);
            values.add(String.valueOf(n));
        });
        d.addProperty(labelsKey, labels.toString());
        d.addProperty(valuesKey, values.toString());
    }

    /** The next number of a series: the trailing digits of lastUsed plus one, at the same width. */
    private String nextNumber(JsonElement series) {
        for (JsonObject s : rows("numberseries")) {
            if (same(series, s.get("code"))) {
                String last = text(s.get("lastUsed"));
                Matcher m = Pattern.compile("\\d*$").matcher(last);
                m.find();
                String digits = m.group();
                String next = last.substring(0, m.start())
                        + (digits.isEmpty() ? "1" : String.format("%0" + digits.length() + "d", Long.parseLong(digits) + 1));
                s.addProperty("lastUsed", next);
                return next;
            }
        }
        return null;
    }

    private String reply(JsonObject num, String table, JsonObject rec, String no) {
        if (num != null && num.has("reply")) {
            return view(table, rec, 0).toString();
        }
        return no != null ? no : text(rec.get("id"));
    }

    /** seed.json's entry for key under the rule name, null where it has none. */
    private JsonObject rule(String name, String key) {
        return conf.has(name) && conf.getAsJsonObject(name).has(key) ? conf.getAsJsonObject(name).getAsJsonObject(key) : null;
    }

    private List<JsonObject> rows(String table) {
        return tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<>());
    }

    private static String write(boolean status, String message, String overLoad1) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        r.addProperty("overLoad1", overLoad1);
        return r.toString();
    }

    private static String text(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static double number(JsonElement e) {
        try {
            return Double.parseDouble(text(e).replace(",", ""));
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    /** Loose equality: "1" matches 1, 1.0 and true; text compares without case, as MySQL does. */
    private static boolean same(JsonElement a, JsonElement b) {
        if (a == null || b == null || !a.isJsonPrimitive() || !b.isJsonPrimitive()) {
            return false;
        }
        String x = text(a).toLowerCase(), y = text(b).toLowerCase();
        x = x.equals("true") ? "1" : x.equals("false") ? "0" : x;
        y = y.equals("true") ? "1" : y.equals("false") ? "0" : y;
        if (x.equals(y)) {
            return true;
        }
        try {
            return Double.parseDouble(x) == Double.parseDouble(y);
        } catch (NumberFormatException notNumbers) {
            return false;
        }
    }
}
