/*
 * Drives the app's main screen: a language gate, password and Google sign-in, registration and
 * password reset with emailed codes, a filterable list of trip threads with chat, recommendations
 * and offers, a native trip-creation form, and owner-only moderation. Network calls run in order
 * on one worker thread and post their results back with runOnUiThread, where the shared thread
 * list and id sets are changed. SessionStore holds the token, profile, role and language, and
 * refreshSessionUi and setLoading derive panel visibility and button state from it. Pickers open
 * SearchableSelectionActivity through one launcher that hands each result to a single pending
 * handler.
 */
package es.valtalix.viajiliza;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ThreadListAdapter.ThreadActionListener {
    /**
     * A session is treated as admin only when its stored email matches this constant, ignoring
     * case. sanitizeRole assigns the stored role from it at every login, and isOwnerAdminSession
     * checks it again before any admin tool is shown.
     */
    private static final String OWNER_ADMIN_EMAIL = "owner@viajiliza.example";
    /**
     * Inclusive upper bound for the budget amount on the create form. The publish check rejects
     * values below 0 or above this, so 1000000 passes and 1000001 shows the validation toast.
     */
    private static final int MAX_BUDGET_VALUE = 1_000_000;
    /**
     * Prefilled into the create form's budget field and sent as budgetLevel unless the user edits
     * it.
     */
    private static final int DEFAULT_BUDGET_AMOUNT = 1500;

    /**
     * Per-country sharing choices for the trip being created. The country is fixed, but the three
     * flags are mutable so the checkboxes built by renderCountrySharingCards can write back into
     * the same object. syncCountrySharingDrafts keeps that object for as long as its country stays
     * on the route.
     */
    private static final class CountrySharingDraft {
        final String country;
        boolean shareHotel;
        boolean shareFlight;
        boolean shareEvent;

        CountrySharingDraft(String country, boolean shareHotel, boolean shareFlight, boolean shareEvent) {
            this.country = country;
            this.shareHotel = shareHotel;
            this.shareFlight = shareFlight;
            this.shareEvent = shareEvent;
        }
    }

    /**
     * One itinerary entry added on the create form; buildItineraryArray turns each one into a JSON
     * object with the same six keys. day holds the full picker label, such as "Dia 2 (...)", not a
     * bare number.
     */
    private static final class ItineraryDraft {
        final String day;
        final String time;
        final String title;
        final String description;
        final String link;
        final String imageUrl;

        ItineraryDraft(String day, String time, String title, String description, String link, String imageUrl) {
            this.day = day;
            this.time = time;
            this.title = title;
            this.description = description;
            this.link = link;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * An additional route stop on the create form. The add button requires country and airport,
     * while the four date and time strings may be empty. renderDestinationCards shows the
     * departure and arrival line only when at least one date is present.
     */
    private static final class DestinationDraft {
        final String country;
        final String airport;
        final String departureDate;
        final String departureTime;
        final String arrivalDate;
        final String arrivalTime;

        DestinationDraft(String country, String airport, String departureDate, String departureTime, String arrivalDate, String arrivalTime) {
            this.country = country;
            this.airport = airport;
            this.departureDate = departureDate;
            this.departureTime = departureTime;
            this.arrivalDate = arrivalDate;
            this.arrivalTime = arrivalTime;
        }
    }

    /**
     * Choice made in the admin delete flow. Null arguments become empty strings and a null mode
     * becomes "default", so toNotificationJson never writes a null.
     */
    private static final class AdminDeleteRequest {
        final String reason;
        final String mode;
        final String subject;
        final String message;

        AdminDeleteRequest(String reason, String mode, String subject, String message) {
            this.reason = reason == null ? "" : reason;
            this.mode = mode == null ? "default" : mode;
            this.subject = subject == null ? "" : subject;
            this.message = message == null ? "" : message;
        }

        /**
         * Builds the notification part of the delete call. mode is always written; subject and
         * message only when non-empty. The default and omit flows pass empty subject and message,
         * so their JSON holds only the mode, while the custom flow requires both and sends all
         * three.
         */
        JSONObject toNotificationJson() throws JSONException {
            JSONObject payload = new JSONObject();
            payload.put("mode", mode);
            if (!TextUtils.isEmpty(subject)) payload.put("subject", subject);
            if (!TextUtils.isEmpty(message)) payload.put("message", message);
            return payload;
        }
    }

    /**
     * Callback run when the admin confirms a delete; the caller supplies the actual API request.
     * It may throw, and each dialog that calls it catches the exception and shows its message as a
     * toast.
     */
    private interface AdminDeleteConfirmHandler {
        void onConfirm(AdminDeleteRequest request) throws Exception;
    }

    /**
     * Sends a code again for the given email. bindResendButton runs it on the background executor,
     * so an implementation may block on the network.
     */
    private interface CodeResendExecutor {
        ViajilizaApi.CodeDeliveryResult execute(String email) throws Exception;
    }

    /**
     * Receives the value and label returned by SearchableSelectionActivity. Only one handler is
     * pending at a time, held in pendingSelectionHandler.
     */
    interface SelectionResultHandler {
        void onItemSelected(String value, String label);
    }

    /**
     * One worker thread runs every network call in submission order, so a send followed by a
     * fetch, or a join followed by reloads, happens in sequence. Results come back through
     * runOnUiThread, and onDestroy stops the executor with shutdownNow.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Country list shared by every country picker. ensureCountryOptionsLoaded fills it once and
     * reuses it while it is non-empty, and it is changed only on the UI thread.
     */
    private final List<String> cachedCountryOptions = new ArrayList<>();
    /**
     * Backing list of threadListAdapter. It is cleared and refilled on the UI thread and followed
     * by notifyDataSetChanged, and its indexes match the list view positions used by the click
     * handlers.
     */
    private final List<ThreadItem> threads = new ArrayList<>();
    /**
     * Ids the user has joined, created and favorited. Each user panel response replaces them
     * wholesale, and join, leave and favorite calls adjust them locally. The first two sets are
     * passed to the adapter to draw membership, and all three are emptied on logout or when the
     * server rejects the session.
     */
    private final Set<String> joinedThreadIds = new HashSet<>();
    private final Set<String> createdThreadIds = new HashSet<>();
    private final Set<String> favoriteThreadIds = new HashSet<>();

    private ViajilizaApi api;
    private SessionStore sessionStore;

    private EditText searchInput;
    private EditText emailInput;
    private EditText passwordInput;

    private TextView sessionSummary;
    private TextView statusText;
    private TextView dashboardCountsText;
    private TextView dashboardSectionsText;
    private TextView threadsEmptyText;

    private LinearLayout loginPanel;
    private LinearLayout sessionPanel;
    private LinearLayout languageGatePanel;
    private LinearLayout dashboardPanel;
    private LinearLayout searchPanel;

    private ProgressBar loadingIndicator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button loginButton;
    private Button googleLoginButton;
    private Button registerButton;
    private Button userPanelButton;
    private Button adminButton;
    private Button createThreadButton;
    private Button logoutButton;
    private Button languageChangeButton;
    private Button languageSpanishButton;
    private Button languageEnglishButton;
    private Button threadFiltersButton;
    private Button searchApplyButton;
    private Button forgotPasswordButton;
    private ListView threadsListView;

    /**
     * These stay null when Google sign-in is not configured; setLoading and startGoogleLogin test
     * for that.
     */
    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> googleSignInLauncher;
    private ActivityResultLauncher<Intent> selectionLauncher;
    /**
     * Handler for the picker that is currently open. launchSelectionScreen sets it and the
     * launcher callback consumes it once, so opening a second picker before the first returns
     * replaces it.
     */
    private SelectionResultHandler pendingSelectionHandler;
    private ThreadListAdapter threadListAdapter;
    /**
     * Filters used by every thread list load. The argument order is query, country, category,
     * budget, coordination, trip, sort. The defaults show active trips sorted by recency, and the
     * filter dialog's clear button rebuilds exactly these values.
     */
    private ViajilizaApi.ThreadQueryFilters currentThreadFilters =
        new ViajilizaApi.ThreadQueryFilters("", "", "", "", "", "active", "recent");

    /**
     * Reads the stored language before inflating the layout, then binds every view, wires the
     * listeners, registers both activity result launchers, shows the stored state and starts
     * restoring the session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SessionStore must exist before applyStoredLanguage reads the saved language code, and
        // setContentView comes after both.
        sessionStore = new SessionStore(this);
        applyStoredLanguage();
        setContentView(R.layout.activity_main);

        // The API base address comes from a string resource.
        api = new ViajilizaApi(getString(R.string.api_base_url));

        emailInput = findViewById(R.id.input_email);
        passwordInput = findViewById(R.id.input_password);
        sessionSummary = findViewById(R.id.text_session_summary);
        statusText = findViewById(R.id.text_status);
        dashboardCountsText = findViewById(R.id.text_dashboard_counts);
        dashboardSectionsText = findViewById(R.id.text_dashboard_sections);
        threadsEmptyText = findViewById(R.id.text_threads_empty);
        loginPanel = findViewById(R.id.panel_login);
        sessionPanel = findViewById(R.id.panel_session);
        languageGatePanel = findViewById(R.id.panel_language_gate);
        dashboardPanel = findViewById(R.id.panel_dashboard);
        searchPanel = findViewById(R.id.panel_search);
        loadingIndicator = findViewById(R.id.progress_loading);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        loginButton = findViewById(R.id.button_login);
        googleLoginButton = findViewById(R.id.button_google_login);
        registerButton = findViewById(R.id.button_register);
        userPanelButton = findViewById(R.id.button_user_panel);
        adminButton = findViewById(R.id.button_admin);
        createThreadButton = findViewById(R.id.button_create_thread);
        logoutButton = findViewById(R.id.button_logout);
        languageChangeButton = findViewById(R.id.button_language_change);
        languageSpanishButton = findViewById(R.id.button_language_spanish);
        languageEnglishButton = findViewById(R.id.button_language_english);
        threadFiltersButton = findViewById(R.id.button_thread_filters);
        searchApplyButton = findViewById(R.id.button_search_apply);
        forgotPasswordButton = findViewById(R.id.button_forgot_password);
        searchInput = findViewById(R.id.input_search);
        threadsListView = findViewById(R.id.list_threads);
        // The adapter keeps a reference to threads, so later in-place changes to that list only
        // need notifyDataSetChanged. The activity is also the adapter's ThreadActionListener for
        // the join, offers, flight and hotel buttons.
        threadListAdapter = new ThreadListAdapter(this, threads, this);
        threadsListView.setAdapter(threadListAdapter);
        // A tap opens the details dialog for the thread at that position.
        threadsListView.setOnItemClickListener((parent, view, position, id) -> showThreadDetails(threads.get(position)));
        // A long press reports the thread. The bounds check returns false, so the press is not
        // consumed when the position lies outside the loaded list.
        threadsListView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= threads.size()) return false;
            showReportDialog("thread", threads.get(position).id);
            return true;
        });

        // Both launchers are registered during onCreate because registerForActivityResult must be
        // called before the activity is started; registering them later, for example from a click
        // handler, throws.
        configureGoogleLogin();
        configureSelectionLauncher();

        loginButton.setOnClickListener(view -> attemptLogin());
        googleLoginButton.setOnClickListener(view -> startGoogleLogin());
        registerButton.setOnClickListener(view -> showRegisterDialog());
        userPanelButton.setOnClickListener(view -> showUserPanelDialog());
        adminButton.setOnClickListener(view -> showAdminDialog());
        createThreadButton.setOnClickListener(view -> showCreateThreadDialog());
        logoutButton.setOnClickListener(view -> logout());
        languageChangeButton.setOnClickListener(view -> showLanguageChooserDialog());
        languageSpanishButton.setOnClickListener(view -> updateLanguage("es"));
        // The second language button is relabelled at runtime and opens the full chooser instead
        // of selecting a single language.
        languageEnglishButton.setText(R.string.action_more_languages);
        languageEnglishButton.setOnClickListener(view -> showLanguageChooserDialog());
        threadFiltersButton.setOnClickListener(view -> showThreadFiltersDialog());
        searchApplyButton.setOnClickListener(view -> applySearchQuery());
        forgotPasswordButton.setOnClickListener(view -> showForgotPasswordDialog());
        // Any editor action, including the keyboard's search or done key, applies the query;
        // returning true consumes the action.
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            applySearchQuery();
            return true;
        });
        // Pull-to-refresh does nothing without a token. With one, it queues the panel and thread
        // loads and stops the swipe spinner at once; progress is then shown by setLoading's
        // indicator.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (!sessionStore.hasSessionToken()) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            loadUserPanel(false);
            loadThreads();
            swipeRefreshLayout.setRefreshing(false);
        });

        // The panels are set from stored state first, so the screen matches SessionStore before
        // the network check in restoreSessionAndLoad finishes.
        refreshSessionUi();
        restoreSessionAndLoad();
    }

    /**
     * Applies the saved language tag to the app locales. When no code is saved, or only a blank
     * one, the system default stays in place.
     */
    private void applyStoredLanguage() {
        String languageCode = sessionStore.getLanguageCode();
        if (languageCode == null || languageCode.trim().isEmpty()) {
            return;
        }
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
    }

    /**
     * Stores the code, applies it app-wide and recreates the activity so every view is inflated
     * again with strings in the new language. Called from the Spanish button and from the chooser.
     */
    private void updateLanguage(String languageCode) {
        sessionStore.saveLanguage(languageCode);
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(languageCode));
        recreate();
    }

    /**
     * Every dialog here is built through this method so all of them share the app's dialog theme.
     */
    private AlertDialog.Builder dialogBuilder() {
        return new AlertDialog.Builder(this, R.style.ViajilizaDialogTheme);
    }

    /**
     * Shows the language labels with the current code checked. Codes and labels come from two
     * parallel resource arrays, so entry i of each must match. An unknown stored code preselects
     * index 0.
     */
    private void showLanguageChooserDialog() {
        String[] labels = getLanguageLabels();
        String[] codes = getLanguageCodes();
        int selectedIndex = indexOfLanguageCode(codes, sessionStore.getLanguageCode());
        dialogBuilder()
            .setTitle(R.string.language_dialog_title)
            .setSingleChoiceItems(labels, selectedIndex, (dialog, which) -> {
                // The dialog is dismissed before updateLanguage because that call recreates the
                // activity.
                dialog.dismiss();
                if (which >= 0 && which < codes.length) {
                    updateLanguage(codes[which]);
                }
            })
            .setNegativeButton(R.string.action_cancel, null)
            .show();
    }

    /**
     * Sets up Google sign-in only when a real server client id is configured. A blank id, or one
     * still starting with the template prefix, leaves the button disabled with the unavailable
     * label and leaves googleSignInClient and googleSignInLauncher null.
     */
    private void configureGoogleLogin() {
        String serverClientId = getString(R.string.google_server_client_id).trim();
        if (serverClientId.isEmpty() || serverClientId.startsWith("your-google-client-id")) {
            googleLoginButton.setEnabled(false);
            googleLoginButton.setText(R.string.action_google_unavailable);
            return;
        }

        // The id token requested for this server client id is what completeGoogleLogin sends to
        // the backend.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(serverClientId)
            .build());

        googleSignInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A result without data means the chooser closed without an answer, which is
                // treated as a cancellation.
                if (result.getData() == null) {
                    setLoading(false, getString(R.string.status_google_cancelled));
                    return;
                }

                try {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    // getResult throws the ApiException carried by the task, and
                    // mapGoogleLoginError turns it into a message below.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    String idToken = account == null ? null : account.getIdToken();
                    // Without an id token the backend has nothing to verify, so the flow stops
                    // here with a message.
                    if (idToken == null || idToken.trim().isEmpty()) {
                        String message = getString(R.string.error_google_missing_token);
                        setLoading(false, message);
                        showToast(message);
                        return;
                    }
                    completeGoogleLogin(idToken);
                } catch (ApiException error) {
                    String message = mapGoogleLoginError(error);
                    setLoading(false, message);
                    showToast(message);
                }
            }
        );

        googleLoginButton.setEnabled(true);
    }

    /**
     * Turns a Google sign-in status into a user message. Cancellation gets its own text.
     * DEVELOPER_ERROR includes the package name and signing fingerprints, the values registered
     * for an Android client. Any other code shows its status name, or a generic message when no
     * name is known.
     */
    private String mapGoogleLoginError(ApiException error) {
        int statusCode = error.getStatusCode();
        if (statusCode == CommonStatusCodes.CANCELED || statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            return getString(R.string.status_google_cancelled);
        }
        if (statusCode == CommonStatusCodes.DEVELOPER_ERROR) {
            return getString(R.string.error_google_android_authorization_detail,
                getPackageName(),
                getCurrentSigningFingerprints());
        }

        String statusName = CommonStatusCodes.getStatusCodeString(statusCode);
        if (statusName != null && !statusName.trim().isEmpty()) {
            return getString(R.string.error_google_login_failed_detail, statusName);
        }
        return getString(R.string.error_google_login_failed);
    }

    /**
     * Returns the SHA-1 and SHA-256 fingerprints of the first signing certificate, formatted
     * through the google_signature_pair string. Any failure in lookup or hashing falls back to the
     * unavailable text, so the error message can still be built.
     */
    private String getCurrentSigningFingerprints() {
        try {
            Signature[] signatures = getCurrentSignatures();
            if (signatures == null || signatures.length == 0) {
                return getString(R.string.error_google_signature_unavailable);
            }
            Signature signature = signatures[0];
            byte[] certBytes = signature.toByteArray();
            return getString(
                R.string.google_signature_pair,
                digestCertificate(certBytes, "SHA-1"),
                digestCertificate(certBytes, "SHA-256")
            );
        } catch (Exception error) {
            return getString(R.string.error_google_signature_unavailable);
        }
    }

    /**
     * Reads the signing certificates with the API the running version offers. From Android P (API
     * 28) it uses GET_SIGNING_CERTIFICATES and SigningInfo, taking the apk content signers when
     * there are several signers and the signing history otherwise. Older versions use the
     * GET_SIGNATURES field. A null SigningInfo returns null, which the caller reports as
     * unavailable.
     */
    private Signature[] getCurrentSignatures() throws Exception {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            );
            SigningInfo signingInfo = packageInfo.signingInfo;
            if (signingInfo == null) {
                return null;
            }
            return signingInfo.hasMultipleSigners()
                ? signingInfo.getApkContentsSigners()
                : signingInfo.getSigningCertificateHistory();
        }

        PackageInfo packageInfo = packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_SIGNATURES
        );
        return packageInfo.signatures;
    }

    /**
     * Hashes the certificate bytes and prints each byte as two upper-case hex digits, joined by
     * colons; the bytes 0x0A and 0xFF give "0A:FF". A SHA-1 digest has 20 bytes, so its text is 20
     * pairs with 19 colons. Locale.US keeps the digits ASCII in every locale.
     */
    private String digestCertificate(byte[] certBytes, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] result = digest.digest(certBytes);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < result.length; index++) {
            if (index > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", result[index]));
        }
        return builder.toString();
    }

    /**
     * Registers the one launcher used by every searchable picker. The pending handler is taken and
     * cleared before any check, so a cancelled or failed pick leaves nothing behind for the next
     * launch. Only RESULT_OK with data reaches the handler.
     */
    private void configureSelectionLauncher() {
        selectionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                SelectionResultHandler handler = pendingSelectionHandler;
                pendingSelectionHandler = null;
                if (handler == null) return;
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Intent data = result.getData();
                handler.onItemSelected(
                    data.getStringExtra(SearchableSelectionActivity.RESULT_SELECTED_VALUE),
                    data.getStringExtra(SearchableSelectionActivity.RESULT_SELECTED_LABEL)
                );
            }
        );
    }

    /**
     * Without configuration the button only shows a toast. Otherwise it signs the cached Google
     * account out first and launches the sign-in intent when that task completes, whether or not
     * the sign-out succeeded. The loading state set here is cleared by the launcher callback or by
     * completeGoogleLogin.
     */
    private void startGoogleLogin() {
        if (googleSignInClient == null || googleSignInLauncher == null) {
            showToast(getString(R.string.error_google_not_configured));
            return;
        }

        setLoading(true, getString(R.string.status_google_login));
        googleSignInClient.signOut().addOnCompleteListener(task ->
            googleSignInLauncher.launch(googleSignInClient.getSignInIntent())
        );
    }

    /**
     * Exchanges the Google id token for an app session on the worker thread. The stored role is
     * the one sanitizeRole derives from the email. On success the UI is refreshed and the panel
     * and threads load; on failure the exception message is shown.
     */
    private void completeGoogleLogin(String idToken) {
        executorService.execute(() -> {
            try {
                ViajilizaApi.LoginResult result = api.loginWithGoogle(idToken);
                sessionStore.saveSession(result.sessionToken, result.displayName, result.email, sanitizeRole(result.email, result.role));
                runOnUiThread(() -> {
                    refreshSessionUi();
                    setLoading(false, getString(R.string.status_logged_in, result.displayName));
                    loadUserPanel(false);
                    loadThreads();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running call and drops the queued ones, so no queued network
        // task starts after the activity is destroyed.
        executorService.shutdownNow();
    }

    /**
     * Derives every panel's visibility from SessionStore. authenticated requires both a language
     * preference and a token. With no language only the gate shows; with a language but no token
     * only the login panel shows; with both, the session, search and list views show. The
     * dashboard panel is hidden in every case.
     */
    private void refreshSessionUi() {
        boolean languageSelected = sessionStore.hasLanguagePreference();
        boolean authenticated = languageSelected && sessionStore.hasSessionToken();
        languageGatePanel.setVisibility(languageSelected ? View.GONE : View.VISIBLE);
        loginPanel.setVisibility(languageSelected && !authenticated ? View.VISIBLE : View.GONE);
        sessionPanel.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        dashboardPanel.setVisibility(View.GONE);
        searchPanel.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        threadsListView.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        threadsEmptyText.setVisibility(authenticated && threads.isEmpty() ? View.VISIBLE : View.GONE);
        sessionSummary.setText(
            authenticated
                ? getString(R.string.session_summary, sessionStore.getDisplayName(), sessionStore.getEmail())
                : getString(R.string.session_none)
        );
        // The adapter gets the current sign-in state and the membership sets before it redraws, so
        // join buttons reflect the same ids the activity holds.
        threadListAdapter.setAuthenticated(authenticated);
        threadListAdapter.setMembershipState(joinedThreadIds, createdThreadIds);
        threadListAdapter.notifyDataSetChanged();
        userPanelButton.setVisibility(authenticated ? View.VISIBLE : View.GONE);
        // The admin button needs both a session and a passing isOwnerAdminSession.
        adminButton.setVisibility(authenticated && isOwnerAdminSession() ? View.VISIBLE : View.GONE);
        languageChangeButton.setText(getString(
            R.string.action_change_language_value,
            resolveLanguageLabel(sessionStore.getLanguageCode())
        ));

        if (!authenticated) {
            dashboardCountsText.setText(getString(R.string.panel_mobile_counts_default));
            dashboardSectionsText.setText(getString(R.string.panel_mobile_sections_default));
            searchInput.setText("");
        }
    }

    private String[] getLanguageCodes() {
        return getResources().getStringArray(R.array.language_option_codes);
    }

    private String[] getLanguageLabels() {
        return getResources().getStringArray(R.array.language_option_labels);
    }

    /**
     * Case-insensitive search of the code array. A null or empty array, a null code and no match
     * all return 0, so the first entry acts as the default selection and label.
     */
    private int indexOfLanguageCode(String[] values, String code) {
        if (values == null || values.length == 0) return 0;
        if (code == null) return 0;
        for (int index = 0; index < values.length; index++) {
            if (code.equalsIgnoreCase(values[index])) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Maps a stored code to its display label through the parallel arrays. indexOfLanguageCode
     * returns 0 on a miss, so the Spanish fallback is used only when the labels array is shorter
     * than the codes array or empty.
     */
    private String resolveLanguageLabel(String code) {
        String[] values = getLanguageCodes();
        String[] labels = getLanguageLabels();
        int index = indexOfLanguageCode(values, code);
        if (index < 0 || index >= labels.length) {
            return getString(R.string.language_option_spanish);
        }
        return labels[index];
    }

    /**
     * Central switch for the busy state: it shows the spinner, sets the status line and disables
     * inputs while loading. Buttons that need a session also require a token, and the Google
     * button also requires a configured client, so passing false re-enables only what the current
     * state allows.
     */
    private void setLoading(boolean loading, String message) {
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        statusText.setText(message);
        loginButton.setEnabled(!loading);
        googleLoginButton.setEnabled(!loading && googleSignInClient != null);
        registerButton.setEnabled(!loading);
        languageChangeButton.setEnabled(!loading);
        languageSpanishButton.setEnabled(!loading);
        languageEnglishButton.setEnabled(!loading);
        userPanelButton.setEnabled(!loading && sessionStore.hasSessionToken());
        createThreadButton.setEnabled(!loading && sessionStore.hasSessionToken());
        logoutButton.setEnabled(!loading && sessionStore.hasSessionToken());
        searchApplyButton.setEnabled(!loading && sessionStore.hasSessionToken());
        threadFiltersButton.setEnabled(!loading && sessionStore.hasSessionToken());
        swipeRefreshLayout.setEnabled(!loading && sessionStore.hasSessionToken());
    }

    /**
     * Chooses the startup path. No language shows the gate; no token shows the login panel.
     * Otherwise the stored token is checked against the server on the worker thread, and success
     * refreshes the stored profile before the panel and threads load.
     */
    private void restoreSessionAndLoad() {
        if (!sessionStore.hasLanguagePreference()) {
            setLoading(false, getString(R.string.status_select_language));
            refreshSessionUi();
            return;
        }
        if (!sessionStore.hasSessionToken()) {
            refreshSessionUi();
            setLoading(false, getString(R.string.status_ready));
            return;
        }

        setLoading(true, getString(R.string.status_restoring_session));
        executorService.execute(() -> {
            try {
                ViajilizaApi.SessionUser user = api.fetchMe(sessionStore.getSessionToken());
                sessionStore.saveSession(sessionStore.getSessionToken(), user.displayName, user.email, sanitizeRole(user.email, user.role));
                runOnUiThread(() -> {
                    refreshSessionUi();
                    setLoading(false, getString(R.string.status_logged_in, user.displayName));
                    loadUserPanel(false);
                    loadThreads();
                });
            } catch (Exception error) {
                // Only the server's refusal (a 4xx answer) ends the stored session here, and the
                // local membership sets are emptied to match. A failed connection or a server
                // error keeps it.
                boolean rejected = error instanceof ViajilizaApi.ApiException
                    && ((ViajilizaApi.ApiException) error).statusCode < 500;
                runOnUiThread(() -> {
                    if (rejected) {
                        sessionStore.clear();
                        joinedThreadIds.clear();
                        createdThreadIds.clear();
                        favoriteThreadIds.clear();
                    }
                    refreshSessionUi();
                    setLoading(false, rejected ? getString(R.string.status_session_expired) : error.getMessage());
                    // After a rejection the token is gone, so this loadThreads returns at its
                    // guard. After a network or server error it runs with the kept token.
                    loadThreads();
                });
            }
        });
    }

    /**
     * The email is trimmed but the password is sent exactly as typed, spaces included. Both must
     * be non-empty before any request is made.
     */
    private void attemptLogin() {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showToast(getString(R.string.login_missing_fields));
            return;
        }

        setLoading(true, getString(R.string.status_login));
        executorService.execute(() -> {
            try {
                ViajilizaApi.LoginResult result = api.login(email, password);
                sessionStore.saveSession(result.sessionToken, result.displayName, result.email, sanitizeRole(result.email, result.role));
                runOnUiThread(() -> {
                    // The inputs are cleared only after a successful login, so a failed attempt
                    // keeps what the user typed.
                    emailInput.setText("");
                    passwordInput.setText("");
                    refreshSessionUi();
                    setLoading(false, getString(R.string.status_logged_in, result.displayName));
                    loadUserPanel(false);
                    loadThreads();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Local sign-out: it clears the stored session and membership sets, resets the dashboard texts
     * and refreshes the panels. No server call is made.
     */
    private void logout() {
        sessionStore.clear();
        joinedThreadIds.clear();
        createdThreadIds.clear();
        favoriteThreadIds.clear();
        dashboardCountsText.setText(getString(R.string.panel_mobile_counts_default));
        dashboardSectionsText.setText(getString(R.string.panel_mobile_sections_default));
        refreshSessionUi();
        setLoading(false, getString(R.string.status_logged_out));
    }

    /**
     * Registration form. The positive button's listener is installed in onShowListener so that a
     * failed check keeps the dialog open; a listener passed to the builder would let the dialog
     * dismiss on every tap.
     */
    private void showRegisterDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_register, null, false);
        EditText displayName = view.findViewById(R.id.register_display_name);
        EditText email = view.findViewById(R.id.register_email);
        EditText password = view.findViewById(R.id.register_password);
        EditText passwordRepeat = view.findViewById(R.id.register_password_repeat);

        AlertDialog dialog = dialogBuilder()
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_register, null)
            .create();

        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String nameValue = displayName.getText().toString().trim();
            String emailValue = email.getText().toString().trim();
            String passwordValue = password.getText().toString();
            String passwordRepeatValue = passwordRepeat.getText().toString();

            // Rules checked in order: the trimmed name has at least 2 characters, the email is
            // non-empty and the password has at least 8 characters; after that the two password
            // fields must match exactly.
            if (nameValue.length() < 2 || emailValue.isEmpty() || passwordValue.length() < 8) {
                showToast(getString(R.string.register_validation_error));
                return;
            }
            if (!passwordValue.equals(passwordRepeatValue)) {
                showToast(getString(R.string.register_password_mismatch));
                return;
            }

            setLoading(true, getString(R.string.status_registering));
            executorService.execute(() -> {
                try {
                    ViajilizaApi.RegisterResult result = api.register(nameValue, emailValue, passwordValue);
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        // The registered email is copied into the login field, the delivery result
                        // and any development code are toasted, and the verify dialog opens with
                        // the server's resend policy.
                        emailInput.setText(result.email);
                        setLoading(false, getString(R.string.status_register_done));
                        showCodeDeliveryFeedback(new ViajilizaApi.CodeDeliveryResult(
                            result.email,
                            result.developmentCode,
                            result.emailDelivery,
                            result.resendPolicy
                        ));
                        showVerifyDialog(result.email, result.resendPolicy);
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        setLoading(false, error.getMessage());
                        showToast(error.getMessage());
                    });
                }
            });
        }));

        dialog.show();
    }

    /**
     * Asks for an email and requests a reset code, using the same keep-open button pattern as
     * registration. On success the reset dialog opens with that email and the returned resend
     * policy.
     */
    private void showForgotPasswordDialog() {
        // This local field shadows the activity's emailInput for the rest of the method.
        EditText emailInput = new EditText(this);
        emailInput.setHint(R.string.forgot_password_email_hint);
        emailInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.forgot_password_dialog_title)
            .setMessage(R.string.forgot_password_dialog_subtitle)
            .setView(emailInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.forgot_password_action_send, null)
            .create();

        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String emailValue = emailInput.getText().toString().trim();
            if (emailValue.isEmpty()) {
                showToast(getString(R.string.login_missing_fields));
                return;
            }

            setLoading(true, getString(R.string.forgot_password_sending));
            executorService.execute(() -> {
                try {
                    ViajilizaApi.CodeDeliveryResult result = api.forgotPassword(emailValue);
                    runOnUiThread(() -> {
                        dialog.dismiss();
                        setLoading(false, getString(R.string.forgot_password_sent));
                        showCodeDeliveryFeedback(result);
                        showToast(getString(R.string.forgot_password_sent));
                        showResetPasswordDialog(emailValue, result.resendPolicy);
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        setLoading(false, error.getMessage());
                        showToast(error.getMessage());
                    });
                }
            });
        }));

        dialog.show();
    }

    /**
     * Completes a password reset with the emailed code. The code must be exactly 6 characters
     * after trimming, the new password at least 8, and both password fields equal. The neutral
     * button resends the code under the server's resend policy.
     */
    private void showResetPasswordDialog(String email, ViajilizaApi.VerificationResendPolicy initialPolicy) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_reset_password, null, false);
        EditText emailInput = view.findViewById(R.id.reset_email);
        EditText codeInput = view.findViewById(R.id.reset_code);
        EditText newPasswordInput = view.findViewById(R.id.reset_new_password);
        EditText newPasswordRepeatInput = view.findViewById(R.id.reset_repeat_password);
        emailInput.setText(email == null ? "" : email);

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.reset_password_dialog_title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setNeutralButton(R.string.action_resend_code, null)
            .setPositiveButton(R.string.reset_password_action, null)
            .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                String emailValue = emailInput.getText().toString().trim();
                String codeValue = codeInput.getText().toString().trim();
                String newPasswordValue = newPasswordInput.getText().toString();
                String repeatPasswordValue = newPasswordRepeatInput.getText().toString();

                if (emailValue.isEmpty() || codeValue.length() != 6 || newPasswordValue.length() < 8) {
                    showToast(getString(R.string.reset_password_validation_error));
                    return;
                }
                if (!newPasswordValue.equals(repeatPasswordValue)) {
                    showToast(getString(R.string.reset_password_mismatch));
                    return;
                }

                setLoading(true, getString(R.string.reset_password_applying));
                executorService.execute(() -> {
                    try {
                        api.resetPassword(emailValue, codeValue, newPasswordValue);
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            // this.emailInput is the login field, since the local emailInput
                            // shadows it inside this method; the email used for the reset is
                            // copied there for the next login.
                            this.emailInput.setText(emailValue);
                            setLoading(false, getString(R.string.reset_password_success));
                            showToast(getString(R.string.reset_password_success));
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            });

            // bindResendButton needs the neutral button, which exists only once the dialog is
            // shown, so it is wired here rather than before show.
            bindResendButton(dialog, emailInput, initialPolicy, emailValue -> api.resendPasswordReset(emailValue));
        });

        dialog.show();
    }

    /**
     * Confirms the email with a 6-character code. A successful check returns a full login result,
     * so the session is saved and the app continues as after a normal login.
     */
    private void showVerifyDialog(String email, ViajilizaApi.VerificationResendPolicy initialPolicy) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_verify, null, false);
        EditText emailInput = view.findViewById(R.id.verify_email);
        EditText codeInput = view.findViewById(R.id.verify_code);
        emailInput.setText(email == null ? "" : email);

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.verify_dialog_title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setNeutralButton(R.string.action_resend_code, null)
            .setPositiveButton(R.string.action_verify, null)
            .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                String emailValue = emailInput.getText().toString().trim();
                String codeValue = codeInput.getText().toString().trim();
                if (emailValue.isEmpty() || codeValue.length() != 6) {
                    showToast(getString(R.string.verify_validation_error));
                    return;
                }

                setLoading(true, getString(R.string.status_verifying));
                executorService.execute(() -> {
                    try {
                        ViajilizaApi.LoginResult result = api.verifyEmail(emailValue, codeValue);
                        sessionStore.saveSession(result.sessionToken, result.displayName, result.email, sanitizeRole(result.email, result.role));
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            refreshSessionUi();
                            setLoading(false, getString(R.string.status_logged_in, result.displayName));
                            loadUserPanel(false);
                            loadThreads();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            });

            bindResendButton(dialog, emailInput, initialPolicy, emailValue -> api.resendVerification(emailValue));
        });

        dialog.show();
    }

    /**
     * Wires a resend button to a server-driven countdown. One-element arrays hold the current
     * timer and policy because the lambdas can only capture effectively final variables. A success
     * or an ApiException replaces the policy and restarts the countdown, while other exceptions
     * only toast. Dismissing the dialog cancels the timer so it stops writing to the button.
     */
    private void bindResendButton(
        AlertDialog dialog,
        EditText emailInput,
        ViajilizaApi.VerificationResendPolicy initialPolicy,
        CodeResendExecutor resendExecutor
    ) {
        final CountDownTimer[] countDownTimer = new CountDownTimer[1];
        final ViajilizaApi.VerificationResendPolicy[] currentPolicy = new ViajilizaApi.VerificationResendPolicy[] { initialPolicy };
        Button resendButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        applyResendPolicy(resendButton, currentPolicy[0], countDownTimer);
        resendButton.setOnClickListener(button -> {
            String emailValue = emailInput.getText().toString().trim();
            if (TextUtils.isEmpty(emailValue)) {
                showToast(getString(R.string.code_resend_email_required));
                return;
            }

            setLoading(true, getString(R.string.code_resend_sending));
            executorService.execute(() -> {
                try {
                    ViajilizaApi.CodeDeliveryResult result = resendExecutor.execute(emailValue);
                    runOnUiThread(() -> {
                        currentPolicy[0] = result.resendPolicy;
                        setLoading(false, getString(R.string.code_resend_sent));
                        showCodeDeliveryFeedback(result);
                        showToast(getString(R.string.code_resend_sent));
                        applyResendPolicy(resendButton, currentPolicy[0], countDownTimer);
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        setLoading(false, error.getMessage());
                        if (error instanceof ViajilizaApi.ApiException) {
                            currentPolicy[0] = ((ViajilizaApi.ApiException) error).getResendPolicy();
                            applyResendPolicy(resendButton, currentPolicy[0], countDownTimer);
                        }
                        showToast(error.getMessage());
                    });
                }
            });
        });

        dialog.setOnDismissListener(dialogInterface -> {
            if (countDownTimer[0] != null) {
                countDownTimer[0].cancel();
            }
        });
    }

    /**
     * Applies one resend policy to the button, cancelling any previous timer first so two timers
     * never write the label. A null policy or a wait of zero or less enables the button at once.
     * Otherwise the lock time is used when locked and the cooldown when not, and the button stays
     * disabled under a one-second timer; 90 seconds gives a 90000 ms timer.
     */
    private void applyResendPolicy(
        Button resendButton,
        ViajilizaApi.VerificationResendPolicy policy,
        CountDownTimer[] countDownTimer
    ) {
        if (countDownTimer[0] != null) {
            countDownTimer[0].cancel();
            countDownTimer[0] = null;
        }

        if (policy == null) {
            resendButton.setEnabled(true);
            resendButton.setText(R.string.action_resend_code);
            return;
        }

        boolean locked = policy.isLocked();
        long totalSeconds = locked ? policy.lockSeconds : policy.cooldownSeconds;
        if (totalSeconds <= 0) {
            resendButton.setEnabled(true);
            resendButton.setText(R.string.action_resend_code);
            return;
        }

        resendButton.setEnabled(false);
        updateResendButtonLabel(resendButton, locked, totalSeconds);
        countDownTimer[0] = new CountDownTimer(totalSeconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining milliseconds up to whole seconds, with at least 1: 59001 ms
                // shows 60 and 500 ms shows 1, so the label never reads zero while the button is
                // still disabled.
                long seconds = Math.max(1, (millisUntilFinished + 999L) / 1000L);
                updateResendButtonLabel(resendButton, locked, seconds);
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setText(R.string.action_resend_code);
                countDownTimer[0] = null;
            }
        };
        countDownTimer[0].start();
    }

    private void updateResendButtonLabel(Button resendButton, boolean locked, long seconds) {
        String formattedTime = formatCountdown(seconds);
        resendButton.setText(
            locked
                ? getString(R.string.code_resend_locked, formattedTime)
                : getString(R.string.code_resend_wait, formattedTime)
        );
    }

    /**
     * Under an hour it prints mm:ss; from one hour up it prints hours and minutes only. 125 gives
     * "02:05" and 3725 gives "1h 02m", with the seconds dropped.
     */
    private String formatCountdown(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%dh %02dm", hours, minutes);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Warns when the server reports a delivery state other than "sent", and shows the development
     * code when the server includes one. An empty delivery state gives no warning.
     */
    private void showCodeDeliveryFeedback(ViajilizaApi.CodeDeliveryResult result) {
        if (!TextUtils.isEmpty(result.emailDelivery) && !"sent".equalsIgnoreCase(result.emailDelivery)) {
            showToast(getString(R.string.register_email_delivery_warning));
        }
        if (!TextUtils.isEmpty(result.developmentCode)) {
            showToast(getString(R.string.register_dev_code, result.developmentCode));
        }
    }

    /**
     * Reloads threads with currentThreadFilters, and returns without a request unless both a
     * language and a token are stored. The result replaces the whole list in place, so the
     * adapter, which holds that same list, only needs a notify.
     */
    private void loadThreads() {
        if (!sessionStore.hasLanguagePreference() || !sessionStore.hasSessionToken()) {
            return;
        }

        setLoading(true, getString(R.string.status_loading_threads));
        executorService.execute(() -> {
            try {
                List<ThreadItem> loadedThreads = api.fetchThreads(currentThreadFilters);
                runOnUiThread(() -> {
                    threads.clear();
                    threads.addAll(loadedThreads);
                    threadListAdapter.notifyDataSetChanged();
                    threadsEmptyText.setVisibility(loadedThreads.isEmpty() ? View.VISIBLE : View.GONE);
                    setLoading(false, getString(R.string.status_threads_loaded, loadedThreads.size()));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Filter dialog. Selection fields keep the value in the view tag and show the label, so
     * applying rebuilds currentThreadFilters from the tags. The choices take effect only when the
     * user taps apply; cancel leaves the current filters untouched.
     */
    private void showThreadFiltersDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_thread_filters, null, false);
        EditText queryInput = view.findViewById(R.id.filter_query);
        TextView countryInput = view.findViewById(R.id.filter_country);
        TextView categoryInput = view.findViewById(R.id.filter_category);
        EditText budgetInput = view.findViewById(R.id.filter_budget);
        TextView coordinationInput = view.findViewById(R.id.filter_coordination);
        TextView tripInput = view.findViewById(R.id.filter_trip);
        TextView sortInput = view.findViewById(R.id.filter_sort);
        String[] categoryLabels = getResources().getStringArray(R.array.filter_category_labels);
        String[] coordinationLabels = getResources().getStringArray(R.array.filter_coordination_labels);
        String[] tripLabels = getResources().getStringArray(R.array.filter_trip_labels);
        String[] sortLabels = getResources().getStringArray(R.array.filter_sort_labels);

        queryInput.setText(currentThreadFilters.query);
        // Countries use the same string as both value and label.
        bindSelectionField(countryInput, currentThreadFilters.country, currentThreadFilters.country, getString(R.string.filter_country_hint));
        // The label is looked up from the stored value. An unknown value falls back to the first
        // label, which for category and coordination belongs to the empty "any" value.
        bindSelectionField(
            categoryInput,
            currentThreadFilters.category,
            findDisplayLabel(getFilterCategoryValues(), categoryLabels, currentThreadFilters.category),
            categoryLabels[0]
        );
        budgetInput.setText(currentThreadFilters.budget);
        bindSelectionField(
            coordinationInput,
            currentThreadFilters.coordination,
            findDisplayLabel(getFilterCoordinationValues(), coordinationLabels, currentThreadFilters.coordination),
            coordinationLabels[0]
        );
        bindSelectionField(
            tripInput,
            currentThreadFilters.trip,
            findDisplayLabel(getFilterTripValues(), tripLabels, currentThreadFilters.trip),
            tripLabels[0]
        );
        bindSelectionField(
            sortInput,
            currentThreadFilters.sort,
            findDisplayLabel(getFilterSortValues(), sortLabels, currentThreadFilters.sort),
            sortLabels[0]
        );

        // The country picker may need a network load first, and allowClear true lets the user
        // choose no country.
        countryInput.setOnClickListener(field -> ensureCountryOptionsLoaded(() ->
            launchSelectionScreen(
                "filter_country",
                getString(R.string.filter_label_country),
                getString(R.string.selector_search_hint),
                true,
                cachedCountryOptions,
                null,
                (value, label) -> bindSelectionField(countryInput, value, label, getString(R.string.filter_country_hint))
            )
        ));
        // Fixed-choice pickers show the localized labels but return the matching value at the same
        // index.
        categoryInput.setOnClickListener(field -> launchSelectionScreen(
            "filter_category",
            getString(R.string.filter_label_category),
            getString(R.string.selector_search_hint),
            false,
            asStringList(categoryLabels),
            asStringList(getFilterCategoryValues()),
            (value, label) -> bindSelectionField(categoryInput, value, label, categoryLabels[0])
        ));
        coordinationInput.setOnClickListener(field -> launchSelectionScreen(
            "filter_coordination",
            getString(R.string.filter_label_coordination),
            getString(R.string.selector_search_hint),
            false,
            asStringList(coordinationLabels),
            asStringList(getFilterCoordinationValues()),
            (value, label) -> bindSelectionField(coordinationInput, value, label, coordinationLabels[0])
        ));
        tripInput.setOnClickListener(field -> launchSelectionScreen(
            "filter_trip",
            getString(R.string.filter_label_trip),
            getString(R.string.selector_search_hint),
            false,
            asStringList(tripLabels),
            asStringList(getFilterTripValues()),
            (value, label) -> bindSelectionField(tripInput, value, label, tripLabels[0])
        ));
        sortInput.setOnClickListener(field -> launchSelectionScreen(
            "filter_sort",
            getString(R.string.filter_label_sort),
            getString(R.string.selector_search_hint),
            false,
            asStringList(sortLabels),
            asStringList(getFilterSortValues()),
            (value, label) -> bindSelectionField(sortInput, value, label, sortLabels[0])
        ));

        dialogBuilder()
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setNeutralButton(R.string.action_clear_filters, (dialog, which) -> {
                // Clearing restores the same values as the field initializer and reloads at once.
                currentThreadFilters = new ViajilizaApi.ThreadQueryFilters("", "", "", "", "", "active", "recent");
                searchInput.setText("");
                loadThreads();
            })
            .setPositiveButton(R.string.action_apply_filters, (dialog, which) -> {
                // Query and budget are taken as typed, trimmed; the picker fields come from their
                // tags.
                currentThreadFilters = new ViajilizaApi.ThreadQueryFilters(
                    queryInput.getText().toString().trim(),
                    getSelectionFieldValue(countryInput),
                    getSelectionFieldValue(categoryInput),
                    budgetInput.getText().toString().trim(),
                    getSelectionFieldValue(coordinationInput),
                    getSelectionFieldValue(tripInput),
                    getSelectionFieldValue(sortInput)
                );
                // The main search box is synced with the query chosen in the dialog.
                searchInput.setText(currentThreadFilters.query);
                loadThreads();
            })
            .show();
    }

    /**
     * Stores the trimmed value in the view's tag and shows the label, or shows the placeholder in
     * the secondary colour when the label is empty. getSelectionFieldValue reads the tag back, so
     * the visible text never needs parsing. A value with an empty label still carries the value
     * while the placeholder is shown.
     */
    private void bindSelectionField(TextView field, String value, String label, String placeholder) {
        String actualValue = value == null ? "" : value.trim();
        String actualLabel = label == null ? "" : label.trim();
        field.setTag(actualValue);
        if (actualLabel.isEmpty()) {
            field.setText(placeholder);
            field.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        } else {
            field.setText(actualLabel);
            field.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
        field.setSelected(true);
    }

    /**
     * Returns the tag set by bindSelectionField, or an empty string when none was set.
     */
    private String getSelectionFieldValue(TextView field) {
        Object tag = field.getTag();
        return tag == null ? "" : tag.toString().trim();
    }

    /**
     * Opens SearchableSelectionActivity and records the handler for its result. The lists are
     * copied into ArrayList extras. When selectionValues is null the display list doubles as the
     * value list, so the picked value equals the label, as with countries, airports and itinerary
     * days. Nothing happens if the launcher is missing.
     */
    private void launchSelectionScreen(
        String requestKey,
        String title,
        String searchHint,
        boolean allowClear,
        List<String> displayValues,
        List<String> selectionValues,
        SelectionResultHandler handler
    ) {
        if (selectionLauncher == null) return;
        pendingSelectionHandler = handler;
        Intent intent = new Intent(this, SearchableSelectionActivity.class);
        intent.putExtra(SearchableSelectionActivity.EXTRA_REQUEST_KEY, requestKey);
        intent.putExtra(SearchableSelectionActivity.EXTRA_TITLE, title);
        intent.putExtra(SearchableSelectionActivity.EXTRA_SEARCH_HINT, searchHint);
        intent.putExtra(SearchableSelectionActivity.EXTRA_ALLOW_CLEAR, allowClear);
        intent.putStringArrayListExtra(SearchableSelectionActivity.EXTRA_DISPLAY_ITEMS, new ArrayList<>(displayValues));
        intent.putStringArrayListExtra(
            SearchableSelectionActivity.EXTRA_VALUE_ITEMS,
            new ArrayList<>(selectionValues != null ? selectionValues : displayValues)
        );
        selectionLauncher.launch(intent);
    }

    /**
     * Runs onReady right away when countries are cached. Otherwise it fetches them on the worker
     * thread and runs onReady on the UI thread after filling the cache. On failure only a toast is
     * shown and onReady never runs. Two calls made before the first load ends both fetch, and the
     * later result replaces the earlier one.
     */
    private void ensureCountryOptionsLoaded(Runnable onReady) {
        if (!cachedCountryOptions.isEmpty()) {
            onReady.run();
            return;
        }

        executorService.execute(() -> {
            try {
                List<String> options = api.fetchCountryOptions();
                runOnUiThread(() -> {
                    cachedCountryOptions.clear();
                    cachedCountryOptions.addAll(options);
                    onReady.run();
                });
            } catch (Exception error) {
                runOnUiThread(() -> showToast(error.getMessage()));
            }
        });
    }

    private List<String> asStringList(String[] values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * Returns the label for a value from two parallel arrays. indexOfValue gives 0 for a null or
     * unknown value, so such a value shows the first label, and an empty labels array gives an
     * empty string.
     */
    private String findDisplayLabel(String[] values, String[] labels, String currentValue) {
        int index = indexOfValue(values, currentValue);
        return index < 0 || index >= labels.length ? (labels.length == 0 ? "" : labels[0]) : labels[index];
    }

    /**
     * Replaces only the query, taken from the search box, keeps the other six filters and reloads.
     */
    private void applySearchQuery() {
        currentThreadFilters = new ViajilizaApi.ThreadQueryFilters(
            searchInput.getText().toString().trim(),
            currentThreadFilters.country,
            currentThreadFilters.category,
            currentThreadFilters.budget,
            currentThreadFilters.coordination,
            currentThreadFilters.trip,
            currentThreadFilters.sort
        );
        loadThreads();
    }

    /**
     * Values matching filter_category_labels by index; the leading empty string means no category
     * filter.
     */
    private String[] getFilterCategoryValues() {
        return new String[] { "", "adventure", "culture", "beach", "food", "nature", "city", "roadtrip", "other" };
    }

    /**
     * Budget filter values, with an empty first entry meaning no filter.
     */
    private String[] getFilterBudgetValues() {
        return new String[] { "", "low", "medium", "premium" };
    }

    /**
     * Coordination filter values; index 0 is the empty any-value.
     */
    private String[] getFilterCoordinationValues() {
        return new String[] { "", "none", "sameHotel", "sameFlight", "sameBoth", "sameItinerary", "partialAllowed" };
    }

    /**
     * Trip and sort values follow the order of filter_trip_labels and filter_sort_labels. Neither
     * list has an empty entry, so an unknown value shows the first label, active or recent.
     */
    private String[] getFilterTripValues() {
        return new String[] { "active", "completed", "all" };
    }

    private String[] getFilterSortValues() {
        return new String[] { "recent", "soon", "group" };
    }

    /**
     * Exact, case-sensitive match. A null or missing value returns 0 rather than -1, so callers
     * land on the first entry.
     */
    private int indexOfValue(String[] values, String currentValue) {
        if (currentValue == null) return 0;
        for (int index = 0; index < values.length; index++) {
            if (currentValue.equals(values[index])) return index;
        }
        return 0;
    }

    /**
     * Refreshes the membership sets and the dashboard from the server; without a token it clears
     * the local state instead. showLoading false is used for background refreshes after login,
     * join or leave: no spinner is shown and errors are dropped silently.
     */
    private void loadUserPanel(boolean showLoading) {
        if (!sessionStore.hasSessionToken()) {
            joinedThreadIds.clear();
            createdThreadIds.clear();
            favoriteThreadIds.clear();
            dashboardCountsText.setText(getString(R.string.panel_mobile_counts_default));
            dashboardSectionsText.setText(getString(R.string.panel_mobile_sections_default));
            return;
        }

        if (showLoading) {
            setLoading(true, getString(R.string.status_loading_panel));
        }
        executorService.execute(() -> {
            try {
                ViajilizaApi.UserPanelData data = api.fetchUserPanel(sessionStore.getSessionToken());
                runOnUiThread(() -> {
                    joinedThreadIds.clear();
                    joinedThreadIds.addAll(data.joinedThreadIds);
                    createdThreadIds.clear();
                    createdThreadIds.addAll(data.createdThreadIds);
                    favoriteThreadIds.clear();
                    favoriteThreadIds.addAll(data.favoriteThreadIds);
                    // The adapter gets the same set objects, which were refreshed in place.
                    threadListAdapter.setMembershipState(joinedThreadIds, createdThreadIds);
                    threadListAdapter.notifyDataSetChanged();
                    renderMobilePanel(data);
                    if (showLoading) {
                        setLoading(false, getString(R.string.status_panel_loaded));
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (showLoading) {
                        setLoading(false, error.getMessage());
                        showToast(error.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Fetches the panel again on each open and applies it like loadUserPanel, then shows a menu
     * whose four buttons each close it and open one view of the same data snapshot.
     */
    private void showUserPanelDialog() {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        setLoading(true, getString(R.string.status_loading_panel));
        executorService.execute(() -> {
            try {
                ViajilizaApi.UserPanelData data = api.fetchUserPanel(sessionStore.getSessionToken());
                runOnUiThread(() -> {
                    joinedThreadIds.clear();
                    joinedThreadIds.addAll(data.joinedThreadIds);
                    createdThreadIds.clear();
                    createdThreadIds.addAll(data.createdThreadIds);
                    favoriteThreadIds.clear();
                    favoriteThreadIds.addAll(data.favoriteThreadIds);
                    threadListAdapter.setMembershipState(joinedThreadIds, createdThreadIds);
                    threadListAdapter.notifyDataSetChanged();
                    renderMobilePanel(data);
                    setLoading(false, getString(R.string.status_panel_loaded));

                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_user_panel, null, false);
                    TextView summary = view.findViewById(R.id.panel_dialog_summary);
                    Button activityButton = view.findViewById(R.id.panel_dialog_activity);
                    Button favoritesButton = view.findViewById(R.id.panel_dialog_favorites);
                    Button myTripsButton = view.findViewById(R.id.panel_dialog_my_trips);
                    Button historyButton = view.findViewById(R.id.panel_dialog_history);

                    summary.setText(getString(
                        R.string.panel_summary,
                        data.favorites.size(),
                        data.myTrips.size(),
                        data.history.size()
                    ));
                    activityButton.setText(getString(R.string.panel_option_activity));
                    favoritesButton.setText(getString(R.string.panel_list_favorites));
                    myTripsButton.setText(getString(R.string.panel_list_my_trips));
                    historyButton.setText(getString(R.string.panel_list_history));

                    AlertDialog dialog = dialogBuilder()
                        .setTitle(R.string.panel_title)
                        .setView(view)
                        .setNegativeButton(R.string.action_close, null)
                        .create();

                    activityButton.setOnClickListener(button -> {
                        dialog.dismiss();
                        showActivitySummaryDialog(data);
                    });
                    favoritesButton.setOnClickListener(button -> {
                        dialog.dismiss();
                        showPanelSectionDialog(getString(R.string.panel_list_favorites), data.favorites);
                    });
                    myTripsButton.setOnClickListener(button -> {
                        dialog.dismiss();
                        showPanelSectionDialog(getString(R.string.panel_list_my_trips), data.myTrips);
                    });
                    historyButton.setOnClickListener(button -> {
                        dialog.dismiss();
                        showPanelSectionDialog(getString(R.string.panel_list_history), data.history);
                    });
                    dialog.show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Shows the three counts from the snapshot passed in, without a new request.
     */
    private void showActivitySummaryDialog(ViajilizaApi.UserPanelData data) {
        String summary = getString(
            R.string.panel_summary,
            data.favorites.size(),
            data.myTrips.size(),
            data.history.size()
        );
        dialogBuilder()
            .setTitle(R.string.panel_option_activity)
            .setMessage(summary)
            .setPositiveButton(R.string.action_close, null)
            .show();
    }

    /**
     * Lists one panel section; an empty section shows a toast instead of an empty dialog. Each row
     * is the title, date range and participants joined by middle dots, and a tap opens that trip.
     */
    private void showPanelSectionDialog(String title, List<ViajilizaApi.PanelThreadSummary> items) {
        if (items.isEmpty()) {
            showToast(getString(R.string.panel_empty));
            return;
        }

        String[] labels = new String[items.size()];
        for (int index = 0; index < items.size(); index++) {
            ViajilizaApi.PanelThreadSummary item = items.get(index);
            labels[index] = item.title + " · " + item.dateRangeLabel() + " · " + item.participantLabel();
        }

        dialogBuilder()
            .setTitle(title)
            .setItems(labels, (dialog, which) -> openPanelTrip(items.get(which)))
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * Opens a panel trip by id. It uses the loaded list when the id is there; otherwise it fetches
     * with trip "all" and default other filters, so trips outside the current filters can still be
     * found. The fetched list is only searched and not stored, so the main list keeps its filters.
     */
    private void openPanelTrip(ViajilizaApi.PanelThreadSummary summary) {
        for (ThreadItem thread : threads) {
            if (summary.id.equals(thread.id)) {
                showThreadDetails(thread);
                return;
            }
        }

        setLoading(true, getString(R.string.status_loading_threads));
        executorService.execute(() -> {
            try {
                List<ThreadItem> loadedThreads = api.fetchThreads(new ViajilizaApi.ThreadQueryFilters("", "", "", "", "", "all", "recent"));
                ThreadItem found = null;
                for (ThreadItem thread : loadedThreads) {
                    if (summary.id.equals(thread.id)) {
                        found = thread;
                        break;
                    }
                }
                ThreadItem threadToOpen = found;
                runOnUiThread(() -> {
                    setLoading(false, getString(R.string.status_threads_loaded, loadedThreads.size()));
                    if (threadToOpen != null) {
                        showThreadDetails(threadToOpen);
                    } else {
                        showToast(getString(R.string.panel_trip_not_found));
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Writes the counts and a short preview of each section into the dashboard views; trim removes
     * the trailing newline of the last section.
     */
    private void renderMobilePanel(ViajilizaApi.UserPanelData data) {
        dashboardCountsText.setText(getString(
            R.string.panel_mobile_counts,
            data.favorites.size(),
            data.myTrips.size(),
            data.history.size()
        ));

        StringBuilder sections = new StringBuilder();
        appendPanelPreview(sections, getString(R.string.panel_list_favorites), data.favorites);
        appendPanelPreview(sections, getString(R.string.panel_list_my_trips), data.myTrips);
        appendPanelPreview(sections, getString(R.string.panel_list_history), data.history);
        dashboardSectionsText.setText(sections.toString().trim());
    }

    /**
     * Appends one line made of the label, a colon and at most the first two titles separated by
     * middle dots, or the short empty text. Three favorites A, B and C give "label: A · B"
     * followed by a newline.
     */
    private void appendPanelPreview(StringBuilder sections, String label, List<ViajilizaApi.PanelThreadSummary> items) {
        sections.append(label).append(": ");
        if (items.isEmpty()) {
            sections.append(getString(R.string.panel_empty_short));
        } else {
            int count = Math.min(items.size(), 2);
            for (int index = 0; index < count; index++) {
                if (index > 0) {
                    sections.append(" · ");
                }
                sections.append(items.get(index).title);
            }
        }
        sections.append("\n");
    }

    /**
     * Thread details dialog with buttons for chat, recommendations and actions. The actions button
     * is disabled without a session and labelled as owner actions when the id is in
     * createdThreadIds.
     */
    private void showThreadDetails(ThreadItem thread) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_thread_detail, null, false);
        TextView details = view.findViewById(R.id.detail_text);
        Button chatButton = view.findViewById(R.id.detail_button_chat);
        Button recommendationsButton = view.findViewById(R.id.detail_button_recommendations);
        Button actionsButton = view.findViewById(R.id.detail_button_actions);

        StringBuilder builder = new StringBuilder();
        builder.append(thread.summary)
            .append("\n\n")
            .append(getString(R.string.detail_route_label))
            .append("\n")
            .append(thread.routePlan)
            .append("\n\n")
            .append(getString(R.string.detail_meta_label, thread.dateRangeLabel(), thread.participantLabel()));
        // The author line appears only when the thread carries a display name.
        if (!TextUtils.isEmpty(thread.createdByDisplayName)) {
            builder.append("\n")
                .append(getString(R.string.detail_author_label, thread.createdByDisplayName));
        }
        details.setText(builder.toString());

        AlertDialog dialog = dialogBuilder()
            .setTitle(thread.title)
            .setView(view)
            .setPositiveButton(R.string.action_close, null)
            .create();

        chatButton.setOnClickListener(button -> showChatDialog(thread));
        recommendationsButton.setOnClickListener(button -> showRecommendationsDialog(thread));
        actionsButton.setEnabled(sessionStore.hasSessionToken());
        actionsButton.setText(createdThreadIds.contains(thread.id)
            ? R.string.thread_owner_actions
            : R.string.thread_member_actions);
        actionsButton.setOnClickListener(button -> showThreadActionsDialog(thread));

        dialog.show();
    }

    /**
     * Builds the actions that fit ownership, membership and status. labels and actions are
     * parallel lists, so every add must go to both at the same index. Favorite is offered first in
     * every case, leave only to members who are not owners, cancel to owners unless the thread is
     * closed, suspended, blocked or completed, and appeal only to owners of blocked threads.
     */
    private void showThreadActionsDialog(ThreadItem thread) {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        boolean owner = createdThreadIds.contains(thread.id);
        boolean favorite = favoriteThreadIds.contains(thread.id);
        // Creators count as members.
        boolean member = joinedThreadIds.contains(thread.id) || owner;

        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();

        labels.add(getString(favorite ? R.string.action_unfavorite : R.string.action_favorite));
        actions.add(() -> toggleFavorite(thread, !favorite));

        if (member && !owner) {
            labels.add(getString(R.string.action_leave_thread));
            actions.add(() -> leaveThread(thread));
        }

        if (owner && !"closed".equals(thread.status) && !"suspended".equals(thread.status) && !"blocked".equals(thread.status) && !"completed".equals(thread.status)) {
            labels.add(getString(R.string.action_cancel_thread));
            actions.add(() -> promptCancelThread(thread));
        }

        if (owner && "blocked".equals(thread.status)) {
            labels.add(getString(R.string.action_submit_appeal));
            actions.add(() -> promptThreadAppeal(thread));
        }

        if (labels.isEmpty()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        dialogBuilder()
            .setTitle(thread.title)
            .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                if (which < 0 || which >= actions.size()) return;
                actions.get(which).run();
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * Requests the new favorite state and updates the local set from the state the server returns,
     * so the set follows the server even when that state differs from nextState.
     */
    private void toggleFavorite(ThreadItem thread, boolean nextState) {
        setLoading(true, getString(R.string.status_toggling_favorite));
        executorService.execute(() -> {
            try {
                boolean favorite = api.setThreadFavorite(sessionStore.getSessionToken(), thread.id, nextState);
                runOnUiThread(() -> {
                    if (favorite) {
                        favoriteThreadIds.add(thread.id);
                        showToast(getString(R.string.favorite_added));
                    } else {
                        favoriteThreadIds.remove(thread.id);
                        showToast(getString(R.string.favorite_removed));
                    }
                    setLoading(false, getString(R.string.status_favorite_updated));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Leaves a thread, then drops the id locally and reloads the panel and the list; the panel
     * reload replaces all three sets with server data.
     */
    private void leaveThread(ThreadItem thread) {
        setLoading(true, getString(R.string.status_leaving_thread));
        executorService.execute(() -> {
            try {
                api.leaveThread(sessionStore.getSessionToken(), thread.id);
                runOnUiThread(() -> {
                    joinedThreadIds.remove(thread.id);
                    setLoading(false, getString(R.string.status_left_thread));
                    loadUserPanel(false);
                    loadThreads();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Cancels an owned thread with a reason of at least 10 characters after trimming. The listener
     * is given to the builder, so the dialog closes on the tap before the length check runs, and a
     * short reason ends with a toast and no request.
     */
    private void promptCancelThread(ThreadItem thread) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.cancel_reason_hint);
        dialogBuilder()
            .setTitle(R.string.action_cancel_thread)
            .setView(reasonInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, (dialog, which) -> {
                String reason = reasonInput.getText().toString().trim();
                if (reason.length() < 10) {
                    showToast(getString(R.string.cancel_reason_error));
                    return;
                }
                setLoading(true, getString(R.string.status_cancelling_thread));
                executorService.execute(() -> {
                    try {
                        api.cancelThreadAsCreator(sessionStore.getSessionToken(), thread.id, reason);
                        runOnUiThread(() -> {
                            setLoading(false, getString(R.string.status_thread_cancelled));
                            loadUserPanel(false);
                            loadThreads();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            })
            .show();
    }

    /**
     * Appeal for a blocked thread, following the same pattern as cancellation with a 20-character
     * minimum; afterwards only the list is reloaded.
     */
    private void promptThreadAppeal(ThreadItem thread) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.appeal_reason_hint);
        dialogBuilder()
            .setTitle(R.string.action_submit_appeal)
            .setView(reasonInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, (dialog, which) -> {
                String reason = reasonInput.getText().toString().trim();
                if (reason.length() < 20) {
                    showToast(getString(R.string.appeal_reason_error));
                    return;
                }
                setLoading(true, getString(R.string.status_submitting_appeal));
                executorService.execute(() -> {
                    try {
                        api.submitThreadAppeal(sessionStore.getSessionToken(), thread.id, reason);
                        runOnUiThread(() -> {
                            setLoading(false, getString(R.string.status_appeal_submitted));
                            loadThreads();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            })
            .show();
    }

    /**
     * Chat dialog. loadedMessages holds the message objects in the same order as the adapter's
     * text rows, so a long press can map a row back to a message id for reporting. The dialog is
     * shown first, and the messages then load in the background.
     */
    private void showChatDialog(ThreadItem thread) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_chat, null, false);
        ListView messagesList = view.findViewById(R.id.chat_messages_list);
        EditText messageInput = view.findViewById(R.id.chat_message_input);
        Button sendButton = view.findViewById(R.id.chat_send_button);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        List<ThreadMessageItem> loadedMessages = new ArrayList<>();
        messagesList.setAdapter(adapter);
        messagesList.setOnItemLongClickListener((parent, itemView, position, id) -> {
            if (position < 0 || position >= loadedMessages.size()) return false;
            showReportDialog("message", loadedMessages.get(position).id);
            return true;
        });

        AlertDialog dialog = dialogBuilder()
            .setTitle(getString(R.string.chat_dialog_title, thread.title))
            .setView(view)
            .setPositiveButton(R.string.action_close, null)
            .create();

        sendButton.setEnabled(sessionStore.hasSessionToken());
        sendButton.setOnClickListener(button -> {
            String content = messageInput.getText().toString().trim();
            if (content.isEmpty()) {
                showToast(getString(R.string.chat_validation_error));
                return;
            }
            if (!sessionStore.hasSessionToken()) {
                showToast(getString(R.string.error_login_required));
                return;
            }

            setLoading(true, getString(R.string.status_sending_message));
            executorService.execute(() -> {
                try {
                    // Sending and refetching happen in one task, one after the other, and the
                    // input clears only after both succeed.
                    api.sendMessage(sessionStore.getSessionToken(), thread.id, content);
                    List<ThreadMessageItem> updatedMessages = api.fetchMessages(thread.id);
                    runOnUiThread(() -> {
                        messageInput.setText("");
                        renderMessages(adapter, loadedMessages, updatedMessages);
                        setLoading(false, getString(R.string.status_message_sent));
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        setLoading(false, error.getMessage());
                        showToast(error.getMessage());
                    });
                }
            });
        });

        dialog.show();
        setLoading(true, getString(R.string.status_loading_chat));
        executorService.execute(() -> {
            try {
                List<ThreadMessageItem> fetchedMessages = api.fetchMessages(thread.id);
                runOnUiThread(() -> {
                    renderMessages(adapter, loadedMessages, fetchedMessages);
                    setLoading(false, getString(R.string.status_chat_loaded, fetchedMessages.size()));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Replaces both the object list and the adapter rows with the fetched messages, keeping them
     * index-aligned.
     */
    private void renderMessages(
        ArrayAdapter<String> adapter,
        List<ThreadMessageItem> target,
        List<ThreadMessageItem> loadedMessages
    ) {
        target.clear();
        target.addAll(loadedMessages);
        adapter.clear();
        for (ThreadMessageItem item : loadedMessages) {
            adapter.add(item.toDisplayText());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports a thread or a message by type and id. A session is required, and the reason must
     * have at least 5 characters, checked after the dialog has already closed.
     */
    private void showReportDialog(String targetType, String targetId) {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.report_reason_hint);
        dialogBuilder()
            .setTitle(R.string.report_dialog_title)
            .setView(reasonInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_report, (dialog, which) -> {
                String reason = reasonInput.getText().toString().trim();
                if (reason.length() < 5) {
                    showToast(getString(R.string.report_validation_error));
                    return;
                }

                setLoading(true, getString(R.string.report_status_sending));
                executorService.execute(() -> {
                    try {
                        api.reportContent(sessionStore.getSessionToken(), targetType, targetId, reason);
                        runOnUiThread(() -> {
                            setLoading(false, getString(R.string.report_status_sent));
                            showToast(getString(R.string.report_status_sent));
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            })
            .show();
    }

    /**
     * Recommendations dialog. Like chat, it keeps the item list parallel to the adapter rows so a
     * tap resolves to the right recommendation.
     */
    private void showRecommendationsDialog(ThreadItem thread) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_recommendations, null, false);
        ListView recommendationsList = view.findViewById(R.id.recommendations_list);
        Button addButton = view.findViewById(R.id.recommendations_add_button);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        List<RecommendationItem> loadedRecommendations = new ArrayList<>();
        recommendationsList.setAdapter(adapter);

        AlertDialog dialog = dialogBuilder()
            .setTitle(getString(R.string.recommendations_dialog_title, thread.title))
            .setView(view)
            .setPositiveButton(R.string.action_close, null)
            .create();

        addButton.setEnabled(sessionStore.hasSessionToken());
        addButton.setOnClickListener(button -> showCreateRecommendationDialog(thread, adapter, loadedRecommendations));
        recommendationsList.setOnItemClickListener((parent, itemView, position, id) -> {
            if (position < 0 || position >= loadedRecommendations.size()) return;
            showRecommendationActions(thread, loadedRecommendations.get(position), adapter, loadedRecommendations);
        });

        dialog.show();
        loadRecommendations(thread, adapter, loadedRecommendations);
    }

    /**
     * Loads recommendations into the shared list and the adapter. It runs on open and after each
     * create or vote, so the dialog is redrawn from the server after every change.
     */
    private void loadRecommendations(
        ThreadItem thread,
        ArrayAdapter<String> adapter,
        List<RecommendationItem> target
    ) {
        setLoading(true, getString(R.string.status_loading_recommendations));
        executorService.execute(() -> {
            try {
                List<RecommendationItem> loadedRecommendations = api.fetchRecommendations(thread.id);
                runOnUiThread(() -> {
                    target.clear();
                    target.addAll(loadedRecommendations);
                    adapter.clear();
                    for (RecommendationItem item : loadedRecommendations) {
                        adapter.add(item.toDisplayText());
                    }
                    adapter.notifyDataSetChanged();
                    setLoading(false, getString(R.string.status_recommendations_loaded, loadedRecommendations.size()));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Form for a new recommendation. The kind starts as "flight", and the origin fields are sent
     * empty. Title and provider need at least 2 characters and the booking URL must be non-empty;
     * the keep-open button pattern leaves the dialog up when a check fails.
     */
    private void showCreateRecommendationDialog(
        ThreadItem thread,
        ArrayAdapter<String> adapter,
        List<RecommendationItem> current
    ) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_create_recommendation, null, false);
        EditText kindInput = view.findViewById(R.id.recommendation_kind);
        EditText titleInput = view.findViewById(R.id.recommendation_title);
        EditText providerInput = view.findViewById(R.id.recommendation_provider);
        EditText descriptionInput = view.findViewById(R.id.recommendation_description);
        EditText reasonInput = view.findViewById(R.id.recommendation_reason);
        EditText bookingUrlInput = view.findViewById(R.id.recommendation_url);
        kindInput.setText("flight");

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.recommendation_create_title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, null)
            .create();

        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                JSONObject json = new JSONObject();
                json.put("kind", kindInput.getText().toString().trim());
                json.put("title", titleInput.getText().toString().trim());
                json.put("provider", providerInput.getText().toString().trim());
                json.put("description", descriptionInput.getText().toString().trim());
                json.put("recommendationReason", reasonInput.getText().toString().trim());
                json.put("originCountry", "");
                json.put("originAirport", "");
                json.put("bookingUrl", bookingUrlInput.getText().toString().trim());
                if (json.getString("title").length() < 2
                    || json.getString("provider").length() < 2
                    || json.getString("bookingUrl").isEmpty()) {
                    showToast(getString(R.string.recommendation_validation_error));
                    return;
                }

                setLoading(true, getString(R.string.status_creating_recommendation));
                executorService.execute(() -> {
                    try {
                        api.createRecommendation(sessionStore.getSessionToken(), thread.id, json);
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            setLoading(false, getString(R.string.status_recommendation_created));
                            loadRecommendations(thread, adapter, current);
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            } catch (JSONException error) {
                showToast(getString(R.string.recommendation_validation_error));
            }
        }));

        dialog.show();
    }

    /**
     * Two options: open the booking link, which needs no session, or toggle the helpful vote,
     * which needs one and reloads the list afterwards.
     */
    private void showRecommendationActions(
        ThreadItem thread,
        RecommendationItem item,
        ArrayAdapter<String> adapter,
        List<RecommendationItem> current
    ) {
        String[] options = new String[] {
            getString(R.string.action_open_link),
            getString(R.string.action_toggle_helpful)
        };
        dialogBuilder()
            .setTitle(item.title)
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    openExternalUrl(item.bookingUrl);
                    return;
                }
                if (!sessionStore.hasSessionToken()) {
                    showToast(getString(R.string.error_login_required));
                    return;
                }
                setLoading(true, getString(R.string.status_voting_recommendation));
                executorService.execute(() -> {
                    try {
                        api.toggleRecommendationHelpful(sessionStore.getSessionToken(), thread.id, item.id);
                        runOnUiThread(() -> {
                            setLoading(false, getString(R.string.status_vote_saved));
                            loadRecommendations(thread, adapter, current);
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * Native trip creation form. All drafts and option lists are local to this call and captured
     * by the listeners, so they live as long as the dialog and start empty each time it opens.
     * Selection fields hold their values in tags, and the publish button gathers them, validates
     * them and posts one JSON object.
     */
    private void showCreateThreadDialog() {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_create_thread, null, false);
        EditText titleInput = view.findViewById(R.id.create_title);
        TextView originCountryInput = view.findViewById(R.id.create_origin_country);
        TextView originAirportInput = view.findViewById(R.id.create_origin_airport);
        TextView countryInput = view.findViewById(R.id.create_country);
        TextView airportInput = view.findViewById(R.id.create_destination_airport);
        EditText cityInput = view.findViewById(R.id.create_city);
        TextView categoryInput = view.findViewById(R.id.create_category);
        EditText budgetInput = view.findViewById(R.id.create_budget);
        EditText summaryInput = view.findViewById(R.id.create_summary);
        EditText routePlanInput = view.findViewById(R.id.create_route_plan);
        TextView additionalCountryInput = view.findViewById(R.id.create_destination_country_picker);
        TextView additionalAirportInput = view.findViewById(R.id.create_destination_airport_picker);
        TextView transitionLabel = view.findViewById(R.id.create_destination_transition_label);
        EditText destinationDepartureDateInput = view.findViewById(R.id.create_destination_departure_date);
        EditText destinationDepartureTimeInput = view.findViewById(R.id.create_destination_departure_time);
        EditText destinationArrivalDateInput = view.findViewById(R.id.create_destination_arrival_date);
        EditText destinationArrivalTimeInput = view.findViewById(R.id.create_destination_arrival_time);
        Button addDestinationButton = view.findViewById(R.id.create_destination_add_button);
        LinearLayout destinationCardsLayout = view.findViewById(R.id.create_destination_cards);
        TextView itineraryDayInput = view.findViewById(R.id.create_itinerary_day);
        EditText itineraryTimeInput = view.findViewById(R.id.create_itinerary_time);
        EditText itineraryTitleInput = view.findViewById(R.id.create_itinerary_title);
        EditText itineraryDescriptionInput = view.findViewById(R.id.create_itinerary_description);
        EditText itineraryLinkInput = view.findViewById(R.id.create_itinerary_link);
        EditText itineraryImageUrlInput = view.findViewById(R.id.create_itinerary_image_url);
        Button addItineraryButton = view.findViewById(R.id.create_itinerary_add_button);
        LinearLayout itineraryCardsLayout = view.findViewById(R.id.create_itinerary_cards);
        EditText checklistItemInput = view.findViewById(R.id.create_checklist_item);
        Button addChecklistButton = view.findViewById(R.id.create_checklist_add_button);
        LinearLayout checklistCardsLayout = view.findViewById(R.id.create_checklist_cards);
        TextView coordinationInput = view.findViewById(R.id.create_travel_coordination);
        CheckBox allowPartialJoinInput = view.findViewById(R.id.create_allow_partial_join);
        CheckBox shareAllHotelsInput = view.findViewById(R.id.create_share_all_hotels);
        CheckBox shareAllEventsInput = view.findViewById(R.id.create_share_all_events);
        CheckBox shareAllFlightsInput = view.findViewById(R.id.create_share_all_flights);
        LinearLayout countrySharingLayout = view.findViewById(R.id.create_country_sharing_cards);
        EditText organizerFlightNoteInput = view.findViewById(R.id.create_organizer_flight_note);
        EditText organizerFlightUrlInput = view.findViewById(R.id.create_organizer_flight_url);
        LinearLayout flightSuggestionsLayout = view.findViewById(R.id.create_flight_suggestions);
        EditText organizerHotelNoteInput = view.findViewById(R.id.create_organizer_hotel_note);
        EditText organizerHotelUrlInput = view.findViewById(R.id.create_organizer_hotel_url);
        LinearLayout hotelSuggestionsLayout = view.findViewById(R.id.create_hotel_suggestions);
        EditText tagsInput = view.findViewById(R.id.create_tags);
        EditText startDateInput = view.findViewById(R.id.create_start_date);
        EditText endDateInput = view.findViewById(R.id.create_end_date);
        EditText minGroupInput = view.findViewById(R.id.create_min_group);
        EditText maxGroupInput = view.findViewById(R.id.create_max_group);

        // Form state: route drafts, sharing per country, checklist and itinerary, plus one airport
        // list per airport field that acts as a cache until its country changes.
        List<DestinationDraft> additionalDestinations = new ArrayList<>();
        List<CountrySharingDraft> countrySharingDrafts = new ArrayList<>();
        List<String> checklistItems = new ArrayList<>();
        List<ItineraryDraft> itineraryDrafts = new ArrayList<>();
        List<String> originAirportOptions = new ArrayList<>();
        List<String> destinationAirportOptions = new ArrayList<>();
        List<String> additionalDestinationAirportOptions = new ArrayList<>();
        List<String> itineraryDayChoices = new ArrayList<>();

        String countryHint = getString(R.string.create_country_placeholder);
        String airportHint = getString(R.string.create_airport_placeholder);
        String itineraryDayHint = getString(R.string.create_itinerary_day_hint);
        String[] categoryLabels = getResources().getStringArray(R.array.create_category_labels);
        String[] coordinationLabels = getResources().getStringArray(R.array.create_travel_coordination_labels);
        bindSelectionField(originCountryInput, "", "", countryHint);
        bindSelectionField(originAirportInput, "", "", airportHint);
        bindSelectionField(countryInput, "", "", countryHint);
        bindSelectionField(airportInput, "", "", airportHint);
        bindSelectionField(additionalCountryInput, "", "", countryHint);
        bindSelectionField(additionalAirportInput, "", "", airportHint);
        bindSelectionField(itineraryDayInput, "", "", itineraryDayHint);
        // Category and coordination start on their first value and label; the other pickers start
        // empty, showing their hints.
        bindSelectionField(categoryInput, getCategoryValues()[0], categoryLabels[0], categoryLabels[0]);
        bindSelectionField(coordinationInput, getTravelCoordinationValues()[0], coordinationLabels[0], coordinationLabels[0]);
        budgetInput.setText(String.valueOf(DEFAULT_BUDGET_AMOUNT));
        // Rebuilds the sharing drafts from the main country and the route countries, then redraws
        // the sharing cards with the share-all boxes. It must run whenever any of those inputs
        // changes.
        Runnable syncSharing = () -> {
            syncCountrySharingDrafts(countrySharingDrafts, getSelectionFieldValue(countryInput), additionalDestinations);
            renderCountrySharingCards(
                countrySharingLayout,
                countrySharingDrafts,
                shareAllHotelsInput.isChecked(),
                shareAllFlightsInput.isChecked(),
                shareAllEventsInput.isChecked()
            );
        };
        shareAllHotelsInput.setOnCheckedChangeListener((button, checked) -> syncSharing.run());
        shareAllFlightsInput.setOnCheckedChangeListener((button, checked) -> syncSharing.run());
        shareAllEventsInput.setOnCheckedChangeListener((button, checked) -> syncSharing.run());
        // Prefetches the countries so a later picker tap can open without waiting; the empty
        // callback ignores the result.
        ensureCountryOptionsLoaded(() -> {});

        originCountryInput.setOnClickListener(field -> ensureCountryOptionsLoaded(() ->
            launchSelectionScreen(
                "create_origin_country",
                getString(R.string.create_label_origin_country),
                getString(R.string.selector_search_hint),
                true,
                cachedCountryOptions,
                null,
                (value, label) -> {
                    // A new origin country invalidates the origin airport: the cached list and the
                    // selection are cleared, and the airports of the new country are prefetched.
                    bindSelectionField(originCountryInput, value, label, countryHint);
                    originAirportOptions.clear();
                    bindSelectionField(originAirportInput, "", "", airportHint);
                    if (!value.isEmpty()) {
                        ensureAirportOptionsLoaded(value, originAirportOptions, () -> {});
                    }
                }
            )
        ));
        // The airport picker needs a country first; it reuses the list already loaded for that
        // country or fetches it.
        originAirportInput.setOnClickListener(field -> {
            String selectedCountry = getSelectionFieldValue(originCountryInput);
            if (selectedCountry.isEmpty()) {
                showToast(getString(R.string.selector_pick_country_first));
                return;
            }
            ensureAirportOptionsLoaded(
                selectedCountry,
                originAirportOptions,
                () -> launchSelectionScreen(
                    "create_origin_airport",
                    getString(R.string.create_label_origin_airport),
                    getString(R.string.selector_search_hint),
                    true,
                    originAirportOptions,
                    null,
                    (value, label) -> bindSelectionField(originAirportInput, value, label, airportHint)
                )
            );
        });
        // The main country cannot be cleared here, since allowClear is false. The handler object
        // is built with the fields, hints, airport list and syncSharing that onMainCountrySelected
        // takes.
        countryInput.setOnClickListener(field -> ensureCountryOptionsLoaded(() ->
            launchSelectionScreen(
                "create_main_country",
                getString(R.string.create_label_main_country),
                getString(R.string.selector_search_hint),
                false,
                cachedCountryOptions,
                null,
                new MainSelectionResultHandler(this, countryInput, countryHint, destinationAirportOptions, airportInput, airportHint, syncSharing)
            )
        ));
        airportInput.setOnClickListener(field -> {
            String selectedCountry = getSelectionFieldValue(countryInput);
            if (selectedCountry.isEmpty()) {
                showToast(getString(R.string.selector_pick_country_first));
                return;
            }
            ensureAirportOptionsLoaded(
                selectedCountry,
                destinationAirportOptions,
                () -> launchSelectionScreen(
                    "create_main_airport",
                    getString(R.string.create_label_main_airport),
                    getString(R.string.selector_search_hint),
                    false,
                    destinationAirportOptions,
                    null,
                    (value, label) -> bindSelectionField(airportInput, value, label, airportHint)
                )
            );
        });
        categoryInput.setOnClickListener(field -> launchSelectionScreen(
            "create_category",
            getString(R.string.create_label_category),
            getString(R.string.selector_search_hint),
            false,
            asStringList(categoryLabels),
            asStringList(getCategoryValues()),
            (value, label) -> bindSelectionField(categoryInput, value, label, categoryLabels[0])
        ));

        // Additional destination picker. Clearing the country hides the transition date and time
        // fields. Picking one prefetches its airports and shows those fields only when a main
        // country is already chosen, with hints naming both ends of the leg.
        additionalCountryInput.setOnClickListener(field -> ensureCountryOptionsLoaded(() ->
            launchSelectionScreen(
                "create_destination_country",
                getString(R.string.create_label_destination_picker),
                getString(R.string.selector_search_hint),
                true,
                cachedCountryOptions,
                null,
                (value, label) -> {
                    bindSelectionField(additionalCountryInput, value, label, countryHint);
                    additionalDestinationAirportOptions.clear();
                    bindSelectionField(additionalAirportInput, "", "", airportHint);
                    if (value.isEmpty()) {
                        transitionLabel.setVisibility(View.GONE);
                        destinationDepartureDateInput.setVisibility(View.GONE);
                        destinationDepartureTimeInput.setVisibility(View.GONE);
                        destinationArrivalDateInput.setVisibility(View.GONE);
                        destinationArrivalTimeInput.setVisibility(View.GONE);
                        return;
                    }
                    ensureAirportOptionsLoaded(value, additionalDestinationAirportOptions, () -> {});
                    String mainCountry = getSelectionFieldValue(countryInput);
                    // value is non-empty at this point because the empty case returned above.
                    boolean showTransition = !mainCountry.isEmpty() && !value.isEmpty();
                    transitionLabel.setVisibility(showTransition ? View.VISIBLE : View.GONE);
                    destinationDepartureDateInput.setVisibility(showTransition ? View.VISIBLE : View.GONE);
                    destinationDepartureTimeInput.setVisibility(showTransition ? View.VISIBLE : View.GONE);
                    destinationArrivalDateInput.setVisibility(showTransition ? View.VISIBLE : View.GONE);
                    destinationArrivalTimeInput.setVisibility(showTransition ? View.VISIBLE : View.GONE);
                    if (showTransition) {
                        destinationDepartureDateInput.setHint(getString(R.string.create_destination_departure_from, mainCountry));
                        destinationDepartureTimeInput.setHint(getString(R.string.create_destination_departure_time_hint));
                        destinationArrivalDateInput.setHint(getString(R.string.create_destination_arrival_at, value));
                        destinationArrivalTimeInput.setHint(getString(R.string.create_destination_arrival_time_hint));
                    }
                }
            )
        ));
        additionalAirportInput.setOnClickListener(field -> {
            String selectedCountry = getSelectionFieldValue(additionalCountryInput);
            if (selectedCountry.isEmpty()) {
                showToast(getString(R.string.selector_pick_country_first));
                return;
            }
            ensureAirportOptionsLoaded(
                selectedCountry,
                additionalDestinationAirportOptions,
                () -> launchSelectionScreen(
                    "create_destination_airport",
                    getString(R.string.create_label_destination_airports),
                    getString(R.string.selector_search_hint),
                    true,
                    additionalDestinationAirportOptions,
                    null,
                    (value, label) -> bindSelectionField(additionalAirportInput, value, label, airportHint)
                )
            );
        });
        // The arrival date may not be earlier than the departure date field; the departure date
        // has no minimum.
        bindDatePicker(destinationDepartureDateInput, R.string.create_destination_pick_departure, null, null);
        bindDatePicker(destinationArrivalDateInput, R.string.create_destination_pick_arrival, destinationDepartureDateInput, null);
        bindTimePicker(destinationDepartureTimeInput);
        bindTimePicker(destinationArrivalTimeInput);

        // Day choices exist only when the start and end dates form a valid range.
        itineraryDayInput.setOnClickListener(field -> {
            if (itineraryDayChoices.isEmpty()) {
                showToast(getString(R.string.create_dates_validation_error));
                return;
            }
            launchSelectionScreen(
                "create_itinerary_day",
                getString(R.string.create_label_itinerary),
                getString(R.string.selector_search_hint),
                false,
                itineraryDayChoices,
                null,
                (value, label) -> bindSelectionField(itineraryDayInput, value, label, itineraryDayHint)
            );
        });
        coordinationInput.setOnClickListener(field -> launchSelectionScreen(
            "create_coordination",
            getString(R.string.create_label_travel_coordination),
            getString(R.string.selector_search_hint),
            false,
            asStringList(coordinationLabels),
            asStringList(getTravelCoordinationValues()),
            (value, label) -> bindSelectionField(coordinationInput, value, label, coordinationLabels[0])
        ));
        // The default trip runs from today to four days later, which gives five itinerary days.
        Calendar defaultStart = Calendar.getInstance();
        Calendar defaultEnd = Calendar.getInstance();
        defaultEnd.add(Calendar.DAY_OF_MONTH, 4);
        startDateInput.setText(formatIsoDate(defaultStart));
        endDateInput.setText(formatIsoDate(defaultEnd));
        // Changing the start date pushes the end date up when needed and then rebuilds the day
        // list; the end picker uses the start date as its minimum.
        bindDatePicker(startDateInput, R.string.create_pick_start_date, null, () -> {
            ensureEndDateIsNotBeforeStart(startDateInput, endDateInput);
            updateItineraryDayOptions(itineraryDayChoices, itineraryDayInput, startDateInput, endDateInput);
        });
        bindDatePicker(endDateInput, R.string.create_pick_end_date, startDateInput, () -> updateItineraryDayOptions(itineraryDayChoices, itineraryDayInput, startDateInput, endDateInput));
        bindTimePicker(itineraryTimeInput);
        updateItineraryDayOptions(itineraryDayChoices, itineraryDayInput, startDateInput, endDateInput);
        // The default group sizes pass the publish check, which needs both sizes to be at least 2
        // and the maximum not below the minimum.
        minGroupInput.setText("2");
        maxGroupInput.setText("6");
        // The checklist starts with one default item, which the user can remove.
        checklistItems.add("Pasaporte/DNI");
        renderChecklistCards(checklistCardsLayout, checklistItems);

        // The first render of the destination cards also runs syncSharing through its afterChange,
        // drawing the sharing cards for the empty route.
        renderDestinationCards(destinationCardsLayout, additionalDestinations, syncSharing);
        renderItineraryCards(itineraryCardsLayout, itineraryDrafts);
        // The chips are built now with no explicit country, so they use the main country field;
        // the focus listeners below rebuild them with the current country and city.
        setupTravelSuggestions(flightSuggestionsLayout, "flight", "", startDateInput, endDateInput, countryInput, cityInput);
        setupTravelSuggestions(hotelSuggestionsLayout, "hotel", "", startDateInput, endDateInput, countryInput, cityInput);
        organizerFlightUrlInput.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (hasFocus) {
                setupTravelSuggestions(flightSuggestionsLayout, "flight", getSelectionFieldValue(countryInput), startDateInput, endDateInput, countryInput, cityInput);
            }
        });
        organizerHotelUrlInput.setOnFocusChangeListener((focusedView, hasFocus) -> {
            if (hasFocus) {
                setupTravelSuggestions(hotelSuggestionsLayout, "hotel", getSelectionFieldValue(countryInput), startDateInput, endDateInput, countryInput, cityInput);
            }
        });

        // Adds a route stop. Country and airport are required, and the same pair cannot be added
        // twice, while the date and time fields may be blank. Afterwards the picker fields reset
        // and the transition inputs hide, ready for the next stop.
        addDestinationButton.setOnClickListener(button -> {
            String country = getSelectionFieldValue(additionalCountryInput);
            String airport = getSelectionFieldValue(additionalAirportInput);
            if (TextUtils.isEmpty(country) || TextUtils.isEmpty(airport)) {
                showToast(getString(R.string.create_destination_item_required));
                return;
            }
            for (DestinationDraft draft : additionalDestinations) {
                if (draft.country.equals(country) && draft.airport.equals(airport)) {
                    showToast(getString(R.string.create_destination_duplicate));
                    return;
                }
            }
            String departureDate = destinationDepartureDateInput.getText().toString().trim();
            String departureTime = destinationDepartureTimeInput.getText().toString().trim();
            String arrivalDate = destinationArrivalDateInput.getText().toString().trim();
            String arrivalTime = destinationArrivalTimeInput.getText().toString().trim();
            additionalDestinations.add(new DestinationDraft(country, airport, departureDate, departureTime, arrivalDate, arrivalTime));
            // Re-rendering runs syncSharing, so the new stop's country gains a sharing row.
            renderDestinationCards(destinationCardsLayout, additionalDestinations, syncSharing);
            additionalDestinationAirportOptions.clear();
            bindSelectionField(additionalCountryInput, "", "", countryHint);
            bindSelectionField(additionalAirportInput, "", "", airportHint);
            destinationDepartureDateInput.setText("");
            destinationDepartureTimeInput.setText("");
            destinationArrivalDateInput.setText("");
            destinationArrivalTimeInput.setText("");
            transitionLabel.setVisibility(View.GONE);
            destinationDepartureDateInput.setVisibility(View.GONE);
            destinationDepartureTimeInput.setVisibility(View.GONE);
            destinationArrivalDateInput.setVisibility(View.GONE);
            destinationArrivalTimeInput.setVisibility(View.GONE);
        });

        addChecklistButton.setOnClickListener(button -> {
            String value = checklistItemInput.getText().toString().trim();
            if (value.isEmpty()) {
                showToast(getString(R.string.create_checklist_item_required));
                return;
            }
            checklistItems.add(value);
            checklistItemInput.setText("");
            renderChecklistCards(checklistCardsLayout, checklistItems);
        });

        // Day, time and title are required for an itinerary item; description, link and image may
        // be empty.
        addItineraryButton.setOnClickListener(button -> {
            String day = getSelectionFieldValue(itineraryDayInput);
            String time = itineraryTimeInput.getText().toString().trim();
            String titleValue = itineraryTitleInput.getText().toString().trim();
            String description = itineraryDescriptionInput.getText().toString().trim();
            String link = itineraryLinkInput.getText().toString().trim();
            String imageUrl = itineraryImageUrlInput.getText().toString().trim();
            if (day.isEmpty() || time.isEmpty() || titleValue.isEmpty()) {
                showToast(getString(R.string.create_itinerary_item_required));
                return;
            }
            itineraryDrafts.add(new ItineraryDraft(day, time, titleValue, description, link, imageUrl));
            bindSelectionField(itineraryDayInput, "", "", itineraryDayHint);
            itineraryTimeInput.setText("");
            itineraryTitleInput.setText("");
            itineraryDescriptionInput.setText("");
            itineraryLinkInput.setText("");
            itineraryImageUrlInput.setText("");
            renderItineraryCards(itineraryCardsLayout, itineraryDrafts);
        });

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.create_dialog_title)
            .setView(view)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, null)
            .create();

        // Publish handler, installed on show so that failed checks keep the dialog open. The group
        // sizes are parsed first, and a non-number lands in the outer catch with a toast.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                String originCountry = getSelectionFieldValue(originCountryInput);
                String originAirport = getSelectionFieldValue(originAirportInput);
                String mainCountry = getSelectionFieldValue(countryInput);
                String mainAirport = getSelectionFieldValue(airportInput);
                String startDate = startDateInput.getText().toString().trim();
                String endDate = endDateInput.getText().toString().trim();
                int minGroupSize = Integer.parseInt(minGroupInput.getText().toString().trim());
                int maxGroupSize = Integer.parseInt(maxGroupInput.getText().toString().trim());
                String budgetInputValue = budgetInput.getText().toString().trim();
                if (TextUtils.isEmpty(budgetInputValue)) {
                    showToast(getString(R.string.create_validation_error));
                    return;
                }

                // The budget gets its own parse so that an empty or non-numeric value shows the
                // validation toast.
                int budgetAmount;
                try {
                    budgetAmount = Integer.parseInt(budgetInputValue);
                } catch (NumberFormatException error) {
                    showToast(getString(R.string.create_validation_error));
                    return;
                }

                JSONObject json = new JSONObject();
                json.put("title", titleInput.getText().toString().trim());
                json.put("country", mainCountry);
                json.put("originCountry", originCountry);
                json.put("originAirport", originAirport);
                json.put("city", cityInput.getText().toString().trim());
                // The destination arrays list the main entry first, followed by the route stops in
                // the order they were added.
                json.put("destinationCountries", buildDestinationCountries(mainCountry, additionalDestinations));
                json.put("destinationAirports", buildDestinationAirports(mainAirport, additionalDestinations));
                json.put("category", getSelectionFieldValue(categoryInput));
                json.put("summary", summaryInput.getText().toString().trim());
                json.put("routePlan", routePlanInput.getText().toString().trim());
                json.put("itinerary", buildItineraryArray(itineraryDrafts));
                json.put("packingChecklist", buildStringArray(checklistItems));
                json.put("startDate", startDate);
                json.put("endDate", endDate);
                json.put("minGroupSize", minGroupSize);
                json.put("maxGroupSize", maxGroupSize);
                // The numeric amount is sent under the budgetLevel key.
                json.put("budgetLevel", budgetAmount);
                json.put("travelCoordination", getSelectionFieldValue(coordinationInput));
                json.put("allowPartialJoin", allowPartialJoinInput.isChecked());
                json.put("sharingPreferences", buildSharingPreferences(
                    countrySharingDrafts,
                    shareAllHotelsInput.isChecked(),
                    shareAllFlightsInput.isChecked(),
                    shareAllEventsInput.isChecked()
                ));
                json.put("organizerFlightNote", organizerFlightNoteInput.getText().toString().trim());
                json.put("organizerFlightUrl", organizerFlightUrlInput.getText().toString().trim());
                json.put("organizerHotelNote", organizerHotelNoteInput.getText().toString().trim());
                json.put("organizerHotelUrl", organizerHotelUrlInput.getText().toString().trim());
                json.put("tags", buildCommaArray(tagsInput.getText().toString()));
                // Checks run after the JSON is built, in this order: text lengths (title 6,
                // summary 20, route plan 40), main country and airport, origin airport when an
                // origin country is set, dates, group sizes, then budget range. The first failure
                // shows its toast and stops.
                if (json.getString("title").length() < 6
                    || json.getString("summary").length() < 20
                    || json.getString("routePlan").length() < 40) {
                    showToast(getString(R.string.create_validation_error));
                    return;
                }
                if (TextUtils.isEmpty(mainCountry) || TextUtils.isEmpty(mainAirport)) {
                    showToast(getString(R.string.create_country_airport_required));
                    return;
                }
                if (!TextUtils.isEmpty(originCountry) && TextUtils.isEmpty(originAirport)) {
                    showToast(getString(R.string.create_origin_airport_required));
                    return;
                }
                // Zero-padded ISO dates compare as strings in the same order as in time, so
                // compareTo detects an end date before the start date.
                if (TextUtils.isEmpty(startDate) || TextUtils.isEmpty(endDate) || endDate.compareTo(startDate) < 0) {
                    showToast(getString(R.string.create_dates_validation_error));
                    return;
                }
                if (minGroupSize < 2 || maxGroupSize < 2 || maxGroupSize < minGroupSize) {
                    showToast(getString(R.string.create_group_validation_error));
                    return;
                }
                if (budgetAmount < 0 || budgetAmount > MAX_BUDGET_VALUE) {
                    showToast(getString(R.string.create_validation_error));
                    return;
                }

                setLoading(true, getString(R.string.status_creating_thread));
                executorService.execute(() -> {
                    try {
                        // A failure here leaves the dialog open with the entered data; success
                        // dismisses it and reloads the list.
                        api.createThread(sessionStore.getSessionToken(), json);
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            setLoading(false, getString(R.string.status_thread_created));
                            loadThreads();
                        });
                    } catch (Exception error) {
                        runOnUiThread(() -> {
                            setLoading(false, error.getMessage());
                            showToast(error.getMessage());
                        });
                    }
                });
            } catch (JSONException | NumberFormatException error) {
                showToast(getString(R.string.create_validation_error));
            }
        }));

        dialog.show();
    }

    /**
     * Handler of the main-country picker, called through MainSelectionResultHandler. Same reset
     * as for the origin, plus a sharing resync because the main country is part of the sharing
     * list.
     */
    static void onMainCountrySelected(MainActivity activity, TextView countryInput, String countryHint,
                                      List<String> destinationAirportOptions, TextView airportInput,
                                      String airportHint, Runnable syncSharing, String value, String label) {
        activity.bindSelectionField(countryInput, value, label, countryHint);
        destinationAirportOptions.clear();
        activity.bindSelectionField(airportInput, "", "", airportHint);
        // The airports of the new country are prefetched; an empty value skips the fetch.
        if (!value.isEmpty()) {
            activity.ensureAirportOptionsLoaded(value, destinationAirportOptions, () -> {});
        }
        syncSharing.run();
    }

    /**
     * Makes a text field open a date picker. The picker starts at the field's date, or today,
     * raised to the minimum read from another field when that minimum is later; the minimum is
     * also set on the picker. The chosen date is written back as yyyy-MM-dd, and then afterChange
     * runs.
     */
    private void bindDatePicker(EditText input, int titleResId, EditText minDateSource, Runnable afterChange) {
        input.setOnClickListener(view -> {
            Calendar currentValue = parseIsoDate(input.getText().toString().trim(), Calendar.getInstance());
            Calendar minDate = minDateSource == null ? null : parseIsoDate(minDateSource.getText().toString().trim(), null);
            if (minDate != null && currentValue.before(minDate)) {
                currentValue = (Calendar) minDate.clone();
            }

            DatePickerDialog dialog = new DatePickerDialog(
                this,
                (datePicker, year, month, dayOfMonth) -> {
                    Calendar selected = Calendar.getInstance();
                    // DatePicker months are zero-based like Calendar's, so they pass straight in;
                    // formatIsoDate adds 1 when printing.
                    selected.set(year, month, dayOfMonth);
                    input.setText(formatIsoDate(selected));
                    if (afterChange != null) {
                        afterChange.run();
                    }
                },
                currentValue.get(Calendar.YEAR),
                currentValue.get(Calendar.MONTH),
                currentValue.get(Calendar.DAY_OF_MONTH)
            );
            if (minDate != null) {
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
            }
            dialog.setTitle(titleResId);
            dialog.show();
        });
    }

    /**
     * When the start date parses, an end date that is missing or earlier is set to the start date;
     * a malformed start changes nothing.
     */
    private void ensureEndDateIsNotBeforeStart(EditText startDateInput, EditText endDateInput) {
        Calendar startDate = parseIsoDate(startDateInput.getText().toString().trim(), null);
        Calendar endDate = parseIsoDate(endDateInput.getText().toString().trim(), null);
        if (startDate == null) return;
        if (endDate == null || endDate.before(startDate)) {
            endDateInput.setText(formatIsoDate(startDate));
        }
    }

    /**
     * Accepts only four, two and two digits separated by hyphens; anything else returns the
     * fallback. The calendar is set to midnight with zero milliseconds. Only the shape is checked,
     * and Calendar is lenient by default, so a month of 13 rolls into the next year instead of
     * failing.
     */
    private Calendar parseIsoDate(String value, Calendar fallback) {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return fallback;
        }
        String[] parts = value.split("-");
        Calendar target = Calendar.getInstance();
        target.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]), 0, 0, 0);
        target.set(Calendar.MILLISECOND, 0);
        return target;
    }

    /**
     * Time picker in 24-hour mode, seeded from an existing HH:mm value or the current time. It
     * writes back two-digit hours and minutes, so 9 and 5 give "09:05".
     */
    private void bindTimePicker(EditText input) {
        input.setOnClickListener(view -> {
            Calendar currentTime = Calendar.getInstance();
            String raw = input.getText().toString().trim();
            if (raw.matches("\\d{2}:\\d{2}")) {
                String[] parts = raw.split(":");
                currentTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                currentTime.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            }
            TimePickerDialog dialog = new TimePickerDialog(
                this,
                (timePicker, hourOfDay, minute) -> input.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute)),
                currentTime.get(Calendar.HOUR_OF_DAY),
                currentTime.get(Calendar.MINUTE),
                true
            );
            dialog.show();
        });
    }

    /**
     * Formats as yyyy-MM-dd with Locale.US so the digits stay ASCII; Calendar months are
     * zero-based, hence the +1.
     */
    private String formatIsoDate(Calendar calendar) {
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    /**
     * Treats a non-empty target list as already loaded for its country. Callers clear the list
     * when the country changes, which makes the next call fetch again.
     */
    private void ensureAirportOptionsLoaded(String country, List<String> target, Runnable onReady) {
        if (!target.isEmpty()) {
            onReady.run();
            return;
        }
        loadAirportOptions(country, target, onReady);
    }

    /**
     * Fetches the airports of a trimmed country into target on the worker thread. An empty country
     * clears the list and runs onReady at once. On failure only a toast is shown and onReady is
     * skipped.
     */
    private void loadAirportOptions(String country, List<String> target, Runnable onReady) {
        String normalizedCountry = country == null ? "" : country.trim();
        if (normalizedCountry.isEmpty()) {
            target.clear();
            if (onReady != null) {
                onReady.run();
            }
            return;
        }

        executorService.execute(() -> {
            try {
                List<String> airports = api.fetchAirportsByCountry(normalizedCountry);
                runOnUiThread(() -> {
                    target.clear();
                    target.addAll(airports);
                    if (onReady != null) {
                        onReady.run();
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> showToast(error.getMessage()));
            }
        });
    }

    /**
     * Rebuilds the day choices from the two date fields and keeps the current day only when it
     * still exists in the new range; otherwise the field resets to the hint. Values and labels are
     * the same string, so the stored tag doubles as the label.
     */
    private void updateItineraryDayOptions(List<String> target, TextView dayInput, EditText startDateInput, EditText endDateInput) {
        String currentSelection = getSelectionFieldValue(dayInput);
        List<String> nextSelections = buildItineraryDayOptions(startDateInput.getText().toString().trim(), endDateInput.getText().toString().trim());
        target.clear();
        target.addAll(nextSelections);
        if (!currentSelection.isEmpty() && target.contains(currentSelection)) {
            bindSelectionField(dayInput, currentSelection, currentSelection, getString(R.string.create_itinerary_day_hint));
        } else {
            bindSelectionField(dayInput, "", "", getString(R.string.create_itinerary_day_hint));
        }
    }

    /**
     * Lists one entry per calendar day from start to end inclusive, numbered from 1. Both dates
     * must match yyyy-MM-dd and the end must not come before the start, otherwise the list is
     * empty. An end two days after the start gives three entries, Dia 1 to Dia 3, each with its
     * date.
     */
    private List<String> buildItineraryDayOptions(String startDate, String endDate) {
        List<String> options = new ArrayList<>();
        if (!startDate.matches("\\d{4}-\\d{2}-\\d{2}") || !endDate.matches("\\d{4}-\\d{2}-\\d{2}") || endDate.compareTo(startDate) < 0) {
            return options;
        }

        Calendar start = Calendar.getInstance();
        String[] startParts = startDate.split("-");
        start.set(Integer.parseInt(startParts[0]), Integer.parseInt(startParts[1]) - 1, Integer.parseInt(startParts[2]), 0, 0, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = Calendar.getInstance();
        String[] endParts = endDate.split("-");
        end.set(Integer.parseInt(endParts[0]), Integer.parseInt(endParts[1]) - 1, Integer.parseInt(endParts[2]), 0, 0, 0);
        end.set(Calendar.MILLISECOND, 0);

        Calendar cursor = (Calendar) start.clone();
        int dayIndex = 1;
        while (!cursor.after(end)) {
            options.add(String.format(Locale.US, "Dia %d (%s)", dayIndex, formatIsoDate(cursor)));
            cursor.add(Calendar.DAY_OF_MONTH, 1);
            dayIndex++;
        }
        return options;
    }

    /**
     * The main country comes first when set, then each route stop's country; duplicates are kept.
     */
    private JSONArray buildDestinationCountries(String mainCountry, List<DestinationDraft> drafts) {
        JSONArray values = new JSONArray();
        if (!TextUtils.isEmpty(mainCountry)) values.put(mainCountry);
        for (DestinationDraft draft : drafts) {
            values.put(draft.country);
        }
        return values;
    }

    /**
     * Same order as the destination countries, built from the airports.
     */
    private JSONArray buildDestinationAirports(String mainAirport, List<DestinationDraft> drafts) {
        JSONArray values = new JSONArray();
        if (!TextUtils.isEmpty(mainAirport)) values.put(mainAirport);
        for (DestinationDraft draft : drafts) {
            values.put(draft.airport);
        }
        return values;
    }

    /**
     * Recomputes which countries need sharing rows: the main country, then the route countries,
     * deduplicated in first-seen order by the LinkedHashSet. Existing drafts are kept by country
     * so their flags survive, new countries start all false, and countries no longer on the route
     * drop out. A main country A with stops B and A gives rows A and B.
     */
    private void syncCountrySharingDrafts(
        List<CountrySharingDraft> target,
        String mainCountry,
        List<DestinationDraft> routeDrafts
    ) {
        Set<String> countries = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(mainCountry)) countries.add(mainCountry);
        for (DestinationDraft draft : routeDrafts) {
            if (!TextUtils.isEmpty(draft.country)) countries.add(draft.country);
        }

        List<CountrySharingDraft> synced = new ArrayList<>();
        for (String country : countries) {
            CountrySharingDraft match = null;
            for (CountrySharingDraft item : target) {
                if (country.equals(item.country)) {
                    match = item;
                    break;
                }
            }
            synced.add(match != null ? match : new CountrySharingDraft(country, false, false, false));
        }
        target.clear();
        target.addAll(synced);
    }

    /**
     * Draws one card per country with three checkboxes. When a share-all box is on, the matching
     * checkbox shows checked and disabled and its listener does not write, so the draft keeps the
     * user's own choice for when share-all is turned off. setChecked runs before the listener is
     * attached, so drawing does not change the drafts.
     */
    private void renderCountrySharingCards(
        LinearLayout container,
        List<CountrySharingDraft> drafts,
        boolean shareAllHotels,
        boolean shareAllFlights,
        boolean shareAllEvents
    ) {
        container.removeAllViews();
        if (drafts.isEmpty()) return;

        for (CountrySharingDraft draft : drafts) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.panel_surface);
            row.setPadding(20, 16, 20, 16);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.topMargin = 8;
            row.setLayoutParams(rowParams);

            TextView countryTitle = new TextView(this);
            countryTitle.setText(draft.country);
            countryTitle.setTextColor(getColor(R.color.text_primary));
            countryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            countryTitle.setTypeface(countryTitle.getTypeface(), android.graphics.Typeface.BOLD);
            row.addView(countryTitle);

            CheckBox shareHotel = new CheckBox(this);
            shareHotel.setText(R.string.create_share_hotel);
            shareHotel.setChecked(shareAllHotels || draft.shareHotel);
            shareHotel.setEnabled(!shareAllHotels);
            shareHotel.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!shareAllHotels) draft.shareHotel = isChecked;
            });
            row.addView(shareHotel);

            CheckBox shareFlight = new CheckBox(this);
            shareFlight.setText(R.string.create_share_flight);
            shareFlight.setChecked(shareAllFlights || draft.shareFlight);
            shareFlight.setEnabled(!shareAllFlights);
            shareFlight.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!shareAllFlights) draft.shareFlight = isChecked;
            });
            row.addView(shareFlight);

            CheckBox shareEvent = new CheckBox(this);
            shareEvent.setText(R.string.create_share_event);
            shareEvent.setChecked(shareAllEvents || draft.shareEvent);
            shareEvent.setEnabled(!shareAllEvents);
            shareEvent.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!shareAllEvents) draft.shareEvent = isChecked;
            });
            row.addView(shareEvent);
            container.addView(row);
        }
    }

    /**
     * Writes the three global flags and the per-country flags exactly as stored in the drafts; the
     * global flags are not merged into each country here.
     */
    private JSONObject buildSharingPreferences(
        List<CountrySharingDraft> drafts,
        boolean shareAllHotels,
        boolean shareAllFlights,
        boolean shareAllEvents
    ) throws JSONException {
        JSONObject sharing = new JSONObject();
        sharing.put("shareAllHotels", shareAllHotels);
        sharing.put("shareAllFlights", shareAllFlights);
        sharing.put("shareAllEvents", shareAllEvents);
        JSONArray byCountry = new JSONArray();
        for (CountrySharingDraft draft : drafts) {
            JSONObject item = new JSONObject();
            item.put("country", draft.country);
            item.put("shareHotel", draft.shareHotel);
            item.put("shareFlight", draft.shareFlight);
            item.put("shareEvent", draft.shareEvent);
            byCountry.put(item);
        }
        sharing.put("byCountry", byCountry);
        return sharing;
    }

    /**
     * Copies the non-empty strings into a JSON array.
     */
    private JSONArray buildStringArray(List<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) array.put(value);
        }
        return array;
    }

    /**
     * Builds one JSON object per itinerary draft, keeping insertion order.
     */
    private JSONArray buildItineraryArray(List<ItineraryDraft> values) throws JSONException {
        JSONArray array = new JSONArray();
        for (ItineraryDraft value : values) {
            JSONObject item = new JSONObject();
            item.put("day", value.day);
            item.put("time", value.time);
            item.put("title", value.title);
            item.put("description", value.description);
            item.put("link", value.link);
            item.put("imageUrl", value.imageUrl);
            array.put(item);
        }
        return array;
    }

    /**
     * Redraws the route stop cards, or an empty-state text. Cards show country and airport, plus
     * departure and arrival with times when any date was entered. Remove deletes that draft and
     * redraws recursively, and every redraw ends by running afterChange, which the create form
     * uses to resync sharing.
     */
    private void renderDestinationCards(
        LinearLayout container,
        List<DestinationDraft> drafts,
        Runnable afterChange
    ) {
        container.removeAllViews();
        if (drafts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.create_empty_destinations);
            empty.setTextColor(getColor(R.color.text_secondary));
            container.addView(empty);
        } else {
            for (int index = 0; index < drafts.size(); index++) {
                DestinationDraft draft = drafts.get(index);
                String summary;
                if (TextUtils.isEmpty(draft.departureDate) && TextUtils.isEmpty(draft.arrivalDate)) {
                    summary = getString(R.string.create_destination_card_format, draft.country, draft.airport);
                } else {
                    // Each side is a date plus an optional time; a side without a date is left out
                    // of the summary.
                    String departure = TextUtils.isEmpty(draft.departureDate) ? "" : draft.departureDate + (TextUtils.isEmpty(draft.departureTime) ? "" : " " + draft.departureTime);
                    String arrival = TextUtils.isEmpty(draft.arrivalDate) ? "" : draft.arrivalDate + (TextUtils.isEmpty(draft.arrivalTime) ? "" : " " + draft.arrivalTime);
                    summary = getString(R.string.create_destination_card_format, draft.country, draft.airport)
                        + (TextUtils.isEmpty(departure) ? "" : "\n" + getString(R.string.create_destination_departure_prefix) + departure)
                        + (TextUtils.isEmpty(arrival) ? "" : " · " + getString(R.string.create_destination_arrival_prefix) + arrival);
                }
                addCardRow(container, summary, () -> {
                    drafts.remove(draft);
                    renderDestinationCards(container, drafts, afterChange);
                });
            }
        }
        if (afterChange != null) {
            afterChange.run();
        }
    }

    /**
     * Genera enlaces de búsqueda en navegador para buscadores de vuelos/alojamiento
     */
    private void setupTravelSuggestions(
        LinearLayout container,
        String type,
        String country,
        EditText startDateInput,
        EditText endDateInput,
        TextView countryInput,
        EditText cityInput
    ) {
        // Clears and rebuilds the suggestion chips. An explicit country wins over the main country
        // field. The search text is "city, country" when a city is set, otherwise just the
        // country; with no country the method stops and the container stays empty.
        container.removeAllViews();
        String displayCountry = TextUtils.isEmpty(country) ? getSelectionFieldValue(countryInput) : country;
        String city = cityInput.getText().toString().trim();
        String searchQuery = TextUtils.isEmpty(city) ? displayCountry : city + ", " + displayCountry;

        if (TextUtils.isEmpty(displayCountry)) {
            return;
        }

        String startDate = startDateInput.getText().toString().trim();
        String endDate = endDateInput.getText().toString().trim();
        List<String[]> suggestions = new ArrayList<>();
        boolean isFlight = "flight".equals(type);

        // Three search links per type. Flight links use the query or the country and, when a start
        // date is set, the dates; hotel links use the city-and-country query, one with check-in
        // and check-out dates. Values are URL-encoded, while the dates are inserted as they appear
        // in the fields.
        if (isFlight) {
            // Buscadores de vuelos
            suggestions.add(new String[] { "Google Flights", "https://www.google.com/travel/flights?q=" + android.net.Uri.encode(searchQuery) + (TextUtils.isEmpty(startDate) ? "" : "&dates=" + startDate + "/" + endDate) });
            suggestions.add(new String[] { "Skyscanner", "https://www.skyscanner.es/flights?destination=" + android.net.Uri.encode(displayCountry) });
            suggestions.add(new String[] { "Kayak Vuelos", "https://www.kayak.es/flights/" + android.net.Uri.encode(displayCountry) + (TextUtils.isEmpty(startDate) ? "" : "/" + startDate) });
        } else {
            // Buscadores de alojamiento
            suggestions.add(new String[] { "Booking", "https://www.booking.com/searchresults.es.html?ss=" + android.net.Uri.encode(searchQuery) + (TextUtils.isEmpty(startDate) ? "" : "&checkin=" + startDate + "&checkout=" + endDate) });
            suggestions.add(new String[] { "Airbnb", "https://www.airbnb.es/s/" + android.net.Uri.encode(searchQuery) });
            suggestions.add(new String[] { "Hotels.com", "https://es.hotels.com/search.do?destination-id=" + android.net.Uri.encode(searchQuery) });
        }

        // Chip width, spacing and padding are given in dp and converted to pixels for this
        // display.
        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        for (String[] suggestion : suggestions) {
            String label = suggestion[0];
            String url = suggestion[1];

            TextView button = new TextView(this);
            button.setText(label);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            button.setTextColor(getColor(R.color.colorPrimary));
            button.setPadding(padding, padding, padding, padding);
            button.setBackgroundResource(R.drawable.chip_surface);

            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                    buttonWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            chipParams.setMarginEnd(spacing);
            button.setLayoutParams(chipParams);

            // Each chip opens its link through ACTION_VIEW.
            button.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))));
            container.addView(button);
        }
    }

    /**
     * Redraws the checklist cards, or an empty text. It iterates over a snapshot, and each remove
     * button captures its own string. remove(item) drops the first equal string, so with two
     * identical entries either button removes one of them.
     */
    private void renderChecklistCards(LinearLayout container, List<String> items) {
        container.removeAllViews();
        if (items.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.create_empty_checklist);
            empty.setTextColor(getColor(R.color.text_secondary));
            container.addView(empty);
            return;
        }
        for (String item : new ArrayList<>(items)) {
            addCardRow(container, item, () -> {
                items.remove(item);
                renderChecklistCards(container, items);
            });
        }
    }

    /**
     * Itinerary cards show day, time, title and description through a format string, with the link
     * and image URL on extra lines when present. Remove deletes the draft object and redraws.
     */
    private void renderItineraryCards(LinearLayout container, List<ItineraryDraft> drafts) {
        container.removeAllViews();
        if (drafts.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.create_empty_itinerary);
            empty.setTextColor(getColor(R.color.text_secondary));
            container.addView(empty);
            return;
        }
        for (ItineraryDraft item : new ArrayList<>(drafts)) {
            String summary = getString(R.string.create_itinerary_card_format, item.day, item.time, item.title, item.description);
            if (!TextUtils.isEmpty(item.link)) {
                summary += "\n" + item.link;
            }
            if (!TextUtils.isEmpty(item.imageUrl)) {
                summary += "\n" + item.imageUrl;
            }
            addCardRow(container, summary, () -> {
                drafts.remove(item);
                renderItineraryCards(container, drafts);
            });
        }
    }

    /**
     * Builds one card: a text label and a remove button that runs onRemove. Padding and margins
     * are raw pixel values.
     */
    private void addCardRow(LinearLayout container, String text, Runnable onRemove) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.panel_surface);
        card.setPadding(20, 16, 20, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = 8;
        card.setLayoutParams(params);

        TextView label = new TextView(this);
        label.setText(text);
        label.setTextColor(getColor(R.color.text_primary));
        card.addView(label);

        Button removeButton = new Button(this);
        removeButton.setText(R.string.create_action_remove_card);
        removeButton.setBackgroundResource(R.drawable.button_secondary);
        removeButton.setTextColor(getColor(R.color.text_primary));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.topMargin = 8;
        removeButton.setLayoutParams(buttonParams);
        removeButton.setOnClickListener(button -> onRemove.run());
        card.addView(removeButton);

        container.addView(card);
    }

    /**
     * Splits on commas, trims each piece and drops the empty ones: "a, ,b" gives ["a","b"], and
     * null gives an empty array.
     */
    private JSONArray buildCommaArray(String value) {
        JSONArray array = new JSONArray();
        if (value == null) return array;
        for (String item : value.split(",")) {
            String normalized = item == null ? "" : item.trim();
            if (!normalized.isEmpty()) {
                array.put(normalized);
            }
        }
        return array;
    }

    /**
     * Same as buildCommaArray but with one entry per line; both \r\n and \n split.
     */
    private JSONArray buildLineArray(String value) {
        JSONArray array = new JSONArray();
        if (value == null) return array;
        for (String item : value.split("\\r?\\n")) {
            String normalized = item == null ? "" : item.trim();
            if (!normalized.isEmpty()) {
                array.put(normalized);
            }
        }
        return array;
    }

    /**
     * Parses lines of the form day|time|title|description|link|imageUrl. The -1 limit keeps empty
     * fields, missing fields become empty strings, and lines without a non-empty third field are
     * skipped. "1|10:00|Museum|Tour" gives day "1", time "10:00", title "Museum", description
     * "Tour", and an empty link and image.
     */
    private JSONArray buildItinerary(String value) throws JSONException {
        JSONArray array = new JSONArray();
        if (value == null || value.trim().isEmpty()) return array;
        for (String item : value.split("\\r?\\n")) {
            String normalized = item == null ? "" : item.trim();
            if (normalized.isEmpty()) continue;
            String[] parts = normalized.split("\\|", -1);
            String title = parts.length > 2 ? parts[2].trim() : "";
            if (title.isEmpty()) continue;
            JSONObject entry = new JSONObject();
            entry.put("day", parts.length > 0 ? parts[0].trim() : "");
            entry.put("time", parts.length > 1 ? parts[1].trim() : "");
            entry.put("title", title);
            entry.put("description", parts.length > 3 ? parts[3].trim() : "");
            entry.put("link", parts.length > 4 ? parts[4].trim() : "");
            entry.put("imageUrl", parts.length > 5 ? parts[5].trim() : "");
            array.put(entry);
        }
        return array;
    }

    /**
     * Create-form category values, by index of create_category_labels; unlike the filter list,
     * there is no empty any-value.
     */
    private String[] getCategoryValues() {
        return new String[] { "adventure", "culture", "beach", "food", "nature", "city", "roadtrip", "other" };
    }

    /**
     * An out-of-range index gives "other".
     */
    private String getCategoryValue(int index) {
        String[] values = getCategoryValues();
        return index < 0 || index >= values.length ? "other" : values[index];
    }

    private String[] getBudgetValues() {
        return new String[] { "low", "medium", "premium" };
    }

    /**
     * An out-of-range index gives "medium".
     */
    private String getBudgetValue(int index) {
        String[] values = getBudgetValues();
        return index < 0 || index >= values.length ? "medium" : values[index];
    }

    private String[] getTravelCoordinationValues() {
        return new String[] { "none", "sameHotel", "sameFlight", "sameBoth", "sameItinerary", "partialAllowed" };
    }

    /**
     * An out-of-range index gives "none".
     */
    private String getTravelCoordinationValue(int index) {
        String[] values = getTravelCoordinationValues();
        return index < 0 || index >= values.length ? "none" : values[index];
    }

    /**
     * Loads the offers for a thread and lists them as title and provider, and a tap opens the
     * booking URL. An empty result gives a toast instead of a dialog.
     */
    private void showOffersDialog(ThreadItem thread) {
        setLoading(true, getString(R.string.status_loading_offers));
        executorService.execute(() -> {
            try {
                List<TravelOfferItem> offers = api.fetchOffers(thread.id);
                runOnUiThread(() -> {
                    setLoading(false, getString(R.string.status_offers_loaded, offers.size()));
                    if (offers.isEmpty()) {
                        showToast(getString(R.string.offers_empty));
                        return;
                    }
                    CharSequence[] labels = new CharSequence[offers.size()];
                    for (int index = 0; index < offers.size(); index++) {
                        TravelOfferItem offer = offers.get(index);
                        labels[index] = offer.title + " · " + offer.provider;
                    }
                    dialogBuilder()
                        .setTitle(getString(R.string.offers_dialog_title, thread.title))
                        .setItems(labels, (dialog, which) -> openExternalUrl(offers.get(which).bookingUrl))
                        .setNegativeButton(R.string.action_close, null)
                        .show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * An empty or null URL, or one that no app can open, shows a toast instead.
     */
    private void openExternalUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            showToast(getString(R.string.offers_missing_link));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            showToast(getString(R.string.offers_missing_link));
        }
    }

    /**
     * Opens the web page for trip creation in EmbeddedWebActivity. The create button uses the
     * native form, showCreateThreadDialog.
     */
    private void openCreateThreadSurface() {
        openSharedWebSurface("/viajes/new", getString(R.string.action_create_thread));
    }

    /**
     * Admin web page, gated by the same owner check as the admin button.
     */
    private void openAdminSurface() {
        if (!isOwnerAdminSession()) {
            showToast(getString(R.string.admin_forbidden));
            return;
        }
        openSharedWebSurface("/admin", getString(R.string.admin_title));
    }

    /**
     * Launches EmbeddedWebActivity for a server path, passing the session token and, when one is
     * set, the language code. Without a token it only shows a toast.
     */
    private void openSharedWebSurface(String targetPath, String title) {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }

        Intent intent = new Intent(this, EmbeddedWebActivity.class);
        intent.putExtra(EmbeddedWebActivity.EXTRA_PATH, targetPath);
        intent.putExtra(EmbeddedWebActivity.EXTRA_TITLE, title);
        intent.putExtra(EmbeddedWebActivity.EXTRA_SESSION_TOKEN, sessionStore.getSessionToken());
        String currentLanguage = sessionStore.getLanguageCode();
        if (!TextUtils.isEmpty(currentLanguage)) {
            intent.putExtra(EmbeddedWebActivity.EXTRA_LANGUAGE_CODE, currentLanguage);
        }
        startActivity(intent);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point of the admin tools. The owner check is repeated here, independent of the
     * button's visibility.
     */
    private void showAdminDialog() {
        if (!isOwnerAdminSession()) {
            showToast(getString(R.string.admin_forbidden));
            return;
        }

        String[] options = new String[] {
            getString(R.string.admin_action_users),
            getString(R.string.admin_action_threads)
        };

        dialogBuilder()
            .setTitle(R.string.admin_title)
            .setItems(options, (dialog, which) -> {
                if (which == 0) {
                    showAdminUsersDialog();
                } else {
                    showAdminThreadsDialog();
                }
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * True only when the stored role flag says admin and the trimmed stored email equals the owner
     * constant, ignoring case.
     */
    private boolean isOwnerAdminSession() {
        String currentEmail = sessionStore.getEmail();
        String normalizedEmail = currentEmail == null ? "" : currentEmail.trim();
        return sessionStore.isAdmin() && OWNER_ADMIN_EMAIL.equalsIgnoreCase(normalizedEmail);
    }

    /**
     * The role stored at login is derived from the email alone: a trimmed, lower-cased email equal
     * to the owner constant gives "admin", and anything else, null included, gives "user".
     */
    private String sanitizeRole(String email, String role) {
        String normalizedEmail = email == null ? "" : email.trim().toLowerCase();
        return OWNER_ADMIN_EMAIL.equals(normalizedEmail) ? "admin" : "user";
    }

    /**
     * Admin user list. users and the adapter rows stay index-aligned, so a tap resolves to the
     * right user; the list loads after the dialog is shown.
     */
    private void showAdminUsersDialog() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        List<AdminUserItem> users = new ArrayList<>();
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);

        AlertDialog dialog = dialogBuilder()
            .setTitle(R.string.admin_users_title)
            .setView(listView)
            .setPositiveButton(R.string.action_close, null)
            .create();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= users.size()) return;
            showAdminUserActions(users.get(position), adapter, users);
        });

        dialog.show();
        setLoading(true, getString(R.string.admin_status_loading_users));
        executorService.execute(() -> {
            try {
                List<AdminUserItem> items = api.fetchAdminUsers(sessionStore.getSessionToken());
                runOnUiThread(() -> {
                    users.clear();
                    users.addAll(items);
                    adapter.clear();
                    for (AdminUserItem item : items) {
                        adapter.add(item.toDisplayText());
                    }
                    adapter.notifyDataSetChanged();
                    setLoading(false, getString(R.string.admin_status_users_loaded, items.size()));
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * Options by index: 0 bans or unbans according to the user's current flag, 1 sends a password
     * reset, and 2 deletes through the reason flow. Ban and delete refetch the user list
     * afterwards so the rows show the new state.
     */
    private void showAdminUserActions(
        AdminUserItem user,
        ArrayAdapter<String> adapter,
        List<AdminUserItem> users
    ) {
        String[] options = new String[] {
            getString(user.banned ? R.string.admin_action_unban : R.string.admin_action_ban),
            getString(R.string.admin_action_reset_password),
            getString(R.string.admin_action_delete_user)
        };

        dialogBuilder()
            .setTitle(user.displayName)
            .setItems(options, (dialog, which) -> {
                if (which == 2) {
                    showAdminDeleteDialog(options[which], request -> {
                        setLoading(true, getString(R.string.admin_status_threads_updating));
                        executorService.execute(() -> {
                            try {
                                api.deleteUserAsAdmin(
                                    sessionStore.getSessionToken(),
                                    user.id,
                                    request.reason,
                                    request.toNotificationJson()
                                );
                                List<AdminUserItem> updatedUsers = api.fetchAdminUsers(sessionStore.getSessionToken());
                                runOnUiThread(() -> {
                                    users.clear();
                                    users.addAll(updatedUsers);
                                    adapter.clear();
                                    for (AdminUserItem item : updatedUsers) {
                                        adapter.add(item.toDisplayText());
                                    }
                                    adapter.notifyDataSetChanged();
                                    setLoading(false, getString(R.string.admin_status_done));
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> {
                                    setLoading(false, error.getMessage());
                                    showToast(error.getMessage());
                                });
                            }
                        });
                    });
                    return;
                }

                if (which == 1) {
                    // A password reset sends no reason and asks for no further confirmation.
                    setLoading(true, getString(R.string.admin_status_resetting_password));
                    executorService.execute(() -> {
                        try {
                            api.adminSendPasswordReset(sessionStore.getSessionToken(), user.id);
                            runOnUiThread(() -> {
                                setLoading(false, getString(R.string.admin_reset_password_sent, user.email));
                                showToast(getString(R.string.admin_reset_password_sent, user.email));
                            });
                        } catch (Exception error) {
                            runOnUiThread(() -> {
                                setLoading(false, error.getMessage());
                                showToast(error.getMessage());
                            });
                        }
                    });
                    return;
                }

                EditText reasonInput = new EditText(this);
                reasonInput.setHint(R.string.report_reason_hint);
                dialogBuilder()
                    .setTitle(options[which])
                    .setView(reasonInput)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_publish, (actionDialog, actionWhich) -> {
                        String reason = reasonInput.getText().toString().trim();
                        setLoading(true, getString(user.banned ? R.string.admin_status_unbanning : R.string.admin_status_banning));
                        executorService.execute(() -> {
                            try {
                                // !user.banned makes the ban option send true and the unban option
                                // send false; the reason may be empty.
                                api.moderateUser(sessionStore.getSessionToken(), user.id, !user.banned, reason);
                                List<AdminUserItem> updatedUsers = api.fetchAdminUsers(sessionStore.getSessionToken());
                                runOnUiThread(() -> {
                                    users.clear();
                                    users.addAll(updatedUsers);
                                    adapter.clear();
                                    for (AdminUserItem item : updatedUsers) {
                                        adapter.add(item.toDisplayText());
                                    }
                                    adapter.notifyDataSetChanged();
                                    setLoading(false, getString(R.string.admin_status_done));
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> {
                                    setLoading(false, error.getMessage());
                                    showToast(error.getMessage());
                                });
                            }
                        });
                    })
                    .show();
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * Offers only the threads currently loaded, so only threads that match the current filters
     * appear.
     */
    private void showAdminThreadsDialog() {
        CharSequence[] labels = new CharSequence[threads.size()];
        for (int index = 0; index < threads.size(); index++) {
            ThreadItem thread = threads.get(index);
            labels[index] = thread.title + "\n" + thread.locationLabel();
        }

        dialogBuilder()
            .setTitle(R.string.admin_threads_title)
            .setItems(labels, (dialog, which) -> {
                if (which >= 0 && which < threads.size()) {
                    showAdminThreadActions(threads.get(which));
                }
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * Options by index: 0 close, 1 suspend, 2 reopen, 3 delete. Both moderation and deletion
     * refetch with currentThreadFilters.
     */
    private void showAdminThreadActions(ThreadItem thread) {
        String[] options = new String[] {
            getString(R.string.admin_action_close_thread),
            getString(R.string.admin_action_suspend_thread),
            getString(R.string.admin_action_reopen_thread),
            getString(R.string.admin_action_delete_thread)
        };

        dialogBuilder()
            .setTitle(thread.title)
            .setItems(options, (dialog, which) -> {
                if (which == 3) {
                    showAdminDeleteDialog(options[which], request -> {
                        setLoading(true, getString(R.string.admin_status_threads_updating));
                        executorService.execute(() -> {
                            try {
                                api.deleteThreadAsAdmin(
                                    sessionStore.getSessionToken(),
                                    thread.id,
                                    request.reason,
                                    request.toNotificationJson()
                                );
                                List<ThreadItem> updatedThreads = api.fetchThreads(currentThreadFilters);
                                runOnUiThread(() -> {
                                    threads.clear();
                                    threads.addAll(updatedThreads);
                                    threadListAdapter.notifyDataSetChanged();
                                    setLoading(false, getString(R.string.admin_status_done));
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> {
                                    setLoading(false, error.getMessage());
                                    showToast(error.getMessage());
                                });
                            }
                        });
                    });
                    return;
                }

                EditText reasonInput = new EditText(this);
                reasonInput.setHint(R.string.report_reason_hint);
                dialogBuilder()
                    .setTitle(options[which])
                    .setView(reasonInput)
                    .setNegativeButton(R.string.action_cancel, null)
                    .setPositiveButton(R.string.action_publish, (actionDialog, actionWhich) -> {
                        String reason = reasonInput.getText().toString().trim();
                        setLoading(true, getString(R.string.admin_status_threads_updating));
                        executorService.execute(() -> {
                            try {
                                // Maps the option index to the action name sent to the server;
                                // index 3 returned earlier and never reaches this point.
                                String action = which == 0 ? "close" : which == 1 ? "suspend" : "reopen";
                                api.moderateThread(sessionStore.getSessionToken(), thread.id, action, reason);
                                List<ThreadItem> updatedThreads = api.fetchThreads(currentThreadFilters);
                                runOnUiThread(() -> {
                                    threads.clear();
                                    threads.addAll(updatedThreads);
                                    threadListAdapter.notifyDataSetChanged();
                                    setLoading(false, getString(R.string.admin_status_done));
                                });
                            } catch (Exception error) {
                                runOnUiThread(() -> {
                                    setLoading(false, error.getMessage());
                                    showToast(error.getMessage());
                                });
                            }
                        });
                    })
                    .show();
            })
            .setNegativeButton(R.string.action_close, null)
            .show();
    }

    /**
     * First step of an admin deletion: choosing a reason. reasonModes runs parallel to
     * reasonLabels. "other" leads to a custom notification form, "omit" to a form without a
     * message, and every other mode to a detail prompt that uses the chosen label as the reason.
     */
    private void showAdminDeleteDialog(String actionTitle, AdminDeleteConfirmHandler handler) {
        String[] reasonLabels = new String[] {
            getString(R.string.admin_delete_reason_fraud),
            getString(R.string.admin_delete_reason_unsafe),
            getString(R.string.admin_delete_reason_spam),
            getString(R.string.admin_delete_reason_rules),
            getString(R.string.admin_delete_reason_duplicate),
            getString(R.string.admin_delete_reason_other),
            getString(R.string.admin_delete_reason_omit_message)
        };
        String[] reasonModes = new String[] {
            "fraud",
            "unsafe",
            "spam",
            "rules",
            "duplicate",
            "other",
            "omit"
        };

        dialogBuilder()
            .setTitle(actionTitle)
            .setItems(reasonLabels, (dialog, which) -> {
                if (which < 0 || which >= reasonModes.length) return;
                if ("other".equals(reasonModes[which])) {
                    showAdminCustomDeleteMessageDialog(actionTitle, handler);
                    return;
                }
                if ("omit".equals(reasonModes[which])) {
                    showAdminOmitDeleteMessageDialog(actionTitle, handler);
                    return;
                }
                showAdminDefaultDeleteMessageDialog(actionTitle, reasonLabels[which], handler);
            })
            .setNegativeButton(R.string.action_cancel, null)
            .show();
    }

    /**
     * Builds the reason from the label and the optional detail through composeAdminReason, and
     * confirms in default mode with no subject or message.
     */
    private void showAdminDefaultDeleteMessageDialog(
        String actionTitle,
        String label,
        AdminDeleteConfirmHandler handler
    ) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.admin_delete_detail_hint);
        dialogBuilder()
            .setTitle(actionTitle)
            .setView(reasonInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, (dialog, which) -> {
                String extra = reasonInput.getText().toString().trim();
                try {
                    handler.onConfirm(new AdminDeleteRequest(
                        composeAdminReason(label, extra),
                        "default",
                        "",
                        ""
                    ));
                } catch (Exception error) {
                    showToast(error.getMessage());
                }
            })
            .show();
    }

    /**
     * Custom notification form with a subject, a message and an optional detail used as the
     * reason. Subject and message are required, and the keep-open pattern leaves the form up until
     * both are filled; the dialog closes only when onConfirm returns without throwing.
     */
    private void showAdminCustomDeleteMessageDialog(String actionTitle, AdminDeleteConfirmHandler handler) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(24, 16, 24, 0);

        EditText subjectInput = new EditText(this);
        subjectInput.setHint(R.string.admin_notification_header_hint);
        form.addView(subjectInput);

        EditText bodyInput = new EditText(this);
        bodyInput.setHint(R.string.admin_notification_message_hint);
        bodyInput.setMinLines(4);
        bodyInput.setGravity(Gravity.TOP | Gravity.START);
        form.addView(bodyInput);

        EditText extraInput = new EditText(this);
        extraInput.setHint(R.string.admin_delete_detail_hint);
        form.addView(extraInput);

        AlertDialog dialog = dialogBuilder()
            .setTitle(actionTitle)
            .setView(form)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, null)
            .create();

        dialog.setOnShowListener(shown -> {
            Button publishButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            publishButton.setOnClickListener(button -> {
                String subject = subjectInput.getText().toString().trim();
                String message = bodyInput.getText().toString().trim();
                String extra = extraInput.getText().toString().trim();
                if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
                    showToast(getString(R.string.admin_custom_message_required));
                    return;
                }
                try {
                    handler.onConfirm(new AdminDeleteRequest(extra, "custom", subject, message));
                    dialog.dismiss();
                } catch (Exception error) {
                    showToast(error.getMessage());
                }
            });
        });

        dialog.show();
    }

    /**
     * Deletion without a notification text: the detail alone becomes the reason, in mode "omit".
     */
    private void showAdminOmitDeleteMessageDialog(String actionTitle, AdminDeleteConfirmHandler handler) {
        EditText reasonInput = new EditText(this);
        reasonInput.setHint(R.string.admin_delete_detail_hint);
        dialogBuilder()
            .setTitle(actionTitle)
            .setView(reasonInput)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_publish, (dialog, which) -> {
                String extra = reasonInput.getText().toString().trim();
                try {
                    handler.onConfirm(new AdminDeleteRequest(extra, "omit", "", ""));
                } catch (Exception error) {
                    showToast(error.getMessage());
                }
            })
            .show();
    }

    /**
     * Joins label and detail as "label: detail", where either part may be empty. "Spam" with
     * "repeat post" gives "Spam: repeat post", an empty detail gives "Spam", and an empty label
     * gives only the trimmed detail.
     */
    private String composeAdminReason(String label, String extra) {
        if (TextUtils.isEmpty(label)) {
            return extra == null ? "" : extra.trim();
        }
        String suffix = extra == null ? "" : extra.trim();
        return TextUtils.isEmpty(suffix) ? label : label + ": " + suffix;
    }

    /**
     * The join button acts as a toggle. A thread the user has joined or created triggers
     * leaveThread; otherwise the user joins, the id is added locally, and the panel and list
     * reload.
     */
    @Override
    public void onJoinRequested(ThreadItem item) {
        if (!sessionStore.hasSessionToken()) {
            showToast(getString(R.string.error_login_required));
            return;
        }
        if (joinedThreadIds.contains(item.id) || createdThreadIds.contains(item.id)) {
            leaveThread(item);
            return;
        }

        setLoading(true, getString(R.string.status_joining_thread));
        executorService.execute(() -> {
            try {
                api.joinThread(sessionStore.getSessionToken(), item);
                runOnUiThread(() -> {
                    joinedThreadIds.add(item.id);
                    setLoading(false, getString(R.string.status_joined_thread));
                    loadUserPanel(false);
                    loadThreads();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    setLoading(false, error.getMessage());
                    showToast(error.getMessage());
                });
            }
        });
    }

    /**
     * The offers, flight and hotel buttons of a row route to the offers dialog or to
     * openExternalUrl, which shows the missing-link toast for an empty organizer link.
     */
    @Override
    public void onOffersRequested(ThreadItem item) {
        showOffersDialog(item);
    }

    @Override
    public void onFlightRequested(ThreadItem item) {
        openExternalUrl(item.organizerFlightUrl);
    }

    @Override
    public void onHotelRequested(ThreadItem item) {
        openExternalUrl(item.organizerHotelUrl);
    }
}
