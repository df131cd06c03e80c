/*
 * Shows a dialog that asks for a name for a group of shared media and pre-fills a suggested name.
 * presentForItems keeps a copy of the entities and a listener, then shows the modal. When the
 * content view is built, the entities are walked recursively to gather location names and
 * modification dates, and buildDefaultName turns these into the initial text. The positive button
 * is enabled only while the trimmed text is non-empty. Confirming by button or keyboard passes the
 * name to the listener once and dismisses with 1; the negative button dismisses with 0.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.LocaleDateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NameSharedGroupDialog extends ViewController implements TextWatcher, View.OnClickListener, 
                                           View.OnFocusChangeListener, TextView.OnEditorActionListener
{
	private Set<MediaEntity> itemsToShare;
	private TextView negativeButton;
	private TextView positiveButton;
	private EditText nameEdit;
	private NameEnteredListener nameEnteredListener;
    
	/**
	 * Filled by collectFromItem while the content view is built and read by buildDefaultName;
	 * allSameLocation starts true and can only change to false.
	 */
	private List<Date> modificationDates = new ArrayList<Date>();
    private boolean allSameLocation = true;
    private String locationName = "";
    
    public interface NameEnteredListener {
        void onNameEntered(String enteredName);
    }

    /**
     * itemsToShare must be set before showModal because onCreateContentView reads it; an empty set
     * is rejected with IllegalArgumentException.
     */
    public final void presentForItems(Set<MediaEntity> _itemsToShare, PresentationCompletionHandler completionHandler,
    									NameSharedGroupDialog.NameEnteredListener nameEnteredListener) {
		itemsToShare = new HashSet<MediaEntity>(_itemsToShare);

        if (itemsToShare == null || itemsToShare.size() == 0) {
    		throw new IllegalArgumentException("NameSharedGroupCompleteHandler: itemsToShare - null or empty");
        }
		this.nameEnteredListener = nameEnteredListener;

		showModal(completionHandler);
	}
    
    @Override
    public final int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }
    
	@Override
    protected final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.name_shared_group_dialog, container, false);
        
        negativeButton = (TextView)contentView.findViewById(R.id.negative);    
        negativeButton.setOnClickListener(this);
        
        positiveButton = (TextView)contentView.findViewById(R.id.positive);
        positiveButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees non-blank text; the setText of the default
        // name fires that watcher, so a non-empty suggestion enables the button at once.
        positiveButton.setEnabled(false);
        
        nameEdit = (EditText) contentView.findViewById(R.id.rd_edittext);
        nameEdit.addTextChangedListener(this);
        nameEdit.setOnFocusChangeListener(this);
        nameEdit.setOnEditorActionListener(this);
        // The 70-character filter also applies to the text set by setText, so a long date range
        // suggestion is cut to 70 characters.
        InputFilter lengthFilter = new InputFilter.LengthFilter(70);
        nameEdit.setFilters(new InputFilter[] { lengthFilter });
        
        // Must run before buildDefaultName, which reads only the state gathered here.
        collectFromEntities(new ArrayList<MediaEntity>(itemsToShare));
        nameEdit.setText(buildDefaultName());
        
        return contentView;
    }
    
    public final void onClick(View view) {
        if (negativeButton == view) {
            dismiss(0);
        } else if (positiveButton == view) {
            confirm();
        }
    }
    
	private void confirm() {
		String enteredName = getEnteredName();
		
		if (nameEnteredListener != null) {
            nameEnteredListener.onNameEntered(enteredName);
            // Clearing the listener means a second confirm, such as Enter after a click, does not
            // report the name twice.
            nameEnteredListener = null;
        }
		
		dismiss(1);
	}

    /**
     * Groups are descended into and only MediaItem leaves are collected; entities of any other
     * type, and groups without children, add nothing.
     */
    private void collectFromEntities(List<MediaEntity> entities) {
        for (MediaEntity entity: entities){
            if (entity instanceof MediaItemGroup) {
                MediaItemGroup group = (MediaItemGroup) entity;
                
                List<MediaEntity> childEntities = group.getChildEntities();
                if (childEntities != null && !childEntities.isEmpty()){
                    collectFromEntities(childEntities);
                }
            } else if (entity instanceof MediaItem) {
                collectFromItem((MediaItem)entity);
            }
        }
    }
    
    /**
     * The first non-empty location becomes the reference, and any different non-empty one clears
     * allSameLocation; items without a location are skipped, so "Paris", none, "Paris" still
     * counts as one location.
     */
    private void collectFromItem(MediaItem item) {
        String location = item.getLocationName();
        if (location != null && !location.isEmpty()) {
            if (locationName.isEmpty()) {
                locationName = location;
            }
            else if (!locationName.equals(location)) {
                allSameLocation = false;
            }
        }
        
        Date modDate = item.getLastModificationDate();
        if (modDate != null) {
            modificationDates.add(modDate);
        }
    }
    
    /**
     * Priority is a shared location, then a single date, then the span of dates. For example,
     * dates on March 3 and March 5 give "<March 3> - <March 5>" in the year-including format; with
     * no location and no dates the result is "".
     */
    private String buildDefaultName() {
        String defaultName = "";
        
        if (allSameLocation && !locationName.isEmpty()) {
            defaultName = locationName;
        }
        else if (modificationDates.size() == 1) {
            defaultName = LocaleDateFormats.getInstance().getDateWithYearFormat().format(modificationDates.get(0));
        }
        else if (modificationDates.size() > 0) {
            // Ascending order puts the earliest date first and the latest last.
            Collections.sort(modificationDates, new Comparator<Date>() {
                @Override
                public int compare(Date lhs, Date rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            
            Date leastDate = modificationDates.get(0);
            Date greatestDate = modificationDates.get(modificationDates.size()-1);
            
            // Several dates on one calendar day collapse to a single formatted date instead of a
            // range.
            if (isSameDay(leastDate, greatestDate)) {
                defaultName = LocaleDateFormats.getInstance().getDateWithYearFormat().format(leastDate);
            }
            else {
                defaultName = LocaleDateFormats.getInstance().getDateWithYearFormat().format(leastDate) + " - " +
                          LocaleDateFormats.getInstance().getDateWithYearFormat().format(greatestDate);
            }
        }
        
        return defaultName;
    }
    
    /**
     * Compares only year, month and day in the default time zone and calendar, so times of day are
     * ignored.
     */
    private boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
               cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }
    
    private String getEnteredName(){
        // Surrounding whitespace is trimmed and any embedded newlines are removed.
        return nameEdit.getText().toString().trim().replace("\n", "");
    }
    
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean ret = false;
        // Accepts either the IME Done action or an Enter key-down; requiring the positive button
        // to be enabled keeps a blank name from being confirmed from the keyboard.
        if (((EditorInfo.IME_ACTION_DONE == actionId)
                || ((event != null)
                        && (KeyEvent.ACTION_DOWN == event.getAction())
                        && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())))
                && positiveButton.isEnabled()) {
            confirm();
            ret = true;
        }
        return ret;
    }

    public final void afterTextChanged(Editable ed) {
        // Applies the same normalisation as getEnteredName, so the button is enabled exactly when
        // confirm would pass a non-empty name.
        positiveButton.setEnabled(ed.toString().trim().replace("\n", "").length() > 0);
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public final void onFocusChange(View v, boolean hasFocus) {
        // Opens the soft keyboard when the name field gains focus.
        if (hasFocus && (v == nameEdit)) {
            showVirtualKeyboard(nameEdit, 0);
        }
    }
}
