/*
 * Inserts header rows into another adapter's list. setSections sorts the sections by their first
 * wrapped row and stores each under its list position in a SparseArray, so a position is a header
 * exactly when that array has a key there. Every other position maps back to the wrapped adapter
 * by subtracting the headers at or before it. View types are shifted up by one so that 0 stays
 * free for headers. The wrapped adapter's change events reset the valid flag and redraw
 * everything.
 */
package com.mileza.halaapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps an adapter and shows a header row before the first row of each section. Positions given
 * to the wrapped adapter are its own; positions in the RecyclerView count the headers too
 * (sectionedPositionToPosition converts).
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SECTION_TYPE = 0;

    private final Context context;
    private final int sectionResourceId;
    private final int textResourceId;
    private final RecyclerView.Adapter baseAdapter;
    private final SparseArray<Section> sections = new SparseArray<Section>();
    /**
     * This is false while the wrapped adapter is empty; getItemCount then returns 0, which hides
     * the headers too.
     */
    private boolean valid = true;

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;

        // Any change of the wrapped rows redraws the whole list, headers included.
        this.baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // All four events behave alike: header positions are not recomputed, only the
                // empty check and a full redraw are done.
                valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                valid = SimpleSectionedRecyclerViewAdapter.this.baseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        // Undoes the +1 that getItemViewType added to the wrapped view types.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header positions are keys of sections, so the lookup finds the section whose header this
        // is.
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(sections.get(position).title);
        } else {
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use type 0, and wrapped types are shifted up by one so they cannot clash with
        // it.
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        /**
         * @param firstPosition position, in the wrapped adapter, of the section's first row
         */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    /**
     * Replaces the sections. Each header goes before its first row; sections are placed in the
     * order of their first rows.
     */
    public void setSections(Section[] newSections) {
        sections.clear();

        // Sorts the caller's array in place. Equal first positions compare as 0 and keep their
        // given order, because the object sort is stable.
        Arrays.sort(newSections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0; // headers placed so far
        for (Section section : newSections) {
            // Each earlier header pushes this one down a row. For example, first positions 0 and 3
            // give list positions 0 and 4, with rows 0 to 2 at positions 1 to 3 and row 3 at
            // position 5.
            section.sectionedPosition = section.firstPosition + offset;
            sections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * The wrapped adapter's position of the row at this list position; RecyclerView.NO_POSITION
     * for a header.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        // valueAt walks the sections in ascending key order, and each header at or before the
        // position counts -1. With headers at 0 and 4, position 5 passes both and gives 5 - 2 = 3.
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    private boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    @Override
    public int getItemCount() {
        // Each section adds one header row to the wrapped count.
        return (valid ? baseAdapter.getItemCount() + sections.size() : 0);
    }
}
