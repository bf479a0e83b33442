/*
 * Keeps the signed-in session (token, display name, e-mail, role) and a language choice in one
 * private SharedPreferences file and answers questions about them. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background. clear() removes only
 * the four session keys, so the language choice survives a sign-out. Reads return a default when a
 * key is absent: an empty string, or "user" for the role.
 */
package es.valtalix.viajiliza;

import android.content.Context;
import android.content.SharedPreferences;

class SessionStore {
  private static final String PREFS = "viajiliza_android";
  private static final String KEY_TOKEN = "session_token";
  private static final String KEY_DISPLAY_NAME = "display_name";
  private static final String KEY_EMAIL = "email";
  private static final String KEY_ROLE = "role";
  private static final String KEY_LANGUAGE = "language";
  private static final String OWNER_ADMIN_EMAIL = "owner@viajiliza.example";

  private final SharedPreferences prefs;

  SessionStore(Context context) {
    this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  void saveSession(String token, String displayName, String email, String role) {
    prefs.edit()
      .putString(KEY_TOKEN, token)
      .putString(KEY_DISPLAY_NAME, displayName)
      .putString(KEY_EMAIL, email)
      .putString(KEY_ROLE, role)
      .apply();
  }

  void clear() {
    prefs.edit()
      .remove(KEY_TOKEN)
      .remove(KEY_DISPLAY_NAME)
      .remove(KEY_EMAIL)
      .remove(KEY_ROLE)
      .apply();
  }

  boolean hasSessionToken() {
    String token = getSessionToken();
    // The null check covers a null value. An absent key returns the empty default, which also
    // counts as no session.
    return token != null && !token.isEmpty();
  }

  String getSessionToken() {
    return prefs.getString(KEY_TOKEN, "");
  }

  String getDisplayName() {
    return prefs.getString(KEY_DISPLAY_NAME, "");
  }

  String getEmail() {
    return prefs.getString(KEY_EMAIL, "");
  }

  String getRole() {
    return prefs.getString(KEY_ROLE, "user");
  }

  // Admin requires both the admin role and the owner account's e-mail.
  boolean isAdmin() {
    // The role comparison ignores case. The saved e-mail is trimmed and lower-cased first, so
    // stray spaces or capitals in it don't block a match.
    return "admin".equalsIgnoreCase(getRole())
      && OWNER_ADMIN_EMAIL.equalsIgnoreCase(normalizeEmail(getEmail()));
  }

  private static String normalizeEmail(String value) {
    if (value == null) return "";
    return value.trim().toLowerCase();
  }

  void saveLanguage(String languageCode) {
    prefs.edit().putString(KEY_LANGUAGE, languageCode).apply();
  }

  String getLanguageCode() {
    return prefs.getString(KEY_LANGUAGE, "");
  }

  boolean hasLanguagePreference() {
    String value = getLanguageCode();
    // Trimming means a code made only of spaces counts as no preference.
    return value != null && !value.trim().isEmpty();
  }
}
