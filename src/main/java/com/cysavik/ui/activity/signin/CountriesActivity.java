/*
 * Shows a searchable, sorted list of countries from the local database and returns the chosen one
 * to the caller. onCreate wires the search bar, loads every Country row, replaces each name with
 * its capitalized local name, sorts by that name, and hands the list to a CountryAdapter that also
 * supplies sticky headers. Typing in the search field filters the adapter and shows or hides the
 * clear button. Picking a row sets RESULT_OK with name, code and iso_code extras and finishes.
 */
package com.cysavik.ui.activity.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Country;
import com.cysavik.db.DbMigrationHelper;
import com.cysavik.ui.adapter.country.CountryAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountriesActivity extends Activity {
    private ViewGroup searchBar;
    private CustomImageView searchButton;
    private CustomImageView clearButton;
    private HelveticaEditText searchField;
    private CountryAdapter adapter;
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_countries);
        clearButton = (CustomImageView) findViewById(R.id.search_delete_button);
        // The clear button stays hidden until the field has text; afterTextChanged keeps it in
        // step with every edit.
        AppUtils.setEnabledWithHide(clearButton, false);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which refilters the adapter with an
                // empty query.
                searchField.getEditableText().clear();
                AppUtils.setEnabledWithHide(clearButton, false);
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountriesActivity.this.finish();
            }
        });
        ((CustomImageView) findViewById(R.id.search_button_back)).setOnClickListener(this::onSearchBackClicked);
        searchField = (HelveticaEditText) findViewById(R.id.search_edit_text);
        searchField.setHint(getString(R.string.hint_search_value));
        // Each edit passes the whole current text to the adapter's filter. The null check covers
        // edits made before the adapter is assigned later in onCreate.
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence cs, final int start, final int before, final int count) {
                if (adapter != null)
                    adapter.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppUtils.setEnabledWithHide(clearButton, searchField.getEditableText().length() > 0);
            }
        };
        searchField.addTextChangedListener(searchWatcher);
        searchBar = (ViewGroup) findViewById(R.id.search_bar);
        searchButton = (CustomImageView) findViewById(R.id.search_button);
        // The search button is only wired when the layout contains it.
        if (searchButton != null) {
            searchButton.setOnClickListener(this::onSearchClicked);
        }

        // Copies every Country row into a mutable list. Names are overwritten with capitalized
        // local names before sorting, so the sort order matches what is displayed.
        ArrayList<Country> countries = new ArrayList(DbMigrationHelper.getDaoSession().getCountryDao().loadAll());
        for (Country c : countries) {
            c.setName(AppUtils.capitalize(c.getLocalName()));
        }
        // Plain String.compareTo is case-sensitive and ignores locale. For example, a name
        // starting with "Ä" (U+00C4) sorts after one starting with "Z".
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        adapter = new CountryAdapter(this, countries);
        adapter.itemClickListener = this::onCountrySelected;
        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        list.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        list.setHasFixedSize(true);
    }

    /**
     * Collapses the search bar and clears the text, which resets the filter through the watcher.
     * The keyboard is hidden 300 ms later, posted on searchButton.
     */
    private void onSearchBackClicked(View view) {
        AppUtils.hideWithReveal(searchBar, searchButton);
        searchField.setText("");
        searchButton.postDelayed(this::hideKeyboard, 300);
    }

    private void hideKeyboard() {
        AppUtils.hideKeyboard(this, searchField);
    }

    /**
     * Reveals the search bar, then requests the keyboard 300 ms later.
     */
    private void onSearchClicked(View view) {
        AppUtils.showWithReveal(searchBar, searchButton);
        searchButton.postDelayed(this::showKeyboard, 300);
    }

    /**
     * The row's tag must hold its CountryViewHolder. The name and code are read from the displayed
     * text views, while iso_code comes from the Country itself. The keyboard is hidden only while
     * the field is attached to a window.
     */
    private void onCountrySelected(View v) {
        CountryAdapter.CountryViewHolder vh = (CountryAdapter.CountryViewHolder) v.getTag();
        Intent intent = new Intent();
        intent.putExtra("name", vh.nameView.getText().toString());
        intent.putExtra("code", vh.codeView.getText().toString());
        intent.putExtra("iso_code", vh.country.getCode());
        setResult(RESULT_OK, intent);
        if (searchField.getWindowToken() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
        CountriesActivity.this.finish();
    }

    /**
     * Focus is requested first so the soft input has a focused target. The window is then switched
     * to resize around the keyboard.
     */
    public void showKeyboard() {
        searchField.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onDestroy() {
        // Removes the watcher set in onCreate before the activity is torn down.
        searchField.removeTextChangedListener(searchWatcher);
        super.onDestroy();
    }
}
