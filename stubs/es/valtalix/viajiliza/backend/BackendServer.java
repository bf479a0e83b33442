package es.valtalix.viajiliza.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small in-memory replacement of the Viajiliza backend, for tests and local runs. It is NOT the
 * real service: it was written from the calls in ViajilizaApi, keeps everything in memory (lost
 * when the process ends) and listens on http://127.0.0.1:18787, the app's api_base_url.
 *
 * <p>Things that differ from a real backend, on purpose:
 * <ul>
 *   <li>Google sign-in is a plain stand-in: POST /api/auth/google reads "email" and "name" from the
 *       payload (the middle, base64url part) of the JWT it is given, without checking any signature
 *       and without calling Google or anybody else. Whoever can write a JWT can sign in as anyone.</li>
 *   <li>Moderation rule of this replacement: a trip reported by three different users becomes
 *       "blocked" (a user reporting the same trip twice counts once). That is how a trip reaches
 *       the blocked state the app handles; its creator can then send an appeal.</li>
 *   <li>No e-mail is ever sent: verification and reset codes come back in "developmentCode" with
 *       emailDelivery "not_sent". Resend policy per address and purpose: 60 s cooldown after each
 *       code, 3 resends, then the address is locked for an hour (429 with resendPolicy).</li>
 *   <li>The account owner@viajiliza.example is the only admin; it registers like any other.</li>
 * </ul>
 */
public final class BackendServer {
    static final int PORT = 18787;
    static final String OWNER_EMAIL = "owner@viajiliza.example";
    static final int COOLDOWN_SECONDS = 60;
    static final int MAX_RESENDS = 3;
    static final int LOCK_SECONDS = 60 * 60;
    static final int MAX_BUDGET = 1_000_000;
    /** Name of the thread that owns a running server; used to hand the port over (see ensureStarted). */
    private static final String KEEPER_NAME = "viajiliza-backend-keeper";

    private static final Map<String, List<String>> AIRPORTS = new LinkedHashMap<>();
    static {
        AIRPORTS.put("España", List.of("Madrid-Barajas (MAD)", "Barcelona-El Prat (BCN)",
            "Málaga-Costa del Sol (AGP)", "Palma de Mallorca (PMI)"));
        AIRPORTS.put("Francia", List.of("París-Charles de Gaulle (CDG)", "París-Orly (ORY)",
            "Niza-Costa Azul (NCE)", "Lyon-Saint Exupéry (LYS)"));
        AIRPORTS.put("Italia", List.of("Roma-Fiumicino (FCO)", "Milán-Malpensa (MXP)",
            "Venecia-Marco Polo (VCE)", "Nápoles-Capodichino (NAP)"));
        AIRPORTS.put("Portugal", List.of("Lisboa-Humberto Delgado (LIS)", "Oporto-Francisco Sá Carneiro (OPO)",
            "Faro (FAO)"));
        AIRPORTS.put("México", List.of("Ciudad de México-Benito Juárez (MEX)", "Cancún (CUN)",
            "Guadalajara (GDL)"));
        AIRPORTS.put("Japón", List.of("Tokio-Haneda (HND)", "Tokio-Narita (NRT)", "Osaka-Kansai (KIX)"));
    }

    private static BackendServer instance;

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private Thread keeper;
    private boolean stopped;

    // State; every access holds the lock of this instance.
    private long sequence;
    /** Added to the wall clock for code timing, so a test can let a resend wait pass. */
    private long clockOffsetMillis;
    private final Map<String, User> users = new LinkedHashMap<>();        // id -> user
    private final Map<String, String> sessions = new HashMap<>();         // token -> user id
    private final Map<String, CodeState> codes = new HashMap<>();         // purpose|email -> code
    private final Map<String, Trip> trips = new LinkedHashMap<>();        // id -> trip
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<JSONObject> appeals = new ArrayList<>();
    private final List<JSONObject> moderationLog = new ArrayList<>();     // admin actions, with reasons

    private static final class User {
        String id, email, displayName, password, role, bannedAt, banReason;
        boolean verified;
    }

    private static final class CodeState {
        String code;
        long sentAt, lockedUntil, seq;
        int resends;
    }

    private static final class Trip {
        final String id, creatorId;
        final long seq;
        final JSONObject data;                                            // the body as sent + server fields
        final Map<String, JSONObject> members = new LinkedHashMap<>();    // user id -> join preferences
        final Set<String> favorites = new HashSet<>(), reporters = new HashSet<>();
        final List<JSONObject> messages = new ArrayList<>();
        final List<Recommendation> recommendations = new ArrayList<>();

        Trip(String id, String creatorId, long seq, JSONObject data) {
            this.id = id;
            this.creatorId = creatorId;
            this.seq = seq;
            this.data = data;
        }

        String status() { return data.optString("status", "open"); }
    }

    private static final class Recommendation {
        final JSONObject data;
        final Set<String> votes = new HashSet<>();
        Recommendation(JSONObject data) { this.data = data; }
    }

