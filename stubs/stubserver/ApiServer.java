/*
 * Stand-in for the app's API server, which can't be had here: a small working server on
 * 127.0.0.1 and a free port, run in-process by the tests and the start. Its state lives in memory,
 * seeded from stubs/seed.json; every answer is computed from that state.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    /** The device token each user's device last sent, by org_user_id. */
    public Map<Integer, String> deviceTokens;

    private final HttpServer server;
    private JSONArray organizations;
    private Map<String, JSONObject> tokens;
    private Set<String> attempted;
    private Set<String> answeredCorrectly;
    private Map<String, Integer> selections;
    private Map<Integer, int[]> responses;

    public ApiServer() throws IOException, JSONException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/v1/", this::handle);
        server.start();
    }

    /** Back to the seed: no registrations, answers or device tokens. */
    public synchronized void reset() throws IOException, JSONException {
        organizations = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)).getJSONArray("organizations");
        deviceTokens = new HashMap<>();
        tokens = new HashMap<>();
        attempted = new HashSet<>();
        answeredCorrectly = new HashSet<>();
        selections = new HashMap<>();
        responses = new HashMap<>();
    }

    /** The base URL that the app's obviouschoice.apiBaseUrl setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String endpoint = exchange.getRequestURI().getPath().substring("/mobile/v1/".length());
            synchronized (this) {
                reply = new JSONObject().put("data", route(endpoint, exchange, body));
            }
        } catch (ApiError e) {
            status = e.status;
            reply = errorReply(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = errorReply("Malformed request: " + e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject errorReply(String message) {
        try {
            return new JSONObject().put("error_message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object route(String endpoint, HttpExchange exchange, JSONObject body) throws ApiError, JSONException {
        if (endpoint.equals("add_org")) {
            return addOrg(exchange.getRequestHeaders().getFirst("auth-code"));
        }

        String token = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject org = token == null ? null : tokens.get(token);
        if (org == null) {
            throw new ApiError(401, "This registration is no longer valid.");
        }
        JSONObject user = org.getJSONObject("user");

        switch (endpoint) {
            case "home":
                JSONArray series = new JSONArray();
                JSONArray all = org.getJSONArray("question_series");
                for (int i = 0; i < all.length(); i++) {
                    series.put(seriesFor(user, all.getJSONObject(i)));
                }
                return new JSONObject().put("question_series", series);
            case "next_question":
                return nextQuestion(org, user, body.getInt("question_series_id"));
            case "answer_question":
                return answerQuestion(org, user, body.getInt("question_id"), body.getJSONArray("answers"));
            case "user_preferences":
                if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject preferences = body.getJSONObject("preferences");
                    for (String key : new String[]{"timezone", "notification_time", "email_notification", "push_notification"}) {
                        user.put(key, preferences.get(key));
                    }
                }
                return new JSONObject()
                        .put("timezone", user.get("timezone"))
                        .put("notification_time", user.get("notification_time"))
                        .put("email_notification", user.get("email_notification"))
                        .put("push_notification", user.get("push_notification"));
            case "remove_org":
            case "logout":
                tokens.remove(token);
                return new JSONObject();
            case "device_token":
                deviceTokens.put(user.getInt("org_user_id"), body.getString("device_token"));
                return new JSONObject();
            default:
                throw new ApiError(404, "Unknown endpoint " + endpoint + ".");
        }
    }

    private JSONObject addOrg(String registrationCode) throws ApiError, JSONException {
        for (int i = 0; i < organizations.length(); i++) {
            JSONObject org = organizations.getJSONObject(i);
            if (org.getString("registration_code").equals(registrationCode)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, org);
                return new JSONObject()
                        .put("organization_name", org.getString("name"))
                        .put("auth_token", token)
                        .put("user", org.getJSONObject("user"));
            }
        }
        throw new ApiError(404, "The registration code " + registrationCode + " is not recognised.");
    }

    private JSONObject nextQuestion(JSONObject org, JSONObject user, int seriesId) throws ApiError, JSONException {
        JSONObject series = find(org.getJSONArray("question_series"), seriesId, "question series");
        JSONArray questions = series.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (!answeredCorrectly.contains(key(user, question))) {
                JSONArray answers = new JSONArray();
                JSONArray all = question.getJSONArray("answers");
                for (int j = 0; j < all.length(); j++) {
                    JSONObject answer = all.getJSONObject(j);
                    answers.put(new JSONObject().put("uuid", answer.get("uuid")).put("body", answer.get("body")).put("is_correct", answer.get("is_correct")));
                }
                return new JSONObject()
                        .put("question", new JSONObject().put("id", question.getInt("id")).put("body", question.getString("body")).put("answers", answers))
                        .put("question_series", seriesFor(user, series));
            }
        }
        throw new ApiError(404, "There are no questions left in " + series.getString("name") + ".");
    }

    private JSONObject answerQuestion(JSONObject org, JSONObject user, int questionId, JSONArray picked) throws ApiError, JSONException {
        JSONArray allSeries = org.getJSONArray("question_series");
        for (int i = 0; i < allSeries.length(); i++) {
            JSONObject series = allSeries.getJSONObject(i);
            JSONArray questions = series.getJSONArray("questions");
            for (int j = 0; j < questions.length(); j++) {
                if (questions.getJSONObject(j).getInt("id") == questionId) {
                    JSONObject question = questions.getJSONObject(j);
                    Set<String> pickedUuids = new HashSet<>();
                    for (int k = 0; k < picked.length(); k++) {
                        pickedUuids.add(picked.getString(k));
                    }

                    Set<String> correctUuids = new HashSet<>();
                    JSONArray answers = new JSONArray();
                    JSONArray all = question.getJSONArray("answers");
                    for (int k = 0; k < all.length(); k++) {
                        JSONObject answer = all.getJSONObject(k);
                        String uuid = answer.getString("uuid");
                        boolean selected = pickedUuids.contains(uuid);
                        if (answer.getBoolean("is_correct")) {
                            correctUuids.add(uuid);
                        }
                        if (selected) {
                            selections.merge(uuid, 1, Integer::sum);
                        }
                        answers.put(new JSONObject(answer.toString())
                                .put("selected", selected)
                                .put("selection_correct", selected == answer.getBoolean("is_correct"))
                                .put("number_of_selection", selections.getOrDefault(uuid, 0)));
                    }

                    boolean correct = pickedUuids.equals(correctUuids);
                    String key = key(user, question);
                    boolean firstAttempt = attempted.add(key);
                    if (correct) {
                        answeredCorrectly.add(key);
                    }
                    int[] counts = responses.computeIfAbsent(questionId, id -> new int[2]);
                    counts[0]++;
                    counts[1] += correct ? 1 : 0;

                    JSONObject result = new JSONObject()
                            .put("mastered", correct && firstAttempt)
                            .put("answer_correct", correct)
                            .put("question_type", correctUuids.size() > 1 ? "multiselect" : "single")
                            .put("body", question.getString("body"))
                            .put("explanation", question.getString("explanation"))
                            .put("number_of_responses", counts[0])
                            .put("number_of_correct_responses", counts[1])
                            .put("answers", answers);
                    return new JSONObject().put("question", result).put("question_series", seriesFor(user, series));
                }
            }
        }
        throw new ApiError(404, "No question " + questionId + " for this organisation.");
    }

    private JSONObject seriesFor(JSONObject user, JSONObject series) throws JSONException {
        int unanswered = 0;
        JSONArray questions = series.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            if (!answeredCorrectly.contains(key(user, questions.getJSONObject(i)))) {
                unanswered++;
            }
        }
        return new JSONObject().put("id", series.getInt("id")).put("name", series.getString("name")).put("number_of_unanswered_questions", unanswered);
    }

    private static JSONObject find(JSONArray items, int id, String what) throws ApiError, JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt("id") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new ApiError(404, "No " + what + " " + id + ".");
    }

    private static String key(JSONObject user, JSONObject question) throws JSONException {
        return user.getInt("org_user_id") + ":" + question.getInt("id");
    }
}
