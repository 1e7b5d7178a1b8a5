// Stand-in for ServiceNow's Table API (/api/now/table), for tests and runs by hand: tables held in
// memory behind basic auth, with only the queries, fields and methods that this plug-in calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * GET /api/now/table/{table} queries, POST /api/now/table/{table} inserts and PATCH
 * /api/now/table/{table}/{sys_id} updates. A request line with an absolute URI, as a client sends it
 * to an HTTP proxy, is served the same way.
 */
public class ServiceNowTableApi {
    private static final String TABLE_PATH = "/api/now/table/";
    /**
     * Only LIKE, STARTSWITH, ISEMPTY and = are understood. ServiceNow's encoded queries take many
     * more operators, such as != or IN. Any other condition makes holds throw, and handle answers
     * that with 400.
     */
    private static final Pattern CONDITION = Pattern.compile("([a-z0-9_.]+)(LIKE|STARTSWITH|ISEMPTY|=)(.*)");
    private static final Map<String, String> NUMBER_PREFIXES = new HashMap<>();

    static {
        NUMBER_PREFIXES.put("change_request", "CHG");
        NUMBER_PREFIXES.put("change_task", "CTASK");
        NUMBER_PREFIXES.put("sc_request", "REQ");
        NUMBER_PREFIXES.put("sc_req_item", "RITM");
        NUMBER_PREFIXES.put("sc_task", "SCTASK");
        NUMBER_PREFIXES.put("incident", "INC");
        NUMBER_PREFIXES.put("problem", "PRB");
    }

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final String authorization;
    private final HttpServer server;

