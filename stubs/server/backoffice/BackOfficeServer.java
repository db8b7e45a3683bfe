// Stand-in for the back-office server the Android app (com.lanvovel) talks to, for tests and local
// runs. It is not the real product server: it serves the "CCC" device service
// (.../deviceservice.asmx/<Method>, routed on the last path segment), AllocateTrunk, and the TOPS
// REST attachments API (/token, /api/attachments...), with state loaded from one plain seed file.
// JDK only (com.sun.net.httpserver). Runs alone with the single-file launcher:
//     java stubs/server/backoffice/BackOfficeServer.java [port] [seedfile]
// (default port 8080, default seed stubs/server/seed.txt). Tests use start(...), records(...),
// putRow(...), deleteRow(...), queueMessage(...) and stop().
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackOfficeServer {

    // ---- Wire layouts: field order of every list the server sends (see the app's importREST) ----
    private static final Map<String, String[]> LAYOUT = new LinkedHashMap<>();
    static {
        layout("options", "Name|Value");
        layout("defect_names", "ID|Name|Deleted");
        layout("expense_names", "ID|Name|Deleted");
        layout("emails", "ID|Email|Deleted|BranchCode");
        layout("defect_name_trailer_types", "DefectNameID|TrailerTypeID");
        layout("defect_name_truck_types", "DefectNameID|TruckTypeID");
        layout("qa_codes", "ID|Name|Deleted");
        layout("drivers", "ID|BranchID|DeviceLogin|DevicePassword|DeviceLocked|DeviceID|Deleted|BranchCode");
        layout("trucks", "ID|RegistrationNumber|SubcontractorID|DeviceID|Deleted|Unused5|Unused6|TruckTypeID");
        layout("trailers", "ID|TrailerName|Deleted|TrailerTypeID");
        layout("container_conditions", "ID|Name|SuitableForReload|Deleted");
        layout("assignments", "AssignmentID|DriverID|HaulageTypeID|TrailerID|StartDateTime|EndDateTime|StartOdometer"
                + "|EndOdometer|CombineTypeCode|LastUpdate|Deleted|Direction|PackageTypeName|CargoDescription|TruckID");
        layout("trunks", "TrunkID|DriverID|AssignmentID|TrunkNumber|JobTypeCode|JobTypeID|DriversInstructions"
                + "|CustomerName|CustomerReference|VoyageVessel|VoyageNumber|VoyageReference|DischargePortName"
                + "|FinalDestinationPortName|LineBLNumber|CargoDescription|NeedDocs|GrossWeight|CheckedWeight|Hazardous"
                + "|HazardousDetails|PackageTypeName|NumberOfPackages|CheckedNumberOfPackages|Volume|CheckedVolume"
                + "|GenSet|OutOfGauge|ContainerTypeISO|ContainerTypeName|ContainerNumber|PackageSealNumbers|LastUpdate"
                + "|Deleted|Direction|DemurragePrompt|CustomsPlaceID|VGMLocationID");
        layout("waypoints", "WaypointID|DriverID|TrunkID|JourneyOrder|FullAddress|Town|BookedDateTime|ActualDateTime"
                + "|DepartedDateTime|Reference|Instructions|WaypointActivityID|WaypointActivityCode|LastUpdate|Deleted"
                + "|Direction|MandatoryPOD|EarliestDateTime|Unused18|ContainerConditionCheckReload"
                + "|ContainerConditionCheckExport|LocationID");
        layout("cargo", "CargoID|DriverID|TrunkID|Description|GrossWeight|Hazardous|HazardousDetails|NumberOfPackages"
                + "|Volume|PackageTypeName|PackageSealNumbers|LastUpdate|Deleted|Direction|LocationFrom|LocationTo");
    }
    private static void layout(String kind, String fields) { LAYOUT.put(kind, fields.split("\\|")); }

    private static final List<String> OPTION_SECTIONS = List.of("options", "defect_names", "expense_names", "emails",
            "defect_name_trailer_types", "defect_name_truck_types", "qa_codes");
    private static final List<String> FLEET_SECTIONS = List.of("drivers", "trucks", "trailers", "container_conditions");
    private static final List<String> TREE = List.of("assignments", "trunks", "waypoints", "cargo");
    /** The app replaces these two lists wholesale whenever their section is present: always sent in full. */
    private static final Set<String> LINKS = Set.of("defect_name_trailer_types", "defect_name_truck_types");
    private static final Set<String> ZERO = Set.of("ID", "AssignmentID", "TrunkID", "WaypointID", "CargoID", "DriverID",
            "HaulageTypeID", "TrailerID", "TruckID", "StartOdometer", "EndOdometer", "JobTypeID", "NeedDocs", "Hazardous",
            "NumberOfPackages", "CheckedNumberOfPackages", "GenSet", "OutOfGauge", "DemurragePrompt", "JourneyOrder",
            "WaypointActivityID", "MandatoryPOD", "TruckTypeID", "TrailerTypeID", "DefectNameID");
    private static final Set<String> FLOAT = Set.of("GrossWeight", "CheckedWeight", "Volume", "CheckedVolume");
    private static final Set<String> SERVICE = Set.of("RegisterDevice", "SendDeviceVersion", "GetDeviceOptions",
            "GetFleet", "SyncAssignments", "SyncMessages", "SendDefectReport", "SendTimeSheet", "SendNightOut",
            "SendFuelAndExpenses", "UploadDeviceTracking", "UploadCANBus", "SendDeviceLog", "AllocateTrunk");

    private static String defaultValue(String kind, String field) {
        if (field.equals("Deleted")) return TREE.contains(kind) ? "0" : "False";
        if (field.equals("DeviceLocked")) return "False";
        if (field.equals("SuitableForReload")) return "false";
        return FLOAT.contains(field) ? "0.0" : ZERO.contains(field) ? "0" : "";
    }

    // Record heads used to split pushed sections on "~" only where a new record really starts, so a
    // "~" typed into free text does not cut a record in two.
    private static final String TRUNK_HEAD = "\\d+\\|[-\\d.E]+\\|-?\\d+\\|[-\\d.E]+\\|";
    private static final String WAYPOINT_HEAD = "\\d+\\|\\d*\\|\\d*\\|\\d*\\|[0-9A-Fa-f]*\\|";
    private static final String CARGO_HEAD = "\\d+\\|";
    /** One defect of SendDefectReport: Name|Comment|truck(0/1)|trailer(0/1)|localId, anchored on its tail. */
    private static final Pattern DEFECT = Pattern.compile("(?s)(.*?)\\|([01])\\|([01])\\|(-?\\d+)(?:~|$)");
    private static final Pattern ATTACHMENTS = Pattern.compile(".*/api/attachments(?:/(\\d+))?/?");
    private static final Pattern DOWNLOAD = Pattern.compile(".*/files/([0-9a-f]+)(?:/[^/]*)?");
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    // ---- State. Every table and every stored record kind is a list of string maps. ----
    // Tree rows carry meta keys: _stamp (last change), _sstamp (last server-side change), _origin
    // (device id of the last device push, "" = server). Stored records carry _received.
    private final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
    /** "deviceId/driverId" -> ids of the assignments that device has been sent for that driver. */
    private final Map<String, Set<String>> delivered = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private LocalDateTime clock = LocalDateTime.MIN;
    private String ccc = "";
    private String companyName = "";

    private HttpServer http;
    private ServerSocket front;
    private ExecutorService pool;
    private String base;

    private BackOfficeServer() {}

    // =============================== public API ===============================

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the state from the seed file. */
    public static BackOfficeServer start(int port, Path seed) throws IOException {
        BackOfficeServer s = new BackOfficeServer();
        s.pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backoffice"); t.setDaemon(true); return t; });
        s.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        s.base = "http://127.0.0.1:" + s.front.getLocalPort();
        synchronized (s) {
            s.load(Files.readString(seed, UTF_8).replace("${BASE}", s.base)
                    .replace("${TODAY}", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
        }
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        Thread accept = new Thread(() -> {
            while (!s.front.isClosed()) {
                try { Socket c = s.front.accept(); s.pool.execute(() -> s.relay(c)); } catch (IOException e) { /* closed */ }
            }
        }, "backoffice-accept");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    /** e.g. "http://127.0.0.1:8080". */
    public String baseUrl() { return base; }

    /** A Service_Address value for the app: baseUrl() + "/services/deviceservice.asmx". */
    public String serviceAddress() { return base + "/services/deviceservice.asmx"; }

    public synchronized String cccId() { return ccc; }

    public void stop() {
        try { front.close(); } catch (IOException ignored) { }
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * Read-only copies of one table or record kind. Seeded tables: options, defect_names, expense_names,
     * emails, defect_name_trailer_types, defect_name_truck_types, qa_codes, drivers, trucks, trailers,
     * container_conditions, assignments, trunks, waypoints, cargo, messages (queue to drivers, with
     * Delivered), attachments (TOPS files, Base64). Stored from the app: devices, defect_reports, defects,
     * defect_attachments, timesheet, night_outs, expense_claims, expenses, gps, canbus, device_log,
     * messages_received, message_attachments, waypoint_blobs, allocations. Unknown kind: empty list.
     */
    public synchronized List<Map<String, String>> records(String kind) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : data.getOrDefault(kind, List.of())) out.add(Collections.unmodifiableMap(new LinkedHashMap<>(r)));
        return Collections.unmodifiableList(out);
    }

    /** Copy of one row of a server table by its key (first wire field: ID, AssignmentID, Name...), or null. */
    public synchronized Map<String, String> row(String kind, String key) {
        Map<String, String> r = find(kind, key);
        return r == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(r));
    }

    /**
     * Server-side add or change of a row of a server table (the wire-layout tables listed in records()).
     * The row is looked up by its key field; without a key (or an unknown one) a row is added, with a
     * new numeric key if none was given. The change is stamped now, so the next GetDeviceOptions /
     * GetFleet / SyncAssignments delivers it (tree rows with Direction 1). Returns the row key.
     */
    public synchronized String putRow(String kind, Map<String, String> values) {
        List<String> fields = Arrays.asList(layoutOf(kind));
        for (String k : values.keySet()) if (!fields.contains(k)) throw new IllegalArgumentException(kind + " has no field " + k);
        return put(kind, values, "", tick()).get(fields.get(0));
    }

    /** Server-side delete: flags the row Deleted (sent as a tombstone); rows of lists without a Deleted flag are removed. */
    public synchronized boolean deleteRow(String kind, String key) {
        Map<String, String> r = find(kind, key);
        if (r == null) return false;
        if (!Arrays.asList(layoutOf(kind)).contains("Deleted")) return table(kind).remove(r);
        r.put("Deleted", TREE.contains(kind) ? "1" : "True");
        touch(r, "", tick());
        return true;
    }

    /** Queues a message for a driver; it is delivered once, by that driver's next SyncMessages. Returns its id (the Tag). */
    public synchronized int queueMessage(int driverId, String from, String text, String replyTo) {
        return queueMessage(driverId, from, text, replyTo, null, null);
    }

    public synchronized int queueMessage(int driverId, String from, String text, String replyTo, String fileName, byte[] content) {
        List<Map<String, String>> rows = table("messages");
        int id = nextId("messages");
        Map<String, String> m = rec("ID", String.valueOf(id), "DriverID", String.valueOf(driverId), "From", nz(from),
                "Text", nz(text), "ReplyTo", nz(replyTo), "FileName", nz(fileName),
                "Base64", content == null ? "" : Base64.getEncoder().encodeToString(content), "Delivered", "0");
        m.put("_stamp", tick());
        rows.add(m);
        return id;
    }

    /** Adds a TOPS job file for a server assignment id; returns the attachment id. */
    public synchronized int addAttachment(int assignmentId, String fileName, byte[] content) {
        int id = nextId("attachments");
        byte[] key = new byte[12];
        random.nextBytes(key);
        table("attachments").add(rec("ID", String.valueOf(id), "AssignmentID", String.valueOf(assignmentId),
                "FileName", fileName, "Base64", Base64.getEncoder().encodeToString(content), "Key", HexFormat.of().formatHex(key)));
        return id;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/server/seed.txt");
        BackOfficeServer s = start(port, seed);
        System.out.println("Back-office stand-in for " + s.companyName + " (CCC ID " + s.cccId() + ") on " + s.baseUrl());
        System.out.println("Service_Address for the app: " + s.serviceAddress());
    }

    // =============================== seed file ===============================

    /** Format: "[section]", then a header line naming the columns, then rows; fields split by "|", "#" comments. */
    private void load(String text) {
        String section = null;
        String[] cols = null;
        String stamp = tick();
        for (String raw : text.split("\r?\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) { section = line.substring(1, line.length() - 1).strip(); cols = null; continue; }
            if (section == null) throw new IllegalArgumentException("seed: row before any [section]: " + line);
            String[] cells = line.split("\\|", -1);
            if (cols == null) { cols = cells; for (int i = 0; i < cols.length; i++) cols[i] = cols[i].strip(); continue; }
            if (cells.length > cols.length) throw new IllegalArgumentException("seed: more cells than columns in [" + section + "]: " + line);
            Map<String, String> row = new LinkedHashMap<>(); // blank cells keep the column's default
            for (int i = 0; i < cells.length; i++) if (!cells[i].isBlank()) row.put(cols[i], cells[i].strip());
            switch (section) {
                case "company" -> { ccc = row.get("CCC"); companyName = nz(row.get("Name")); }
                case "messages" -> queueMessage(Integer.parseInt(row.get("DriverID")), row.get("From"), row.get("Text"), row.get("ReplyTo"));
                case "attachments" -> addAttachment(Integer.parseInt(row.get("AssignmentID")), row.get("FileName"), nz(row.get("Text")).replace("$NL", "\n").getBytes(UTF_8));
                default -> {
                    List<String> fields = Arrays.asList(layoutOf(section));
                    for (String c : cols) if (!fields.contains(c)) throw new IllegalArgumentException("seed: [" + section + "] has no column " + c);
                    put(section, row, "", stamp);
                }
            }
        }
        if (ccc == null || ccc.isBlank()) throw new IllegalArgumentException("seed: no [company] CCC");
    }

    // =============================== HTTP plumbing ===============================

    private record Reply(int status, String type, byte[] body) {}

    private static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }

    private static Reply json(int status, String s) { return new Reply(status, "application/json; charset=utf-8", s.getBytes(UTF_8)); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Reply r;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                synchronized (this) { r = route(ex, body); }
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        }
    }

    private Reply route(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getRawPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String query = ex.getRequestURI().getRawQuery();
        if (SERVICE.contains(name)) {
            // Raw GET values: a "+" is a literal plus, except in SendTimeSheet (URLEncoder: "+" = space).
            Map<String, String> q = params(query, true, !name.equals("SendTimeSheet"));
            q.putAll(params(new String(body, UTF_8), false, false));
            return text(deviceService(name, q));
        }
        Matcher download = DOWNLOAD.matcher(path);
        if (download.matches()) return download(ex, download.group(1));
        if (path.endsWith("/token")) {
            Map<String, String> q = params(new String(body, UTF_8), false, false);
            if (!ccc.equalsIgnoreCase(nz(q.get("username")).strip())) return json(400, "{\"error\":\"invalid_grant\"}");
            byte[] t = new byte[16];
            random.nextBytes(t);
            String token = HexFormat.of().formatHex(t);
            tokens.add(token);
            return json(200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":86400}");
        }
        Matcher m = ATTACHMENTS.matcher(path);
        if (m.matches()) {
            String auth = nz(ex.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).strip())) return json(401, "{\"error\":\"unauthorized\"}");
            String assignment = nz(params(query, false, false).get("assignmentId")).strip();
            if (m.group(1) != null) {
                Map<String, String> a = find("attachments", m.group(1));
                if (a == null) return json(404, "{}");
                String url = base + "/files/" + a.get("Key") + "/" + URLEncoder.encode(a.get("FileName"), UTF_8).replace("+", "%20");
                return json(200, "{\"URL\":" + jsonString(url) + "}");
            }
            if (!assignment.matches("\\d+")) return json(400, "{\"error\":\"assignmentId required\"}");
            if (ex.getRequestMethod().equals("POST")) return upload(assignment, ex.getRequestHeaders().getFirst("Content-Type"), body);
            StringJoiner list = new StringJoiner(",", "{", "}");
            for (Map<String, String> a : table("attachments"))
                if (a.get("AssignmentID").equals(assignment)) list.add(jsonString(a.get("ID")) + ":" + jsonString(a.get("FileName")));
            return json(200, list.toString());
        }
        return new Reply(404, "text/plain; charset=utf-8", ("no such endpoint: " + path).getBytes(UTF_8));
    }

    /** Form/query pairs. With pLast, "P" is the last parameter and everything after "P=" is its value (raw GET payloads). */
    private static Map<String, String> params(String s, boolean pLast, boolean keepPlus) {
        Map<String, String> q = new HashMap<>();
        if (s == null || s.isEmpty()) return q;
        if (pLast) {
            int p = s.startsWith("P=") ? 0 : s.indexOf("&P=") + 1;
            if (p > 0 || s.startsWith("P=")) { q.put("P", decode(s.substring(p + 2), keepPlus)); s = s.substring(0, Math.max(0, p - 1)); }
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq), false), eq < 0 ? "" : decode(pair.substring(eq + 1), keepPlus));
        }
        return q;
    }

    private static String decode(String s, boolean keepPlus) {
        try { return URLDecoder.decode(keepPlus ? s.replace("+", "%2B") : s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /**
     * Front door. HttpServer rejects request targets that are not valid URIs, but the app puts raw
     * "|", "^", spaces etc. into GET query strings. This relay percent-escapes such characters in the
     * request line and passes everything else through to the HttpServer unchanged. Replies carry
     * "Connection: close", so each connection holds one request.
     */
    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1 && c != '\n'; ) line.write(c);
            OutputStream up = back.getOutputStream();
            up.write(fixRequestLine(line.toString(ISO_8859_1)).getBytes(ISO_8859_1));
            pool.execute(() -> {
                try { in.transferTo(up); back.shutdownOutput(); } catch (IOException ignored) { }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) { }
    }

    static String fixRequestLine(String line) {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        int a = line.indexOf(' '), b = line.lastIndexOf(' ');
        if (a < 0 || b <= a) return line + "\r\n";
        String target = line.substring(a + 1, b);
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            boolean ok = c == '%' ? i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2))
                    : c < 128 && (Character.isLetterOrDigit(c) || "-._~!$&'()*+,;=:@/?".indexOf(c) >= 0);
            t.append(ok ? String.valueOf(c) : String.format("%%%02X", c & 0xFF));
        }
        return line.substring(0, a + 1) + t + line.substring(b) + "\r\n";
    }

    private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

    // =============================== device service ===============================

    private String deviceService(String name, Map<String, String> q) {
        boolean company = ccc.equalsIgnoreCase(nz(q.get("C")).strip());
        String dev = nz(q.get("I")).strip();
        switch (name) {
            case "RegisterDevice": {
                if (!company) return "2";
                if (dev.isEmpty()) return "1";
                device(dev).putAll(rec("CCC", ccc, "Telephone", nz(q.get("T")), "Version", nz(q.get("V")), "Registered", now()));
                return "0";
            }
            case "SendDeviceVersion": {
                if (dev.isEmpty()) return "1";
                device(dev).put("Version", nz(q.get("V")));
                return "0";
            }
            case "GetDeviceOptions": return company ? lists(OPTION_SECTIONS, since(q.get("L"))) : "";
            case "GetFleet": return company ? lists(FLEET_SECTIONS, since(q.get("L"))) : "";
            case "SyncAssignments": return company ? syncAssignments(q) : "";
            case "SyncMessages": return company ? syncMessages(q) : "";
            case "AllocateTrunk": return allocateTrunk(q);
            default: {
                if (!company) return "2";
                storePush(name, dev, nz(q.get("P")));
                return "0";
            }
        }
    }

    private Map<String, String> device(String dev) {
        Map<String, String> d = find("devices", dev);
        if (d == null) table("devices").add(d = rec("DeviceID", dev, "CCC", ccc, "Telephone", "", "Version", "", "Registered", ""));
        return d;
    }

    /** GetDeviceOptions / GetFleet: stamp ^ section ^ ... with the rows changed since L (link lists in full). */
    private String lists(List<String> sections, String since) {
        StringBuilder sb = new StringBuilder(now());
        for (String kind : sections) {
            StringJoiner recs = new StringJoiner("~");
            for (Map<String, String> r : table(kind)) if (LINKS.contains(kind) || changed(r, since)) recs.add(wire(kind, r, Map.of()));
            sb.append('^').append(recs);
        }
        return sb.toString();
    }

    // ---- SyncAssignments ----

    private String syncAssignments(Map<String, String> q) {
        String dev = nz(q.get("I")).strip(), drv = num(q.get("D")), since = since(q.get("L"));
        Set<String> echo = new HashSet<>();       // "kind:id" of rows pushed in this request
        List<String> unknown = new ArrayList<>(); // "kind:id" pushed but unknown here: answered as deleted
        applyPush(nz(q.get("P")), dev, echo, unknown);

        // Per assignment: FULL = new to this device+driver (send the whole open tree), DELTA = the device
        // has it (send rows changed since L), GONE = the device has it but it is deleted or now someone
        // else's (send it deleted once), NONE = nothing (except echoes).
        Set<String> has = delivered.computeIfAbsent(dev + "/" + drv, k -> new HashSet<>());
        Map<String, String> mode = new HashMap<>();
        for (Map<String, String> a : table("assignments")) {
            String id = a.get("AssignmentID");
            boolean mine = !drv.equals("0") && drv.equals(num(a.get("DriverID"))) && !isDeleted(a);
            mode.put(id, mine ? (has.contains(id) ? "DELTA" : a.get("EndDateTime").isEmpty() ? "FULL" : "NONE")
                    : has.contains(id) ? "GONE" : "NONE");
        }
        String stamp = now();
        StringBuilder reply = new StringBuilder(stamp);
        for (String kind : TREE) {
            StringJoiner recs = new StringJoiner("~");
            for (Map<String, String> r : table(kind)) {
                Map<String, String> a = assignmentOf(kind, r);
                String m = a == null ? "NONE" : mode.get(a.get("AssignmentID"));
                boolean echoed = echo.contains(kind + ":" + r.get(layoutOf(kind)[0]));
                boolean send = echoed || switch (m) {
                    case "FULL" -> !isDeleted(r);
                    case "DELTA" -> changed(r, since);
                    case "GONE" -> kind.equals("assignments");
                    default -> false;
                };
                if (!send) continue;
                boolean dead = a == null || isDeleted(a) || m.equals("GONE");
                boolean fromServer = dead || since == null || r.get("_sstamp").compareTo(since) > 0 || !dev.equals(r.get("_origin"));
                Map<String, String> o = new HashMap<>();
                o.put("Direction", fromServer ? "1" : "2");
                if (dead) o.put("Deleted", "1");
                if (a != null && !kind.equals("assignments")) o.put("DriverID", a.get("DriverID"));
                recs.add(wire(kind, r, o));
            }
            for (String u : unknown) {
                if (!u.startsWith(kind + ":")) continue;
                Map<String, String> t = new HashMap<>();
                for (String f : layoutOf(kind)) t.put(f, defaultValue(kind, f));
                t.put(layoutOf(kind)[0], u.substring(kind.length() + 1));
                recs.add(wire(kind, t, Map.of("Deleted", "1", "Direction", "1", "LastUpdate", stamp)));
            }
            reply.append('^').append(recs);
        }
        mode.forEach((id, m) -> { if (m.equals("FULL")) has.add(id); else if (m.equals("GONE")) has.remove(id); });
        return reply.toString();
    }

    /** P = Assignments ^ Trunks ^ Waypoints ^ Cargo ^ WaypointBlobs; applies the device's fields to the stored rows. */
    private void applyPush(String p, String dev, Set<String> echo, List<String> unknown) {
        if (p.isEmpty()) return;
        String[] s = p.split("\\^", -1);
        if (s.length > 5) // a "^" typed into free text: assume it is in the waypoint section (POD texts)
            s = new String[] {s[0], s[1], String.join("^", Arrays.copyOfRange(s, 2, s.length - 2)), s[s.length - 2], s[s.length - 1]};
        s = Arrays.copyOf(s, 5);
        String stamp = tick();
        for (String r : split(s[0], null)) {
            String[] f = fields(r, 7, -1);
            apply("assignments", f[0], rec("TrailerID", f[1], "StartDateTime", f[2], "EndDateTime", f[3],
                    "StartOdometer", f[4], "EndOdometer", f[5]), dev, stamp, echo, unknown);
        }
        for (String r : split(s[1], TRUNK_HEAD)) {
            String[] f = fields(r, 10, 7);
            apply("trunks", f[0], rec("CheckedWeight", f[1], "CheckedNumberOfPackages", f[2], "CheckedVolume", f[3],
                    "ContainerNumber", f[4], "PackageSealNumbers", f[5], "ExceptionComments", f[7],
                    "ContainerCondition", f[8], "ContainerConditionComment", f[9]), dev, stamp, echo, unknown);
        }
        Map<String, String> localIds = new HashMap<>(); // device-local waypoint _id -> WaypointID
        for (String r : split(s[2], WAYPOINT_HEAD)) {
            String[] f = fields(r, 17, 6);
            localIds.put(f[13], f[0]);
            apply("waypoints", f[0], rec("ActualDateTime", f[1], "DepartedDateTime", f[2], "PODDateTime", f[3],
                    "PODSignature", f[4], "PODName", f[5], "PODObservations", f[6], "PODEmail", f[7], "PODSealIntact", f[8],
                    "DemurrageExpected", f[10], "NoSign", f[11], "Skipped", f[15], "SignatureIsPOD", f[16]), dev, stamp, echo, unknown);
        }
        for (String r : split(s[3], CARGO_HEAD)) {
            String[] f = fields(r, 3, 1);
            apply("cargo", f[0], rec("PackageSealNumbers", f[1]), dev, stamp, echo, unknown);
        }
        for (String[] b : blobs(nz(s[4])))
            add("waypoint_blobs", rec("DeviceID", dev, "WaypointID", localIds.getOrDefault(b[2], ""), "FileName", b[0],
                    "Base64", b[1], "Size", String.valueOf(size(b[1]))));
    }

    private void apply(String kind, String id, Map<String, String> values, String dev, String stamp, Set<String> echo, List<String> unknown) {
        Map<String, String> r = find(kind, id);
        if (r == null) { if (id.matches("\\d+")) unknown.add(kind + ":" + id); return; }
        r.putAll(values);
        touch(r, dev, stamp);
        echo.add(kind + ":" + id);
    }

    // ---- AllocateTrunk ----

    /** Gives an unallocated trunk's assignment to the caller; SearchString matches (case-insensitively) a trunk number, customer reference, container number or B/L number. */
    private String allocateTrunk(Map<String, String> q) {
        String search = nz(q.get("SearchString")).strip(), driver = num(q.get("DriverID"));
        if (search.isEmpty() || driver.equals("0")) return "false";
        for (Map<String, String> t : table("trunks")) {
            Map<String, String> a = find("assignments", t.get("AssignmentID"));
            if (a == null || isDeleted(a) || isDeleted(t) || !num(a.get("DriverID")).equals("0")) continue;
            if (!Set.of(t.get("TrunkNumber").toUpperCase(), t.get("CustomerReference").toUpperCase(),
                    t.get("ContainerNumber").toUpperCase(), t.get("LineBLNumber").toUpperCase()).contains(search.toUpperCase())) continue;
            String stamp = tick(), trailer = num(q.get("TrailerID"));
            a.put("DriverID", driver);
            a.put("TruckID", num(q.get("TruckID")));
            if (!trailer.equals("0")) a.put("TrailerID", trailer);
            touch(a, "", stamp);
            for (Map<String, String> tr : table("trunks")) {
                if (!tr.get("AssignmentID").equals(a.get("AssignmentID"))) continue;
                touch(tr, "", stamp);
                for (String kind : List.of("waypoints", "cargo"))
                    for (Map<String, String> c : table(kind)) if (c.get("TrunkID").equals(tr.get("TrunkID"))) touch(c, "", stamp);
            }
            add("allocations", rec("DeviceID", nz(q.get("DeviceID")), "SearchString", search, "AssignmentID", a.get("AssignmentID"),
                    "TrunkID", t.get("TrunkID"), "DriverID", driver, "TruckID", a.get("TruckID"), "TrailerID", a.get("TrailerID")));
            return "true";
        }
        return "false";
    }

    // ---- SyncMessages ----

    /** P = "Recipient|Text|LocalId~" ^ "File|Base64|LocalId~..."; reply "0^" [+ messages [^ blobs]]. */
    private String syncMessages(Map<String, String> q) {
        String dev = nz(q.get("I")).strip(), drv = num(q.get("D")), p = nz(q.get("P"));
        int cut = p.lastIndexOf('^');
        String msg = cut < 0 ? p : p.substring(0, cut);
        if (msg.endsWith("~")) msg = msg.substring(0, msg.length() - 1);
        if (!msg.isEmpty()) {
            int a = msg.indexOf('|'), b = msg.lastIndexOf('|');
            String to = a < 0 ? "" : msg.substring(0, a);
            String body = a < 0 ? msg : b > a ? msg.substring(a + 1, b) : msg.substring(a + 1);
            Map<String, String> saved = add("messages_received", rec("DeviceID", dev, "DriverID", drv, "To", to, "Text", body,
                    "LocalID", b > a ? msg.substring(b + 1) : ""));
            if (saved != null)
                for (String[] f : blobs(cut < 0 ? "" : p.substring(cut + 1)))
                    add("message_attachments", rec("MessageID", saved.get("ID"), "FileName", f[0], "Base64", f[1], "Size", String.valueOf(size(f[1]))));
        }
        StringJoiner msgs = new StringJoiner("~"), files = new StringJoiner("~");
        for (Map<String, String> m : table("messages")) {
            if (drv.equals("0") || !drv.equals(num(m.get("DriverID"))) || !m.get("Delivered").equals("0")) continue;
            msgs.add(String.join("|", m.get("_stamp"), clean(m.get("From")), clean(m.get("Text")), m.get("ID"), clean(m.get("ReplyTo"))));
            if (!m.get("FileName").isEmpty()) files.add(String.join("|", clean(m.get("FileName")), m.get("Base64"), m.get("ID")));
            m.put("Delivered", "1");
            m.put("DeliveredTo", dev);
        }
        return "0^" + msgs + (files.length() > 0 ? "^" + files : "");
    }

    // ---- Send* / Upload*: parse and store, answer 0 ----

    private void storePush(String name, String dev, String p) {
        switch (name) {
            case "SendDefectReport" -> { // Report~ ^ Defects ^ Attachments
                int first = p.indexOf('^'), last = p.lastIndexOf('^');
                String[] r = fields(stripTilde(first < 0 ? p : p.substring(0, first)), 8, -1);
                Map<String, String> report = add("defect_reports", rec("DeviceID", dev, "DateTimeChecked", r[0], "DriverID", r[1],
                        "TruckID", r[2], "TrailerID", r[3], "NullDefects", r[4], "Odometer", r[5], "DriverSignature", r[6], "AdHoc", r[7]));
                if (report == null) return; // a resend of a report already stored
                Map<String, String> localIds = new HashMap<>();
                Matcher m = DEFECT.matcher(first < last ? p.substring(first + 1, last) : "");
                while (m.find()) {
                    String nameComment = m.group(1);
                    int bar = nameComment.indexOf('|');
                    Map<String, String> d = add("defects", rec("ReportID", report.get("ID"),
                            "Name", bar < 0 ? nameComment : nameComment.substring(0, bar), "Comment", bar < 0 ? "" : nameComment.substring(bar + 1),
                            "AppliesToTruck", m.group(2), "AppliesToTrailer", m.group(3), "LocalDefectID", m.group(4)));
                    if (d != null) localIds.put(m.group(4), d.get("ID"));
                }
                for (String[] b : blobs(last > first ? p.substring(last + 1) : ""))
                    add("defect_attachments", rec("ReportID", report.get("ID"), "DefectID", localIds.getOrDefault(b[2], ""),
                            "FileName", b[0], "Base64", b[1], "Size", String.valueOf(size(b[1]))));
            }
            case "SendTimeSheet" -> {
                for (String r : split(p, null)) {
                    String[] f = fields(r, 5, -1);
                    add("timesheet", rec("DriverID", f[0], "DateTime", f[1], "Status", f[2], "Odometer", f[3], "TruckID", f[4]));
                }
            }
            case "SendNightOut" -> {
                String[] f = fields(p, 5, 3);
                add("night_outs", rec("DeviceID", dev, "DriverID", f[0], "Date", f[1], "Location", f[2], "Comments", f[3], "Reference", f[4]));
            }
            case "SendFuelAndExpenses" -> { // Claim ^ Name|Amount~...
                int cut = p.lastIndexOf('^');
                String[] c = fields(cut < 0 ? p : p.substring(0, cut), 12, 1);
                Map<String, String> claim = add("expense_claims", rec("DeviceID", dev, "ClaimDateTime", c[0], "Comments", c[1],
                        "DriverID", c[2], "FuelDrawn", c[3], "FuelLocation", c[4], "Odometer", c[5], "DrawnDateTime", c[6], "TruckID", c[7],
                        "AdBlueLitres", c[8], "AdBlueCost", c[9], "LubeOil", c[10], "LubeOilCost", c[11]));
                if (claim != null)
                    for (String e : split(cut < 0 ? "" : p.substring(cut + 1), null)) {
                        String[] f = fields(e, 2, 0);
                        add("expenses", rec("ClaimID", claim.get("ID"), "Name", f[0], "Amount", f[1]));
                    }
            }
            case "UploadDeviceTracking" -> {
                for (String r : split(p, null)) {
                    String[] f = fields(r, 5, -1);
                    add("gps", rec("DeviceID", dev, "DateTime", f[0], "Latitude", f[1], "Longitude", f[2], "SpeedMph", f[3], "Bearing", f[4]));
                }
            }
            case "UploadCANBus" -> { // time|data~ ; the app turns ";" in data into "|"
                List<String[]> rows = new ArrayList<>();
                for (String piece : split(p, null)) {
                    int bar = piece.indexOf('|');
                    if (bar > 0 && piece.substring(0, bar).matches("\\d{14}")) rows.add(new String[] {piece.substring(0, bar), piece.substring(bar + 1)});
                    else if (!rows.isEmpty()) rows.get(rows.size() - 1)[1] += "|" + piece;
                }
                for (String[] r : rows) add("canbus", rec("DeviceID", dev, "DateTime", r[0], "Data", r[1]));
            }
            case "SendDeviceLog" -> {
                for (String r : split(p, null)) {
                    String[] f = fields(r, 3, -1);
                    add("device_log", rec("DeviceID", dev, "DateTime", f[0], "LogType", f[1], "DriverID", f[2]));
                }
            }
            default -> throw new IllegalStateException(name);
        }
    }

    // =============================== TOPS REST helpers ===============================

    /** Multipart upload as HttpManager.upload writes it (one part "uploadedfile"); reply {"id":"name"}. */
    private Reply upload(String assignment, String contentType, byte[] body) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(nz(contentType));
        String boundary = "--" + (bm.find() ? bm.group(1).strip() : "*****");
        String s = new String(body, ISO_8859_1); // one char per byte, so indexes are byte offsets
        int start = s.indexOf(boundary), headEnd = start < 0 ? -1 : s.indexOf("\r\n\r\n", start);
        if (headEnd < 0) return json(400, "{\"error\":\"no file part\"}");
        Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(s.substring(start, headEnd));
        int end = s.indexOf("\r\n" + boundary, headEnd + 4);
        if (!fm.find() || end < 0) return json(400, "{\"error\":\"no file part\"}");
        String fileName = new String(fm.group(1).getBytes(ISO_8859_1), UTF_8).replaceAll(".*[/\\\\]", "");
        int id = addAttachment(Integer.parseInt(assignment), fileName, Arrays.copyOfRange(body, headEnd + 4, end));
        return json(200, "{" + jsonString(String.valueOf(id)) + ":" + jsonString(fileName) + "}");
    }

    /** The "pre-signed" URL handed out by GET /api/attachments/{id}: no token needed. */
    private Reply download(HttpExchange ex, String key) {
        for (Map<String, String> a : table("attachments")) {
            if (!a.get("Key").equals(key)) continue;
            String type = URLConnection.guessContentTypeFromName(a.get("FileName"));
            if (type == null) type = a.get("FileName").toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + a.get("FileName").replace("\"", "") + "\"");
            return new Reply(200, type, Base64.getDecoder().decode(a.get("Base64")));
        }
        return new Reply(404, "text/plain; charset=utf-8", "no such file".getBytes(UTF_8));
    }

    private static String jsonString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    // =============================== table helpers ===============================

    private List<Map<String, String>> table(String kind) { return data.computeIfAbsent(kind, k -> new ArrayList<>()); }

    private static String[] layoutOf(String kind) {
        String[] l = LAYOUT.get(kind);
        if (l == null) throw new IllegalArgumentException("not a server table: " + kind);
        return l;
    }

    /** Row of a table whose key (first layout field, or "DeviceID"/"ID" for stored kinds) equals key. */
    private Map<String, String> find(String kind, String key) {
        String field = LAYOUT.containsKey(kind) ? LAYOUT.get(kind)[0] : kind.equals("devices") ? "DeviceID" : "ID";
        for (Map<String, String> r : table(kind)) if (Objects.equals(r.get(field), key)) return r;
        return null;
    }

    private int nextId(String kind) {
        String field = LAYOUT.containsKey(kind) ? LAYOUT.get(kind)[0] : "ID";
        int max = 0;
        for (Map<String, String> r : table(kind)) if (nz(r.get(field)).matches("\\d+")) max = Math.max(max, Integer.parseInt(r.get(field)));
        return max + 1;
    }

    /** Adds or changes a server-table row (all layout fields present, defaults filled in). */
    private Map<String, String> put(String kind, Map<String, String> values, String origin, String stamp) {
        String[] layout = layoutOf(kind);
        String key = nz(values.get(layout[0])).strip();
        Map<String, String> r = LINKS.contains(kind) || key.isEmpty() ? null : find(kind, key);
        if (r == null) {
            r = new LinkedHashMap<>();
            for (String f : layout) r.put(f, defaultValue(kind, f));
            if (!LINKS.contains(kind)) r.put(layout[0], key.isEmpty() ? String.valueOf(nextId(kind)) : key);
            table(kind).add(r);
        }
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getValue() != null && (LINKS.contains(kind) || !e.getKey().equals(layout[0]))) r.put(e.getKey(), e.getValue());
        touch(r, origin, stamp);
        return r;
    }

    private static void touch(Map<String, String> r, String origin, String stamp) {
        r.put("_stamp", stamp);
        r.put("_origin", origin);
        if (origin.isEmpty()) r.put("_sstamp", stamp);
        else r.putIfAbsent("_sstamp", "");
        if (r.containsKey("LastUpdate")) r.put("LastUpdate", stamp);
    }

    /** Stores one received record unless an identical one (ignoring ID and _ keys) is already there; null for a duplicate. */
    private Map<String, String> add(String kind, Map<String, String> content) {
        List<Map<String, String>> rows = table(kind);
        for (Map<String, String> r : rows) {
            Map<String, String> c = new LinkedHashMap<>(r);
            c.remove("ID");
            c.keySet().removeIf(k -> k.startsWith("_"));
            if (c.equals(content)) return null;
        }
        Map<String, String> r = new LinkedHashMap<>();
        r.put("ID", String.valueOf(rows.size() + 1));
        r.putAll(content);
        r.put("_received", now());
        rows.add(r);
        return r;
    }

    private Map<String, String> assignmentOf(String kind, Map<String, String> r) {
        if (kind.equals("assignments")) return r;
        if (kind.equals("trunks")) return find("assignments", r.get("AssignmentID"));
        Map<String, String> t = find("trunks", r.get("TrunkID"));
        return t == null ? null : find("assignments", t.get("AssignmentID"));
    }

    /** One record in wire order; meta-computed fields come from override; text is made frame-safe. */
    private static String wire(String kind, Map<String, String> r, Map<String, String> override) {
        StringJoiner j = new StringJoiner("|");
        for (String f : layoutOf(kind)) j.add(clean(override.containsKey(f) ? override.get(f) : r.getOrDefault(f, "")));
        return j.toString();
    }

    /** Nothing is escaped on the wire: line breaks become $NL and the delimiters ^ ~ | are replaced. */
    private static String clean(String v) {
        return nz(v).replace("\r\n", "$NL").replace("\n", "$NL").replace("\r", "$NL").replace('|', '/').replace('~', '-').replace('^', ' ');
    }

    private static boolean isDeleted(Map<String, String> r) {
        String d = nz(r.get("Deleted"));
        return d.equals("1") || d.equalsIgnoreCase("true");
    }

    private static boolean changed(Map<String, String> r, String since) { return since == null || r.get("_stamp").compareTo(since) > 0; }

    // =============================== small helpers ===============================

    /** Server clock, one-second steps: every change gets a stamp later than any reply stamp issued before it. */
    private String tick() {
        LocalDateTime n = LocalDateTime.now().withNano(0);
        clock = n.isAfter(clock) ? n : clock.plusSeconds(1);
        return TS.format(clock);
    }

    private String now() {
        LocalDateTime n = LocalDateTime.now().withNano(0);
        if (n.isAfter(clock)) clock = n;
        return TS.format(clock);
    }

    /** The app's L as 14 digits, or null for "everything" (empty, malformed, or ahead of this server's clock). */
    private String since(String l) {
        String d = nz(l).replaceAll("\\D", "");
        return d.length() < 14 || d.substring(0, 14).compareTo(now()) > 0 ? null : d.substring(0, 14);
    }

    /** Records split on "~" (only before a record head if one is given), empty pieces skipped. */
    private static List<String> split(String section, String head) {
        List<String> out = new ArrayList<>();
        if (section == null) return out;
        for (String r : section.split(head == null ? "~" : "~(?=" + head + ")")) if (!r.isEmpty()) out.add(r);
        return out;
    }

    /** n fields split on "|"; surplus pieces (a "|" typed into free text) are merged back into field free. */
    private static String[] fields(String rec, int n, int free) {
        String[] p = rec.split("\\|", -1);
        String[] f = new String[n];
        int extra = free >= 0 ? Math.max(0, p.length - n) : 0;
        for (int i = 0; i < n; i++) {
            int src = i > free && free >= 0 ? i + extra : i;
            f[i] = i == free && extra > 0 ? String.join("|", Arrays.copyOfRange(p, free, free + extra + 1)) : src < p.length ? p[src] : "";
        }
        return f;
    }

    /** "File|Base64|Key~" records (also joined by "~"): {file, base64 without whitespace, key}. */
    private static List<String[]> blobs(String section) {
        List<String[]> out = new ArrayList<>();
        for (String r : split(section, null)) {
            int k = r.lastIndexOf('|'), b = k < 0 ? -1 : r.lastIndexOf('|', k - 1);
            if (b >= 0) out.add(new String[] {r.substring(0, b), r.substring(b + 1, k).replaceAll("\\s", ""), r.substring(k + 1).strip()});
        }
        return out;
    }

    private static int size(String base64) {
        try { return Base64.getDecoder().decode(base64).length; } catch (IllegalArgumentException e) { return -1; }
    }

    private static String stripTilde(String s) { return s.endsWith("~") ? s.substring(0, s.length() - 1) : s; }

    private static String num(String s) {
        String t = nz(s).strip();
        return t.matches("-?\\d{1,9}") ? String.valueOf(Integer.parseInt(t)) : "0";
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], nz(kv[i + 1]));
        return m;
    }
}
