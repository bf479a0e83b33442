/*
 * Wraps a JSON-over-HTTP backend API for accounts, travel threads, moderation, offers, messages
 * and recommendations, and maps each reply into small immutable holder classes. Each public method
 * builds a JSONObject body where one is needed and calls request, which prefixes the base URL and
 * hands off to requestAbsoluteUrl. requestAbsoluteUrl opens the connection, attaches the optional
 * bearer token, writes the body, parses the reply as a JSON object and throws ApiException for any
 * status of 400 or above. The only shared state is the immutable base URL, and every call blocks
 * on network I/O until the reply has been read.
 */
package es.valtalix.viajiliza;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-session state: the session token is passed into each call, so one instance can
 * serve different signed-in users.
 */
class ViajilizaApi {
    /**
     * Paths are joined to this value by plain string concatenation and each starts with "/", so it
     * is expected without a trailing slash.
     */
    private final String baseUrl;

    ViajilizaApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Makes a single request and reads the profile from the login reply itself, unlike verifyEmail
     * and loginWithGoogle, which make a second call to /api/auth/me; a missing "session_token"
     * yields an empty string through optString.
     */
    LoginResult login(String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", password);
        JSONObject response = request("POST", "/api/auth/login", null, body);
        JSONObject user = response.optJSONObject("user");
        String token = response.optString("session_token");
        // Each field falls back separately: a reply of only {"session_token":"t"} gives
        // displayName and email equal to the typed email, and role "user".
        String displayName = user == null ? email : user.optString("displayName", email);
        String mail = user == null ? email : user.optString("email", email);
        String role = user == null ? "user" : user.optString("role", "user");
        return new LoginResult(token, displayName, mail, role);
    }

    /**
     * No session token is sent or returned; the caller gets delivery details and a resend policy
     * that is null when the reply has no "resendPolicy" object.
     */
    RegisterResult register(String displayName, String email, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("displayName", displayName);
        body.put("email", email);
        body.put("password", password);
        JSONObject response = request("POST", "/api/auth/register", null, body);
        // The defaults match CodeDeliveryResult.fromJson: the echoed email falls back to the
        // input, developmentCode to empty and emailDelivery to "sent".
        return new RegisterResult(
            response.optString("email", email),
            response.optString("developmentCode", ""),
            response.optString("emailDelivery", "sent"),
            VerificationResendPolicy.fromJson(response.optJSONObject("resendPolicy"))
        );
    }