    /** An answer other than 2xx: status, Spanish message and optional extra fields of the error body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> extra = new LinkedHashMap<>();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }

        ApiError with(String key, Object value) {
            extra.put(key, value);
            return this;
        }

        JSONObject body() throws JSONException {
            JSONObject body = new JSONObject().put("error", getMessage());
            for (Map.Entry<String, Object> entry : extra.entrySet()) body.put(entry.getKey(), entry.getValue());
            return body;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle

    /**
     * Starts the server once per JVM and returns the running instance. Under Robolectric every
     * sandbox loads its own copy of this class; a copy that finds the port held by another copy of
     * this JVM stops that one (through its keeper thread) and takes the port over, so the instance
     * returned here is always the one answering.
     */
    public static synchronized BackendServer ensureStarted() {
        if (instance != null) return instance;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (KEEPER_NAME.equals(thread.getName())) {
                thread.interrupt();
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            BackendServer server = new BackendServer();
            server.start();
            instance = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo abrir 127.0.0.1:" + PORT + " (¿otro proceso lo usa?)", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = ensureStarted();
        System.out.println("Viajiliza backend replacement (in memory) on http://127.0.0.1:" + PORT);
        server.keeper.join();
    }

    private BackendServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        pool = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "viajiliza-backend-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        registerRoutes();
    }

