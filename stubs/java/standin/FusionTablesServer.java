/*
 * Stand-in for the Google Fusion Tables API v2 (www.googleapis.com/fusiontables/v2/), as the
 * google-api-services-fusiontables client calls it: POST (Query.Sql) or GET (Query.SqlGet)
 * {root}fusiontables/v2/query?sql=SELECT ... FROM <tableId> [WHERE ...] [ORDER BY ...] [OFFSET n] [LIMIT n].
 * Tables are CSV files on the class path under /standin/ (stubs/data/), first line = column names.
 * Answers a "fusiontables#sqlresponse" with the asked columns and rows of strings (no "rows" key
 * when nothing matches); errors are HTTP 400/404 with a Google-style JSON error body. No sign-in.
 * Run alone: java -cp <classpath> standin.FusionTablesServer [port]   (default 8090)
 */
package standin;

import com.google.gson.*;

import java.io.IOException;
import java.util.*;
import java.util.regex.*;

/**
 * Each query request is handled entirely in handle. It checks the path and the sql parameter,
 * matches the whole statement against the single SELECT pattern, reads the table's CSV from the
 * class path again, and appends a 1-based ROWID to every row. Named columns are matched
 * case-insensitively against the CSV header plus ROWID, while * gives the header columns only.
 * Each WHERE term is read in turn with CONDITION and removes the rows that fail it. ORDER BY then
 * sorts with compare, which is numeric when both cells parse as numbers, DESC reverses the result,
 * and OFFSET and LIMIT slice the list before the chosen cells are written out as JSON strings.
 */
public class FusionTablesServer {
    public static final String QUERY_PATH = "/fusiontables/v2/query";
    /** Table id -> CSV resource. The id is the one Utils.runUpdateTask queries. */
    static final Map<String, String> TABLES = Map.of("1voPfdZAMYknCerQYCNy5hFhWfdmTxoG_0TTeavtJ", "attractions.csv");

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+['`\"]?([\\w-]+)['`\"]?"
            + "(?:\\s+WHERE\\s+(.+?))?(?:\\s+ORDER\\s+BY\\s+(\\S+)(?:\\s+(ASC|DESC))?)?"
            + "(?:\\s+OFFSET\\s+(\\d+))?(?:\\s+LIMIT\\s+(\\d+))?\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)\\s*['`\"]?(\\w+)['`\"]?\\s*"
            + "(=|!=|<>|<=|>=|<|>|LIKE|CONTAINS|STARTS WITH|ENDS WITH|IN)\\s*"
            + "('(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|\\([^)]*\\)|[-+\\w.]+)\\s*(?:AND\\b|$)");

    private final StandinHttp http;

    private FusionTablesServer(int port) throws IOException { http = new StandinHttp(port, this::handle); }

