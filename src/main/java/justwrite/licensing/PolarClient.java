/*
 * Sends licence-key requests to a customer-portal REST API as JSON POSTs and turns the replies
 * into KeyInfo values or LicenceException failures. activate, validate and deactivate each build a
 * body holding the key and organization id, then hand it to post. post sends the request, routes
 * connection failures and non-2xx statuses through error, and parses a 2xx reply with Json. info
 * pulls the key fields out of a parsed map: activate reads them from the nested license_key object
 * and takes the activation id and label from the top level, while validate does the reverse. The
 * one HttpClient built in the constructor is shared by every call.
 */
package justwrite.licensing;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thin client for the Polar customer-portal endpoints that JustWrite needs.
 *
 * The three calls JustWrite makes:
 *   - activate   POST /customer-portal/license-keys/activate
 *   - validate   POST /customer-portal/license-keys/validate
 *   - deactivate POST /customer-portal/license-keys/deactivate
 */
final class PolarClient {

    private final String api;
    private final String organizationId;
    private final HttpClient http;

    PolarClient(String baseUrl, String organizationId) {
        // At most one trailing slash is stripped, because endpoint paths that start with a slash
        // are appended directly to api in post.
        this.api = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.organizationId = organizationId;
        // This caps only connection setup at 10 seconds; each request also gets its own 20-second
        // overall timeout in post.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                // Honour the system proxy settings.
                .proxy(ProxySelector.getDefault())
                .build();
    }

    /** What Polar reports back about a key. Best-effort: pieces may be absent. */
    record KeyInfo(
            String benefitId,
            String displayKey,
            String status,
            int limitActivations,
            Instant expiresAt,       // null if absent or unreadable
            String activationId,
            String activationLabel
    ) {}

    @SuppressWarnings("unchecked")
    KeyInfo activate(String key, String label, Map<String, Object> conditions,
                     Map<String, Object> meta) throws LicenceException {
        var body = new LinkedHashMap<String, Object>();
        body.put("key", key);
        body.put("organization_id", organizationId);
        body.put("label", label);
        // Unlike validate, conditions and meta are put into the body even when they are null.
        body.put("conditions", conditions);
        body.put("meta", meta);
        var response = post("/customer-portal/license-keys/activate", body, "activate");
        var licenceKey = response.get("license_key");
        // A missing or non-object license_key falls back to an empty map, which leaves the key
        // fields null or 0 rather than failing.
        return info(licenceKey instanceof Map ? (Map<String, Object>) licenceKey : Map.of(),
                str(response.get("id")), str(response.get("label")));
    }

    @SuppressWarnings("unchecked")
    KeyInfo validate(String key, String activationId, Map<String, Object> conditions)
            throws LicenceException {
        var body = new LinkedHashMap<String, Object>();
        body.put("key", key);
        body.put("organization_id", organizationId);
        // activation_id and conditions are sent only when given, so a key can be validated without
        // a local activation.
        if (activationId != null) {
            body.put("activation_id", activationId);
        }
        if (conditions != null) {
            body.put("conditions", conditions);
        }
        var response = post("/customer-portal/license-keys/validate", body, "validate");
        var activation = response.get("activation");
        Map<String, Object> act = activation instanceof Map ? (Map<String, Object>) activation : Map.of();
        // Here the key fields come from the top level of the reply, while the activation id and
        // label come from its nested activation object.
        return info(response, str(act.get("id")), str(act.get("label")));
    }

    void deactivate(String key, String activationId) throws LicenceException {
        var body = new LinkedHashMap<String, Object>();
        body.put("key", key);
        body.put("organization_id", organizationId);
        body.put("activation_id", activationId);
        // The reply is discarded; success is shown only by post returning without throwing.
        post("/customer-portal/license-keys/deactivate", body, "deactivate");
    }

    // --- plumbing -------------------------------------------------------

    private static KeyInfo info(Map<String, Object> data, String activationId, String activationLabel) {
        // expires stays null when expires_at is missing, blank or unparseable.
        Instant expires = null;
        var raw = str(data.get("expires_at"));
        if (raw != null && !raw.isBlank()) {
            try {
                // Text with neither a Z nor a '+' gets Z appended, so a timestamp with no zone is
                // read as UTC; if Instant.parse still throws, the catch keeps expires null.
                expires = Instant.parse(raw.endsWith("Z") || raw.contains("+") ? raw : raw + "Z");
            } catch (RuntimeException ignored) {
                // Unparseable date: treat as no expiry rather than failing the whole check.
            }
        }
        // A missing or non-numeric limit_activations becomes 0; a Number is cut down to int, so
        // 3.0 gives 3.
        var limit = data.get("limit_activations");
        return new KeyInfo(
                str(data.get("benefit_id")),
                str(data.get("display_key")),
                str(data.get("status")),
                limit instanceof Number n ? n.intValue() : 0,
                expires,
                activationId,
                activationLabel);
    }

