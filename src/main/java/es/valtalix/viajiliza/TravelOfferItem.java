/*
 * Holds one travel offer parsed from JSON, using "Oferta", "Proveedor" and an empty booking URL
 * when those keys are absent.
 */
package es.valtalix.viajiliza;

import org.json.JSONObject;

class TravelOfferItem {
  final String title;
  final String provider;
  final String bookingUrl;

  TravelOfferItem(String title, String provider, String bookingUrl) {
    this.title = title;
    this.provider = provider;
    this.bookingUrl = bookingUrl;
  }

  static TravelOfferItem fromJson(JSONObject object) {
    return new TravelOfferItem(
      object.optString("title", "Oferta"),
      object.optString("provider", "Proveedor"),
      object.optString("bookingUrl", "")
    );
  }
}
