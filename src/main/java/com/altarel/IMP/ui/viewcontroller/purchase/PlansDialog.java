/*
 * Builds a plan comparison table in a dialog: the caller chooses plans with setPlanIds, then
 * onCreateContentView lays out a feature-title column plus one column per chosen plan, row by row.
 * Text, cell layout and format arguments come from parallel 9-entry arrays indexed by row, while
 * each plan id from 0 to 3 indexes planValueTable and argsByPlan. Rows are dropped by matching
 * their title string id against hidden-row sets filled in the constructor. The cancel button
 * dismisses the dialog.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.configuration.VerizonConfiguration;
import com.altarel.IMP.configuration.VerizonStandaloneConfiguration;
import com.altarel.IMP.purchase.GooglePlayPurchaseFlow;
import com.altarel.IMP.purchase.VerizonPartnerBilling;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

import java.util.HashSet;
import java.util.Set;

public class PlansDialog extends ViewController implements View.OnClickListener {

    /**
     * Each entry indexes planValueTable and argsByPlan, so it must be 0 to 3; the empty default
     * renders only the title column.
     */
    private int[] planIds = new int[0];
    private View cancelButton;

    /**
     * Every per-row array below follows this row order, and these ids are the keys for the
     * hidden-row sets and format arguments. Entry 0 is zero, which leaves the top-left cell
     * without set text.
     */
    private int[] featureTitles = {
            0,
            R.string.plans_cloud_storage,
            R.string.plans_story_length,
            R.string.plans_story_music,
            R.string.plans_story_effects,
            R.string.plans_story_watermarks,
            R.string.plans_playback,
            R.string.plans_family_accounts,
            R.string.plans_price
    };

    private int[] freePlanValues = {
            R.string.plans_free,
            R.string.plans_1_gb,
            R.string.plans_n_sec,
            R.string.plans_10_tracks,
            R.string.plans_6_effects,
            R.string.plans_yes,
            R.string.plans_sd,
            R.string.plans_no,
            R.string.plans_free
    };

    private int[] basicPlanValues = {
            R.string.plans_basic,
            R.string.plans_1_gb,
            R.string.plans_unlimited,
            R.string.plans_all_tracks,
            R.string.plans_all_effects,
            R.string.plans_optional,
            R.string.plans_hd,
            R.string.plans_no,
            R.string.plans_price_pro_month
    };

    private int[] premiumPlanValues = {
            R.string.plans_premium,
            R.string.plans_25_gb,
            R.string.plans_unlimited,
            R.string.plans_all_tracks,
            R.string.plans_all_effects,
            R.string.plans_optional,
            R.string.plans_hd,
            R.string.plans_no,
            R.string.plans_price_pro_month
    };

    private int[] unlimitedPlanValues = {
            R.string.plans_unlimited,
            R.string.plans_unlimited,
            R.string.plans_unlimited,
            R.string.plans_all_tracks,
            R.string.plans_all_effects,
            R.string.plans_optional,
            R.string.plans_hd,
            R.string.plans_yes,
            R.string.plans_price_pro_month
    };

    /**
     * Entry i is the value column for plan id i.
     */
    private int[][] planValueTable = new int[][] {
            freePlanValues,
            basicPlanValues,
            premiumPlanValues,
            unlimitedPlanValues
    };

    private int[] titleLayouts = {
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell,
            R.layout.plans_title_cell
    };

    /**
     * Row 0 uses a header cell in both plan layouts; rows 1 to 8 use plain cells here and
     * highlighted cells in the next array.
     */
    private int[] defaultLayouts = {
            R.layout.plans_header_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell,
            R.layout.plans_default_cell
    };

    private int[] highlightLayouts = {
            R.layout.plans_header_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell,
            R.layout.plans_highlight_cell
    };

    private SparseArray<String[]> storyLengthArgs = new SparseArray<>();
    private SparseArray<String[]> freePriceArgs = new SparseArray<>();
    private SparseArray<String[]> basicPriceArgs = new SparseArray<>();
    private SparseArray<String[]> proPriceArgs = new SparseArray<>();

    /**
     * Entry i serves plan id i, keyed by title id: 0 holds the story-length duration, 1 the
     * stories premium monthly SKU, 2 the premium monthly SKU and 3 the unlimited monthly SKU.
     * Entry 0 also formats the title column.
     */
    private SparseArray<String[]>[] argsByPlan = new SparseArray[] {
            storyLengthArgs,
            freePriceArgs,
            basicPriceArgs,
            proPriceArgs
    };

    private Set<Integer> hiddenRowsForPlan = new HashSet<>();

    private Set<Integer> hiddenRowsForBasicPair = new HashSet<>();

    private Set<Integer> hiddenRowsForProPair = new HashSet<>();

    private boolean usesProPricing;

    public PlansDialog() {
        super();

        // True when the configuration is either of the two partner configuration classes; it hides
        // the storage and family rows for the {0, 3} pair and swaps in the partner subscription
        // price for plan 3.
        usesProPricing = ConfigManager2.getConfig() instanceof VerizonConfiguration ||
            ConfigManager2.getConfig() instanceof VerizonStandaloneConfiguration;

        storyLengthArgs.put(R.string.plans_story_length, new String[] {Theme.formatConfiguredDurationSeconds()});
        freePriceArgs.put(R.string.plans_price, new String[] { GooglePlayPurchaseFlow.getInstance().getStoriesPremiumMonthlyOffer().getSku() });
        basicPriceArgs.put(R.string.plans_price, new String[] { GooglePlayPurchaseFlow.getInstance().getPremiumMonthlyOffer().getSku() });
        proPriceArgs.put(R.string.plans_price, new String[] { GooglePlayPurchaseFlow.getInstance().getUnlimitedMonthlyOffer().getSku() });

        hiddenRowsForPlan.add(R.string.plans_family_accounts);

        if (usesProPricing) {
            hiddenRowsForProPair.add(R.string.plans_cloud_storage);
            hiddenRowsForProPair.add(R.string.plans_family_accounts);

            // SparseArray.put replaces the existing price key, so this overrides the Google Play
            // price set above.
            proPriceArgs.put(R.string.plans_price, new String[] { new VerizonPartnerBilling().getSubscriptionOffer().getSku() });
        }

        // further rows to hide, as supplied by the configuration

        int[] hiddenFeatureIds = ConfigManager2.getConfig().getFeatureIds();

        // A null list adds nothing, and duplicate ids collapse in the set; these ids only take
        // effect for the {0, 2} pair.
        if (hiddenFeatureIds != null) {
            for (int i = 0; i < hiddenFeatureIds.length; i++) {
                hiddenRowsForPlan.add(hiddenFeatureIds[i]);
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.plans_view, container, false);
        
        TableLayout tableLayout = (TableLayout)view.findViewById(R.id.plans_table);

        Set hiddenRows = new HashSet();

        // Each array holds the title column plus one slot per plan, so column c shows plan
        // planIds[c - 1]; for planIds {0, 3} that is three columns: titles, free values and
        // unlimited values.
        int[][] layouts = new int[this.planIds.length + 1][];
        layouts[0] = titleLayouts;

        int[][] values = new int[this.planIds.length + 1][];
        values[0] = featureTitles;

        SparseArray<String[]>[] args = new SparseArray[this.planIds.length + 1];
        args[0] = storyLengthArgs;

        for (int i = 0; i < planIds.length; i++) {
            // Plan columns alternate default and highlighted styling, starting with default.
            layouts[i + 1] = (i % 2 == 0) ? defaultLayouts : highlightLayouts;
            values[i + 1] = planValueTable[planIds[i]];
            args[i + 1] = argsByPlan[planIds[i]];
        }

        Set plans = new HashSet();
        for (int i : planIds) plans.add(i);

        // The first matching pair wins, so {0, 2, 3} uses the {0, 2} set; with no pair, a
        // selection holding plan 1 hides only the family-accounts row, and anything else hides
        // nothing.
        if (plans.contains(0) && plans.contains(2)) {
            hiddenRows.addAll(hiddenRowsForPlan);
        } else if (plans.contains(2) && plans.contains(3)) {
            hiddenRows.addAll(hiddenRowsForBasicPair);
        } else if (plans.contains(0) && plans.contains(3)) {
            hiddenRows.addAll(hiddenRowsForProPair);
        } else if (plans.contains(1)) {
            hiddenRows.add(R.string.plans_family_accounts);
        }

        // The bound of 9 must match the length of every per-row array.
        for (int row = 0; row < 9; row++) {

            if (hiddenRows.contains(values[0][row])) {
                continue;
            }

            TableRow tableRow = new TableRow(getActivity());

            for (int column = 0; column < layouts.length; column++) {

                LayoutInflater inflater1 = inflater;
                TextView cell = (TextView)inflater1.inflate(layouts[column][row], null);
                if (values[column][row] != 0) {
                    // Arguments are found by the row's title id, so the price row of plan id 2 is
                    // formatted with the premium monthly SKU; a row without an entry is set from
                    // its resource unformatted.
                    Object[] argValues = args[column].get(values[0][row]);

                    if (argValues != null) {
                        cell.setText(getString(values[column][row], argValues));
                    } else {
                        cell.setText(values[column][row]);
                    }
                }
                tableRow.addView(cell);

                // Spacers go between columns but not after the last one, and after every visible
                // row except row 8.
                if (column < layouts.length - 1) {
                    View verticalSpacer = inflater.inflate(R.layout.plans_vertical_margin, null);
                    tableRow.addView(verticalSpacer);
                }
            }

            tableLayout.addView(tableRow);

            if (row < 8) {
                View horizontalSpacer = inflater.inflate(R.layout.plans_horizontal_margin, null);
                tableLayout.addView(horizontalSpacer);
            }

        }


        cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view == cancelButton) {
            dismiss();
        }
    }

    public void setPlanIds(int[] planIds) {
        this.planIds = planIds;
    }
}
