/*
 * Wraps a custom action-mode view whose two buttons forward straight to the activity singleton:
 * one deselects everything, the other shows the selection. It keeps no list or selection of its
 * own, so every DefaultView hook here is a no-op or returns null. A null adapter makes
 * DefaultView's actionModeClose and updateItems skip adapter notification for this view.
 */
package com.norritix.views;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

public class ActionModeCustomView extends DefaultView {
	
	private Button deselectAllBtn;
	private ToggleButton showSelectedBtn;
	
	public ActionModeCustomView(View view, RelativeLayout parent) {
		super(view, parent);
		deselectAllBtn = (Button) view.findViewById(R.id.DeselectAllBtn);
		deselectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NorriTixActivity.singletone.deselectAll();
			}
		});
		showSelectedBtn = (ToggleButton) view.findViewById(R.id.ShowSelectedBtn);
		// Fires on every toggle in either direction and ignores isChecked, so checking and
		// unchecking both call the same method.
		showSelectedBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				NorriTixActivity.singletone.showSelected();
			}
		});
		
	} 
	
	
	@Override
	public BaseAdapter getAdapter() {
		return null;
	}
	
	@Override
	public void resetData() {
	}
	
	@Override
	public void cancelMultipleSelect() {
	}
	@Override
	public void deselectAll() {
	}
	@Override
	protected ArrayList<ContentItem> getSelected() {
		return null;
	}
}
