/*
 * Lets the user pick one entry from a list passed in the launching Intent, narrowing it with a
 * search box, and returns the choice as an activity result. Labels and values arrive as two
 * parallel lists; applyFilter rebuilds filtered copies of both at the same indices, so a tapped
 * row maps to its value. returnResult sends the value, label and request key back with RESULT_OK;
 * the clear button, shown only when allowed, returns empty strings, and the close button finishes
 * without setting a result.
 */
package es.valtalix.viajiliza;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableSelectionActivity extends AppCompatActivity {
    static final String EXTRA_REQUEST_KEY = "selection_request_key";
    static final String EXTRA_TITLE = "selection_title";
    static final String EXTRA_SEARCH_HINT = "selection_search_hint";
    static final String EXTRA_DISPLAY_ITEMS = "selection_display_items";
    static final String EXTRA_VALUE_ITEMS = "selection_value_items";
    static final String EXTRA_ALLOW_CLEAR = "selection_allow_clear";
    static final String RESULT_REQUEST_KEY = "selection_result_request_key";
    static final String RESULT_SELECTED_VALUE = "selection_result_value";
    static final String RESULT_SELECTED_LABEL = "selection_result_label";

    /**
     * The full lists stay fixed after onCreate; the filtered pair is what the adapter shows and is
     * always filled in step, so a position means the same entry in both.
     */
    private final List<String> displayItems = new ArrayList<>();
    private final List<String> valueItems = new ArrayList<>();
    private final List<String> filteredDisplayItems = new ArrayList<>();
    private final List<String> filteredValueItems = new ArrayList<>();

    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private String requestKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchable_selection);

        TextView titleText = findViewById(R.id.text_selection_title);
        EditText searchInput = findViewById(R.id.input_selection_search);
        Button clearButton = findViewById(R.id.button_selection_clear);
        Button closeButton = findViewById(R.id.button_selection_close);
        ListView optionsList = findViewById(R.id.list_selection_options);
        emptyView = findViewById(R.id.text_selection_empty);

        Intent intent = getIntent();
        // Returned unchanged in the result under RESULT_REQUEST_KEY.
        requestKey = intent.getStringExtra(EXTRA_REQUEST_KEY);
        titleText.setText(intent.getStringExtra(EXTRA_TITLE));
        searchInput.setHint(intent.getStringExtra(EXTRA_SEARCH_HINT));

        List<String> receivedDisplayItems = intent.getStringArrayListExtra(EXTRA_DISPLAY_ITEMS);
        List<String> receivedValueItems = intent.getStringArrayListExtra(EXTRA_VALUE_ITEMS);

        if (receivedDisplayItems != null) {
            displayItems.addAll(receivedDisplayItems);
        }
        // Without a matching value list, the labels double as values
        if (receivedValueItems != null && receivedValueItems.size() == displayItems.size()) {
            valueItems.addAll(receivedValueItems);
        } else {
            valueItems.addAll(displayItems);
        }

        // The adapter is bound to filteredDisplayItems itself, so applyFilter only refills that
        // list and calls notifyDataSetChanged.
        adapter = new ArrayAdapter<>(this, R.layout.item_selection_option, filteredDisplayItems);
        optionsList.setAdapter(adapter);
        // Position indexes the filtered lists, not the full ones, so it stays correct while a
        // search is active.
        optionsList.setOnItemClickListener((parent, item, position, id) ->
            returnResult(filteredValueItems.get(position), filteredDisplayItems.get(position)));

        closeButton.setOnClickListener(v -> finish());

        boolean allowClear = intent.getBooleanExtra(EXTRA_ALLOW_CLEAR, false);
        clearButton.setVisibility(allowClear ? View.VISIBLE : View.GONE);
        // Returns an empty value and label with RESULT_OK.
        clearButton.setOnClickListener(v -> returnResult("", ""));

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the whole list again on every change, not just the previous matches, so
                // deleting characters brings entries back.
                applyFilter(s == null ? "" : s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Fills the list once at start; without this it would stay empty until the user typed.
        applyFilter("");
    }

    private void applyFilter(String query) {
        String normalizedQuery = normalize(query);
        filteredDisplayItems.clear();
        filteredValueItems.clear();

        for (int index = 0; index < displayItems.size(); index++) {
            String label = displayItems.get(index);
            // Example: the query "Mal" normalizes to "mal" and matches "Málaga", whose normalized
            // form is "malaga".
            if (normalizedQuery.isEmpty() || normalize(label).contains(normalizedQuery)) {
                filteredDisplayItems.add(label);
                filteredValueItems.add(valueItems.get(index));
            }
        }

        adapter.notifyDataSetChanged();
        emptyView.setVisibility(filteredDisplayItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void returnResult(String value, String label) {
        Intent result = new Intent();
        result.putExtra(RESULT_REQUEST_KEY, requestKey);
        result.putExtra(RESULT_SELECTED_VALUE, value);
        result.putExtra(RESULT_SELECTED_LABEL, label);
        setResult(RESULT_OK, result);
        finish();
    }

    // Case- and accent-insensitive form used for matching
    private String normalize(String value) {
        // Trimming means a query of only spaces counts as empty and shows every item.
        String safeValue = value == null ? "" : value.trim();
        return Normalizer.normalize(safeValue, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT);
    }
}
