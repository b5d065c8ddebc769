// Stand-in for the app's HTTP RPC server, which cannot be had here: a small working replacement on
// the JDK's com.sun.net.httpserver. It answers the calls that the app makes (module = URL path, RPC
// method in the Workgenda.Method header, Basic auth and Workgenda.Company) from data.json beside it,
// kept in memory while it runs. It runs inside Robolectric's JVM (tests and the start), whose
// android-all jar provides org.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubRpcServer {

    /**
     * The port of R.string.config_base_url.
     */
    public static final int PORT = 8765;

    private static final String REASSIGN_ERRORS = "tasks.reassign-project.errors.";

    private final JSONObject data;
    private final HttpServer server;

    private StubRpcServer() throws IOException, JSONException {
        data = new JSONObject(read(StubRpcServer.class.getResourceAsStream("data.json")));
        // Minutes from the start become epoch milliseconds, counted from the whole minute.
        long base = System.currentTimeMillis() / 60000 * 60000;
        for (String list : new String[]{"timeslots", "assignments"}) {
            JSONArray items = data.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                toEpoch(item, base);
                JSONArray records = item.optJSONArray("records");
                for (int r = 0; records != null && r < records.length(); r++) {
                    toEpoch(records.getJSONObject(r), base);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
    }

    public static StubRpcServer start() throws IOException, JSONException {
        StubRpcServer stubRpcServer = new StubRpcServer();
        stubRpcServer.server.start();
        return stubRpcServer;
    }

    public void stop() {
        server.stop(0);
    }

    private static void toEpoch(JSONObject item, long base) throws JSONException {
        for (String key : new String[]{"start", "end"}) {
            if (item.has(key)) {
                item.put(key, base + item.getLong(key) * 60000);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    // Look-ups of the data, by the handlers below

    private JSONObject find(String list, String key, Object value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(value).equals(items.getJSONObject(i).optString(key, null))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    public synchronized JSONObject user(String username) throws JSONException {
        return find("users", "username", username);
    }

    public synchronized JSONObject timeslot(long id) throws JSONException {
        return find("timeslots", "id", id);
    }

    public synchronized JSONObject equipment(long id) throws JSONException {
        return find("equipments", "id", id);
    }

    private JSONObject byId(String list) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            result.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
        }
        return result;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            Map<String, List<String>> params = parseParams(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseParams(read(exchange.getRequestBody())));
            }
            String module = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestHeaders().getFirst("Workgenda.Method");
            synchronized (this) {
                JSONObject caller = authenticate(exchange, module, method, params);
                if (caller == null) {
                    status = 401;
                } else {
                    JSONObject answer = call(module, method, caller, params);
                    if (answer == null) {
                        status = 404;
                    } else {
                        body = answer.toString();
                    }
                }
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, List<String>> parseParams(String query) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * The user a request comes from: by a QR token for getProfile, else by Basic auth within the
     * company of the Workgenda.Company header; null when neither holds.
     */
    private JSONObject authenticate(HttpExchange exchange, String module, String method,
                                    Map<String, List<String>> params) throws JSONException {
        String token = param(params, "token");
        if ("workgenda/operators".equals(module) && "getProfile".equals(method) && token != null && !token.isEmpty()) {
            return find("users", "token", token);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String company = exchange.getRequestHeaders().getFirst("Workgenda.Company");
        if (authorization == null || !authorization.startsWith("Basic ")
                || !data.getJSONObject("company").getString("shortName").equals(company)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        JSONObject user = colon < 0 ? null : user(credentials.substring(0, colon));
        return user != null && user.getString("password").equals(credentials.substring(colon + 1)) ? user : null;
    }

    private JSONObject call(String module, String method, JSONObject caller, Map<String, List<String>> params)
            throws JSONException, ParseException {
        switch (module + "/" + method) {
            case "workgenda/operators/getProfile":
                return success(profile(caller));
            case "workgenda/operators/getReassignProjectData":
                return success(reassignProjectData());
            case "workgenda/planning/reassignProject":
                return reassignProject(params);
            case "workgenda/operators/getPlanningOverviewData":
                return success(planningOverviewData(caller));
            case "workgenda/operators/getAssignEquipmentData":
                return success(assignEquipmentData(caller));
            case "workgenda/equipments/assign":
                return assignEquipments(params, true);
            case "workgenda/equipments/unassign":
                return assignEquipments(params, false);
            case "workgenda/users/addNote":
                return addNote(params);
            default:
                return null;
        }
    }

    private static JSONObject success(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject failure(String cause, Object result) throws JSONException {
        return new JSONObject().put("success", false).put("cause", cause).put("result", result);
    }

    private static String name(JSONObject user) {
        return (user.optString("firstName") + " " + user.optString("lastName")).trim();
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject company = data.getJSONObject("company");
        return new JSONObject()
                .put("companyShortName", company.getString("shortName"))
                .put("companyName", company.getString("name"))
                .put("companyLogo", company.getString("logo"))
                .put("username", user.getString("username"))
                .put("password", user.getString("password"))
                .put("name", name(user))
                .put("features", user.getJSONArray("features"));
    }

    /**
     * The value of the assignment user's extra property that the caller's settings of the feature
     * name, or null.
     */
    private static String extraProperty(JSONObject caller, String feature, JSONObject user) throws JSONException {
        JSONArray features = caller.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject settings = features.getJSONObject(i);
            if (feature.equals(settings.getString("type")) && settings.has("userExtraPropertyName")) {
                return user.getJSONObject("extras").optString(settings.getString("userExtraPropertyName"), null);
            }
        }
        return null;
    }

    private JSONObject reassignProjectData() throws JSONException {
        JSONObject timeslots = new JSONObject();
        JSONArray items = data.getJSONArray("timeslots");
        for (int i = 0; i < items.length(); i++) {
            JSONObject timeslot = items.getJSONObject(i);
            JSONArray assignments = new JSONArray();
            JSONArray usernames = timeslot.getJSONArray("users");
            for (int u = 0; u < usernames.length(); u++) {
                JSONObject user = user(usernames.getString(u));
                assignments.put(new JSONObject()
                        .put("locationId", user.getLong("locationId"))
                        .put("username", user.getString("username"))
                        .put("firstName", user.optString("firstName"))
                        .put("lastName", user.optString("lastName"))
                        .put("hrId", user.opt("hrId"))
                        .put("rankings", user.getJSONObject("rankings")));
            }
            timeslots.put(timeslot.getString("id"), new JSONObject()
                    .put("id", timeslot.getLong("id"))
                    .put("workgroupId", timeslot.getLong("workgroupId"))
                    .put("startTime", timeslot.getLong("start"))
                    .put("endTime", timeslot.getLong("end"))
                    .put("flags", timeslot.getInt("flags"))
                    .put("taskId", timeslot.getString("taskId"))
                    .put("taskDescription", timeslot.opt("taskDescription"))
                    .put("projectId", timeslot.getLong("projectId"))
                    .put("assignments", assignments));
        }
        return new JSONObject()
                .put("locations", byId("locations"))
                .put("workgroups", byId("workgroups"))
                .put("projects", byId("projects"))
                .put("timeslots", timeslots);
    }

    /**
     * Reassigns the users of the task's timeslot from the slice time on: the timeslot ends at the
     * slice time, the users who stay get a timeslot of their own from then to the old end, and so
     * does each new project and workgroup of the users who move; project 0 stops a user.
     */
    private JSONObject reassignProject(Map<String, List<String>> params) throws JSONException, ParseException {
        String task = param(params, "task");
        long sliceTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(param(params, "sliceTime")).getTime();
        JSONObject changes = new JSONObject(param(params, "data"));
        long now = System.currentTimeMillis();

        // The task's timeslot that runs now, else its last one
        JSONObject timeslot = null;
        JSONArray timeslots = data.getJSONArray("timeslots");
        for (int i = 0; i < timeslots.length(); i++) {
            JSONObject candidate = timeslots.getJSONObject(i);
            if (!task.equals(candidate.getString("taskId")) || (candidate.getInt("flags") & 1) != 0) {
                continue;
            }
            if (timeslot == null || runs(candidate, now)
                    || (!runs(timeslot, now) && candidate.getLong("start") > timeslot.getLong("start"))) {
                timeslot = candidate;
            }
        }
        if (timeslot == null) {
            return failure(REASSIGN_ERRORS + "unknown_task", null);
        }
        long end = timeslot.getLong("end");
        if (now >= end) {
            return failure(REASSIGN_ERRORS + "overdue", null);
        }
        if (sliceTime < timeslot.getLong("start")) {
            return failure(REASSIGN_ERRORS + "too_early", null);
        }
        if (sliceTime >= end) {
            return failure(REASSIGN_ERRORS + "too_late", null);
        }

        JSONArray users = timeslot.getJSONArray("users");
        JSONArray staying = new JSONArray();
        Map<String, JSONObject> moved = new HashMap<>();
        for (int u = 0; u < users.length(); u++) {
            String username = users.getString(u);
            JSONObject change = changes.optJSONObject(username);
            long projectId = change != null ? change.getLong("projectId") : timeslot.getLong("projectId");
            long workgroupId = change != null ? change.getLong("workgroupId") : timeslot.getLong("workgroupId");
            if (projectId == timeslot.getLong("projectId") && workgroupId == timeslot.getLong("workgroupId")) {
                staying.put(username);
            } else if (projectId != 0) {
                JSONObject part = moved.get(projectId + "/" + workgroupId);
                if (part == null) {
                    part = slice(timeslot, sliceTime, end, projectId, workgroupId);
                    moved.put(projectId + "/" + workgroupId, part);
                }
                part.getJSONArray("users").put(username);
            }
        }
        if (staying.length() == users.length()) {
            return success(null);
        }
        timeslot.put("end", sliceTime);
        if (staying.length() > 0) {
            slice(timeslot, sliceTime, end, timeslot.getLong("projectId"), timeslot.getLong("workgroupId"))
                    .put("users", staying);
        }
        return success(null);
    }

    private static boolean runs(JSONObject timeslot, long time) throws JSONException {
        return timeslot.getLong("start") <= time && time < timeslot.getLong("end");
    }

    /**
     * A new timeslot of the same task, with no users yet.
     */
    private JSONObject slice(JSONObject timeslot, long start, long end, long projectId, long workgroupId)
            throws JSONException {
        JSONArray timeslots = data.getJSONArray("timeslots");
        long id = 0;
        for (int i = 0; i < timeslots.length(); i++) {
            id = Math.max(id, timeslots.getJSONObject(i).getLong("id"));
        }
        JSONObject part = new JSONObject()
                .put("id", id + 1)
                .put("taskId", timeslot.getString("taskId"))
                .put("taskDescription", timeslot.opt("taskDescription"))
                .put("projectId", projectId)
                .put("workgroupId", workgroupId)
                .put("start", start)
                .put("end", end)
                .put("flags", 0)
                .put("users", new JSONArray());
        timeslots.put(part);
        return part;
    }

    private JSONObject assignment(JSONObject assignment, JSONObject user, String extraProperty) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return new JSONObject()
                .put("id", assignment.getLong("id"))
                .put("startTime", format.format(assignment.getLong("start")))
                .put("endTime", format.format(assignment.getLong("end")))
                .put("status", assignment.getInt("status"))
                .put("projectId", assignment.getLong("projectId"))
                .put("username", user.getString("username"))
                .put("name", name(user))
                .put("userExtraProp", extraProperty);
    }

    private JSONObject planningOverviewData(JSONObject caller) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray result = new JSONArray();
        JSONArray assignments = data.getJSONArray("assignments");
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject assignment = assignments.getJSONObject(i);
            JSONObject user = user(assignment.getString("username"));
            JSONArray records = new JSONArray();
            JSONArray checkIns = assignment.getJSONArray("records");
            for (int r = 0; r < checkIns.length(); r++) {
                JSONObject checkIn = checkIns.getJSONObject(r);
                JSONObject record = new JSONObject().put("startTime", format.format(checkIn.getLong("start")));
                if (checkIn.has("end")) {
                    record.put("endTime", format.format(checkIn.getLong("end")));
                }
                records.put(record);
            }
            result.put(assignment(assignment, user, extraProperty(caller, "PLANNING_OVERVIEW", user))
                    .put("records", records));
        }
        return new JSONObject().put("projects", byId("projects")).put("assignments", result);
    }

    private JSONObject assignEquipmentData(JSONObject caller) throws JSONException {
        JSONObject workgroups = byId("workgroups");
        JSONArray equipments = new JSONArray();
        JSONArray items = data.getJSONArray("equipments");
        for (int i = 0; i < items.length(); i++) {
            equipments.put(equipmentJSON(items.getJSONObject(i), workgroups));
        }
        JSONArray result = new JSONArray();
        JSONArray assignments = data.getJSONArray("assignments");
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject assignment = assignments.getJSONObject(i);
            JSONObject user = user(assignment.getString("username"));
            result.put(assignment(assignment, user, extraProperty(caller, "ASSIGN_EQUIPMENT", user))
                    .put("workgroupId", assignment.getLong("workgroupId"))
                    .put("workgroupName", workgroups.getJSONObject(assignment.getString("workgroupId")).getString("name"))
                    .put("userExtras", user.getJSONObject("extras")));
        }
        return new JSONObject()
                .put("projects", byId("projects"))
                .put("equipments", equipments)
                .put("assignments", result);
    }

    private static JSONObject equipmentJSON(JSONObject equipment, JSONObject workgroups) throws JSONException {
        return new JSONObject(equipment.toString())
                .put("workgroupName", workgroups.getJSONObject(equipment.getString("workgroupId")).getString("name"));
    }

    /**
     * Every id is checked before any equipment changes hands.
     */
    private JSONObject assignEquipments(Map<String, List<String>> params, boolean assign) throws JSONException {
        String username = param(params, "username");
        List<JSONObject> equipments = new ArrayList<>();
        for (String id : params.getOrDefault("id", Collections.emptyList())) {
            JSONObject equipment = find("equipments", "id", id);
            if (equipment == null) {
                return failure("invalid.equipment", new JSONObject().put("id", Long.parseLong(id)));
            }
            if (assign && equipment.has("username")) {
                return failure("already.assigned.equipment", new JSONObject().put("id", Long.parseLong(id)));
            }
            equipments.add(equipment);
        }
        JSONObject workgroups = byId("workgroups");
        JSONArray changed = new JSONArray();
        for (JSONObject equipment : equipments) {
            equipment.put("username", assign ? username : null);
            changed.put(equipmentJSON(equipment, workgroups));
        }
        return success(changed);
    }

    private JSONObject addNote(Map<String, List<String>> params) throws JSONException {
        JSONObject user = user(param(params, "username"));
        if (user == null) {
            return failure("invalid.user", null);
        }
        List<String> dates = params.getOrDefault("date[]", Collections.emptyList());
        List<String> notes = params.getOrDefault("note[]", Collections.emptyList());
        JSONArray kept = user.optJSONArray("notes");
        if (kept == null) {
            kept = new JSONArray();
            user.put("notes", kept);
        }
        for (int i = 0; i < notes.size() && i < dates.size(); i++) {
            kept.put(new JSONObject().put("date", dates.get(i)).put("note", notes.get(i)));
        }
        return success(null);
    }
}
