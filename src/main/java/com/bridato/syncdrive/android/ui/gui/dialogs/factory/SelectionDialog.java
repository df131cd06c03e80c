package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapter;
import com.bridato.syncdrive.android.ui.adapters.SelectableStringAdapterFactory;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

/**
 * Single-choice list dialog. Every button press dismisses it, and only the button with id co
 * reports a selection.
 */
public class SelectionDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    @Inject
    SelectableStringAdapterFactory mSelectableStringAdapterFactory;
    protected BaseAdapter adapter;

    @Override
    public void onClick(View view) {
        // With a SelectableStringAdapter, a selection is reported only after a tap, mapped through
        // mapPosition. Otherwise selectedIndex is reported even without a tap.
        if (view.getId() == R.id.co && selectionListener != null) {
            if (adapter != null && adapter instanceof SelectableStringAdapter) {
                if (hasUserSelection) {
                    selectionListener.onItemSelected(((SelectableStringAdapter) adapter).mapPosition(selectedIndex), this);
                }
            } else {
                selectionListener.onItemSelected(selectedIndex, this);
            }
        }
        dismiss();
    }

    /**
     * Basic selection listener.
     */
    public interface OnItemSelectionListener {

        /**
         * Will be called when an item is selected.
         * @param index Index of selected row.
         */
        public void onItemSelected(int index, SelectionDialog selectionDialog);

        /**
         * Will be called when the dialog goes away.
         */
        public void onDismissed();
    }

    DialogButtons buttons;



    // attributes
    protected LayoutInflater layoutInflater;
    protected String title = "";
    protected String[] items = new String[0];
    protected int[] values = new int[0];
    /**
     * -1 means no preselected value.
     */
    protected int selectedValue = -1;
    /**
     * Seeded from selectedValue in setItems, so until a tap it is a value used as an index.
     */
    private int selectedIndex;

    /* indicates is there any explicit user selection */
    private boolean hasUserSelection;

    /* selectionListener */
    protected SelectionDialog.OnItemSelectionListener selectionListener;
    private boolean showSelectionMarks;

    /**
     * The application context must implement Injector, or this cast throws ClassCastException.
     */
    private SelectionDialog(Context context, BaseAdapter baseAdapter) {
        super(context, R.style.g);
        ((Injector)context.getApplicationContext()).inject(this);
        adapter = null;
    }

    public SelectionDialog(Context context) {
        this(context, null);
    }

    /**
     * selectedIndex must be within items. With the -1 seed from setItemsOnly and no tap, this
     * throws ArrayIndexOutOfBoundsException.
     */
    public final String getSelectedItem() {
        return items[selectedIndex];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((Injector)getContext().getApplicationContext()).inject(this);

        // get layoutinflater
        layoutInflater = (LayoutInflater) this.getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // set view
        this.setContentView(R.layout.bD);

        // configure list
        ListView list = (ListView) this.findViewById(R.id.eK);
        // The adapter is built on the first onCreate from items and values, so setItems must come
        // before the dialog is shown.
        if (adapter == null) {
            // values is null after setItemsOnly, which selects the adapter form without values.
            if (values != null) {
                adapter =
                        mSelectableStringAdapterFactory.createAdapter(layoutInflater, this.items,
                                values, (-1 != selectedValue));
                ((SelectableStringAdapter) adapter).setCheckedPosition(selectedValue);
            } else {
                adapter =
                        mSelectableStringAdapterFactory.createAdapter(layoutInflater, this.items,
                                (-1 != selectedValue));
            }
        }
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Without values, selectedValue is taken as a row position. With values, the first row
        // whose value matches is checked, and no match leaves nothing checked.
        if (-1 != selectedValue) {
            if (adapter == null || values == null) {
                list.setItemChecked(selectedValue, true);
            } else {
                int position = 0;
                for (int value : values) {
                    if (value == selectedValue) {
                        list.setItemChecked(position, true);
                        break;
                    }
                    ++position;
                }
            }
        }
        list.setOnItemClickListener(this);

        // onDismissed fires for every dismissal, including right after a selection was reported.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fire the listener.
                if (selectionListener != null) {
                    selectionListener.onDismissed();
                }
            }
        });

        // configure title
        final DialogTitle title = (DialogTitle) this.findViewById(R.id.ct);
        title.setTitle(this.title);

        // init button pane
        buttons = (DialogButtons) this.findViewById(R.id.ac);
        buttons.setPrimaryButtonListener(this);
        buttons.setSecondaryButtonListener(this);

        // adapterPosition overrides the checked row set above, and -1 leaves it alone.
        if((-1 != adapterPosition) && (adapter instanceof SelectableStringAdapter)) {
            ((SelectableStringAdapter)adapter).setRadioMode(showSelectionMarks);
            ((SelectableStringAdapter)adapter).setCheckedPosition(adapterPosition);
        }
    }

    /**
     * Sets the dialogs title.
     * @param title The title as string.
     */
    public final void setTitleText(String title) {
        // null keeps the previous title.
        if (title != null) {
            this.title = title;
        }
    }

    /**
     * Sets the dialogs title.
     * @param resId The resource id.
     */
    @Override
    public void setTitle(int resId) {
        // The title is read only in onCreate, so changes after the dialog is first shown do not
        // reach the view.
        title = getContext().getString(resId);
    }

    /**
     * Sets all relevant attributes for the items list at once.
     * @param items The title strings.
     * @param values The values.
     * @param selectedValue The pre-selected value.
     */
    public final void setItems(String[] items, int[] values, int selectedValue) {
        // Once the adapter exists, new items are not shown, because onCreate only builds it when
        // it is null.
        this.items = items;
        this.selectedValue = selectedValue;
        // Example: setItems(items, {10, 20}, 20) sets selectedIndex to 20, not to row 1.
        this.selectedIndex = selectedValue;
        this.values = values;
    }

    /**
     * Returns the title of the item having the given position/index in the list.
     * @param index The index.
     * @return The title.
     */
    public final String getItem(int index) {
        return items[index];
    }

    /**
     * Sets the items only (without values and pre-selected value).
     * @param items The items string array.
     */
    public final void setItemsOnly(String[] items) {
        setItems(items, null, -1);
    }

    /**
     * Sets the items only (without values and pre-selected value).
     * @param resId The items string array resource id.
     */
    public final void setItemsFromResource(int resId, int unused) {
        String[] items = getContext().getResources().getStringArray(resId);
        setItemsOnly(items);
    }

    /**
     * Sets the items and values from the given resource array.
     * @param resId The array resource id.
     * @param values The values.
     * @param selectedValue The preselected value.
     */
    public final void setItemsFromResourceWithValues(int resId, int[] values, int selectedValue) {
        String[] items = getContext().getResources().getStringArray(resId);
        setItems(items, values, selectedValue);
    }

    public final void setSelectionListener(SelectionDialog.OnItemSelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adView, View view, int position, long l) {
        // position is a list row. SelectableStringAdapter converts it with mapPosition.
        selectedIndex = position;

        // Indicate user response
        hasUserSelection = true;
        if(adapter instanceof SelectableStringAdapter) {
            ((SelectableStringAdapter)adapter).setCheckedPosition(((SelectableStringAdapter)adapter).mapPosition(position));
        }
        // adapter is non-null here because onCreate always sets it before the list accepts clicks.
        adapter.notifyDataSetChanged();
    }

    public final void setShowSelectionMarks(boolean showSelectionMarks) {
        this.showSelectionMarks = showSelectionMarks;
    }

    /* set initial selection */
    private int adapterPosition = -1;
    public final void setAdapterPosition(int position) {
        adapterPosition = position;
    }
}
