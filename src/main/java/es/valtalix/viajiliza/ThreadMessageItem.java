/*
 * Holds one thread message parsed from JSON and formats it as multi-line text. A missing author
 * object or displayName becomes "Usuario".
 */
package es.valtalix.viajiliza;

import org.json.JSONObject;

class ThreadMessageItem {
  final String id;
  final String content;
  final String createdAt;
  final String authorName;

  ThreadMessageItem(String id, String content, String createdAt, String authorName) {
    this.id = id;
    this.content = content;
    this.createdAt = createdAt;
    this.authorName = authorName;
  }

  static ThreadMessageItem fromJson(JSONObject object) {
    JSONObject author = object.optJSONObject("author");
    return new ThreadMessageItem(
      object.optString("id", ""),
      object.optString("content", ""),
      object.optString("createdAt", ""),
      author == null ? "Usuario" : author.optString("displayName", "Usuario")
    );
  }

  String toDisplayText() {
    // A timestamp of 16 or more characters keeps its first 16 with 'T' replaced by a space, giving
    // "yyyy-MM-dd HH:mm". Shorter values are kept as they are, and an empty date leaves out the
    // last line.
    String compactDate = createdAt != null && createdAt.length() >= 16 ? createdAt.substring(0, 16).replace('T', ' ') : createdAt;
    return authorName + "\n" + content + (compactDate == null || compactDate.isEmpty() ? "" : ("\n" + compactDate));
  }
}
