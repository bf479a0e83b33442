/*
 * Holds one recommendation that fromJson reads from a JSON object and that toDisplayText formats
 * as a short multi-line card for a text view.
 */
package es.valtalix.viajiliza;

import org.json.JSONObject;

class RecommendationItem {
    final String id;
    final String kind;
    final String title;
    final String provider;
    final String description;
    final String reason;
    final String bookingUrl;
    final int helpfulCount;
    final boolean viewerHasVoted;
    final String authorName;

    RecommendationItem(String id, String kind, String title, String provider, String description,
                       String reason, String bookingUrl, int helpfulCount, boolean viewerHasVoted,
                       String authorName) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.provider = provider;
        this.description = description;
        this.reason = reason;
        this.bookingUrl = bookingUrl;
        this.helpfulCount = helpfulCount;
        this.viewerHasVoted = viewerHasVoted;
        this.authorName = authorName;
    }

    static RecommendationItem fromJson(JSONObject object) {
        // Missing fields fall back to defaults: kind "flight", count 0, not voted, and "Usuario"
        // when the author object or its displayName is absent; the reason comes from the
        // recommendationReason key.
        JSONObject author = object.optJSONObject("author");
        return new RecommendationItem(
            object.optString("id", ""),
            object.optString("kind", "flight"),
            object.optString("title", ""),
            object.optString("provider", ""),
            object.optString("description", ""),
            object.optString("recommendationReason", ""),
            object.optString("bookingUrl", ""),
            object.optInt("helpfulCount", 0),
            object.optBoolean("viewerHasVoted", false),
            author != null ? author.optString("displayName", "Usuario") : "Usuario"
        );
    }

    String toDisplayText() {
        String votedLabel = viewerHasVoted ? "Ya apoyada" : "Sin votar";
        String reasonLabel = (reason == null || reason.isEmpty()) ? "" : "\nMotivo: " + reason;
        String descriptionLabel = (description == null || description.isEmpty()) ? "" : "\n" + description;
        // Example: title A, provider B, author Ana, helpfulCount 1, not voted, empty reason and
        // description give "A · B\nAna · 1 util · Sin votar"; a count of 2 reads "2 utiles", and
        // the reason and description each add a line only when non-empty.
        return title + " · " + provider
            + "\n" + authorName + " · " + helpfulCount + " util" + (helpfulCount == 1 ? "" : "es")
            + " · " + votedLabel
            + reasonLabel
            + descriptionLabel;
    }
}