    public ServiceNowTableApi(int port, String username, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Arguments: port username password.
     */
    public static void main(String[] args) throws IOException {
        ServiceNowTableApi serviceNow = new ServiceNowTableApi(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("ServiceNow stand-in listening on " + serviceNow.getUrl());
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Stores a copy of the record with a sys_id and, in a table that numbers its records (all task
     * tables), a number and, where none is given, the state of a new record.
     */
    public synchronized JSONObject insert(String table, Map<String, ?> values) {
        JSONObject record = new JSONObject();
        record.putAll(values);
        List<JSONObject> rows = tables.computeIfAbsent(table, name -> new ArrayList<>());
        record.putIfAbsent("sys_id", UUID.randomUUID().toString().replace("-", ""));
        if (NUMBER_PREFIXES.containsKey(table)) {
            record.putIfAbsent("number", String.format("%s%07d", NUMBER_PREFIXES.get(table), rows.size() + 1));
            record.putIfAbsent("state", "change_request".equals(table) ? "-5" : "1");
        }
        rows.add(record);
        return record;
    }

    public synchronized List<JSONObject> find(String table, Map<String, String> params) {
        String query = params.get("sysparm_query");
        // Only the value "all" gives display values here. ServiceNow also takes "true", which
        // gives display values alone, but with "true" this stub returns raw values.
        boolean displayAll = "all".equals(params.get("sysparm_display_value"));
        int limit = Integer.parseInt(params.getOrDefault("sysparm_limit", String.valueOf(Integer.MAX_VALUE)));
        return tables.getOrDefault(table, new ArrayList<>()).stream()
                .filter(record -> query == null || matches(record, query))
                .filter(record -> params.entrySet().stream()
                        .allMatch(param -> param.getKey().startsWith("sysparm_")
                                || param.getValue().equals(text(record.get(param.getKey())))))
                .limit(limit)
                .map(record -> present(table, record, params.get("sysparm_fields"), displayAll))
                .collect(Collectors.toList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            // Only basic auth for the one user given to the constructor is accepted, while
            // ServiceNow also takes other schemes, such as OAuth bearer tokens.
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ServiceNow\"");
                sendError(exchange, 401, "User Not Authenticated");
            } else if (!path.startsWith(TABLE_PATH)) {
                sendError(exchange, 400, "Invalid table API path " + path);
            } else {
                String[] tableAndSysId = path.substring(TABLE_PATH.length()).split("/");
                handleTable(exchange, tableAndSysId[0], tableAndSysId.length > 1 ? tableAndSysId[1] : null, params);
            }
        } catch (ParseException | RuntimeException e) {
            sendError(exchange, 400, "Invalid request: " + e);
        } finally {
            exchange.close();
        }
    }

    private void handleTable(HttpExchange exchange, String table, String sysId, Map<String, String> params)
            throws IOException, ParseException {
        String fields = params.get("sysparm_fields");
        switch (exchange.getRequestMethod()) {
            case "GET":
                JSONArray rows = new JSONArray();
                rows.addAll(find(table, params));
                send(exchange, 200, result(rows));
                break;
            case "POST":
                JSONObject inserted = insert(table, readBody(exchange));
                // sysparm_display_value is ignored on insert and update here, while ServiceNow
                // also applies it to the record it returns for POST and PATCH.
                send(exchange, 201, result(present(table, inserted, fields, false)));
                break;
            case "PATCH":
                JSONObject updated = update(table, sysId, readBody(exchange));
                if (updated == null) {
                    sendError(exchange, 404, "No Record found");
                } else {
                    send(exchange, 200, result(present(table, updated, fields, false)));
                }
                break;
            default:
                sendError(exchange, 405, "Method not supported " + exchange.getRequestMethod());
        }
    }

    private synchronized JSONObject update(String table, String sysId, JSONObject values) {
        for (JSONObject record : tables.getOrDefault(table, new ArrayList<>())) {
            if (record.get("sys_id").equals(sysId)) {
                record.putAll(values);
                return record;
            }
        }
        return null;
    }

    /**
     * Conditions are joined by "^", alternatives by "^OR": "a=1^b=2^ORb=3" holds where a is 1 and
     * b is 2 or 3.
     */
    private boolean matches(JSONObject record, String query) {
        // ServiceNow reads "^NQ" as the start of a second query joined by OR. This stub does not:
        // "a=1^NQb=2" splits into "a=1" and "NQb=2", and the upper-case "NQb" fails CONDITION, so
        // the request gets 400.
        for (String condition : query.split("\\^(?!OR)")) {
            if (Arrays.stream(condition.split("\\^OR")).noneMatch(alternative -> holds(record, alternative))) {
                return false;
            }
        }
        return true;
    }

    private boolean holds(JSONObject record, String condition) {
        Matcher matcher = CONDITION.matcher(condition);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported query condition " + condition);
        }
        String field = matcher.group(1);
        String value = matcher.group(3);
        if (field.startsWith("sys_tags.")) {
            Object tags = record.get("sys_tags");
            return tags instanceof List && ((List<?>) tags).contains(value);
        }
        String actual = text(record.get(field));
        switch (matcher.group(2)) {
            case "LIKE":
                return actual != null && actual.toLowerCase().contains(value.toLowerCase());
            case "STARTSWITH":
                return actual != null && actual.toLowerCase().startsWith(value.toLowerCase());
            case "ISEMPTY":
                return actual == null || actual.isEmpty();
            default:
                return value.equals(actual);
        }
    }

    /**
     * The record cut to the fields named, each as {"display_value", "value"} when displayAll is set.
     */
    private JSONObject present(String table, JSONObject record, String fields, boolean displayAll) {
        JSONObject presented = new JSONObject();
        for (Object field : fields == null ? record.keySet() : Arrays.asList(fields.split(","))) {
            if (!record.containsKey(field)) {
                continue;
            }
            Object value = record.get(field);
            if (displayAll) {
                JSONObject both = new JSONObject();
                both.put("display_value", displayValue(table, (String) field, text(value)));
                both.put("value", text(value));
                value = both;
            }
            presented.put(field, value);
        }
        return presented;
    }

    private String displayValue(String table, String field, String value) {
        return tables.getOrDefault("sys_choice", new ArrayList<>()).stream()
                .filter(choice -> table.equals(choice.get("name")) && field.equals(choice.get("element"))
                        && Objects.equals(value, text(choice.get("value"))))
                .map(choice -> text(choice.get("label")))
                .findFirst()
                .orElse(value);
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                           nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static JSONObject readBody(HttpExchange exchange) throws ParseException, IOException {
        return (JSONObject) new JSONParser()
                .parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static JSONObject result(Object result) {
        JSONObject body = new JSONObject();
        body.put("result", result);
        return body;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("message", message);
        JSONObject body = new JSONObject();
        body.put("error", error);
        body.put("status", "failure");
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
