/*
 * Shows a fixed array of strings as checkable text rows, optionally with a radio button, and marks
 * the row that matches checkedPosition. With a position mapping, the check state compares
 * checkedPosition with the value mapPosition returns. In radio mode the button is compared with
 * the raw position, and because that step runs last it decides the button's state.
 * setCheckedPosition and setRadioMode only store values, which take effect when rows are next
 * bound.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RadioButton;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.FontUtil;
import com.minonia.android.util.Log;

@AutoFactory
public class SelectableStringAdapter extends AbstractBaseAdapter {

    private boolean radioMode;

    /**
     * Starts at -1, which matches no raw row position.
     */
    private int checkedPosition = -1;

    /**
     * Optional lookup from row position to the value compared with checkedPosition.
     */
    private int[] positionMapping;

    protected String[] items;

    protected final boolean showCheckMark;

    protected final LayoutInflater inflater;

    private final FontUtil fontUtil;

    public SelectableStringAdapter(@Provided Context context,
                                   @Provided Log log,
                                   @Provided ApiConfigManager gui,
                                   @Provided FontUtil fontUtil,
                                   LayoutInflater layoutInflater,
                                   String[] arr,
                                   int[] mapping,
                                   boolean checkMark) {
        super(context, log);
        positionMapping = mapping;
        items = arr;
        // A null array becomes an empty array, and the mapping is replaced by an empty one as
        // well, even if a mapping was passed.
        if (items == null) {
            items = new String[0];
            positionMapping = new int[0];
        }
        this.fontUtil = fontUtil;
        inflater = layoutInflater;
        showCheckMark = checkMark;
    }

    public SelectableStringAdapter(@Provided Context context,
                                   @Provided Log log,
                                   @Provided ApiConfigManager configManager,
                                   @Provided FontUtil fontUtil,
                                   LayoutInflater layoutInflater,
                                   String[] arr,
                                   boolean checkMark) {
        // Delegates with a null mapping, so check state is then set only in radio mode.
        this(context, log, configManager, fontUtil, layoutInflater, arr, null, checkMark);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public final int mapPosition(int position) {
        // Positions past the mapping's length, and all positions when there is no mapping, come
        // back unchanged. Example: mapping {3, 0, 1} maps 0 to 3, while 5 stays 5.
        if (positionMapping != null && positionMapping.length > position) {
            position = positionMapping[position];
        } else {
            log.verboseFormat("SelectableStringAdapter", "be careful, no mapping, just return position");
        }
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // A tagged recycled view is reused as is, an untagged one is reused with a new holder, and
        // with no view a row is inflated.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            if (convertView == null) {
                view = inflater.inflate(R.layout.bC, null);
            } else {
                view = convertView;
            }

            holder = new ViewHolder(view);
            final CheckedTextView textMark = (CheckedTextView) view.findViewById(R.id.jI);
            // Without check marks the drawable is removed, leaving only the text.
            if (!showCheckMark) {
                textMark.setCheckMarkDrawable(null);
            }
            holder.setSelectionView(textMark);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();
        final RadioButton button = (RadioButton) view.findViewById(R.id.gN);

        if (null != holder) {
            CheckedTextView checkedTextView = null;
            if (null != holder.getSelectionView() && holder.getSelectionView() instanceof CheckedTextView) {
                final TypedValue textSize = new TypedValue();
                // Reads a dimension resource as a plain float and applies it in sp units.
                context.getResources().getValue(R.dimen.c, textSize, true);
                checkedTextView = (CheckedTextView) holder.getSelectionView();
                checkedTextView.setText(items[position]);
                checkedTextView.setTypeface(fontUtil.loadTypeface("RobotoRegular.ttf"));
                checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.getFloat());
            }

            if (null != positionMapping) {
                if (checkedPosition == mapPosition(position)) {
                    checkedTextView.setChecked(true);
                    button.setChecked(true);
                } else {
                    checkedTextView.setChecked(false);
                    button.setChecked(false);
                }
            }
        }

        // Radio mode makes the button visible but not clickable and checks it by raw position,
        // overriding any state set from the mapping above.
        if (radioMode) {
            button.setVisibility(View.VISIBLE);
            button.setClickable(false);
            if (checkedPosition == position) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        return view;
    }

    public final void setRadioMode(boolean enabled) {
        radioMode = enabled;
    }

    public final void setCheckedPosition(int position) {
        checkedPosition = position;
    }
}