    public static FusionTablesServer start(int port) throws IOException { return new FusionTablesServer(port); }
    public int port() { return http.port(); }
    /** The client's root URL: new Fusiontables.Builder(...).setRootUrl(baseUrl()) */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(); }

    public static void main(String[] args) throws Exception {
        FusionTablesServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Fusion Tables stand-in on " + s.baseUrl() + QUERY_PATH.substring(1));
        Thread.currentThread().join();                       // server threads are daemons
    }

    private StandinHttp.Reply handle(StandinHttp.Request r) throws IOException {
        if (!r.path.equals(QUERY_PATH)) return error(404, "notFound", "Not Found");
        String sql = r.param("sql");
        if (sql == null || sql.isBlank()) return error(400, "required", "Required parameter: sql");
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) return error(400, "badQueryCouldNotParse", "Invalid query: Parse error near: " + sql);
        String file = TABLES.get(m.group(2));
        if (file == null) return error(400, "badRequest", "Invalid query: Table " + m.group(2) + " does not exist.");
        List<List<String>> table = parseCsv(PlacesServer.resource(file));
        List<String> header = table.get(0);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 1; i < table.size(); i++) {
            List<String> row = new ArrayList<>(table.get(i));
            while (row.size() < header.size()) row.add("");
            row.add(String.valueOf(i));                          // hidden ROWID, 1-based
            rows.add(row);
        }
        List<String> all = new ArrayList<>(header);
        all.add("ROWID");

        // Column list: "*" or names (case-insensitive, optionally quoted).
        List<Integer> cols = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String c : m.group(1).trim().equals("*") ? header : Arrays.asList(m.group(1).split(","))) {
            int i = column(all, c);
            if (i < 0) return error(400, "badQueryColumnNotFound", "Invalid query: Column `" + c.trim() + "` does not exist.");
            cols.add(i);
            names.add(all.get(i));
        }

        // WHERE: conditions joined by AND.
        if (m.group(3) != null) {
            Matcher c = CONDITION.matcher(m.group(3));
            int at = 0;
            while (at < m.group(3).length()) {
                c.region(at, m.group(3).length());
                if (!c.lookingAt()) return error(400, "badQueryCouldNotParse", "Invalid query: Parse error near: " + m.group(3).substring(at));
                int i = column(all, c.group(1));
                if (i < 0) return error(400, "badQueryColumnNotFound", "Invalid query: Column `" + c.group(1) + "` does not exist.");
                String op = c.group(2).toUpperCase(Locale.ROOT).replaceAll("\\s+", " "), value = c.group(3);
                rows.removeIf(row -> !test(row.get(i), op, value));
                at = c.end();
            }
        }
        if (m.group(4) != null) {
            int i = column(all, m.group(4));
            if (i < 0) return error(400, "badQueryColumnNotFound", "Invalid query: Column `" + m.group(4) + "` does not exist.");
            rows.sort((a, b) -> compare(a.get(i), b.get(i)));
            if ("DESC".equalsIgnoreCase(m.group(5))) Collections.reverse(rows);
        }
        int offset = m.group(6) == null ? 0 : Math.min(rows.size(), Integer.parseInt(m.group(6)));
        int limit = m.group(7) == null ? rows.size() : Integer.parseInt(m.group(7));
        rows = rows.subList(offset, Math.min(rows.size(), offset + limit));

        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "fusiontables#sqlresponse");
        JsonArray jc = new JsonArray();
        names.forEach(jc::add);
        reply.add("columns", jc);
        if (!rows.isEmpty()) {
            JsonArray jr = new JsonArray();
            for (List<String> row : rows) {
                JsonArray a = new JsonArray();
                for (int i : cols) a.add(row.get(i));
                jr.add(a);
            }
            reply.add("rows", jr);
        }
        return StandinHttp.Reply.json(200, reply.toString());
    }

    private static int column(List<String> all, String name) {
        String n = name.trim().replaceAll("^['`\"]|['`\"]$", "");
        for (int i = 0; i < all.size(); i++) if (all.get(i).equalsIgnoreCase(n)) return i;
        return -1;
    }

    private static boolean test(String cell, String op, String raw) {
        if (op.equals("IN")) {
            for (String v : raw.substring(1, raw.length() - 1).split(","))
                if (compare(cell, unquote(v.trim())) == 0) return true;
            return false;
        }
        String v = unquote(raw), lc = cell.toLowerCase(Locale.ROOT), lv = v.toLowerCase(Locale.ROOT);
        int c = compare(cell, v);
        switch (op) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "LIKE": return lc.matches(Pattern.quote(lv).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "CONTAINS": return lc.contains(lv);
            case "STARTS WITH": return lc.startsWith(lv);
            default: return lc.endsWith(lv);                      // ENDS WITH
        }
    }

    /** Numbers compare as numbers, everything else as text. */
    private static int compare(String a, String b) {
        try { return Double.compare(Double.parseDouble(a), Double.parseDouble(b)); }
        catch (NumberFormatException e) { return a.compareTo(b); }
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\"")))
            return v.substring(1, v.length() - 1).replaceAll("\\\\(.)", "$1");
        return v;
    }

    private static StandinHttp.Reply error(int code, String reason, String message) {
        JsonObject item = new JsonObject(), err = new JsonObject(), body = new JsonObject();
        item.addProperty("domain", "fusiontables");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        err.add("errors", errors);
        err.addProperty("code", code);
        err.addProperty("message", message);
        body.add("error", err);
        return StandinHttp.Reply.json(code, body.toString());
    }

    /** RFC 4180 CSV: quoted fields may hold commas, doubled quotes and line breaks. */
    static List<List<String>> parseCsv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch != '"') cell.append(ch);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else quoted = false;
            } else if (ch == '"') quoted = true;
            else if (ch == ',') { row.add(cell.toString()); cell.setLength(0); }
            else if (ch == '\n') { row.add(cell.toString()); cell.setLength(0); rows.add(row); row = new ArrayList<>(); }
            else if (ch != '\r') cell.append(ch);
        }
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        rows.removeIf(r -> r.size() == 1 && r.get(0).isEmpty());
        return rows;
    }
}
