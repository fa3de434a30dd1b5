/*
 * Shows countries in a searchable RecyclerView, each row with its name, code and a flag looked up
 * by ISO code. countries is the list being displayed, allCountries keeps the list given to the
 * constructor, and resetCountries points countries back at allCountries. The Filter returned by
 * getFilter is the one supplied by the caller. Taps and long presses go to one static
 * ClickListener shared by all instances, which must be set before the first touch.
 */
package com.mileza.halaapp.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileza.halaapp.LinphoneHelper;
import com.mileza.halaapp.R;
import com.mileza.halaapp.SearchCountryWithFlag;
import com.mileza.halaapp.model.Country;

import java.util.List;

public class SearchCountryWithFlagAdapter extends RecyclerView.Adapter<SearchCountryWithFlagAdapter.CustomViewHolder> implements Filterable {


    /**
     * Raw lists whose elements are cast to Country when read. Both start as the same reference, so
     * an edit to one shows in the other until countries is reassigned.
     */
    public List countries;
    public List allCountries;
    private Context context;
    private Filter filter;
    int flagResId;
    private static ClickListener clickListener;

    public SearchCountryWithFlagAdapter(Context context, List objects, SearchCountryWithFlag.CountryFilter filter) {
        this.countries = objects;
        this.context = context;
        this.allCountries = countries;
        this.filter = filter;
    }

    /**
     * Reads from the displayed list, so a position refers to the row as currently shown, not an
     * index into allCountries.
     */
    public String getCountryName(int position) {
        return ((Country) countries.get(position)).name;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_with_flag, parent, false);
        return new CustomViewHolder(view);
    }

    public void resetCountries() {
        countries = allCountries;
    }

    public void setClickListener(ClickListener clickListener) {
        SearchCountryWithFlagAdapter.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        Country country = (Country) countries.get(position);
        // set text on textview
        holder.nameText.setText(country.name);
        holder.codeText.setText(country.code);

        try {

            // Get the identifier of the drawable
            flagResId = context.getResources().getIdentifier("drawable/" + country.isoCode.toLowerCase(), null, context.getPackageName());
            LinphoneHelper.log("TAG", "imageResource:" + flagResId + "..." + country.isoCode);

            // getIdentifier returns 0 when no resource matches. An ISO code such as "FR" is looked
            // up as drawable/fr and falls back to the placeholder if no drawable of that name
            // exists.
            if (flagResId == -1 || flagResId == 0) {
                // Could not find it, show the placeholder flag
                holder.flagImage.setImageResource(R.drawable.unknown_flag);
            } else {
                // Found it! Use it!
                holder.flagImage.setImageDrawable(ContextCompat.getDrawable(context, flagResId));

            }
        } catch (Exception ex) {
            // A null isoCode throws inside the try. The row still shows its name and code, but the
            // flag view keeps whatever the recycled holder last displayed.
            ex.printStackTrace();
            LinphoneHelper.log("EXCE", country.code + " Exception while setting flag @ SearchCountryWithFlagAdapter");
        }
    }

    public interface ClickListener {
        public void onItemClick(int position, View v);

        public void onItemLongClick(int position, View v);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return (countries != null ? countries.size() : 0);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected TextView codeText;
        protected TextView nameText;
        protected ImageView flagImage;

        public CustomViewHolder(View convertView) {
            super(convertView);
            // Both listeners sit on the whole row. The position reported is the adapter position
            // at the moment of the touch, which can be -1 during a pending update.
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);

            codeText = (TextView) convertView.findViewById(R.id.code_text);
            nameText = (TextView) convertView.findViewById(R.id.name_text);
            flagImage = (ImageView) convertView.findViewById(R.id.flagImage);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            // Returning false leaves the long press unconsumed, so the view's usual click handling
            // can still follow when the touch ends.
            return false;
        }
    }
}
