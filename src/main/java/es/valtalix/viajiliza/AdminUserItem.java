/*
 * Holds one user row for an admin list: fromJson builds it from a JSON object, and toDisplayText
 * turns it into three lines of display name, email and status.
 */
package es.valtalix.viajiliza;

import org.json.JSONObject;

class AdminUserItem {
    final String id;
    final String email;
    final String displayName;
    final boolean banned;

    AdminUserItem(String id, String email, String displayName, boolean banned) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.banned = banned;
    }

    static AdminUserItem fromJson(JSONObject object) {
        // A missing, JSON null or empty bannedAt leaves the user active; any other text, such as a
        // timestamp, sets banned to true.
        String bannedAt = object.isNull("bannedAt") ? "" : object.optString("bannedAt", "");
        return new AdminUserItem(
            object.optString("id", ""),
            object.optString("email", ""),
            object.optString("displayName", ""),
            !bannedAt.isEmpty()
        );
    }

    String toDisplayText() {
        return displayName + "\n"
            + email + "\n"
            + (banned ? "Baneado" : "Activo");
    }
}
