/*
 * Holds one trip thread parsed from a JSON object, with helpers that turn its fields into text for
 * list rows. fromJson fills absent keys with defaults and flattens the nested createdBy object
 * into two plain strings. The label methods then combine those fields into display text.
 */
package es.valtalix.viajiliza;

import org.json.JSONObject;

class ThreadItem {
  final String id;
  final String title;
  final String country;
  final String city;
  final String summary;
  final String routePlan;
  final String startDate;
  final String endDate;
  final int minGroupSize;
  final int maxGroupSize;
  final int participantCount;
  final String status;
  final String travelCoordination;
  final String organizerFlightUrl;
  final String organizerHotelUrl;
  final String createdById;
  final String createdByDisplayName;

  ThreadItem(
    String id,
    String title,
    String country,
    String city,
    String summary,
    String routePlan,
    String startDate,
    String endDate,
    int minGroupSize,
    int maxGroupSize,
    int participantCount,
    String status,
    String travelCoordination,
    String organizerFlightUrl,
    String organizerHotelUrl,
    String createdById,
    String createdByDisplayName
  ) {
    this.id = id;
    this.title = title;
    this.country = country;
    this.city = city;
    this.summary = summary;
    this.routePlan = routePlan;
    this.startDate = startDate;
    this.endDate = endDate;
    this.minGroupSize = minGroupSize;
    this.maxGroupSize = maxGroupSize;
    this.participantCount = participantCount;
    this.status = status;
    this.travelCoordination = travelCoordination;
    this.organizerFlightUrl = organizerFlightUrl;
    this.organizerHotelUrl = organizerHotelUrl;
    this.createdById = createdById;
    this.createdByDisplayName = createdByDisplayName;
  }

  /**
   * optString without a fallback gives an empty string for absent keys. Group sizes default to 2,
   * participant count to 1, status to "open" and coordination to "none". A missing or non-object
   * createdBy leaves the creator id and name empty.
   */
  static ThreadItem fromJson(JSONObject object) {
    JSONObject createdBy = object.optJSONObject("createdBy");
    return new ThreadItem(
      object.optString("id"),
      object.optString("title"),
      object.optString("country"),
      object.optString("city"),
      object.optString("summary"),
      object.optString("routePlan"),
      object.optString("startDate"),
      object.optString("endDate"),
      object.optInt("minGroupSize", 2),
      object.optInt("maxGroupSize", 2),
      object.optInt("participantCount", 1),
      object.optString("status", "open"),
      object.optString("travelCoordination", "none"),
      object.optString("organizerFlightUrl", ""),
      object.optString("organizerHotelUrl", ""),
      createdBy == null ? "" : createdBy.optString("id", ""),
      createdBy == null ? "" : createdBy.optString("displayName", "")
    );
  }

  /**
   * With no city it returns the country alone, for example "Peru". Otherwise it returns "Cusco,
   * Peru".
   */
  String locationLabel() {
    if (city == null || city.isEmpty()) {
      return country;
    }
    return city + ", " + country;
  }

  String dateRangeLabel() {
    return compactDate(startDate) + " - " + compactDate(endDate);
  }

  String participantLabel() {
    // For example, 3 participants with a maximum of 6 gives "3/6 personas".
    return participantCount + "/" + maxGroupSize + " personas";
  }

  /**
   * Keeps the first ten characters, so an ISO timestamp is cut to its yyyy-MM-dd part. Null or
   * shorter values come back unchanged.
   */
  private String compactDate(String value) {
    if (value == null || value.length() < 10) {
      return value;
    }
    return value.substring(0, 10);
  }
}
