/*
 * Lists countries with their phone codes, sticky first-letter headers and a fast-scroll section
 * index. The constructor expects a list in which countries sharing a first letter are adjacent; it
 * records where each letter starts in that full list and keeps a copy as the filter source. The
 * filter replaces the shown list with countries that have a word starting with the query, while
 * section labels and starts stay tied to the full list. sectionOf maps each shown row back to its
 * full-list index to find its section. Row clicks reach itemClickListener with the row view, whose
 * tag is its CountryViewHolder.
 */
package com.cysavik.ui.adapter.country;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Country;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BaseRecyclerAdapter;

import java.util.ArrayList;

public final class CountryAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> implements View.OnClickListener, Filterable, SectionIndexer, StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    public OnItemClickListener<View> itemClickListener;
    /**
     * Unfiltered copy made in the constructor; the filter reads only this list, and sectionOf
     * looks rows up in it.
     */
    private final ArrayList<Country> allCountries;
    private final Context context;
    /**
     * First letter of each section, in the same order as sectionStarts.
     */
    private final Character[] sectionLabels;
    /**
     * Full-list index where each first letter begins; the first entry is 0.
     */
    private final int[] sectionStarts;
    /**
     * Rows shown now; this starts as the caller's list and is replaced by each filter result.
     */
    private ArrayList<Country> countries;

    /**
     * Needs a non-empty list whose names are non-empty, since it reads the first character of the
     * first name; Albania, Algeria, Belgium, Brazil, Chile give starts [0, 2, 4] and labels A, B,
     * C, and a letter that reappears later opens another section.
     */
    public CountryAdapter(Context pContext, ArrayList<Country> countries) {
        context = pContext;
        this.countries = countries;

        ArrayList<Integer> array = new ArrayList<>();
        char lchar = this.countries.get(0).getName().charAt(0);
        array.add(0);
        for (int i = 1; i < this.countries.size(); i++) {
            if (this.countries.get(i).getName().charAt(0) != lchar) {
                lchar = this.countries.get(i).getName().charAt(0);
                array.add(i);
            }
        }
        int[] res = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            res[i] = array.get(i);
        }
        sectionStarts = res;
        sectionLabels = buildSectionLabels();
        allCountries = new ArrayList<>();
        allCountries.addAll(countries);
    }

    private Character[] buildSectionLabels() {
        Character[] labels = new Character[sectionStarts.length];
        for (int i = 0; i < sectionStarts.length; i++) {
            labels[i] = countries.get(sectionStarts[i]).getName().charAt(0);
        }
        return labels;
    }

    @Override
    public final int getItemCount() {
        return countries.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View contactView = LayoutInflater.from(context).inflate(R.layout.item_country_layout, parent, false);
        CountryViewHolder result = new CountryViewHolder(contactView);
        result.clickListener = this;
        return result;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CountryViewHolder countryViewHolder = (CountryViewHolder) holder;
        Country country = countries.get(position);
        countryViewHolder.nameView.setText(country.getName());
        countryViewHolder.codeView.setText("+" + country.getPhone_code());
        // The holder is stored as the tag so the click handler can read the bound country from the
        // view it receives.
        countryViewHolder.itemView.setTag(countryViewHolder);
        countryViewHolder.itemView.setOnClickListener(countryViewHolder.clickListener);
        countryViewHolder.country = country;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_country_header, parent, false);
        return new SectionHeaderViewHolder(view);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
        // The header shows the row's first character in uppercase.
        CharSequence headerText = countries.get(position).getName().subSequence(0, 1).toString().toUpperCase();
        sectionHeaderViewHolder.headerView.setText(headerText.toString());
    }

    // Header id is the first letter of the country name
    @Override
    public final long getHeaderId(int position) {
        // The char code is case-sensitive ('A' is 65, 'a' is 97), so only rows with exactly the
        // same first character share a header, even though both show in uppercase.
        return countries.get(position).getName().subSequence(0, 1).charAt(0);
    }

    /**
     * Clamps the section index into range, then returns the first shown row whose section is at or
     * after it, so a letter with no shown rows jumps to the next letter present; with shown rows
     * [Belgium, Chile] and starts [0, 2, 4], sections 0 and 1 give 0 and section 2 gives 1, and if
     * no row qualifies the result is the last row, or 0 when nothing is shown.
     */
    @Override
    public final int getPositionForSection(int sectionIndex) {
        if (sectionStarts.length == 0) return 0;

        int index = sectionIndex;
        if (index >= sectionStarts.length) {
            index = sectionStarts.length - 1;
        } else if (index < 0) {
            index = 0;
        }
        for (int i = 0; i < countries.size(); i++) {
            if (sectionOf(i) >= index) {
                return i;
            }
        }
        return Math.max(countries.size() - 1, 0);
    }

    /**
     * Finds the row in the full list with equals and returns the last section that starts at or
     * before it; Brazil at full index 3 with starts [0, 2, 4] is section 1, and a row missing from
     * the full list (index -1) counts as section 0.
     */
    private int sectionOf(int position) {
        int fullPosition = allCountries.indexOf(countries.get(position));
        int section = 0;
        while (section + 1 < sectionStarts.length && sectionStarts[section + 1] <= fullPosition) {
            section++;
        }
        return section;
    }

    @Override
    public final int getSectionForPosition(int position) {
        // A negative position has no section; a position past the end maps to the last section.
        if (position < 0) {
            return -1;
        }
        if (position >= countries.size()) {
            return sectionStarts.length - 1;
        }
        return sectionOf(position);
    }

    @Override
    public final Object[] getSections() {
        // The labels come from the full list, so filtering does not change the index letters.
        return sectionLabels;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change whenever the filter shortens the list.
        return position;
    }

    @Override
    public final Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A missing result shows an empty list instead of keeping the previous rows.
                if (results != null && results.values != null) {
                    countries = (ArrayList<Country>) results.values;
                } else {
                    countries = new ArrayList<>();
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                ArrayList<Country> values = new ArrayList<>();
                final String patern = constraint.toString().toLowerCase();
                for (int i = 0; i < allCountries.size(); i++) {
                    if (AppUtils.containsWordStartingWith(allCountries.get(i).getName().toLowerCase(), patern)) {
                        values.add(allCountries.get(i));
                    }
                }
                result.count = values.size();
                result.values = values;
                return result;
            }
        };
    }

    @Override
    public final void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(v);
        }
    }

    /**
     * Holds the country bound to the row and the listener that onBindViewHolder attaches to
     * itemView.
     */
    public final class CountryViewHolder extends RecyclerView.ViewHolder {
        public final TextView codeView;
        public final TextView nameView;
        final View itemView;
        public Country country;
        View.OnClickListener clickListener;

        public CountryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.nameView = itemView.findViewById(R.id.name);
            codeView = itemView.findViewById(R.id.code);
            AppFonts.InstanceHolder.getInstance().applyLightTypeface(nameView);
            AppFonts.InstanceHolder.getInstance().applyMediumTypeface(codeView);
        }
    }

    final class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView headerView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            this.headerView = itemView.findViewById(R.id.header_text);
            AppFonts.InstanceHolder.getInstance().applyMediumTypeface(headerView);
        }
    }
}