    /**
     * The HTTP server is started from the daemon keeper thread, so its dispatcher thread is a daemon
     * as well and a test JVM can end while the server runs. The keeper waits until it is interrupted.
     */
    private void start() {
        CountDownLatch started = new CountDownLatch(1);
        keeper = new Thread(() -> {
            http.start();
            started.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                stop();
            }
        }, KEEPER_NAME);
        keeper.setDaemon(true);
        keeper.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        synchronized (BackendServer.class) {
            if (stopped) return;
            stopped = true;
            if (instance == this) instance = null;
        }
        http.stop(0);
        pool.shutdownNow();
        if (keeper != null && keeper != Thread.currentThread()) keeper.interrupt();
    }

    // ---------------------------------------------------------------------------------------------
    // Accessors for tests: what the server holds

    /** The current verification or reset code of an address (the newest of both), or null. */
    public synchronized String lastCode(String email) {
        String normalized = normEmail(email);
        CodeState newest = null;
        for (String purpose : List.of("verify", "reset")) {
            CodeState state = codes.get(purpose + "|" + normalized);
            if (state != null && (newest == null || state.seq > newest.seq)) newest = state;
        }
        return newest == null ? null : newest.code;
    }

    /** Moves the clock of code cooldowns and locks forward, as if that much time had passed. */
    public synchronized void advanceClock(long seconds) {
        clockOffsetMillis += seconds * 1000L;
    }

    /** A stored trip as listed (whole body sent plus server fields) with participantIds, or null. */
    public synchronized JSONObject thread(String id) {
        Trip trip = trips.get(id);
        try {
            return trip == null ? null : storedTripJson(trip);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All stored trips, in creation order. */
    public synchronized List<JSONObject> threads() {
        List<JSONObject> result = new ArrayList<>();
        for (Trip trip : trips.values()) result.add(thread(trip.id));
        return result;
    }

    /** A stored user {id, email, displayName, role, verified, bannedAt}, or null. */
    public synchronized JSONObject user(String email) {
        User user = userByEmail(normEmail(email));
        try {
            return user == null ? null : adminUserJson(user);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Routing

    private interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    private record Route(String method, Pattern pattern, Handler handler) {}

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), handler));
    }

    private void registerRoutes() {
        route("POST", "/api/auth/register", this::register);
        route("POST", "/api/auth/resend-verification", r -> sendCodeAnswer(r, "verify"));
        route("POST", "/api/auth/forgot-password", r -> sendCodeAnswer(r, "reset"));
        route("POST", "/api/auth/resend-password-reset", r -> sendCodeAnswer(r, "reset"));
        route("POST", "/api/auth/verify-email", this::verifyEmail);
        route("POST", "/api/auth/login", this::login);
        route("GET", "/api/auth/me", r -> obj("user", userJson(currentUser(r))));
        route("POST", "/api/auth/reset-password", this::resetPassword);
        route("POST", "/api/auth/google", this::google);

        route("GET", "/api/threads", this::listThreads);
        route("POST", "/api/threads", this::createThread);
        route("POST", "/api/threads/{id}/join", this::join);
        route("DELETE", "/api/threads/{id}/join", this::leave);
        route("POST", "/api/threads/{id}/favorite", r -> favorite(r, true));
        route("DELETE", "/api/threads/{id}/favorite", r -> favorite(r, false));
        route("POST", "/api/threads/{id}/cancel", this::cancel);
        route("GET", "/api/threads/{id}/offers", this::offers);
        route("GET", "/api/threads/{id}/messages", r -> obj("messages", new JSONArray(trip(r.param(0)).messages)));
        route("POST", "/api/threads/{id}/messages", this::postMessage);
        route("GET", "/api/threads/{id}/recommendations", this::listRecommendations);
        route("POST", "/api/threads/{id}/recommendations", this::createRecommendation);
        route("PATCH", "/api/threads/{id}/recommendations/{rid}", this::toggleHelpful);
        route("POST", "/api/reports", this::report);
        route("POST", "/api/appeals", this::appeal);
        route("GET", "/api/panel", this::panel);

        route("GET", "/api/travel-metadata/countries", r -> obj("countries", new JSONArray(AIRPORTS.keySet())));
        route("GET", "/api/travel-metadata/airports", this::airports);

        route("GET", "/api/admin/users", this::adminUsers);
        route("PATCH", "/api/admin/users/{id}", this::adminUserAction);
        route("PATCH", "/api/admin/threads/{id}", this::adminThreadAction);
        route("DELETE", "/api/admin/threads/{id}", this::adminDeleteThread);
    }

    /** One request: path parameters, query, JSON body, bearer token, and the status to answer with. */
    private static final class Req {
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final JSONObject body;
        final String token;
        int status = 200;

        Req(HttpExchange exchange, Matcher matcher) throws IOException {
            for (int i = 1; i <= matcher.groupCount(); i++) params.add(matcher.group(i));
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiError(400, "El cuerpo de la petición no es un JSON válido.");
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        }

        String param(int index) { return params.get(index); }

        String query(String name) { return query.getOrDefault(name, "").trim(); }

        /** A body string, trimmed; missing or null gives "". */
        String str(String key) { return raw(key).trim(); }

        /** A body string as sent (passwords are not trimmed, as the app sends them as typed). */
        String raw(String key) { return body.isNull(key) ? "" : body.optString(key, ""); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer;
        try {
            try {
                String path = exchange.getRequestURI().getPath();
                Route found = null;
                Matcher matcher = null;
                boolean pathKnown = false;
                for (Route route : routes) {
                    Matcher m = route.pattern.matcher(path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (route.method.equals(exchange.getRequestMethod())) {
                        found = route;
                        matcher = m;
                        break;
                    }
                }
                if (found == null) {
                    throw pathKnown ? new ApiError(405, "Método no permitido.") : new ApiError(404, "Ruta no encontrada.");
                }
                Req req = new Req(exchange, matcher);
                synchronized (this) {
                    answer = found.handler.handle(req);
                }
                status = req.status;
            } catch (ApiError error) {
                status = error.status;
                answer = error.body();
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
                answer = new JSONObject().put("error", "Error interno del servidor de pruebas.");
            }
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Auth

    private JSONObject register(Req r) throws JSONException {
        String name = r.str("displayName");
        String email = normEmail(r.str("email"));
        String password = r.raw("password");
        if (name.length() < 2) throw new ApiError(400, "El nombre debe tener al menos 2 caracteres.");
        requireEmail(email);
        if (password.length() < 8) throw new ApiError(400, "La contraseña debe tener al menos 8 caracteres.");
        if (userByEmail(email) != null) throw new ApiError(409, "Ya existe una cuenta con ese correo.");
        User user = addUser(email, name);
        user.password = password;
        r.status = 201;
        return codeAnswer(email, sendCode("verify", email));
    }

    private JSONObject sendCodeAnswer(Req r, String purpose) throws JSONException {
        String email = normEmail(r.str("email"));
        requireEmail(email);
        User user = userByEmail(email);
        if (user == null) throw new ApiError(404, "No hay ninguna cuenta con ese correo.");
        if ("verify".equals(purpose) && user.verified) throw new ApiError(409, "Esta cuenta ya está verificada.");
        return codeAnswer(email, sendCode(purpose, email));
    }

    /**
     * Issues a new code for an address and purpose. The first code is free; each later one is a
     * resend: it must wait for the cooldown, and the third resend locks the address.
     */
    private CodeState sendCode(String purpose, String email) throws JSONException {
        long now = clockMillis();
        CodeState state = codes.get(purpose + "|" + email);
        if (state == null) {
            state = new CodeState();
            codes.put(purpose + "|" + email, state);
        } else {
            if (state.lockedUntil > 0 && state.lockedUntil <= now) {
                state.lockedUntil = 0;
                state.resends = 0;
            }
            if (state.lockedUntil > now) {
                throw new ApiError(429, "Has agotado los reenvíos. Podrás pedir otro código en "
                    + (ceilSeconds(state.lockedUntil - now) + 59) / 60 + " min.").with("resendPolicy", policy(state, now));
            }
            if (now < state.sentAt + COOLDOWN_SECONDS * 1000L) {
                throw new ApiError(429, "Espera " + ceilSeconds(state.sentAt + COOLDOWN_SECONDS * 1000L - now)
                    + " s antes de pedir otro código.").with("resendPolicy", policy(state, now));
            }
            state.resends++;
            if (state.resends >= MAX_RESENDS) state.lockedUntil = now + LOCK_SECONDS * 1000L;
        }
        return newCode(state, now);
    }

    /** Gives the state a fresh 6-digit code, sent now. */
    private CodeState newCode(CodeState state, long now) {
        state.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        state.sentAt = now;
        state.seq = ++sequence;
        return state;
    }

    private long clockMillis() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    private static JSONObject policy(CodeState state, long now) throws JSONException {
        return obj(
            "cooldownSeconds", ceilSeconds(state.sentAt + COOLDOWN_SECONDS * 1000L - now),
            "remainingAttempts", Math.max(0, MAX_RESENDS - state.resends),
            "lockSeconds", ceilSeconds(state.lockedUntil - now));
    }

    private JSONObject codeAnswer(String email, CodeState state) throws JSONException {
        return obj("email", email, "developmentCode", state.code, "emailDelivery", "not_sent",
            "resendPolicy", policy(state, clockMillis()));
    }

    private JSONObject verifyEmail(Req r) throws JSONException {
        String email = normEmail(r.str("email"));
        User user = userByEmail(email);
        if (user == null) throw new ApiError(404, "No hay ninguna cuenta con ese correo.");
        if (user.verified) throw new ApiError(409, "Esta cuenta ya está verificada.");
        CodeState state = codes.get("verify|" + email);
        if (state == null || !state.code.equals(r.str("code"))) throw new ApiError(400, "El código no es correcto.");
        if (user.bannedAt != null) throw new ApiError(403, "Esta cuenta está bloqueada.");
        user.verified = true;
        codes.remove("verify|" + email);
        return obj("session_token", newSession(user), "user", userJson(user));
    }

    private JSONObject login(Req r) throws JSONException {
        User user = userByEmail(normEmail(r.str("email")));
        if (user == null || user.password == null || !user.password.equals(r.raw("password"))) {
            throw new ApiError(401, "Correo o contraseña incorrectos.");
        }
        if (user.bannedAt != null) throw new ApiError(403, "Esta cuenta está bloqueada.");
        if (!user.verified) throw new ApiError(403, "Verifica tu correo antes de iniciar sesión.");
        return obj("session_token", newSession(user), "user", userJson(user));
    }

    private JSONObject resetPassword(Req r) throws JSONException {
        String email = normEmail(r.str("email"));
        String password = r.raw("newPassword");
        if (password.length() < 8) throw new ApiError(400, "La contraseña debe tener al menos 8 caracteres.");
        User user = userByEmail(email);
        CodeState state = codes.get("reset|" + email);
        if (user == null || state == null || !state.code.equals(r.str("code"))) {
            throw new ApiError(400, "El código no es correcto.");
        }
        user.password = password;
        codes.remove("reset|" + email);
        sessions.values().removeIf(user.id::equals);
        return obj("ok", true);
    }

    /** Google stand-in: trusts the JWT payload as is (see the class comment). */
    private JSONObject google(Req r) throws JSONException {
        String credential = firstNonEmpty(r.str("credential"), r.str("id_token"), r.str("idToken"));
        String[] parts = credential.split("\\.");
        JSONObject payload;
        try {
            if (parts.length < 2) throw new IllegalArgumentException();
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new ApiError(400, "La credencial de Google no es válida.");
        }
        String email = normEmail(payload.optString("email", ""));
        requireEmail(email);
        User user = userByEmail(email);
        if (user == null) {
            String name = firstNonEmpty(payload.optString("name", "").trim(), payload.optString("given_name", "").trim(),
                email.substring(0, email.indexOf('@')));
            user = addUser(email, name.length() < 2 ? email : name);
        }
        if (user.bannedAt != null) throw new ApiError(403, "Esta cuenta está bloqueada.");
        user.verified = true;
        return obj("session_token", newSession(user), "user", userJson(user));
    }

    /** Stores a new, unverified user; the owner's address gets the admin role. */
    private User addUser(String email, String displayName) {
        User user = new User();
        user.id = nextId("u");
        user.email = email;
        user.displayName = displayName;
        user.role = OWNER_EMAIL.equals(email) ? "admin" : "user";
        users.put(user.id, user);
        return user;
    }

    private String newSession(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user.id);
        return token;
    }

    private User optionalUser(Req r) {
        String id = r.token == null ? null : sessions.get(r.token);
        return id == null ? null : users.get(id);
    }

    private User currentUser(Req r) {
        User user = optionalUser(r);
        if (user == null) throw new ApiError(401, "Inicia sesión para continuar.");
        return user;
    }

    private User admin(Req r) {
        User user = currentUser(r);
        if (!"admin".equals(user.role)) throw new ApiError(403, "Solo un administrador puede hacer esto.");
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) if (user.email.equals(email)) return user;
        return null;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return obj("id", user.id, "email", user.email, "displayName", user.displayName, "role", user.role);
    }

    // ---------------------------------------------------------------------------------------------
    // Trips

    private JSONObject createThread(Req r) throws JSONException {
        User user = currentUser(r);
        JSONObject data = copy(r.body);
        for (String key : List.of("title", "summary", "routePlan", "country", "city", "startDate", "endDate")) {
            data.put(key, r.str(key));
        }
        if (data.getString("title").length() < 6) throw new ApiError(400, "El título necesita al menos 6 caracteres.");
        if (data.getString("summary").length() < 20) throw new ApiError(400, "El resumen necesita al menos 20 caracteres.");
        if (data.getString("routePlan").length() < 40) throw new ApiError(400, "La ruta necesita al menos 40 caracteres.");
        LocalDate start = date(data.getString("startDate"));
        LocalDate end = date(data.getString("endDate"));
        if (start == null || end == null) throw new ApiError(400, "Las fechas deben tener el formato AAAA-MM-DD.");
        if (end.isBefore(start)) throw new ApiError(400, "La fecha de vuelta no puede ser anterior a la de salida.");
        int min = r.body.optInt("minGroupSize", 0);
        int max = r.body.optInt("maxGroupSize", 0);
        if (min < 2 || max < min) throw new ApiError(400, "El grupo necesita un mínimo de 2 y un máximo no menor que el mínimo.");
        data.put("minGroupSize", min).put("maxGroupSize", max);
        if (r.body.has("budgetLevel")) {
            double budget = r.body.optDouble("budgetLevel", Double.NaN);
            if (Double.isNaN(budget) || budget < 0 || budget > MAX_BUDGET) {
                throw new ApiError(400, "El presupuesto debe ser un número entre 0 y " + MAX_BUDGET + ".");
            }
        }
        if (data.optString("travelCoordination", "").isEmpty()) data.put("travelCoordination", "none");
        Trip trip = new Trip(nextId("t"), user.id, ++sequence, data);
        data.put("id", trip.id).put("status", "open").put("createdAt", now());
        data.put("createdBy", obj("id", user.id, "displayName", user.displayName));
        trip.members.put(user.id, obj("role", "creator", "joinedAt", now()));
        trips.put(trip.id, trip);
        r.status = 201;
        return obj("thread", tripJson(trip));
    }

    private JSONObject listThreads(Req r) throws JSONException {
        String q = r.query("q").toLowerCase(Locale.ROOT);
        String country = r.query("country");
        String category = r.query("category");
        String coordination = r.query("coordination");
        String tripFilter = r.query("trip");
        Double budget = null;
        if (!r.query("budget").isEmpty()) {
            try {
                budget = Double.parseDouble(r.query("budget").replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "El presupuesto del filtro debe ser un número.");
            }
        }
        Comparator<Trip> order = switch (r.query("sort")) {
            case "soon" -> Comparator.comparing((Trip t) -> t.data.optString("startDate")).thenComparing(t -> -t.seq);
            case "group" -> Comparator.comparing((Trip t) -> -t.members.size()).thenComparing(t -> -t.seq);
            default -> Comparator.comparing((Trip t) -> -t.seq);
        };
        List<Trip> found = new ArrayList<>();
        for (Trip trip : trips.values()) {
            JSONObject d = trip.data;
            if (!q.isEmpty() && !matchesText(d, q)) continue;
            if (!country.isEmpty() && !countries(d).stream().anyMatch(country::equalsIgnoreCase)) continue;
            if (!category.isEmpty() && !category.equals(d.optString("category"))) continue;
            if (!coordination.isEmpty() && !coordination.equals(d.optString("travelCoordination"))) continue;
            if (budget != null) {
                double level = d.optDouble("budgetLevel", Double.NaN);
                if (Double.isNaN(level) || level > budget) continue;
            }
            boolean finished = finished(trip);
            if (tripFilter.equals("completed") ? !finished : !tripFilter.equals("all") && finished) continue;
            found.add(trip);
        }
        found.sort(order);
        JSONArray result = new JSONArray();
        for (Trip trip : found) result.put(tripJson(trip));
        return obj("threads", result);
    }

    private static boolean matchesText(JSONObject d, String q) {
        StringBuilder text = new StringBuilder();
        for (String key : List.of("title", "summary", "city", "country")) text.append(d.optString(key)).append('\n');
        JSONArray tags = d.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) text.append(tags.optString(i)).append('\n');
        } else {
            text.append(d.optString("tags"));
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(q);
    }

    private static List<String> countries(JSONObject d) {
        List<String> result = new ArrayList<>();
        result.add(d.optString("country"));
        JSONArray more = d.optJSONArray("destinationCountries");
        for (int i = 0; more != null && i < more.length(); i++) result.add(more.optString(i));
        return result;
    }

    /** Ended (endDate before today) or completed/closed. */
    private static boolean finished(Trip trip) {
        LocalDate end = date(trip.data.optString("endDate"));
        return (end != null && end.isBefore(LocalDate.now()))
            || "completed".equals(trip.status()) || "closed".equals(trip.status());
    }

    private JSONObject join(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        if (trip.members.containsKey(user.id)) throw new ApiError(409, "Ya formas parte de este viaje.");
        if (!"open".equals(trip.status())) throw new ApiError(409, "Este viaje no admite nuevas personas ahora mismo.");
        if (finished(trip)) throw new ApiError(409, "Este viaje ya ha terminado.");
        if (trip.members.size() >= trip.data.optInt("maxGroupSize", 2)) throw new ApiError(409, "El grupo ya está completo.");
        trip.members.put(user.id, copy(r.body).put("role", "member").put("joinedAt", now()));
        return obj("joined", true, "thread", tripJson(trip));
    }

    private JSONObject leave(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        if (user.id.equals(trip.creatorId)) throw new ApiError(409, "Quien organiza el viaje no puede abandonarlo; puede cancelarlo.");
        if (trip.members.remove(user.id) == null) throw new ApiError(409, "No formas parte de este viaje.");
        return obj("joined", false, "thread", tripJson(trip));
    }

    private JSONObject favorite(Req r, boolean add) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        if (add) trip.favorites.add(user.id); else trip.favorites.remove(user.id);
        return obj("isFavorite", trip.favorites.contains(user.id));
    }

    private JSONObject cancel(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        if (!user.id.equals(trip.creatorId)) throw new ApiError(403, "Solo quien organiza el viaje puede cancelarlo.");
        String reason = r.str("reason");
        if (reason.length() < 10) throw new ApiError(400, "Explica el motivo con al menos 10 caracteres.");
        if ("closed".equals(trip.status()) || "completed".equals(trip.status())) throw new ApiError(409, "Este viaje ya está cerrado.");
        if ("blocked".equals(trip.status()) || "suspended".equals(trip.status())) {
            throw new ApiError(409, "Este viaje está en moderación y no se puede cancelar.");
        }
        trip.data.put("status", "closed").put("cancelReason", reason).put("cancelledAt", now());
        return obj("thread", tripJson(trip));
    }

    /** Offers computed from the trip: organizer links, itinerary links and recommendations by kind. */
    private JSONObject offers(Req r) throws JSONException {
        Trip trip = trip(r.param(0));
        JSONObject d = trip.data;
        Map<String, JSONArray> offers = new LinkedHashMap<>();
        for (String group : List.of("flights", "hotels", "activities", "food")) offers.put(group, new JSONArray());
        String flightUrl = d.optString("organizerFlightUrl", "").trim();
        if (!flightUrl.isEmpty()) {
            offers.get("flights").put(offer(firstNonEmpty(d.optString("organizerFlightNote", "").trim(), "Vuelo del organizador"),
                host(flightUrl, "Organizador"), flightUrl));
        }
        String hotelUrl = d.optString("organizerHotelUrl", "").trim();
        if (!hotelUrl.isEmpty()) {
            offers.get("hotels").put(offer(firstNonEmpty(d.optString("organizerHotelNote", "").trim(), "Hotel del organizador"),
                host(hotelUrl, "Organizador"), hotelUrl));
        }
        JSONArray itinerary = d.optJSONArray("itinerary");
        for (int i = 0; itinerary != null && i < itinerary.length(); i++) {
            JSONObject entry = itinerary.optJSONObject(i);
            String link = entry == null ? "" : entry.optString("link", "").trim();
            if (!link.isEmpty()) {
                offers.get("activities").put(offer(firstNonEmpty(entry.optString("title", "").trim(), "Actividad"), host(link, "Itinerario"), link));
            }
        }
        for (Recommendation rec : trip.recommendations) {
            JSONObject data = rec.data;
            offers.get(offerGroup(data.optString("kind"))).put(
                offer(data.optString("title"), data.optString("provider"), data.optString("bookingUrl")));
        }
        boolean ready = false;
        JSONObject groups = new JSONObject();
        for (Map.Entry<String, JSONArray> entry : offers.entrySet()) {
            groups.put(entry.getKey(), entry.getValue());
            ready |= entry.getValue().length() > 0;
        }
        return obj("ready", ready, "offers", groups);
    }

    private static String offerGroup(String kind) {
        String k = kind.trim().toLowerCase(Locale.ROOT);
        if (k.startsWith("flight") || k.startsWith("vuelo")) return "flights";
        if (k.startsWith("hotel") || k.startsWith("aloja") || k.startsWith("accommodation") || k.startsWith("lodging")) return "hotels";
        if (k.startsWith("food") || k.startsWith("restaura") || k.startsWith("comida")) return "food";
        return "activities";
    }

    private static JSONObject offer(String title, String provider, String bookingUrl) throws JSONException {
        return obj("title", title, "provider", provider, "bookingUrl", bookingUrl);
    }

    private JSONObject postMessage(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        String content = r.str("content");
        if (content.isEmpty()) throw new ApiError(400, "El mensaje no puede estar vacío.");
        JSONObject message = obj("id", nextId("m"), "threadId", trip.id, "content", content, "createdAt", now(),
            "author", obj("id", user.id, "displayName", user.displayName));
        trip.messages.add(message);
        r.status = 201;
        return obj("message", message);
    }

    private JSONObject listRecommendations(Req r) throws JSONException {
        Trip trip = trip(r.param(0));
        User viewer = optionalUser(r);
        JSONArray result = new JSONArray();
        for (Recommendation rec : trip.recommendations) result.put(recommendationJson(rec, viewer));
        return obj("recommendations", result);
    }

    private JSONObject createRecommendation(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        JSONObject data = copy(r.body);
        for (String key : List.of("kind", "title", "provider", "description", "recommendationReason", "bookingUrl")) {
            data.put(key, r.str(key));
        }
        if (data.getString("title").length() < 2 || data.getString("provider").length() < 2) {
            throw new ApiError(400, "El título y el proveedor necesitan al menos 2 caracteres.");
        }
        if (data.getString("bookingUrl").isEmpty()) throw new ApiError(400, "Falta el enlace de reserva.");
        if (data.getString("kind").isEmpty()) data.put("kind", "flight");
        data.put("id", nextId("r")).put("threadId", trip.id).put("createdAt", now())
            .put("author", obj("id", user.id, "displayName", user.displayName));
        Recommendation rec = new Recommendation(data);
        trip.recommendations.add(rec);
        r.status = 201;
        return obj("recommendation", recommendationJson(rec, user));
    }

    private JSONObject toggleHelpful(Req r) throws JSONException {
        User user = currentUser(r);
        Trip trip = trip(r.param(0));
        Recommendation rec = null;
        for (Recommendation candidate : trip.recommendations) {
            if (candidate.data.optString("id").equals(r.param(1))) rec = candidate;
        }
        if (rec == null) throw new ApiError(404, "No existe esa recomendación.");
        if (!"toggleHelpful".equals(r.str("action"))) throw new ApiError(400, "Acción no válida.");
        if (!rec.votes.remove(user.id)) rec.votes.add(user.id);
        return obj("recommendation", recommendationJson(rec, user));
    }

    private static JSONObject recommendationJson(Recommendation rec, User viewer) throws JSONException {
        return copy(rec.data).put("helpfulCount", rec.votes.size())
            .put("viewerHasVoted", viewer != null && rec.votes.contains(viewer.id));
    }

    private JSONObject report(Req r) throws JSONException {
        User user = currentUser(r);
        String type = r.str("targetType");
        String targetId = r.str("targetId");
        String reason = r.str("reason");
        if (!type.equals("thread") && !type.equals("message")) throw new ApiError(400, "Solo se pueden denunciar viajes o mensajes.");
        if (reason.length() < 5) throw new ApiError(400, "Explica el motivo con al menos 5 caracteres.");
        Trip trip = null;
        if (type.equals("thread")) {
            trip = trip(targetId);
        } else {
            for (Trip candidate : trips.values()) {
                for (JSONObject message : candidate.messages) if (message.optString("id").equals(targetId)) trip = candidate;
            }
            if (trip == null) throw new ApiError(404, "No existe ese mensaje.");
        }
        JSONObject report = obj("id", nextId("rep"), "targetType", type, "targetId", targetId, "threadId", trip.id,
            "reason", reason, "reporterId", user.id, "createdAt", now());
        reports.add(report);
        // This replacement's moderation rule: three different users reporting a trip block it.
        if (type.equals("thread") && trip.reporters.add(user.id) && trip.reporters.size() >= 3 && !"blocked".equals(trip.status())) {
            trip.data.put("status", "blocked").put("blockedAt", now());
        }
        r.status = 201;
        return obj("report", report);
    }

    private JSONObject appeal(Req r) throws JSONException {
        User user = currentUser(r);
        if (!"thread".equals(r.str("targetType"))) throw new ApiError(400, "Solo se pueden recurrir bloqueos de viajes.");
        Trip trip = trip(r.str("targetId"));
        if (!user.id.equals(trip.creatorId)) throw new ApiError(403, "Solo quien organiza el viaje puede recurrir el bloqueo.");
        if (!"blocked".equals(trip.status())) throw new ApiError(409, "Este viaje no está bloqueado.");
        String justification = r.str("justification");
        if (justification.length() < 20) throw new ApiError(400, "La justificación necesita al menos 20 caracteres.");
        JSONObject appeal = obj("id", nextId("ap"), "targetType", "thread", "targetId", trip.id,
            "justification", justification, "userId", user.id, "status", "pending", "createdAt", now());
        appeals.add(appeal);
        r.status = 201;
        return obj("appeal", appeal);
    }

    private JSONObject panel(Req r) throws JSONException {
        User user = currentUser(r);
        JSONArray favorites = new JSONArray(), myTrips = new JSONArray(), history = new JSONArray();
        List<String> joined = new ArrayList<>(), created = new ArrayList<>(), favoriteIds = new ArrayList<>();
        List<Trip> newestFirst = new ArrayList<>(trips.values());
        newestFirst.sort(Comparator.comparing((Trip t) -> -t.seq));
        for (Trip trip : newestFirst) {
            boolean creator = user.id.equals(trip.creatorId);
            boolean member = trip.members.containsKey(user.id);
            String role = creator ? "creator" : member ? "member" : "none";
            if (creator) created.add(trip.id);
            else if (member) joined.add(trip.id);
            if (trip.favorites.contains(user.id)) {
                favoriteIds.add(trip.id);
                favorites.put(panelJson(trip, role));
            }
            if (member) (finished(trip) ? history : myTrips).put(panelJson(trip, role));
        }
        return obj("favorites", favorites, "myTrips", myTrips, "history", history,
            "joinedThreadIds", new JSONArray(joined), "createdThreadIds", new JSONArray(created),
            "favoriteThreadIds", new JSONArray(favoriteIds));
    }

    private static JSONObject panelJson(Trip trip, String role) throws JSONException {
        JSONObject d = trip.data;
        String city = d.optString("city"), country = d.optString("country");
        return obj("id", trip.id, "title", d.optString("title"),
            "destination", city.isEmpty() ? country : country.isEmpty() ? city : city + ", " + country,
            "startDate", d.optString("startDate"), "endDate", d.optString("endDate"), "status", trip.status(),
            "participantCount", trip.members.size(), "maxGroupSize", d.optInt("maxGroupSize", 0), "role", role);
    }

    private JSONObject airports(Req r) throws JSONException {
        for (Map.Entry<String, List<String>> entry : AIRPORTS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(r.query("country"))) return obj("airports", new JSONArray(entry.getValue()));
        }
        return obj("airports", new JSONArray());
    }

    private Trip trip(String id) {
        Trip trip = trips.get(id);
        if (trip == null) throw new ApiError(404, "No existe ese viaje.");
        return trip;
    }

    /** A trip as listed: the stored body plus participantCount and the creator's current name. */
    private JSONObject tripJson(Trip trip) throws JSONException {
        JSONObject result = copy(trip.data);
        for (String key : List.of("title", "country", "city", "summary", "routePlan", "startDate", "endDate",
            "organizerFlightUrl", "organizerHotelUrl", "category")) {
            if (!result.has(key)) result.put(key, "");
        }
        User creator = users.get(trip.creatorId);
        if (creator != null) result.put("createdBy", obj("id", creator.id, "displayName", creator.displayName));
        return result.put("participantCount", trip.members.size());
    }

    private JSONObject storedTripJson(Trip trip) throws JSONException {
        return tripJson(trip).put("participantIds", new JSONArray(trip.members.keySet()))
            .put("favoriteUserIds", new JSONArray(trip.favorites));
    }

    // ---------------------------------------------------------------------------------------------
    // Admin

    private JSONObject adminUsers(Req r) throws JSONException {
        admin(r);
        int perPage;
        try {
            perPage = r.query("per_page").isEmpty() ? 50 : Integer.parseInt(r.query("per_page"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "per_page debe ser un número.");
        }
        perPage = Math.max(1, Math.min(100, perPage));
        JSONArray items = new JSONArray();
        List<User> newestFirst = new ArrayList<>(users.values());
        java.util.Collections.reverse(newestFirst);    // newest accounts first, as an admin list shows them
        for (User user : newestFirst) {
            if (items.length() >= perPage) break;
            items.put(adminUserJson(user));
        }
        return obj("items", items, "total", users.size(), "per_page", perPage);
    }

    private static JSONObject adminUserJson(User user) throws JSONException {
        return userJson(user).put("verified", user.verified).put("bannedAt", user.bannedAt == null ? JSONObject.NULL : user.bannedAt);
    }

    private JSONObject adminUserAction(Req r) throws JSONException {
        User admin = admin(r);
        User user = users.get(r.param(0));
        if (user == null) throw new ApiError(404, "No existe ese usuario.");
        String action = r.str("action");
        boolean self = user.id.equals(admin.id) || "admin".equals(user.role);
        switch (action) {
            case "ban" -> {
                if (self) throw new ApiError(409, "No se puede bloquear a un administrador.");
                if (user.bannedAt == null) user.bannedAt = now();
                user.banReason = r.str("reason");
                sessions.values().removeIf(user.id::equals);
            }
            case "unban" -> {
                user.bannedAt = null;
                user.banReason = null;
            }
            case "send_password_reset" -> {
                newCode(codes.computeIfAbsent("reset|" + user.email, key -> new CodeState()), clockMillis());
            }
            case "delete_user" -> {
                if (self) throw new ApiError(409, "No se puede eliminar a un administrador.");
                users.remove(user.id);
                sessions.values().removeIf(user.id::equals);
                codes.keySet().removeIf(key -> key.endsWith("|" + user.email));
                for (Trip trip : trips.values()) {
                    if (!user.id.equals(trip.creatorId)) trip.members.remove(user.id);
                    trip.favorites.remove(user.id);
                }
            }
            default -> throw new ApiError(400, "Acción no válida: usa ban, unban, send_password_reset o delete_user.");
        }
        logModeration(admin, "user", user.id, action, r);
        if (action.equals("delete_user")) return obj("deleted", true, "id", user.id);
        JSONObject answer = obj("user", adminUserJson(user));
        return action.equals("send_password_reset") ? answer.put("emailDelivery", "not_sent") : answer;
    }

    private JSONObject adminThreadAction(Req r) throws JSONException {
        User admin = admin(r);
        Trip trip = trip(r.param(0));
        String action = r.str("action");
        String status = switch (action) {
            case "close" -> "closed";
            case "suspend" -> "suspended";
            case "reopen" -> "open";
            default -> throw new ApiError(400, "Acción no válida: usa close, suspend o reopen.");
        };
        trip.data.put("status", status).put("moderationReason", r.str("reason"));
        if (status.equals("open")) trip.reporters.clear();
        logModeration(admin, "thread", trip.id, action, r);
        return obj("thread", tripJson(trip));
    }

    private JSONObject adminDeleteThread(Req r) throws JSONException {
        User admin = admin(r);
        Trip trip = trip(r.param(0));
        trips.remove(trip.id);
        logModeration(admin, "thread", trip.id, "delete", r);
        return obj("deleted", true, "id", trip.id);
    }

    private void logModeration(User admin, String targetType, String targetId, String action, Req r) throws JSONException {
        JSONObject notification = r.body.optJSONObject("notification");
        moderationLog.add(obj("adminId", admin.id, "targetType", targetType, "targetId", targetId, "action", action,
            "reason", r.str("reason"), "notification", notification == null ? JSONObject.NULL : notification, "at", now()));
    }

    // ---------------------------------------------------------------------------------------------
    // Small helpers

    private String nextId(String prefix) {
        return prefix + (++sequence);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static long ceilSeconds(long millis) {
        return millis <= 0 ? 0 : (millis + 999) / 1000;
    }

    private static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static void requireEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "El correo no es válido.");
    }

    private static LocalDate date(String value) {
        try {
            return value == null || value.length() < 10 ? null : LocalDate.parse(value.substring(0, 10));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String host(String url, String fallback) {
        try {
            String host = URI.create(url).getHost();
            return host == null || host.isEmpty() ? fallback : host.replaceFirst("^www\\.", "");
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) if (value != null && !value.isEmpty()) return value;
        return "";
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /** {@code obj("a", 1, "b", list)}: builds a JSONObject; collections become arrays, null becomes JSON null. */
    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject result = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Collection<?> collection) value = new JSONArray(collection);
            result.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
        }
        return result;
    }
}
