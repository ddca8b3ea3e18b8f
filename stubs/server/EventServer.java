/*
 * Stand-in for the app's event server (ROOT_DOMAIN and the user-profile, iCal, time and
 * image-upload services), for test and development runs on this machine only. It listens on
 * 127.0.0.1 and does the work the app's requests ask for:
 *
 *   POST /web/api.php                 interface=project&action=get_manifest_data_version: the data
 *                                     version of the served manifest.xml, as ResponseXml with a JSON
 *                                     array in <data>; action=get_events_by_parent_confid|
 *                                     get_event_by_code|get_event_by_confid (searchterm): the events
 *                                     held that match (the served event, told by its defines_0.xml)
 *   GET|POST /doc/clients/ORG/EVENT/… the sample event's files from the data folder
 *                                     (data/ and data/data_proof/ map to the folder itself; other
 *                                     paths, e.g. event_static_images/, also to the folder beside it)
 *   POST ANY?webapi=true              user profile: action=login|sync (multipart, with the
 *                                     "userprofile" XML part), register, delete_attendee
 *   POST /attendee/index.php          logged-in pages (subpage=profile|editprofile|settings|credits|certificates);
 *                                     credits&id=SESSION claims that session's credit, and both list the
 *                                     credits recorded for the user (claimed there or synced as agenda credit)
 *   POST /web/page.php                page=favorites|contact: the exported favourites or contact cards as a page
 *   POST /ics/download.php            the account's calendar (username/password fields)
 *   POST /ics/upload.php              stores the "ics" part as the account's calendar
 *   GET  /time.php                    the current time in whole seconds
 *   POST /3/image                     photo upload in the Imgur API's form; GET /uploads/NAME serves it
 *
 * Accounts are kept in memory: made by registration or given with --account.
 *
 * Run:  java stubs/server/EventServer.java [--port 8765] [--data src/main/assets/data]
 *            [--account user:password[:first:last]]... [--uploads DIR]
 * (or -Dnorbera.server.port=N). Settings for the app: ROOT_DOMAIN=http://127.0.0.1:8765/,
 * EP_USERPROFILE_URL=http://127.0.0.1:8765/web/userprofile.php (any path with ?webapi=true),
 * EP_ICS_DOWNLOAD_URL=http://127.0.0.1:8765/ics/download.php,
 * EP_ICS_UPLOAD_URL=http://127.0.0.1:8765/ics/upload.php,
 * EP_IMGUR_UPLOAD_URL=http://127.0.0.1:8765/3/image, and the JVM property
 * norbera.time.url=http://127.0.0.1:8765/time.php.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventServer {

    static final String APP_VERSION = "9.3.8";
    static final String QUERY_RATE = "300";
    static final String SYNC_RATE = "60";

    static Path dataDir;
    static Path uploadDir;

    static class Account {
        String id, user, pass, first, last;
        String ics = null;
    }

    static class Item {
        String confid, user, perm, table, type, tid, idx, ts, oper, val;
        long stamp;
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();   // by lower-case username
    static final List<Item> items = new ArrayList<>();
    static int nextUserId = 1001;
    static long clock = 0;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("norbera.server.port", "8765"));
        String data = "src/main/assets/data";
        String uploads = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--data") && i + 1 < args.length) {
                data = args[++i];
            } else if (a.equals("--uploads") && i + 1 < args.length) {
                uploads = args[++i];
            } else if (a.equals("--account") && i + 1 < args.length) {
                String[] f = args[++i].split(":", -1);
                if (f.length < 2) {
                    throw new IllegalArgumentException("--account user:password[:first:last]");
                }
                newAccount("", f[0], f[1], f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : "");
            } else {
                throw new IllegalArgumentException("Unknown argument " + a);
            }
        }
        dataDir = Paths.get(data).toAbsolutePath().normalize();
        uploadDir = (uploads != null) ? Paths.get(uploads) : Files.createTempDirectory("eventserver-uploads");
        Files.createDirectories(uploadDir);
        uploadDir = uploadDir.toAbsolutePath().normalize();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", EventServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("EventServer on http://127.0.0.1:" + port + "/ serving " + dataDir + ", uploads in " + uploadDir);
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
            Request req = new Request(ex, query);
            if ("true".equals(query.get("webapi"))) {
                userProfileApi(req);
            } else if (path.equals("/web/api.php")) {
                projectApi(req);
            } else if (path.startsWith("/doc/clients/")) {
                eventFile(req, path);
            } else if (path.equals("/time.php")) {
                send(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis() / 1000));
            } else if (path.equals("/attendee/index.php")) {
                attendeePage(req);
            } else if (path.equals("/web/page.php")) {
                webPage(req);
            } else if (path.equals("/ics/download.php")) {
                icsDownload(req);
            } else if (path.equals("/ics/upload.php")) {
                icsUpload(req);
            } else if (path.equals("/3/image")) {
                imageUpload(req);
            } else if (path.startsWith("/uploads/")) {
                serveFile(ex, uploadDir, path.substring("/uploads/".length()));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    /** A request's query and form fields (URL-encoded or multipart) and file parts. */
    static class Request {
        final HttpExchange ex;
        final Map<String, String> query;
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(HttpExchange ex, Map<String, String> query) throws IOException {
            this.ex = ex;
            this.query = query;
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
                if (m.find()) {
                    parseMultipart(body, m.group(1), fields, files);
                }
            } else if (body.length > 0) {
                fields.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
            }
        }

        String field(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }
    }

    // ---------------------------------------------------------------- web/api.php

    static void projectApi(Request req) throws IOException {
        String action = req.field("action");
        if (action.equals("get_manifest_data_version")) {
            String manifest = readManifest();
            String version = "0";
            String appVersion = APP_VERSION;
            if (manifest != null) {
                Matcher m = Pattern.compile("<Manifest\\b[^>]*>").matcher(manifest);
                if (m.find()) {
                    String tag = m.group();
                    String v = attr(tag, "version");
                    if (v != null) {
                        version = v.trim();
                    }
                    String av = attr(tag, "app_version");
                    if (av != null && av.length() > 0) {
                        appVersion = av;
                    }
                }
            }
            String json = "[{\"data_version\":\"" + jsonEsc(version) + "\",\"query_rate\":\"" + QUERY_RATE
                    + "\",\"app_version\":\"" + jsonEsc(appVersion) + "\"}]";
            sendResponseXml(req.ex, "false", "", json);
        } else if (action.equals("get_events_by_parent_confid") || action.equals("get_event_by_code")
                || action.equals("get_event_by_confid")) {
            String term = req.field("searchterm");
            Map<String, String> d = readDefines();
            String confid = d.getOrDefault("EP_PROJECT_NAME", "");
            String parent = d.getOrDefault("EP_PARENT_CONFID", "").isEmpty() ? confid : d.get("EP_PARENT_CONFID");
            boolean match = action.equals("get_events_by_parent_confid") ? parent.equals(term)
                    : action.equals("get_event_by_code") ? term.equalsIgnoreCase(d.getOrDefault("EP_EVENT_CODE", ""))
                    : confid.equals(term);
            String json = "[]";
            if (match && !confid.isEmpty()) {
                json = "[{\"confid\":\"" + jsonEsc(confid) + "\",\"appname\":\"" + jsonEsc(d.getOrDefault("EP_APP_NAME", confid))
                        + "\",\"orgname\":\"" + jsonEsc(d.getOrDefault("EP_ORG_NAME", "")) + "\",\"startdate\":\""
                        + jsonEsc(d.getOrDefault("EP_START_DATE", "")) + "\",\"enddate\":\"" + jsonEsc(d.getOrDefault("EP_STOP_DATE", "")) + "\"}]";
            }
            sendResponseXml(req.ex, "false", "", json);
        } else {
            String json = "[{\"err\":\"unsupported_action\",\"msg\":\"" + jsonEsc("Action not served: " + action) + "\"}]";
            sendResponseXml(req.ex, "false", "", json);
        }
    }

    static String readManifest() throws IOException {
        Path p = dataDir.resolve("manifest.xml");
        return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : null;
    }

    /** The served event's defines (defines_0.xml of the data folder), by name. */
    static Map<String, String> readDefines() throws IOException {
        Map<String, String> m = new HashMap<>();
        Path p = dataDir.resolve("defines_0.xml");
        if (Files.isRegularFile(p)) {
            Matcher dm = Pattern.compile("<define\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"")
                    .matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            while (dm.find()) {
                m.put(dm.group(1), dm.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
            }
        }
        return m;
    }

    static String attr(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- event files

    static void eventFile(Request req, String path) throws IOException {
        // /doc/clients/ORG/EVENT/rest
        String[] parts = path.split("/", 6);
        if (parts.length < 6) {
            send(req.ex, 404, "text/plain", "Not found");
            return;
        }
        String rest = parts[5];
        if (rest.startsWith("data/data_proof/")) {
            rest = rest.substring("data/data_proof/".length());
        } else if (rest.startsWith("data/")) {
            rest = rest.substring("data/".length());
        }
        // the event's image folders (event_static_images/, event_images/) may sit beside the data folder
        Path root = dataDir;
        Path parent = dataDir.getParent();
        if (!Files.isRegularFile(dataDir.resolve(decode(rest)).normalize()) && parent != null
                && Files.isRegularFile(parent.resolve(decode(rest)).normalize())) {
            root = parent;
        }
        serveFile(req.ex, root, rest);
    }

    static String decode(String rel) throws IOException {
        return URLDecoder.decode(rel.replace("+", "%2B"), "UTF-8");
    }

    static void serveFile(HttpExchange ex, Path root, String rel) throws IOException {
        Path p = root.resolve(decode(rel)).normalize();
        if (!p.startsWith(root) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(p);
        sendBytes(ex, 200, contentType(p.getFileName().toString()), bytes);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".xml")) return "text/xml; charset=UTF-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=UTF-8";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- accounts

    static synchronized Account newAccount(String confid, String user, String pass, String first, String last) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.user = user;
        a.pass = pass;
        a.first = first;
        a.last = last;
        accounts.put(user.toLowerCase(), a);
        String name = (first + " " + last).trim();
        if (name.length() > 0) {
            store(confid, a, "disc", "user", "profile", "name", name);
        }
        return a;
    }

    /** Keeps a value of the account as the app's sync sends it (index 0, stored now). */
    static synchronized void store(String confid, Account a, String perm, String table, String type, String tid, String val) {
        Item it = new Item();
        it.confid = confid;
        it.user = a.id;
        it.perm = perm;
        it.table = table;
        it.type = type;
        it.tid = tid;
        it.idx = "0";
        it.ts = String.valueOf(System.currentTimeMillis() / 1000);
        it.oper = "store";
        it.val = val;
        it.stamp = tick();
        put(it);
    }

    /** Keeps the item in place of the one with the same event, user, table, type, id and index. */
    static synchronized void put(Item it) {
        items.removeIf(o -> o.confid.equals(it.confid) && o.user.equals(it.user) && o.table.equals(it.table)
                && o.type.equals(it.type) && o.tid.equals(it.tid) && o.idx.equals(it.idx));
        items.add(it);
    }

    static synchronized Account findAccount(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    /** The account whose username and password these are, or null. */
    static Account authenticate(Request req) {
        Account a = findAccount(req.field("username"));
        return (a != null && a.pass.equals(req.field("password"))) ? a : null;
    }

    static synchronized long tick() {
        long now = System.currentTimeMillis() / 1000;
        clock = Math.max(now, clock + 1);
        return clock;
    }

    // ---------------------------------------------------------------- user profile web API

    static void userProfileApi(Request req) throws IOException {
        String action = req.field("action");
        switch (action) {
            case "login":
            case "sync":
                loginSync(req, action);
                break;
            case "register":
                register(req);
                break;
            case "delete_attendee":
                deleteAttendee(req);
                break;
            default:
                sendResponseXml(req.ex, "1005", "Unknown action " + action, "");
        }
    }

    static void register(Request req) throws IOException {
        String user = req.field("username").trim();
        String pass = req.field("password");
        if (user.isEmpty() || pass.isEmpty()) {
            sendResponseXml(req.ex, "5008", "Username and password are required", "");
            return;
        }
        if (!pass.equals(req.field("password_confirm"))) {
            sendResponseXml(req.ex, "5004", "Passwords do not match", "");
            return;
        }
        synchronized (EventServer.class) {
            if (findAccount(user) != null) {
                sendResponseXml(req.ex, "5001", "An account with this username already exists", "");
                return;
            }
            newAccount(req.field("confid"), user, pass, req.field("name_first"), req.field("name_last"));
        }
        sendResponseXml(req.ex, "false", "Registered " + user, "");
    }

    static void deleteAttendee(Request req) throws IOException {
        Account a = authenticate(req);
        if (a == null) {
            send(req.ex, 403, "text/plain", "Invalid login");
            return;
        }
        synchronized (EventServer.class) {
            accounts.remove(a.user.toLowerCase());
            items.removeIf(it -> it.user.equals(a.id));
        }
        sendResponseXml(req.ex, "false", "Deleted " + a.user, "");
    }

    static void loginSync(Request req, String action) throws IOException {
        Account a = findAccount(req.field("username"));
        if (a == null) {
            sendUserProfileXml(req.ex, req.field("confid"), "1001", "Unknown user", "", "", "", new ArrayList<>());
            return;
        }
        if (!a.pass.equals(req.field("password"))) {
            sendUserProfileXml(req.ex, req.field("confid"), "1002", "Invalid password", "", "", "", new ArrayList<>());
            return;
        }
        String confid = req.field("confid");
        Map<String, String> header = new HashMap<>();
        List<Item> sent = new ArrayList<>();
        byte[] xml = req.files.get("userprofile");
        if (xml == null && req.fields.containsKey("userprofile")) {
            xml = req.field("userprofile").getBytes(StandardCharsets.UTF_8);
        }
        if (xml != null && xml.length > 0) {
            parseUserProfileXml(xml, header, sent);
        }
        String queue = header.getOrDefault("queue", "normal");
        long lastTs = 0;
        try {
            lastTs = Long.parseLong(header.getOrDefault("lastts", "0").trim());
        } catch (NumberFormatException e) {
            lastTs = 0;
        }

        List<Item> reply = new ArrayList<>();
        long now;
        synchronized (EventServer.class) {
            now = tick();
            for (Item it : sent) {
                it.confid = confid;
                it.user = a.id;
                it.stamp = now;
                put(it);
            }
            boolean disc = queue.equals("disc");
            for (Item it : items) {
                if (it.stamp <= lastTs || !(it.confid.equals(confid) || it.confid.isEmpty())) {
                    continue;
                }
                if (disc ? it.perm.equals("disc") : (!it.perm.equals("disc") && it.user.equals(a.id))) {
                    reply.add(it);
                }
            }
            if (action.equals("login")) {
                // the own profile entries come with every login, whatever the last time stamp
                for (Item it : items) {
                    if (it.user.equals(a.id) && it.table.equals("user") && it.type.equals("profile") && !reply.contains(it)) {
                        reply.add(it);
                    }
                }
            }
        }
        sendUserProfileXml(req.ex, confid, "false", action + " ok", a.id, queue, String.valueOf(now), reply);
    }

    /**
     * Reads the app's user-profile XML leniently: header values and items may be given as
     * attributes or as child elements. An item is any element carrying a "tid".
     */
    static void parseUserProfileXml(byte[] xml, Map<String, String> header, List<Item> out) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            walk(doc.getDocumentElement(), header, out);
        } catch (Exception e) {
            System.err.println("Unreadable userprofile XML: " + e);
        }
    }

    static void walk(Element el, Map<String, String> header, List<Item> out) {
        Map<String, String> values = values(el);
        if (values.containsKey("tid")) {
            Item it = new Item();
            it.user = values.getOrDefault("user", "");
            it.perm = values.getOrDefault("perm", "");
            it.table = values.getOrDefault("table", values.getOrDefault("eptable", ""));
            it.type = values.getOrDefault("type", "");
            it.tid = values.getOrDefault("tid", "");
            it.idx = values.getOrDefault("idx", "0");
            it.ts = values.getOrDefault("ts", "");
            it.oper = values.getOrDefault("oper", "store");
            it.val = values.containsKey("val") ? values.get("val") : el.getTextContent();
            out.add(it);
            return;
        }
        for (String k : new String[] {"confid", "queue", "ts", "lastts", "rate"}) {
            if (values.containsKey(k) && !header.containsKey(k)) {
                header.put(k, values.get(k));
            }
        }
        NodeList kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            if (kids.item(i) instanceof Element) {
                walk((Element) kids.item(i), header, out);
            }
        }
    }

    /** Attributes plus the text of child elements that hold only text, by lower-case name. */
    static Map<String, String> values(Element el) {
        Map<String, String> m = new HashMap<>();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            m.put(attrs.item(i).getNodeName().toLowerCase(), attrs.item(i).getNodeValue());
        }
        NodeList kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node k = kids.item(i);
            if (k instanceof Element && !hasElementChild((Element) k)) {
                m.putIfAbsent(k.getNodeName().toLowerCase(), k.getTextContent());
            }
        }
        return m;
    }

    static boolean hasElementChild(Element el) {
        NodeList kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            if (kids.item(i) instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reply UserProfileXml.parseXmlFileValid reads:
     * <userprofile confid err queue user lastts rate><log>…</log><items><item user perm eptable type
     * tid idx ts oper>value</item>…</items></userprofile>
     */
    static void sendUserProfileXml(HttpExchange ex, String confid, String err, String log, String user, String queue,
                                   String lastTs, List<Item> list) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<userprofile confid=\"").append(xmlEsc(confid)).append("\" err=\"").append(xmlEsc(err))
                .append("\" queue=\"").append(xmlEsc(queue)).append("\" user=\"").append(xmlEsc(user))
                .append("\" lastts=\"").append(xmlEsc(lastTs)).append("\" rate=\"").append(SYNC_RATE).append("\">\n");
        sb.append("<log>").append(xmlEsc(log)).append("</log>\n");
        sb.append("<items>\n");
        for (Item it : list) {
            sb.append("<item user=\"").append(xmlEsc(it.user)).append("\" perm=\"").append(xmlEsc(it.perm))
                    .append("\" eptable=\"").append(xmlEsc(it.table)).append("\" type=\"").append(xmlEsc(it.type))
                    .append("\" tid=\"").append(xmlEsc(it.tid)).append("\" idx=\"").append(xmlEsc(it.idx))
                    .append("\" ts=\"").append(xmlEsc(it.ts)).append("\" oper=\"").append(xmlEsc(it.oper))
                    .append("\">").append(xmlEsc(it.val)).append("</item>\n");
        }
        sb.append("</items>\n");
        sb.append("</userprofile>\n");
        send(ex, 200, "text/xml; charset=UTF-8", sb.toString());
    }

    static void sendResponseXml(HttpExchange ex, String err, String log, String data) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n<err>" + xmlEsc(err) + "</err>\n<log>"
                + xmlEsc(log) + "</log>\n<data>" + xmlEsc(data) + "</data>\n</Response>\n";
        send(ex, 200, "text/xml; charset=UTF-8", xml);
    }

    // ---------------------------------------------------------------- logged-in pages

    static void attendeePage(Request req) throws IOException {
        Account a = authenticate(req);
        String subpage = req.query.getOrDefault("subpage", "profile");
        if (a == null) {
            send(req.ex, 200, "text/html; charset=UTF-8", page("Login required",
                    "<p class=\"error\">Invalid username or password. Please log in to see this page.</p>"));
            return;
        }
        String name = htmlEsc((a.first + " " + a.last).trim());
        String body;
        switch (subpage) {
            case "editprofile":
                body = "<form method=\"post\"><p>First name <input name=\"name_first\" value=\"" + htmlEsc(a.first)
                        + "\"/></p><p>Last name <input name=\"name_last\" value=\"" + htmlEsc(a.last) + "\"/></p></form>";
                break;
            case "settings":
                body = "<p>Account settings of " + htmlEsc(a.user) + "</p>";
                break;
            case "credits":
            case "certificates":
                body = credits(req, a, subpage, name);
                break;
            default:
                body = "<p id=\"name\">" + name + "</p><p id=\"username\">" + htmlEsc(a.user) + "</p><p id=\"userid\">"
                        + htmlEsc(a.id) + "</p>";
                break;
        }
        send(req.ex, 200, "text/html; charset=UTF-8", page(subpage, body + "<p id=\"confid\">" + htmlEsc(req.field("confid")) + "</p>"));
    }

    /**
     * The credit pages: credits with an id claims that session's credit for the user (kept as the
     * agenda credit item the app's sync sends and gets back); both list the sessions whose credit is
     * recorded for the user in this event, the certificate only the given session when an id is given.
     */
    static String credits(Request req, Account a, String subpage, String name) {
        String id = req.query.getOrDefault("id", "");
        String confid = req.field("confid");
        boolean claim = subpage.equals("credits");
        List<String> ids = new ArrayList<>();
        synchronized (EventServer.class) {
            if (claim && !id.isEmpty()) {
                store(confid, a, "privt", "agenda", "credit", id, id);
            }
            for (Item it : items) {
                if (it.confid.equals(confid) && it.user.equals(a.id) && it.table.equals("agenda") && it.type.equals("credit")
                        && it.idx.equals("0") && it.oper.equals("store") && (claim || id.isEmpty() || it.tid.equals(id))) {
                    ids.add(it.tid);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if (claim) {
            sb.append(id.isEmpty() ? "" : "<p id=\"claimed\">Credit claimed for session " + htmlEsc(id) + ".</p>");
            sb.append("<p>Credits recorded for ").append(name).append(":</p>");
        } else {
            sb.append("<p>This certifies that ").append(name).append(" attended these credited sessions:</p>");
        }
        sb.append("<ul id=\"sessions\">");
        for (String tid : ids) {
            sb.append("<li>Session ").append(htmlEsc(tid)).append("</li>");
        }
        return sb.append("</ul>").append(ids.isEmpty() ? "<p>No credits recorded.</p>" : "").toString();
    }

    static void webPage(Request req) throws IOException {
        String pageName = req.query.getOrDefault("page", "");
        if (!pageName.equals("favorites") && !pageName.equals("contact")) {
            send(req.ex, 404, "text/plain", "Not found");
            return;
        }
        if (!req.field("username").isEmpty() && authenticate(req) == null) {
            send(req.ex, 200, "text/html; charset=UTF-8", page("Login required",
                    "<p class=\"error\">Invalid username or password.</p>"));
            return;
        }
        boolean contact = pageName.equals("contact");
        String title = req.query.getOrDefault("title", contact ? "Contacts" : "Favorites");
        send(req.ex, 200, "text/html; charset=UTF-8", page(title, contact ? renderCards(req.field("data")) : renderJson(req.field("data"))));
    }

    /**
     * The exported contacts ({"contact":{KEY:{"val":"MECARD:N:Last,First;ORG:…;EMAIL:…;;"}}}), one
     * entry per card: the name, then the card's other fields; text that is no such JSON is shown as it is.
     */
    @SuppressWarnings("unchecked")
    static String renderCards(String data) {
        Map<String, Object> cards;
        try {
            cards = (Map<String, Object>) ((Map<String, Object>) new Json(data).value()).get("contact");
        } catch (RuntimeException e) {
            return "<pre>" + htmlEsc(data) + "</pre>";
        }
        StringBuilder sb = new StringBuilder("<ul id=\"cards\">");
        for (Object card : (cards == null) ? new ArrayList<Object>() : cards.values()) {
            Object val = (card instanceof Map) ? ((Map<String, Object>) card).get("val") : null;
            String name = "";
            StringBuilder fields = new StringBuilder();
            for (String f : String.valueOf(val).replaceFirst("^MECARD:", "").split(";")) {
                int c = f.indexOf(':');
                if (c < 0) {
                    continue;
                }
                if (f.substring(0, c).equals("N")) {
                    String[] n = f.substring(c + 1).split(",", 2);
                    name = ((n.length > 1 ? n[1] + " " : "") + n[0]).trim();
                } else {
                    fields.append("<br>").append(htmlEsc(f.substring(c + 1)));
                }
            }
            sb.append("<li><b>").append(htmlEsc(name)).append("</b>").append(fields).append("</li>");
        }
        return sb.append("</ul>").toString();
    }

    /** The exported JSON as nested lists; text that is no JSON is shown as it is. */
    static String renderJson(String data) {
        Object v;
        try {
            v = new Json(data).value();
        } catch (RuntimeException e) {
            return "<pre>" + htmlEsc(data) + "</pre>";
        }
        StringBuilder sb = new StringBuilder();
        render(v, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    static void render(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            sb.append("<ul>");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sb.append("<li><b>").append(htmlEsc(e.getKey())).append("</b>");
                render(e.getValue(), sb);
                sb.append("</li>");
            }
            sb.append("</ul>");
        } else if (v instanceof List) {
            sb.append("<ol>");
            for (Object o : (List<Object>) v) {
                sb.append("<li>");
                render(o, sb);
                sb.append("</li>");
            }
            sb.append("</ol>");
        } else {
            sb.append(" ").append(htmlEsc(String.valueOf(v)));
        }
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + htmlEsc(title) + "</title></head>\n<body><h1>"
                + htmlEsc(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    // ---------------------------------------------------------------- iCal

    static final String EMPTY_CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//NorbeRa event server stand-in//EN\r\nEND:VCALENDAR\r\n";

    static void icsDownload(Request req) throws IOException {
        Account a = authenticate(req);
        if (a == null) {
            send(req.ex, 401, "text/plain", "Invalid login");
            return;
        }
        String ics;
        synchronized (EventServer.class) {
            ics = (a.ics != null) ? a.ics : EMPTY_CALENDAR;
        }
        send(req.ex, 200, "text/calendar; charset=UTF-8", ics);
    }

    static void icsUpload(Request req) throws IOException {
        Account a = authenticate(req);
        if (a == null) {
            send(req.ex, 401, "text/plain", "Invalid login");
            return;
        }
        byte[] ics = req.files.get("ics");
        if (ics == null && req.fields.containsKey("ics")) {
            ics = req.field("ics").getBytes(StandardCharsets.UTF_8);
        }
        String text = (ics == null) ? "" : new String(ics, StandardCharsets.UTF_8);
        if (!text.trim().startsWith("BEGIN:VCALENDAR")) {
            send(req.ex, 400, "text/plain", "No calendar");
            return;
        }
        synchronized (EventServer.class) {
            a.ics = text;
        }
        send(req.ex, 200, "text/plain", "OK");
    }

    // ---------------------------------------------------------------- photo upload

    static void imageUpload(Request req) throws IOException {
        // Only a multipart file part named image is taken, and no Authorization header is checked.
        // The Imgur API needs a client ID and also accepts the image as base64 data or a URL.
        byte[] image = req.files.get("image");
        if (image == null || image.length == 0) {
            send(req.ex, 400, "application/json", "{\"data\":{\"error\":\"No image\"},\"success\":false,\"status\":400}");
            return;
        }
        String name = System.currentTimeMillis() + "_" + Long.toHexString(System.nanoTime() & 0xffffff) + ".jpg";
        Files.write(uploadDir.resolve(name), image);
        String host = req.ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + req.ex.getLocalAddress().getPort();
        }
        String link = "http://" + host + "/uploads/" + name;
        // The reply holds only data.link, whereas Imgur's success data also carries fields such as
        // id, type, width, height and deletehash.
        send(req.ex, 200, "application/json", "{\"data\":{\"link\":\"" + jsonEsc(link) + "\"},\"success\":true,\"status\":200}");
    }

    // ---------------------------------------------------------------- HTTP helpers

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        sendBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i >= 0 ? pair.substring(0, i) : pair;
            String v = i >= 0 ? pair.substring(i + 1) : "";
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files)
            throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;      // closing delimiter
            }
            start += 2;     // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2;      // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            String name = nm.find() ? nm.group(1) : "";
            if (headers.contains("filename=")) {
                files.put(name, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String xmlEsc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\r", "&#13;").replace("\n", "&#10;");
    }

    static String htmlEsc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String jsonEsc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A small JSON reader for the favourites and contacts exports (objects, arrays, strings, numbers, literals). */
    static class Json {
        final String s;
        int i = 0;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = read();
            ws();
            if (i != s.length()) {
                throw new RuntimeException("Trailing text");
            }
            return v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object read() {
            ws();
            if (i >= s.length()) {
                throw new RuntimeException("Unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, read());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(read());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            int st = i;
            while (i < s.length() && "{}[],:\" \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            if (st == i) {
                throw new RuntimeException("Bad JSON at " + st);
            }
            return s.substring(st, i);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new RuntimeException("Expected " + c + " at " + i);
            }
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            expect('"');
            return sb.toString();
        }
    }
}
