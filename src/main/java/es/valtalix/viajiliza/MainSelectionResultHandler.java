package es.valtalix.viajiliza;

import android.widget.TextView;

import java.util.List;

/**
 * Keeps everything captured when the main-country picker of the create-trip form was started. It
 * passes all of it, together with the chosen value and label, to MainActivity.onMainCountrySelected.
 */
public final class MainSelectionResultHandler implements MainActivity.SelectionResultHandler {
    public final MainActivity activity;
    public final TextView countryInput;
    public final String countryHint;
    public final List<String> destinationAirportOptions;
    public final TextView airportInput;
    public final String airportHint;
    public final Runnable syncSharing;

    public MainSelectionResultHandler(MainActivity activity, TextView countryInput, String countryHint,
                                      List<String> destinationAirportOptions, TextView airportInput, String airportHint, Runnable syncSharing) {
        this.activity = activity;
        this.countryInput = countryInput;
        this.countryHint = countryHint;
        this.destinationAirportOptions = destinationAirportOptions;
        this.airportInput = airportInput;
        this.airportHint = airportHint;
        this.syncSharing = syncSharing;
    }

    // Forwards the chosen value and label to MainActivity.onMainCountrySelected
    @Override
    public final void onItemSelected(String value, String label) {
        // The argument order must match that method's parameters: the captured fields first, then
        // value and label.
        MainActivity.onMainCountrySelected(this.activity, this.countryInput, this.countryHint, this.destinationAirportOptions, this.airportInput, this.airportHint, this.syncSharing, value, label);
    }
}
