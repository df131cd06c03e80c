/*
 * Shows a full-screen, dialog-styled screen listing the details of one item passed in through the
 * launching intent. onCreate reads the parcelable under "response_singular" for the title.
 * fillDetailRows turns that parcelable's detail map into header/detail rows, and an anonymous
 * SimpleAdapter binds them with a loaded typeface. Tapping the primary dialog button just finishes
 * the activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.filedetails;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.bridato.syncdrive.android.ui.util.FontUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DetailsActivity extends AbstractActivity implements View.OnClickListener {

    @Inject
    LayoutInflater inflater;
    @Inject
    FontUtil mFontUtil;
    @Inject
	LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai);
        final ListView list = (ListView) findViewById(R.id.du);
        // Requires the intent to carry a DetailDescriptionVisitorImpl under "response_singular";
        // with no such extra the cast yields null and getTitle throws.
        final String message = ((DetailDescriptionVisitorImpl) this.getIntent()
                .getParcelableExtra("response_singular")).getTitle();

		final DialogTitle titleFromIntent = (DialogTitle)findViewById(R.id.ct);
		titleFromIntent.setTitle(message);
        final ArrayList<HashMap<String, String>> detailList = new ArrayList<HashMap<String, String>>();
        fillDetailRows(detailList);
        final SimpleAdapter fileAdapter = new SimpleAdapter(this, detailList,
                R.layout.aj, new String[] { "header",
                        "detail" }, new int[] { R.id.jk,
                        R.id.jl }) {

        	// Every row reports itself disabled, so the list shows the details as read-only text
        	// and ignores taps.
        	@Override
            public boolean isEnabled(int position) {
        		return false;
        	}

        	@Override
            public boolean areAllItemsEnabled() { return false; }

        	@Override
       	     public View getView(final int position, View convertView, final ViewGroup parent) {
        		// Reuses a recycled row when the list supplies one and inflates the row layout
        		// only otherwise. Typefaces and texts are reapplied on every call because a
        		// recycled view still holds the previous row's text. Every header and detail value
        		// must be non-null, since toString is called on each.
        		if (convertView == null) {
        	    	convertView = mLayoutInflater.inflate(R.layout.aj, null);
        	    }
        	    final TextView textView = (TextView) convertView.findViewById(R.id.jk);
        		textView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        		final TextView detailTextView = (TextView) convertView.findViewById(R.id.jl);
        		detailTextView.setTypeface(mFontUtil.loadTypeface("RobotoRegular.ttf"));
        		((TextView) convertView.findViewById(R.id.jk))
        				.setText(detailList.get(position).get("header").toString());
        		((TextView)convertView.findViewById(R.id.jl)).setText(detailList.get(position).get("detail").toString());
			   return convertView;
       	     }
    	};
        list.setAdapter(fileAdapter);

        DialogButtons buttons = (DialogButtons)findViewById(R.id.ac);
        buttons.setPrimaryButtonListener(this);

        final Window win = getWindow();
        // Applied after setContentView and hides the status bar, so the dialog fills the whole
        // screen.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Appends one map per detail entry, keyed "header" and "detail" to match the adapter's
     * from-keys. Row order follows the detail map's iteration order, and an empty map yields an
     * empty list.
     */
    private void fillDetailRows(final List<HashMap<String, String>> detailList) {
        for (Map.Entry<String, String> detail : ((DetailDescriptionVisitorImpl) this.getIntent().getParcelableExtra("response_singular")).getDetails().entrySet()) {
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("header", detail.getKey());
            hashMap.put("detail", detail.getValue());
            detailList.add(hashMap);
        }
    }

    @Override
    public void onClick(final View v) {
        finish();
    }
}
