/*
 * Shows a sorted, searchable list of countries and returns the one the user taps to the activity
 * that started it. onCreate builds a Country for every key in CountryCodes.countryMap and sorts
 * the list by name, using the activity itself as the Comparator. It then gives the list to a
 * SearchCountryWithFlagAdapter together with a CountryFilter. Each edit in the toolbar's search
 * box runs that filter, which either swaps the list the adapter shows or reveals the empty view. A
 * tap sets result code 2 with the row's codes as extras and finishes.
 */
package com.mileza.halaapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.mileza.halaapp.adapter.SearchCountryWithFlagAdapter;
import com.mileza.halaapp.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own raw Comparator so Collections.sort can take this; compare casts both
 * arguments to Country and fails with ClassCastException for anything else.
 */
public class SearchCountryWithFlag extends AppCompatActivity implements Comparator
{
    public RecyclerView recyclerView;
    public TextView emptyView;
    private List countries;
    private SearchCountryWithFlagAdapter adapter;

    @Override
    public int compare(Object object1, Object object2){
        return SearchCountryWithFlag.this.compareCountries((Country) object1, (Country) object2);
    }

    /**
     * String.compareTo orders by UTF-16 code units, so the sort is case-sensitive: every name
     * starting with "Z" sorts before any name starting with "a".
     */
    public int compareCountries(Country country1, Country country2) { return country1.name.compareTo(country2.name); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_activity_search_countryflag);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchCountryWithFlag.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SearchCountryWithFlag.this.finish();
            }
        });

        //Textview visible when search not found
        this.recyclerView = (RecyclerView) this.findViewById(R.id.rlView);
        this.emptyView = (TextView) this.findViewById(R.id.no_result_found);

        // This replaces the listener set above, so the navigation button only finishes and no
        // longer sets the soft input mode first.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SearchCountryWithFlag.this.finish();
            }
        });

        countries = getAllCountries();
        Collections.sort(countries, SearchCountryWithFlag.this);

        EditText editTxt = (EditText) toolbar.findViewById(R.id.editTxtSearch);

        editTxt.addTextChangedListener(new TextWatcher()
        {
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // A deletion reports fewer new characters than replaced ones; a backspace gives
                // before 1 and count 0, and the adapter's resetCountries is then called before the
                // new query is filtered.
                if (count < before)
                {
                    SearchCountryWithFlag.this.adapter.resetCountries();
                }
                // Filter runs performFiltering off the main thread and publishResults back on it.
                // The adapter is only assigned further down in onCreate, so this depends on no
                // text change arriving before then.
                SearchCountryWithFlag.this.adapter.getFilter().filter(charSequence.toString());
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            public void afterTextChanged(Editable editable)
            {
            }
        });

        this.adapter =
                new SearchCountryWithFlagAdapter(this, countries,new CountryFilter());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter.setClickListener(new SearchCountryWithFlagAdapter.ClickListener()
        {
            @Override
            public void onItemClick(int position, View view)
            {
                Intent data = new Intent();
                data.putExtra("position", position);
                // position indexes adapter.countries, the list currently shown, which after a
                // search is the filtered list rather than the activity's full list.
                data.putExtra("ccode", ((Country) SearchCountryWithFlag.this.adapter.countries.get(position)).code);
                data.putExtra("code", ((Country) SearchCountryWithFlag.this.adapter.countries.get(position)).isoCode);
                data.putExtra("origName", ((Country) SearchCountryWithFlag.this.adapter.countries.get(position)).origName);

                Log.e("country", "its country " + SearchCountryWithFlag.this.adapter.getCountryName(position).toUpperCase() + "..." + position);
                Log.e(null, "ccode" + ((Country) SearchCountryWithFlag.this.adapter.countries.get(position)).origName
                        + ((Country) SearchCountryWithFlag.this.adapter.countries.get(position)).code);
                // The caller has to check for result code 2 instead of RESULT_OK to read these
                // extras.
                SearchCountryWithFlag.this.setResult(2, data);
                SearchCountryWithFlag.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                SearchCountryWithFlag.this.finish();
            }

            @Override
            public void onItemLongClick(int position, View view)
            {
            }
        });

        recyclerView.setAdapter(this.adapter);
    }

    /**
     * Order follows the key-set iteration of countryMap, so onCreate sorts the list afterwards.
     */
    public static List getAllCountries() {
        ArrayList countryList = new ArrayList();
        Iterator iterator = CountryCodes.countryMap.keySet().iterator();
        while (iterator.hasNext()) {
            countryList.add(createCountry((String) iterator.next()));
        }
        return countryList;
    }

    // Falls back to the English name when the locale has no display name for the code (it then
    // gives the code itself)
    private static Country createCountry(String countryCode) {
        Pair<String, String> pair = CountryCodes.countryMap.get(countryCode);
        String englishName = pair.first;
        // A Locale with an empty language and this region gives the country's name in the device's
        // default locale.
        String displayCountry = new Locale("", countryCode).getDisplayCountry();
        String displayName = displayCountry;
        if (TextUtils.isEmpty(displayCountry) || displayCountry.equals(countryCode)) {
            displayName = englishName;
        }
        return new Country(countryCode, displayName, pair.second, englishName);
    }

    public class CountryFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                ArrayList filteredItems = new ArrayList();
                // Matching always starts from the activity's full sorted list, not from the list
                // currently shown. Each query therefore stands on its own, and the result keeps
                // the sorted order.
                for (Object item : countries) {
                    Country country = (Country) item;
                    // The match is a case-insensitive prefix test on origName: "ger" keeps any
                    // country whose origName starts with "GER", but not one where it only appears
                    // later in the name.
                    if (country.origName.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        filteredItems.add(country);
                    }
                }
                result.values = filteredItems;
                result.count = filteredItems.size();
            } else {
                // An empty or null query shows the adapter's allCountries list again.
                result.values = adapter.allCountries;
                result.count = adapter.allCountries.size();
            }
            return result;
        }
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // With no matches, adapter.countries is left as it was and only the list is hidden, so
            // no stale row can be tapped while the empty view is showing.
            if (results.count == 0) {
                recyclerView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                Log.e("Search","Failed Search Visible");
            } else {
                Log.e("Array","Search-> updated");
                // Swapping the adapter's list here also changes what the click listener indexes by
                // position.
                adapter.countries = (List) results.values;
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
