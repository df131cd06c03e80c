/*
 * Wraps another RecyclerView adapter and inserts a header row before the first item of each year
 * label. onSectionsChanged reads the labels from the wrapped DescriptionItemAdapter page by page,
 * turns page-relative positions into list positions, keeps the first section per title, sorts them
 * and gives each header a display row. Every other method maps between display rows and wrapped
 * positions through sectionsByPosition. A data observer on the wrapped adapter refreshes the whole
 * list on any change. After detach the wrapped adapter is null, so detach must be the last call.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TimelineSectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionListener
{
    private final Context context;
    /**
     * Starts true so the count is correct before the first change event; when the wrapped adapter
     * is empty, getItemCount reports 0 and headers are hidden too.
     */
    private boolean hasItems = true;
    private RecyclerView.Adapter wrappedAdapter;
    private int layoutResId;
    private int sectionTextViewId;

    /**
     * Keyed by each header's display row; SparseArray keeps its keys sorted, which
     * getWrappedPosition relies on to stop early.
     */
    protected SparseArray<Section> sectionsByPosition = new SparseArray<>();

    /**
     * Sections in the order they were found, used only while onSectionsChanged dedupes and sorts
     * them.
     */
    protected List<Section> sections = new ArrayList<>();

    public TimelineSectionedAdapter(Context context, int layoutResId, int sectionTextViewId, RecyclerView.Adapter wrapperAdapter) {
        this.layoutResId = layoutResId;
        this.sectionTextViewId = sectionTextViewId;
        this.wrappedAdapter = wrapperAdapter;
        this.context = context;
        // Every change only recomputes hasItems and refreshes the whole list, because inserted
        // headers shift display rows and the given ranges refer to wrapped positions.
        this.wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = TimelineSectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = TimelineSectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = TimelineSectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = TimelineSectionedAdapter.this.wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public final void onSectionsChanged() {
        sections.clear();
        sectionsByPosition.clear();
        // Throws ClassCastException unless the wrapped adapter is a DescriptionItemAdapter.
        final DescriptionItemAdapter descriptionItemAdapter = (DescriptionItemAdapter) wrappedAdapter;
        // Pages 0 through the current page are read, both ends inclusive.
        for (int page = 0; page <= descriptionItemAdapter.pagingMechanism.getCurrentPageNumber(); page++) {
            Map<Integer, String> yearLabels = descriptionItemAdapter.getYearLabels(page);
            for (Map.Entry<Integer, String> entry : yearLabels.entrySet()) {
                int position = entry.getKey();
                // A page-relative position becomes a list position, e.g. page 2, page size 20,
                // position 3 gives 43.
                int adjustedPosition = page * descriptionItemAdapter.pagingMechanism.getPageSize() + position;
                CharSequence title = entry.getValue();
                boolean found = false;
                // Only the first entry with a given title makes a section; a later page repeating
                // that year label adds nothing.
                for (Section section : sections) {
                    if (section.title.equals(title)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    final Section section = new Section(adjustedPosition, title);
                    sections.add(section);
                }
            }
        }
        Section[] dummy = new Section[sections.size()];
        Section[] sectionsArray = sections.toArray(dummy);
        sectionsByPosition.clear();
        // Sorting by itemPosition ascending puts headers in list order before display rows are
        // assigned.
        Arrays.sort(sectionsArray, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                TimelineSectionedAdapter.Section firstSection = (TimelineSectionedAdapter.Section) first;
                TimelineSectionedAdapter.Section secondSection = (TimelineSectionedAdapter.Section) second;
                if (firstSection.itemPosition == secondSection.itemPosition) {
                    return 0;
                }
                return firstSection.itemPosition < secondSection.itemPosition ? -1 : 1;
            }
        });
        // offset counts the headers already placed, e.g. item positions 0, 5 and 12 give display
        // rows 0, 6 and 14. Rows strictly increase, which suits SparseArray.append.
        int offset = 0;
        for (Section section : sectionsArray) {
            section.position = section.itemPosition + offset;
            sectionsByPosition.append(section.position, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is reserved for headers; other types are wrapped types shifted up by one in
        // getItemViewType and shifted back here, so the wrapped adapter must not use -1 as a type.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new SectionViewHolder(view, sectionTextViewId);
        } else {
            holder = wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionPosition(position)) {
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            sectionViewHolder.titleView.setText(sectionsByPosition.get(position).title);
        }
        else {
            wrappedAdapter.onBindViewHolder(holder, getWrappedPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionPosition(position)) {
            return 0;
        } else {
            return wrappedAdapter.getItemViewType(getWrappedPosition(position)) + 1;
        }
    }

    /**
     * Translates a position in the adapters view elements to a position in the internal entry list.
     * @param position the position to be translated
     * @return -1 if position is a section header
     */
    public final int getWrappedPosition(int position) {
        // Subtracts one for each header at or before the row. With headers at 0, 6 and 14, row 10
        // passes 0 and 6, stops at 14 and maps to item 8.
        if (isSectionPosition(position)) {
            return -1;
        } else {
            int offset = 0;
            for (int i = 0; i < sectionsByPosition.size(); i++) {
                if (sectionsByPosition.valueAt(i).position > position) {
                    break;
                }
                offset--;
            }
            return position + offset;
        }
    }

    public final boolean isSectionPosition(int position) {
        return sectionsByPosition.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by header index, e.g. the second header
        // gets Integer.MAX_VALUE - 1, so headers keep distinct ids.
        return isSectionPosition(position)? Integer.MAX_VALUE - sectionsByPosition.indexOfKey(position) : wrappedAdapter.getItemId(getWrappedPosition(position));
    }

    @Override
    public int getItemCount() {
        // Each header adds one row to the wrapped count.
        return hasItems ? wrappedAdapter.getItemCount() + sectionsByPosition.size() : 0;
    }

    public final void detach() {
        sections.clear();
        sectionsByPosition.clear();
        wrappedAdapter = null;
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public SectionViewHolder(View itemView, int sectionTextViewId) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(sectionTextViewId);
        }
    }

    /**
     * itemPosition is the wrapped-list index the header precedes; position is its display row, set
     * only in onSectionsChanged.
     */
    public static class Section {
        CharSequence title;
        int position;
        int itemPosition;
        public Section(int itemPosition, CharSequence title) {
            this.itemPosition = itemPosition;
            this.title = title;
        }
    }
}
