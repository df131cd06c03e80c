/*
 * Lets the user pick a remix length and two remix options, shuffling scenes and changing music,
 * for a RealTimesGroup, and gates lengths beyond the account's limit behind a purchase or upgrade
 * screen. Lengths live in a SparseIntArray from picker index to milliseconds. The constructor
 * derives the free and premium limit indexes from it, and present seeds the picker state from the
 * group's theme. The first content view creation trims the table around the group's suggested
 * duration and may add that duration as a final slot. Remix checks access for the chosen index and
 * closes with 1 only when no purchase or upgrade is needed; Cancel closes with 0.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.util.TagLogger;
import com.altarel.RealTimesSDK.R;

import java.lang.reflect.Field;

public final class RemixDialog extends ViewController implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        NumberPicker.OnValueChangeListener
{
    /**
     * Keys run from 0 to maxIndex without gaps, so a key and its position in the array are the
     * same. A value of -1 marks the final slot, whose real length is kept in duration.
     */
    private SparseIntArray durations = new SparseIntArray();
    private RealTimesGroup group;
    /**
     * Picker position currently chosen; also a key into durations.
     */
    private int durationIndex;
    private int maxIndex;
    /**
     * Picker labels. Until applySuggestedDuration runs they are the resource strings, which
     * labelFor reads by index.
     */
    private String[] durationLabels;
    /**
     * Length in ms of the final slot when it holds the suggested duration, otherwise the longest
     * fixed length kept.
     */
    private long duration;
    private boolean shuffleScenes;
    private boolean randomizeMusic;
    /**
     * Highest index whose fixed length fits the configured duration with 1 s of slack;
     * premiumLimitIndex does the same for the theme's max duration.
     */
    private int freeLimitIndex;
    private int premiumLimitIndex;
    /**
     * Makes sure the table is trimmed only once.
     */
    private boolean suggestionApplied;
    private NumberPicker durationPicker;
    private SwitchCompat shuffleSwitch;
    private SwitchCompat randomizeSwitch;
    /**
     * Non-null while a purchase screen is open; picker changes are ignored meanwhile.
     */
    private PurchaseFlow2 purchaseFlow;
    /**
     * Set from the purchase screen's result unless that result is 2; null if no purchase has run.
     */
    protected Integer purchaseResult;

    public RemixDialog()
    {
        durations.put(0, 15000);
        durations.put(1, 20000);
        durations.put(2, 30000);
        durations.put(3, 40000);
        durations.put(4, 60000);
        durations.put(5, 120000);
        durations.put(6, 180000);
        durations.put(7, 300000);
        durations.put(8, 600000);
        durations.put(9, 1200000);
        durations.put(10, 1800000);
        durations.put(11, 2400000);
        durations.put(12, -1);

        maxIndex = durations.size() - 1;

        // Because lengths rise with the index, each limit index ends at the last slot shorter than
        // its limit plus 1 s. Example: a configured duration of 60000 ms matches 15000 through
        // 60000 but not 120000, so freeLimitIndex is 4. If no slot qualifies, the index stays 0.
        for (int i = 0; i < durations.size(); i++)
        {
            int duration = durations.get(i);

            if (duration != -1)
            {
                if ((duration == Theme.getConfiguredDuration()) || (Theme.getConfiguredDuration()
                        + 1000L) > duration)
                    this.freeLimitIndex = i;
                if ((duration == Theme.getMaxDuration()) || (Theme.getMaxDuration()
                        + 1000L) > duration)
                    this.premiumLimitIndex = i;
            }
        }
    }

    /**
     * Ignored while the dialog is already shown. A theme target that matches no fixed length
     * selects the last slot.
     */
    public final void present(RealTimesGroup grp, ViewController.PresentationCompletionHandler completionHandler)
    {
        if (isShownModally())
            return;

        this.group = grp;
        Theme theme = this.group.getTheme();
        this.durationIndex = indexOfDuration((int) theme.getTargetDuration());
        this.randomizeMusic = theme.isTrackChangedOnRemix();
        this.shuffleScenes = theme.isSceneOrderShuffledOnRemix();
        this.duration = 0L;
        this.durationLabels = AppContext.getInstance().getResources().getStringArray(R.array.remix_duration_options);
        showModal(completionHandler);
    }

    public final boolean isShuffleScenes()
    {
        return this.shuffleScenes;
    }

    public final boolean isRandomizeMusic()
    {
        return this.randomizeMusic;
    }

    /**
     * Returns the table value at the chosen index, which is -1 when the chosen slot is the -1
     * marker.
     */
    public final long getDuration()
    {
        return durationAt(this.durationIndex);
    }

    public final Integer getPurchaseResult()
    {
        return this.purchaseResult;
    }

    @Override
    protected final View onCreateContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.remix_dialog, container, false);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.remix_button).setOnClickListener(this);
        this.durationPicker = (NumberPicker) view.findViewById(R.id.duration_picker);
        tintPicker(this.durationPicker, Color.WHITE);
        // Blocking descendant focus keeps the picker's text field from being edited with the
        // keyboard.
        this.durationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.durationPicker.setOnValueChangedListener(this);
        this.shuffleSwitch = ((SwitchCompat) view.findViewById(R.id.shuffle_scene_order_switch));
        this.shuffleSwitch.setOnCheckedChangeListener(this);
        this.randomizeSwitch = ((SwitchCompat) view.findViewById(R.id.randomize_music_switch));
        this.randomizeSwitch.setOnCheckedChangeListener(this);
        // Min, max and labels are set before the value so the value lands inside the current
        // range. Setting the switches fires their listeners, which copy the same values back into
        // the fields.
        updatePicker();
        this.durationPicker.setValue(this.durationIndex);
        this.randomizeSwitch.setChecked(this.randomizeMusic);
        this.shuffleSwitch.setChecked(this.shuffleScenes);
        if (!this.suggestionApplied)
        {
            this.suggestionApplied = true;
            long suggestedDuration = this.group.getSuggestedDuration();
            // A negative suggestion means the group has not computed one yet, so the theme's
            // target is used.
            if (suggestedDuration < 0L)
            {
                suggestedDuration = this.group.getTheme().getTargetDuration();
                TagLogger.warn("RP-RealTimes", "Suggested duration not yet calculated. Using target duration=" + suggestedDuration);
            }
            applySuggestedDuration(suggestedDuration);
        }
        return view;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        // Swaps in a freshly built content view for the new configuration inside the current
        // container.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViewsInLayout();
        container.addView(initUI(layoutInflater, container, null));
    }

    @Override
    public final void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.cancel_button)
        {
            cancel();
        }
        else if (viewId == R.id.remix_button)
        {
            confirmRemix();
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        int viewId = view.getId();
        if (viewId == R.id.shuffle_scene_order_switch)
            this.shuffleScenes = isChecked;
        else if (viewId == R.id.randomize_music_switch)
            this.randomizeMusic = isChecked;
    }

    @Override
    public final void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        // While a purchase flow is open the chosen index stays fixed, so the purchase applies to
        // the length that started it.
        if ((purchaseFlow == null) && (this.durationIndex != newVal))
            this.durationIndex = newVal;
    }

    private void updatePicker()
    {
        this.durationPicker.setMinValue(0);
        this.durationPicker.setMaxValue(this.maxIndex);
        this.durationPicker.setDisplayedValues(this.durationLabels);
        this.durationPicker.setValue(this.durationIndex);
        // No wrapping, so scrolling stops at the shortest and longest slots.
        this.durationPicker.setWrapSelectorWheel(false);
    }

    /**
     * Trims the table to fixed lengths at least 5 s shorter than the suggestion, then adds the
     * suggestion as a final slot if it is far enough beyond the longest kept. Example with 65000
     * ms: the -1 slot 12 is deleted, the threshold is 60000, slots 11 down to 4 are deleted, and i
     * stops at 3 (40000). The 25000 ms gap is valid, so slot 4 becomes -1 and is labelled from
     * 65000; maxIndex becomes 4 and duration 65000.
     */
    private void applySuggestedDuration(long suggestedDuration)
    {
        int i = this.maxIndex;
        this.durations.delete(this.maxIndex);
        i--;

        long threshold = suggestedDuration - 5000L;

        // Drop fixed durations that are not clearly shorter than the suggested one
        while (this.durations.get(i) >= threshold)
        {
            --i;
            this.durations.delete(i + 1);
            if (this.durations.size() == 0)
                break;
        }

        String[] labels;
        // A user counts as free unless the account is one of the two unlimited types or the group
        // already has the premium flag; only free users get starred labels.
        boolean freeUser = (DeviceHelper.getAccountType() != User.AccountType.UNLIMITED) &&
                (DeviceHelper.getAccountType() != User.AccountType.UNLIMITED_STORIES) &&
                !this.group.getPremiumFlag();

        if (isDurationValid(suggestedDuration, this.durations.get(i)))
        {
            this.durations.put(i + 1, -1);
            labels = new String[this.durations.size()];

            this.maxIndex = (labels.length - 1);

            // labelFor reads the resource labels still held in durationLabels, so the new array
            // must be filled before it replaces them.
            for (int idx = 0; idx < maxIndex; ++idx)
                labels[idx] = labelFor(idx, freeUser);

            labels[i + 1] = labelForDuration(suggestedDuration, maxIndex, freeUser);
            this.duration = suggestedDuration;
        }
        else
        {
            // The suggestion is not far enough beyond the longest kept length, so no extra slot is
            // added, and that length becomes both the last slot and duration.
            labels = new String[this.durations.size()];

            for (int idx = 0; idx < labels.length; ++idx)
                labels[idx] = labelFor(idx, freeUser);

            this.duration = this.durations.get(i);
            this.maxIndex = i;
        }

        this.durationLabels = labels;
        // Clamps an earlier choice that pointed past the trimmed table.
        this.durationIndex = Math.min(this.durationIndex, this.maxIndex);
        updatePicker();
    }

    private boolean isDurationValid(long suggestedDuration, int maxFixedDuration)
    {
        // Suggestions shorter than the theme's default target need to beat the longest kept fixed
        // length by 1 s, others by 5 s. Example: 43000 against 40000 is a 3000 ms gap, valid only
        // when 43000 is below the default target.
        boolean weakReason = suggestedDuration < Theme.getDefaultTargetDuration();
        long diff = suggestedDuration - maxFixedDuration;
        return ((weakReason) && (diff >= 1000L))
                || ((!weakReason) && (diff >= 5000L));
    }

    private String labelFor(int idx, boolean freeUser)
    {
        // Appends a star to labels past the account's limit: the free limit index for FREE
        // accounts, the premium limit index for PREMIUM ones. Example: a FREE user with
        // freeLimitIndex 4 sees stars from index 5 upward.
        return (freeUser) && (DeviceHelper.getAccountType() == User.AccountType.FREE)
                && (idx > this.freeLimitIndex) ? this.durationLabels[idx] + " \u2606" : (freeUser)
                && (DeviceHelper.getAccountType() == User.AccountType.PREMIUM) && (idx > this.premiumLimitIndex) ?
                this.durationLabels[idx] + " \u2606" : this.durationLabels[idx];
    }

    private String labelForDuration(long suggestedDuration, int idx, boolean freeUser)
    {
        // Same starring rule, applied to text built from the suggested length.
        return (freeUser) && (DeviceHelper.getAccountType() == User.AccountType.FREE)
                && (idx > this.freeLimitIndex) ? formatDuration(suggestedDuration)
                + " \u2606" : (freeUser)
                && (DeviceHelper.getAccountType() == User.AccountType.PREMIUM) && (idx > this.premiumLimitIndex) ?
                formatDuration(suggestedDuration) + " \u2606" : formatDuration(suggestedDuration);
    }

    /**
     * Returns -1 for no gate and 1 when a paid PREMIUM account is past the premium limit. It
     * returns 0 when a FREE account past the free limit, or a PREMIUM account for which
     * isFreeAccount holds, is also past the premium limit. It returns 2 when a FREE account is
     * past only the free limit and the group lacks the premium flag. The final slot compares the
     * real length in duration with the limit plus 1 s; other slots compare the index with the
     * limit index.
     */
    private int checkAccess(int idx)
    {
        int ret = -1;

        User.AccountType accountType = DeviceHelper.getAccountType();

        boolean premiumOver;
        if (idx == this.maxIndex)
            premiumOver = this.duration > Theme.getMaxDuration() + 1000L;
        else
            premiumOver = idx > this.premiumLimitIndex;

        boolean freeOver;
        if (idx == this.maxIndex)
            freeOver = this.duration > Theme.getConfiguredDuration() + 1000L;
        else
            freeOver = idx > this.freeLimitIndex;

        if ((accountType == User.AccountType.UNLIMITED) || (accountType == User.AccountType.UNLIMITED_STORIES))
            ret = -1;
        else
            if ((accountType == User.AccountType.PREMIUM) && (DeviceHelper.isPaidAccount()) && (premiumOver))
                ret = 1;
            else
                if (((accountType == User.AccountType.FREE) && (freeOver))
                        || ((accountType == User.AccountType.PREMIUM)
                        && (DeviceHelper.isFreeAccount()) && (premiumOver)))
                {
                    if (this.group.getPremiumFlag())
                        ret = (premiumOver) ? 0 : -1;
                    else
                        ret = (premiumOver) ? 0 : 2;
                }
        return ret;
    }

    private void confirmRemix()
    {
        if (startPurchaseIfNeeded())
            dismiss(1);
    }

    private boolean startPurchaseIfNeeded()
    {
        // Access 2 opens purchase type 2 and access 0 opens type 3; access 1 opens the unlimited
        // upgrade screen. In these cases the dialog stays open, so the user must press Remix again
        // afterwards; -1 lets it close.
        boolean dismiss = true;
        int access = checkAccess(this.durationIndex);
        if ((access == 2) || (access == 0))
        {
            int type;
            if (access == 2)
                type = 2;
            else
                type = 3;

            this.purchaseFlow = new PurchaseFlow2(type, new PurchaseViewController.PurchaseViewListener()
            {
                @Override
                public void purchaseViewDidFinish(int result)
                {
                    // A result of 2 leaves purchaseResult unchanged. A result of 0 marks the group
                    // premium, so the next access check treats it as premium.
                    if (result != 2)
                    {
                        RemixDialog.this.purchaseResult = result;
                        if (RemixDialog.this.purchaseResult == 0)
                            RemixDialog.this.group.setPremiumFlag(true);
                    }
                    // Clearing the flow lets picker changes take effect again.
                    RemixDialog.this.purchaseFlow = null;
                }
            });
            this.purchaseFlow.present();
            dismiss = false;
        }
        else
        {
            if (access == 1)
            {
                new UnlimitedUpgradeViewController().presentUpgrade(2, null);
                dismiss = false;
            }
        }
        return dismiss;
    }

    private void cancel()
    {
        dismiss(0);
    }

    private int indexOfDuration(int duration)
    {
        // indexOfValue returns a position, which equals the key because keys have no gaps; an
        // unknown length maps to the last slot.
        int index = this.durations.indexOfValue(duration);
        return index < 0 ? this.maxIndex : index;
    }

    private int durationAt(int index)
    {
        return this.durations.get(index);
    }

    private String formatDuration(long longDuration)
    {
        Resources res = AppContext.getInstance().getResources();
        // Example: 90000 ms gives 1 minute and 30 seconds, so the text is 1, the minute unit, 30,
        // the second unit, then the remix_max string. A zero part is left out, so 120000 ms shows
        // only minutes.
        long minutes = longDuration / 60000;
        long seconds = longDuration / 1000 % 60;
        StringBuilder sb = new StringBuilder();
        if (minutes != 0)
            sb.append(minutes).append(" ").append(res.getString(R.string.unit_min)).append(" ");
        if (seconds != 0)
            sb.append(seconds).append(" ").append(res.getString(R.string.unit_sec)).append(" ");
        sb.append(res.getString(R.string.remix_max));
        return sb.toString();
    }

    /**
     * Reaches the picker's private selector-wheel paint by reflection to colour the wheel, and
     * colours the text field the same way. Returns true once the first EditText child is coloured;
     * a reflection failure is swallowed and the loop moves on, ending in false.
     */
    public static boolean tintPicker(NumberPicker picker, final int color)
    {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++)
        {
            View child = picker.getChildAt(i);
            if (child instanceof EditText)
                try
                {
                    Field selectorWheelPaintField = picker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(picker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    picker.invalidate();
                    return true;
                }
                catch (Exception e) {}
        }
        return false;
    }
}
