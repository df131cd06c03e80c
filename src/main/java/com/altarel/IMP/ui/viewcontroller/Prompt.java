/*
 * Shows a modal list of choices and reports the picked row through the ViewController dismissal
 * result. Choices must be added before the view is built. onCreateContentView inflates one row per
 * Choice, in list order, tags each row with its Choice and sends clicks to onClick. onClick
 * records the selection and dismisses with 1000 plus the row index, while any other dismissal
 * clears the selection and reports RESULT_CANCEL.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;

/**
 * A dialog that displays a list of selectable choices.
 */
@SuppressLint("ValidFragment")
public class Prompt extends ViewController implements View.OnClickListener {

	/**
	 * Represents a selectable choice in a Prompt().
	 */
	public static class Choice {

		/**
		 * Never null: the constructor turns a null label into an empty string.
		 */
		private String label;
		private boolean checked;
		private Bitmap image;
		/**
		 * Caller-owned payload, read back through getSelectedChoice; the prompt itself never
		 * inspects it.
		 */
		private Object value;

		
		/**
		 * Constructor.
		 */
		public Choice(String label, boolean checked) {
			this.label = label == null ? "" : label;
			this.checked = checked;
		}

		public Choice(int labelResId, boolean checked) {
			this(AppContext.getInstance().getResources().getString(labelResId), checked);
		}

		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public void setImage(Bitmap image) {
			this.image = image;
		}
		public void setImage(int imageResId) {
			setImage(BitmapFactory.decodeResource(AppContext.getInstance().getResources(), imageResId));
		}

		public Object getValue() {
			return value;
		}
		public void setValue(Object value) {
			this.value = value;
		}

	}

	/**
	 * Title and subtitle are read only when the view is built, so they must be set before the
	 * prompt is shown; a null subtitle hides its text view.
	 */
	private String title = "";
	private String subtitle;
	private boolean multiSelect;
	private ArrayList<Choice> choices = new ArrayList<Choice>();
	private LinearLayout itemList;
	private Choice selectedChoice;

	
	/**
	 * Constructor.
	 */
	public Prompt() {
		super();
	}

	public void setTitle(String title) {
		this.title = (title == null) ? "" : title;
	}
	public void setTitle(int titleResId) {
		title = AppContext.getInstance().getResources().getString(titleResId);
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Adds a selectable choice.
	 */
	public void addChoice(Choice c) {
		// Null is rejected here because onCreateContentView and onClick read each entry's fields
		// without checks.
		if (c == null) {
			throw new NullPointerException();
		}
		choices.add(c);
	}

	public void addChoice(int labelResId, Object value) {
		Choice c = new Choice(labelResId, false);
		c.setValue(value);
		addChoice(c);
	}

	/**
	 * Gets the choice that the user selected.
	 */
	public Choice getSelectedChoice() {
		return selectedChoice;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				View v = null;
				// Focuses the first row so key navigation starts there; with no choices nothing is
				// focused.
				if (choices != null && choices.size() > 0) {
					v = itemList.getChildAt(0);
				}
				if (v != null) {
					v.requestFocus();
				}
			}
		});
		return dialog;
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.prompt_layout, container, false);

		// title
		((TextView)v.findViewById(R.id.title)).setText(title);

		// subtitle
		TextView subtitleText = (TextView)v.findViewById(R.id.subtitle);
		if (subtitle != null) {
			subtitleText.setText(subtitle);
		} else {
			subtitleText.setVisibility(View.GONE);
		}
		
		// items
		itemList = (LinearLayout)v.findViewById(R.id.itemList);
		for (Choice c : choices) {
			View row = inflater.inflate(R.layout.prompt_item_layout, itemList, false);
			TextView title = (TextView)row.findViewById(R.id.title);
			ImageView image = (ImageView)row.findViewById(R.id.image);
			
			if (c.image != null) {
				image.setImageBitmap(c.image);
				image.setVisibility(View.VISIBLE);
			}

			// An empty label leaves the row title as inflated.
			if (c.label.length() > 0) {
				title.setText(c.label);
			}

			// Check marks are drawn on creation only in multi-select mode.
			if (multiSelect) {
				setChoiceChecked(row, c.isChecked());
			}

			row.setOnClickListener(this);
			row.setTag(c);

			itemList.addView(row);
		}
		
		return v;
	}

	@Override
	public int getModalTheme() {
		return R.style.Theme_RPC_Light_Dialog_Alert;
	}
	
	@Override
	public void dismiss() {
		// Clearing the selection makes getSelectedChoice return null after a cancel, such as the
		// back key or an outside touch that dismisses the dialog.
		selectedChoice = null;
		dismiss(RESULT_CANCEL);
	}

	/** Shows or hides the check mark of a choice's row. */
	private void setChoiceChecked(View v, boolean checked) {
		ImageView image = (ImageView)v.findViewById(R.id.check_image);
		TextView title = (TextView)v.findViewById(R.id.title);
		// Unchecked rows get no check drawable and black text; checked rows get the check icon and
		// the accent color.
		int titleColor = Color.BLACK;
		Resources res = getResources();
		Drawable imageDrawable = null;
		if (checked) {
			imageDrawable = res.getDrawable(R.drawable.icon_check_checked);
			titleColor = res.getColor(R.color.accent_on_light);
		}
		image.setBackgroundDrawable(imageDrawable);
		title.setTextColor(titleColor);
	}

	
	@Override
	public void onClick (View v) {
		if (!(v.getTag() instanceof Choice)) {
			return;
		}

		Choice choice = (Choice)v.getTag();
		selectedChoice = choice;

		// uncheck all rows
		int selectedIdx = 0;
		// Row i in itemList matches choices.get(i) because rows were added in list order; if the
		// clicked choice is not found, the index stays 0.
		for (int i = 0; i < choices.size(); i++) {
			Choice c = choices.get(i);
			c.setChecked(false);
			setChoiceChecked(itemList.getChildAt(i), false);
			if (c == choice) {
				selectedIdx = i;
			}
		}
		
		// the results of the choices start at 1000
		final int requestCode = 1000 + selectedIdx;
		
		if (multiSelect) {
			// show the checkbox and the dismiss the dialog after a slight delay
			choice.setChecked(!choice.isChecked());
			setChoiceChecked(v, choice.isChecked());
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss(requestCode);
				}
			}, 250);
		} else {
			dismiss(requestCode);
		}
	}

}