    private static String str(Object value) {
        // Any non-null JSON value, number or string, becomes its toString text, and null stays
        // null so callers can test for absence.
        return value == null ? null : value.toString();
    }

    private Map<String, Object> post(String path, Map<String, Object> body, String action)
            throws LicenceException {
        var request = HttpRequest.newBuilder(URI.create(api + path))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "JustWrite/2.1.1")
                .POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))
                .build();

        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            System.err.println("JustWrite: licence server connection failed: " + e);
            throw new LicenceException(LicenceException.Kind.OFFLINE,
                    "JustWrite couldn't reach the licence server. Check your internet"
                    + " connection and try again. (Details: " + detail(e) + ")", e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers further up to see.
            Thread.currentThread().interrupt();
            throw new LicenceException(LicenceException.Kind.OFFLINE,
                    "The licence check was interrupted.", e);
        }

        int status = response.statusCode();
        // A 204 reply has no body to parse, so it returns an empty map instead of calling Json.
        if (status == 204) {
            return Map.of();
        }
        // Any status outside 200 to 299 becomes a typed exception from error; the body is passed
        // along only for logging.
        if (status < 200 || status >= 300) {
            throw error(status, action, response.body());
        }
        try {
            // Json.parseObject reports unreadable text with IllegalArgumentException, which is
            // reported as OFFLINE like the transport failures above.
            return Json.parseObject(response.body());
        } catch (IllegalArgumentException e) {
            throw new LicenceException(LicenceException.Kind.OFFLINE,
                    "The licence server sent a reply JustWrite couldn't read.", e);
        }
    }

    /** Walk to the underlying cause so the real reason is visible. */
    static String detail(Throwable e) {
        Throwable root = e;
        // Follows getCause down to the innermost exception; the self-reference check stops a
        // throwable that names itself as its cause from looping forever.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        // A null message adds nothing, leaving just the class name, such as ConnectException.
        String msg = root.getMessage() == null ? "" : ": " + root.getMessage();
        String text = root.getClass().getSimpleName() + msg;
        // Text longer than 160 characters keeps its first 157 plus an ellipsis, so a 200-character
        // text shrinks to 158.
        return text.length() > 160 ? text.substring(0, 157) + "…" : text;
    }

    /**
     * Map an HTTP failure onto a kind the app can make sense of.
     */
    private static LicenceException error(int status, String action, String body) {
        if (status == 429) {
            return new LicenceException(LicenceException.Kind.RATE_LIMITED,
                    "Too many licence checks in a short time. Please wait a minute and try again.");
        }
        // Server errors and 408 are treated as OFFLINE, so the user is told to retry rather than
        // that the key is bad.
        if (status >= 500 || status == 408) {
            return new LicenceException(LicenceException.Kind.OFFLINE,
                    "The licence server is busy or unavailable. Please try again later.");
        }
        // The same status means different things per action: on activate a 404 is an unknown key,
        // but on validate or deactivate it means this activation no longer exists.
        if (status == 404) {
            return new LicenceException(action.equals("activate")
                    ? LicenceException.Kind.NOT_FOUND
                    : LicenceException.Kind.NOT_ACTIVATED_HERE,
                    action.equals("activate")
                            ? "That licence key wasn't recognised. Check it matches the key in your email from Polar."
                            : "This licence is no longer active on this computer.");
        }
        // On activate a 403 means the activation limit is used up; for other actions it means the
        // key itself is no longer valid.
        if (status == 403) {
            return action.equals("activate")
                    ? new LicenceException(LicenceException.Kind.LIMIT_REACHED,
                            "This key is already in use on as many computers as it allows.")
                    : new LicenceException(LicenceException.Kind.NOT_VALID,
                            "This licence key is no longer valid.");
        }
        // On activate a 422 means a malformed key; otherwise it is read as an activation belonging
        // to another computer.
        if (status == 422) {
            return action.equals("activate")
                    ? new LicenceException(LicenceException.Kind.NOT_FOUND,
                            "That doesn't look like a JustWrite licence key.")
                    : new LicenceException(LicenceException.Kind.NOT_ACTIVATED_HERE,
                            "This licence was activated on a different computer.");
        }
        // Unmapped status: log the start of the reply, show the user a generic message.
        System.err.println("JustWrite: licence server replied " + status + " to " + action + ": "
                + (body == null ? "" : body.substring(0, Math.min(300, body.length()))));
        // Any other status, such as 400 or 401, also ends up OFFLINE, with the number shown in the
        // message.
        return new LicenceException(LicenceException.Kind.OFFLINE,
                "The licence server replied with an error (" + status + "). Please try again later.");
    }
}