    /**
     * Two requests run in order: the code check, then fetchMe with the token it returned, so the
     * name, email and role come from /api/auth/me and not from the verify reply.
     */
    LoginResult verifyEmail(String email, String code) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("code", code);
        JSONObject response = request("POST", "/api/auth/verify-email", null, body);
        // If the verify reply has no token, the empty string makes requestAbsoluteUrl leave out
        // the Authorization header, and whatever that /me call throws propagates out of this
        // method.
        SessionUser user = fetchMe(response.optString("session_token", ""));
        return new LoginResult(
            response.optString("session_token", ""),
            user.displayName,
            user.email,
            user.role
        );
    }

    /**
     * The one credential string is written under three key names in the same body, then the
     * reply's token is used for a follow-up fetchMe as in verifyEmail.
     */
    LoginResult loginWithGoogle(String credential) throws Exception {
        JSONObject body = new JSONObject();
        body.put("credential", credential);
        body.put("id_token", credential);
        body.put("idToken", credential);
        JSONObject response = request("POST", "/api/auth/google", null, body);
        SessionUser user = fetchMe(response.optString("session_token", ""));
        return new LoginResult(
            response.optString("session_token", ""),
            user.displayName,
            user.email,
            user.role
        );
    }

    /**
     * Used both to load the profile after sign-in and, through the 401 status below, to detect a
     * session the server no longer accepts.
     */
    SessionUser fetchMe(String sessionToken) throws Exception {
        JSONObject response = request("GET", "/api/auth/me", sessionToken, null);
        JSONObject user = response.optJSONObject("user");
        // A me response without "user" counts as an invalid session (as a 401 would), not as a
        // user with empty fields.
        if (user == null) {
            throw new ApiException("La sesion ya no es valida.", 401, response);
        }
        // displayName falls back to the user's email and only then to empty; role falls back to
        // "user".
        return new SessionUser(
            user.optString("id", ""),
            user.optString("email", ""),
            user.optString("displayName", user.optString("email", "")),
            user.optString("role", "user")
        );
    }

    /**
     * Each missing array becomes an empty list through the collect helpers, so no field of the
     * result is ever null.
     */
    UserPanelData fetchUserPanel(String sessionToken) throws Exception {
        JSONObject response = request("GET", "/api/panel", sessionToken, null);
        return new UserPanelData(
            collectPanelThreads(response.optJSONArray("favorites")),
            collectPanelThreads(response.optJSONArray("myTrips")),
            collectPanelThreads(response.optJSONArray("history")),
            collectStrings(response.optJSONArray("joinedThreadIds")),
            collectStrings(response.optJSONArray("createdThreadIds")),
            collectStrings(response.optJSONArray("favoriteThreadIds"))
        );
    }

    List<AdminUserItem> fetchAdminUsers(String sessionToken) throws Exception {
        // Only one request with per_page=100 is made; no further pages are fetched.
        JSONObject response = request("GET", "/api/admin/users?per_page=100", sessionToken, null);
        JSONArray items = response.optJSONArray("items");
        List<AdminUserItem> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (int i = 0; i < items.length(); i++) {
            // getJSONObject throws if an element is not an object, which aborts the whole list
            // rather than skipping that entry.
            result.add(AdminUserItem.fromJson(items.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Shares the PATCH user endpoint with deleteUserAsAdmin and adminSendPasswordReset; the
     * "action" field tells them apart. A null reason is sent as an empty string and the reply is
     * discarded, so failure shows only as an exception.
     */
    void moderateUser(String sessionToken, String userId, boolean ban, String reason) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", ban ? "ban" : "unban");
        body.put("reason", reason == null ? "" : reason);
        request("PATCH", "/api/admin/users/" + userId, sessionToken, body);
    }

    /**
     * The action string is sent as given, with no check on this side.
     */
    void moderateThread(String sessionToken, String threadId, String action, String reason) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", action);
        body.put("reason", reason == null ? "" : reason);
        request("PATCH", "/api/admin/threads/" + threadId, sessionToken, body);
    }

    /**
     * The notification object is added only when supplied, so a null notification leaves that key
     * out of the body entirely.
     */
    void deleteThreadAsAdmin(String sessionToken, String threadId, String reason, JSONObject notification) throws Exception {
        JSONObject body = new JSONObject();
        body.put("reason", reason == null ? "" : reason);
        if (notification != null) {
            body.put("notification", notification);
        }
        request("DELETE", "/api/admin/threads/" + threadId, sessionToken, body);
    }

    /**
     * Removes a user through the same PATCH endpoint as moderateUser, with the action
     * "delete_user" rather than an HTTP DELETE.
     */
    void deleteUserAsAdmin(String sessionToken, String userId, String reason, JSONObject notification) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "delete_user");
        body.put("reason", reason == null ? "" : reason);
        if (notification != null) {
            body.put("notification", notification);
        }
        request("PATCH", "/api/admin/users/" + userId, sessionToken, body);
    }

    /**
     * Unlike the moderation calls, reason is put into the body as given, without a null-to-empty
     * default.
     */
    void reportContent(String sessionToken, String targetType, String targetId, String reason) throws Exception {
        JSONObject body = new JSONObject();
        body.put("targetType", targetType);
        body.put("targetId", targetId);
        body.put("reason", reason);
        request("POST", "/api/reports", sessionToken, body);
    }

    /**
     * Returns the same delivery details as the resend calls below, with the typed email as the
     * fallback when the reply does not echo one.
     */
    CodeDeliveryResult forgotPassword(String email) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        JSONObject response = request("POST", "/api/auth/forgot-password", null, body);
        // The payload is never null here because requestAbsoluteUrl returns an empty object for an
        // empty reply.
        return CodeDeliveryResult.fromJson(response, email);
    }

    /**
     * Needs no session token; the reply's resendPolicy, when present, carries the cooldown and
     * attempt limits for the next resend.
     */
    CodeDeliveryResult resendVerification(String email) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        JSONObject response = request("POST", "/api/auth/resend-verification", null, body);
        return CodeDeliveryResult.fromJson(response, email);
    }

    /**
     * Differs from resendVerification only in the endpoint path; both parse the reply the same
     * way.
     */
    CodeDeliveryResult resendPasswordReset(String email) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        JSONObject response = request("POST", "/api/auth/resend-password-reset", null, body);
        return CodeDeliveryResult.fromJson(response, email);
    }

    /**
     * Sent without a session token; success is signalled only by the absence of an exception.
     */
    void resetPassword(String email, String code, String newPassword) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("code", code);
        body.put("newPassword", newPassword);
        request("POST", "/api/auth/reset-password", null, body);
    }

    /**
     * The body holds only the action, so no reason or notification reaches the server for this
     * operation.
     */
    void adminSendPasswordReset(String sessionToken, String userId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "send_password_reset");
        request("PATCH", "/api/admin/users/" + userId, sessionToken, body);
    }

    /**
     * Builds a query URL and sends it without a session token, so the thread list is requested
     * anonymously.
     */
    List<ThreadItem> fetchThreads(ThreadQueryFilters filters) throws Exception {
        // These defaults are the same ones used by the no-argument overload, so passing null and
        // calling fetchThreads() send identical requests.
        ThreadQueryFilters effectiveFilters = filters == null
            ? new ThreadQueryFilters("", "", "", "", "", "active", "recent")
            : filters;
        Uri.Builder builder = Uri.parse(baseUrl + "/api/threads").buildUpon();
        // Each text filter is sent only when it is non-null and non-blank, and it is trimmed
        // first: a query of "  beach " becomes q=beach, while "   " adds no parameter. Uri.Builder
        // does the percent-encoding.
        if (effectiveFilters.query != null && !effectiveFilters.query.trim().isEmpty()) {
            builder.appendQueryParameter("q", effectiveFilters.query.trim());
        }
        if (effectiveFilters.country != null && !effectiveFilters.country.trim().isEmpty()) {
            builder.appendQueryParameter("country", effectiveFilters.country.trim());
        }
        if (effectiveFilters.category != null && !effectiveFilters.category.trim().isEmpty()) {
            builder.appendQueryParameter("category", effectiveFilters.category.trim());
        }
        if (effectiveFilters.budget != null && !effectiveFilters.budget.trim().isEmpty()) {
            builder.appendQueryParameter("budget", effectiveFilters.budget.trim());
        }
        if (effectiveFilters.coordination != null && !effectiveFilters.coordination.trim().isEmpty()) {
            builder.appendQueryParameter("coordination", effectiveFilters.coordination.trim());
        }
        // trip and sort are always sent, even when null, because the normalizers map any unknown
        // value to a default: trip "foo" becomes "active" and a null sort becomes "recent".
        builder.appendQueryParameter("trip", normalizeTripFilter(effectiveFilters.trip));
        builder.appendQueryParameter("sort", normalizeSortFilter(effectiveFilters.sort));

        // requestAbsoluteUrl is called directly because the URL already holds the base and the
        // encoded query string.
        JSONObject response = requestAbsoluteUrl("GET", builder.build().toString(), null, null);
        JSONArray threads = response.optJSONArray("threads");
        List<ThreadItem> result = new ArrayList<>();
        if (threads == null) {
            return result;
        }
        for (int i = 0; i < threads.length(); i++) {
            result.add(ThreadItem.fromJson(threads.getJSONObject(i)));
        }
        return result;
    }

    List<String> fetchCountryOptions() throws Exception {
        JSONObject response = request("GET", "/api/travel-metadata/countries", null, null);
        return collectStrings(response.optJSONArray("countries"));
    }

    /**
     * A null or blank country returns an empty list at once, without a network request.
     */
    List<String> fetchAirportsByCountry(String country) throws Exception {
        String safeCountry = country == null ? "" : country.trim();
        if (safeCountry.isEmpty()) {
            return new ArrayList<>();
        }
        // The trimmed country goes through Uri.Builder so that spaces and other special characters
        // are encoded.
        String url = Uri.parse(baseUrl + "/api/travel-metadata/airports")
            .buildUpon()
            .appendQueryParameter("country", safeCountry)
            .build()
            .toString();
        JSONObject response = requestAbsoluteUrl("GET", url, null, null);
        return collectStrings(response.optJSONArray("airports"));
    }

    /**
     * Equivalent to fetchThreads(null): active trips sorted by "recent", with no text filters.
     */
    List<ThreadItem> fetchThreads() throws Exception {
        return fetchThreads(new ThreadQueryFilters("", "", "", "", "", "active", "recent"));
    }

    /**
     * The caller builds the whole body; it is sent unchanged and the reply is ignored.
     */
    void createThread(String sessionToken, JSONObject body) throws Exception {
        request("POST", "/api/threads", sessionToken, body);
    }

    /**
     * Derives both preferences from thread.travelCoordination: "sameBoth" gives follow-organizer
     * for flight and hotel, "sameHotel" gives it for the hotel only, and any other value leaves
     * both "unspecified". The remaining fields are always sent empty.
     */
    void joinThread(String sessionToken, ThreadItem thread) throws Exception {
        JSONObject body = new JSONObject();
        body.put("flightPreference", requiresFlightFollowing(thread) ? "follow-organizer" : "unspecified");
        body.put("hotelPreference", requiresHotelFollowing(thread) ? "follow-organizer" : "unspecified");
        body.put("travelNote", "");
        body.put("originCountry", "");
        body.put("originAirport", "");
        // The path uses thread.id, so the ThreadItem passed in must carry the id the server
        // assigned.
        request("POST", "/api/threads/" + thread.id + "/join", sessionToken, body);
    }

    void leaveThread(String sessionToken, String threadId) throws Exception {
        // Leaving uses the same path as joining, but with DELETE and no body.
        request("DELETE", "/api/threads/" + threadId + "/join", sessionToken, null);
    }

    /**
     * POST adds the favorite and DELETE removes it. The returned state is the server's
     * "isFavorite" when present, otherwise the requested value.
     */
    boolean setThreadFavorite(String sessionToken, String threadId, boolean isFavorite) throws Exception {
        String method = isFavorite ? "POST" : "DELETE";
        JSONObject response = request(method, "/api/threads/" + threadId + "/favorite", sessionToken, null);
        return response.optBoolean("isFavorite", isFavorite);
    }

    /**
     * The cancellation is a POST to a dedicated /cancel path; a null reason is sent as an empty
     * string.
     */
    void cancelThreadAsCreator(String sessionToken, String threadId, String reason) throws Exception {
        JSONObject body = new JSONObject();
        body.put("reason", reason == null ? "" : reason);
        request("POST", "/api/threads/" + threadId + "/cancel", sessionToken, body);
    }

    /**
     * The appeal always targets a thread, so targetType is fixed and only the id and justification
     * vary.
     */
    void submitThreadAppeal(String sessionToken, String threadId, String justification) throws Exception {
        JSONObject body = new JSONObject();
        body.put("targetType", "thread");
        body.put("targetId", threadId);
        body.put("justification", justification == null ? "" : justification);
        request("POST", "/api/appeals", sessionToken, body);
    }

    /**
     * Returns an empty list whenever "ready" is false or missing, even if offers are present in
     * the reply.
     */
    List<TravelOfferItem> fetchOffers(String threadId) throws Exception {
        JSONObject response = request("GET", "/api/threads/" + threadId + "/offers", null, null);
        boolean ready = response.optBoolean("ready", false);
        if (!ready) {
            return new ArrayList<>();
        }
        JSONObject offers = response.optJSONObject("offers");
        ArrayList<TravelOfferItem> result = new ArrayList<>();
        if (offers == null) {
            return result;
        }
        // All categories are flattened into one list in a fixed order: flights, hotels,
        // activities, then food, each in server order.
        collectOffers(result, offers.optJSONArray("flights"));
        collectOffers(result, offers.optJSONArray("hotels"));
        collectOffers(result, offers.optJSONArray("activities"));
        collectOffers(result, offers.optJSONArray("food"));
        return result;
    }

    /**
     * Fetched without a session token; messages keep the order of the server's array.
     */
    List<ThreadMessageItem> fetchMessages(String threadId) throws Exception {
        JSONObject response = request("GET", "/api/threads/" + threadId + "/messages", null, null);
        JSONArray messages = response.optJSONArray("messages");
        List<ThreadMessageItem> result = new ArrayList<>();
        if (messages == null) {
            return result;
        }
        for (int i = 0; i < messages.length(); i++) {
            result.add(ThreadMessageItem.fromJson(messages.getJSONObject(i)));
        }
        return result;
    }

    /**
     * The content is sent as given; the reply is ignored, so a caller must re-fetch to see the new
     * message.
     */
    void sendMessage(String sessionToken, String threadId, String content) throws Exception {
        JSONObject body = new JSONObject();
        body.put("content", content);
        request("POST", "/api/threads/" + threadId + "/messages", sessionToken, body);
    }

    /**
     * Like fetchMessages, read anonymously, and a missing array gives an empty list.
     */
    List<RecommendationItem> fetchRecommendations(String threadId) throws Exception {
        JSONObject response = request("GET", "/api/threads/" + threadId + "/recommendations", null, null);
        JSONArray recommendations = response.optJSONArray("recommendations");
        List<RecommendationItem> result = new ArrayList<>();
        if (recommendations == null) {
            return result;
        }
        for (int i = 0; i < recommendations.length(); i++) {
            result.add(RecommendationItem.fromJson(recommendations.getJSONObject(i)));
        }
        return result;
    }

    /**
     * The caller supplies the full body, which is sent unchanged.
     */
    void createRecommendation(String sessionToken, String threadId, JSONObject body) throws Exception {
        request("POST", "/api/threads/" + threadId + "/recommendations", sessionToken, body);
    }

    /**
     * The body carries only the action name; which recommendation is affected is taken from the
     * path.
     */
    void toggleRecommendationHelpful(String sessionToken, String threadId, String recommendationId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "toggleHelpful");
        request("PATCH", "/api/threads/" + threadId + "/recommendations/" + recommendationId, sessionToken, body);
    }

    /**
     * Appends to the caller's list rather than building a new one, so the order of the calls sets
     * the order of the combined result.
     */
    private static void collectOffers(List<TravelOfferItem> result, JSONArray array) throws Exception {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            result.add(TravelOfferItem.fromJson(array.getJSONObject(i)));
        }
    }

    private static List<PanelThreadSummary> collectPanelThreads(JSONArray array) throws Exception {
        List<PanelThreadSummary> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            result.add(PanelThreadSummary.fromJson(array.getJSONObject(i)));
        }
        return result;
    }

    /**
     * Each element is read with optString, so non-string values such as numbers come back as their
     * text form instead of failing.
     */
    private static List<String> collectStrings(JSONArray array) {
        List<String> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i, ""));
        }
        return result;
    }

    /**
     * Every relative endpoint goes through here; only the two query-string calls bypass it.
     */
    private JSONObject request(String method, String path, String sessionToken, JSONObject body) throws Exception {
        return requestAbsoluteUrl(method, baseUrl + path, sessionToken, body);
    }

    /**
     * Sends one request and returns the parsed JSON object, or throws ApiException for any status
     * of 400 or above. Connect and read timeouts are 20 and 30 seconds.
     */
    private JSONObject requestAbsoluteUrl(String method, String absoluteUrl, String sessionToken, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(absoluteUrl).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        // Null and empty tokens are treated alike: no Authorization header is sent and the request
        // is anonymous.
        if (sessionToken != null && !sessionToken.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        }
        // The body is written and its stream closed before getResponseCode, which is the call that
        // waits for the server's reply.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }
        }

        int responseCode = connection.getResponseCode();
        // For error statuses the reply is read from the error stream, which can be null; readBody
        // turns null into "".
        String responseBody = readBody(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // An empty reply becomes an empty object, but any other text that is not a JSON object
        // makes this constructor throw before the status check, so such a reply surfaces as a
        // parse exception rather than an ApiException.
        JSONObject payload = (responseBody == null || responseBody.isEmpty()) ? new JSONObject() : new JSONObject(responseBody);

        if (responseCode >= 400) {
            // The message is the server's "error" field when present. For a 404 without it, the
            // message is "Error HTTP 404", and the parsed payload is kept for callers such as
            // getResendPolicy.
            throw new ApiException(payload.optString("error", "Error HTTP " + responseCode), responseCode, payload);
        }
        return payload;
    }

    /**
     * Only "completed" and "all" pass through; null and any other value become "active".
     */
    private String normalizeTripFilter(String value) {
        if ("completed".equals(value) || "all".equals(value)) {
            return value;
        }
        return "active";
    }

    /**
     * Only "soon", "group" and "recent" pass through; anything else, null included, becomes
     * "recent".
     */
    private String normalizeSortFilter(String value) {
        if ("soon".equals(value) || "group".equals(value) || "recent".equals(value)) {
            return value;
        }
        return "recent";
    }

    /**
     * readLine strips line breaks, so the lines are joined with no separator; for JSON this only
     * drops whitespace outside string values.
     */
    private static String readBody(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * "sameBoth" counts for both this check and the hotel check below.
     */
    private boolean requiresFlightFollowing(ThreadItem item) {
        return "sameFlight".equals(item.travelCoordination) || "sameBoth".equals(item.travelCoordination);
    }

    private boolean requiresHotelFollowing(ThreadItem item) {
        return "sameHotel".equals(item.travelCoordination) || "sameBoth".equals(item.travelCoordination);
    }

    /**
     * status must be non-null, since a String switch on null throws. Any unknown value falls
     * through to the "open" text.
     */
    static String localizeStatus(Context context, String status) {
        switch (status) {
            case "planning":
                return context.getString(R.string.thread_status_planning);
            case "matched":
                return context.getString(R.string.thread_status_matched);
            case "completed":
                return context.getString(R.string.thread_status_completed);
            case "closed":
                return context.getString(R.string.thread_status_closed);
            case "suspended":
                return context.getString(R.string.thread_status_suspended);
            case "blocked":
                return context.getString(R.string.thread_status_blocked);
            case "open":
            default:
                return context.getString(R.string.thread_status_open);
        }
    }

    /**
     * An immutable holder returned by every sign-in path; the token may be empty when the reply
     * lacked one.
     */
    static class LoginResult {
        final String sessionToken;
        final String displayName;
        final String email;
        final String role;

        LoginResult(String sessionToken, String displayName, String email, String role) {
            this.sessionToken = sessionToken;
            this.displayName = displayName;
            this.email = email;
            this.role = role;
        }
    }

    /**
     * resendPolicy is null when the register reply has no "resendPolicy" object, so callers must
     * check it before use.
     */
    static class RegisterResult {
        final String email;
        final String developmentCode;
        final String emailDelivery;
        final VerificationResendPolicy resendPolicy;

        RegisterResult(String email, String developmentCode, String emailDelivery, VerificationResendPolicy resendPolicy) {
            this.email = email;
            this.developmentCode = developmentCode;
            this.emailDelivery = emailDelivery;
            this.resendPolicy = resendPolicy;
        }
    }

    /**
     * Limits for re-sending a code, as sent by the server; all three values are clamped to zero or
     * more in the constructor.
     */
    static class VerificationResendPolicy {
        final int cooldownSeconds;
        final int remainingAttempts;
        final int lockSeconds;

        VerificationResendPolicy(int cooldownSeconds, int remainingAttempts, int lockSeconds) {
            // Clamping means a negative value from the server, such as -5, is stored as 0, so
            // isLocked is false for it.
            this.cooldownSeconds = Math.max(0, cooldownSeconds);
            this.remainingAttempts = Math.max(0, remainingAttempts);
            this.lockSeconds = Math.max(0, lockSeconds);
        }

        boolean isLocked() {
            return lockSeconds > 0;
        }

        /**
         * Returns null rather than an all-zero policy when there is no payload. The lock length is
         * read from "lockSeconds" and falls back to "lockedSeconds": {"lockedSeconds":30} gives
         * 30, so isLocked is true.
         */
        static VerificationResendPolicy fromJson(JSONObject payload) {
            if (payload == null) {
                return null;
            }
            return new VerificationResendPolicy(
                payload.optInt("cooldownSeconds", 0),
                payload.optInt("remainingAttempts", 0),
                payload.optInt("lockSeconds", payload.optInt("lockedSeconds", 0))
            );
        }
    }

    /**
     * Built only by fetchMe, whose fallbacks keep every field non-null.
     */
    static class SessionUser {
        final String id;
        final String email;
        final String displayName;
        final String role;

        SessionUser(String id, String email, String displayName, String role) {
            this.id = id;
            this.email = email;
            this.displayName = displayName;
            this.role = role;
        }
    }

    /**
     * Three lists of summaries plus three lists of ids; when built by fetchUserPanel, each list is
     * non-null and possibly empty.
     */
    static class UserPanelData {
        final List<PanelThreadSummary> favorites;
        final List<PanelThreadSummary> myTrips;
        final List<PanelThreadSummary> history;
        final List<String> joinedThreadIds;
        final List<String> createdThreadIds;
        final List<String> favoriteThreadIds;

        UserPanelData(
            List<PanelThreadSummary> favorites,
            List<PanelThreadSummary> myTrips,
            List<PanelThreadSummary> history,
            List<String> joinedThreadIds,
            List<String> createdThreadIds,
            List<String> favoriteThreadIds
        ) {
            this.favorites = favorites;
            this.myTrips = myTrips;
            this.history = history;
            this.joinedThreadIds = joinedThreadIds;
            this.createdThreadIds = createdThreadIds;
            this.favoriteThreadIds = favoriteThreadIds;
        }
    }

    /**
     * Same fields and defaults as RegisterResult, shared by the forgot-password and resend calls.
     */
    static class CodeDeliveryResult {
        final String email;
        final String developmentCode;
        final String emailDelivery;
        final VerificationResendPolicy resendPolicy;

        CodeDeliveryResult(String email, String developmentCode, String emailDelivery, VerificationResendPolicy resendPolicy) {
            this.email = email;
            this.developmentCode = developmentCode;
            this.emailDelivery = emailDelivery;
            this.resendPolicy = resendPolicy;
        }

        /**
         * payload must be non-null; the email falls back to fallbackEmail, and resendPolicy may be
         * null.
         */
        static CodeDeliveryResult fromJson(JSONObject payload, String fallbackEmail) {
            return new CodeDeliveryResult(
                payload.optString("email", fallbackEmail),
                payload.optString("developmentCode", ""),
                payload.optString("emailDelivery", "sent"),
                VerificationResendPolicy.fromJson(payload.optJSONObject("resendPolicy"))
            );
        }
    }

    /**
     * Any field may be null or blank: blank text filters are dropped and trip and sort are
     * normalized in fetchThreads.
     */
    static class ThreadQueryFilters {
        final String query;
        final String country;
        final String category;
        final String budget;
        final String coordination;
        final String trip;
        final String sort;

        ThreadQueryFilters(
            String query,
            String country,
            String category,
            String budget,
            String coordination,
            String trip,
            String sort
        ) {
            this.query = query;
            this.country = country;
            this.category = category;
            this.budget = budget;
            this.coordination = coordination;
            this.trip = trip;
            this.sort = sort;
        }
    }

    /**
     * A compact thread entry for the user panel; the role field is a string from the panel entry.
     */
    static class PanelThreadSummary {
        final String id;
        final String title;
        final String destination;
        final String startDate;
        final String endDate;
        final String status;
        final int participantCount;
        final int maxGroupSize;
        final String role;

        PanelThreadSummary(
            String id,
            String title,
            String destination,
            String startDate,
            String endDate,
            String status,
            int participantCount,
            int maxGroupSize,
            String role
        ) {
            this.id = id;
            this.title = title;
            this.destination = destination;
            this.startDate = startDate;
            this.endDate = endDate;
            this.status = status;
            this.participantCount = participantCount;
            this.maxGroupSize = maxGroupSize;
            this.role = role;
        }

        /**
         * Missing fields become empty strings, status defaults to "open" and both counts default
         * to 0.
         */
        static PanelThreadSummary fromJson(JSONObject payload) {
            return new PanelThreadSummary(
                payload.optString("id", ""),
                payload.optString("title", ""),
                payload.optString("destination", ""),
                payload.optString("startDate", ""),
                payload.optString("endDate", ""),
                payload.optString("status", "open"),
                payload.optInt("participantCount", 0),
                payload.optInt("maxGroupSize", 0),
                payload.optString("role", "")
            );
        }

        /**
         * Each date is cut to its first ten characters; shorter values pass unchanged, so two
         * empty dates give " - ".
         */
        String dateRangeLabel() {
            return compactDate(startDate) + " - " + compactDate(endDate);
        }

        /**
         * With 3 participants and a group size of 8 this yields "3/8"; a missing size shows as
         * "3/0".
         */
        String participantLabel() {
            return participantCount + "/" + maxGroupSize;
        }

        /**
         * A null raw value is returned as null, which the concatenation in dateRangeLabel prints
         * as "null".
         */
        private static String compactDate(String raw) {
            if (raw != null && raw.length() >= 10) {
                return raw.substring(0, 10);
            }
            return raw;
        }
    }

    /**
     * Extends IOException, so callers that catch IOException also catch HTTP error statuses; the
     * body is never null, defaulting to an empty object.
     */
    static class ApiException extends IOException {
        final int statusCode;
        final JSONObject body;

        ApiException(String message, int statusCode, JSONObject body) {
            super(message);
            this.statusCode = statusCode;
            this.body = body == null ? new JSONObject() : body;
        }

        /**
         * Reads the resend limits from an error reply, and returns null when that reply has no
         * "resendPolicy" object.
         */
        VerificationResendPolicy getResendPolicy() {
            return VerificationResendPolicy.fromJson(body.optJSONObject("resendPolicy"));
        }
    }
}
