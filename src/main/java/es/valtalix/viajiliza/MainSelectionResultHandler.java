package es.valtalix.viajiliza;

import android.widget.TextView;

import java.util.List;

/**
 * Keeps everything captured when the main-country picker of the create-trip form was started. It
 * passes all of it, together with the chosen value and label, to MainActivity.onMainCountrySelected.
 */
public final class MainSelectionResultHandler implements MainActivity.SelectionResultHandler {
    public final MainActivity activity;
    public final TextView firstView;
    public final String firstValue;
    public final List items;
    public final TextView secondView;
    public final String secondValue;
    public final Runnable onSelected;

    public MainSelectionResultHandler(MainActivity activity, TextView firstView, String firstValue,
                                      List items, TextView secondView, String secondValue, Runnable onSelected) {
        this.activity = activity;
        this.firstView = firstView;
        this.firstValue = firstValue;
        this.items = items;
        this.secondView = secondView;
        this.secondValue = secondValue;
        this.onSelected = onSelected;
    }

    // Forwards the chosen value and label to MainActivity.onMainCountrySelected
    @Override
    public final void onItemSelected(String value, String label) {
        // The argument order must match that method's parameters: the captured fields first, then
        // value and label.
        MainActivity.onMainCountrySelected(this.activity, this.firstView, this.firstValue, this.items, this.secondView, this.secondValue, this.onSelected, value, label);
    }
}
