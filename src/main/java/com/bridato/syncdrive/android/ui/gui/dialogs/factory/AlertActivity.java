/*
 * Shows an alert screen whose title, message and button labels come from intent extras. Click
 * listeners are registered beforehand in a static map keyed by dialog id, through addListeners,
 * which must be called with the same id as the "id" extra before the activity starts, because
 * onCreate looks the listeners up once and captures them. Either button runs its listener, marks
 * the action as taken, drops both entries for the id and finishes without animation. Leaving the
 * screen any other way lets onPause fire a cancel listener and clear the map.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractActivity;
import com.bridato.syncdrive.android.ui.gui.widget.DialogButtons;
import com.bridato.syncdrive.android.ui.gui.widget.DialogTitle;
import com.minonia.android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import javax.inject.Inject;

/**
 * Displays an alert dialog built from the title, message, button texts and id passed in the intent extras. Listeners
 * cannot be passed through an intent, so they are registered with the static "addListeners" method and kept in a map
 * until an action is performed.
 */
public class AlertActivity extends AbstractActivity {

    protected DialogButtons buttons;

    /**
     * Shared by all instances and keyed as id plus "_OK" or "_CANCEL"; entries stay until a button
     * click removes them or onPause clears the whole map.
     */
    static HashMap<String, OnClickListener> listenerMap = new HashMap<String, OnClickListener>();

    private long startTime;

    /**
     * Set by either button so that onPause knows the dialog was answered and skips the cancel
     * listener.
     */
    boolean actionTaken;

    @Inject
    Log mLog;

    public static void addListeners(String id, OnClickListener primary, OnClickListener negative) {
        listenerMap.put(id + "_OK", primary);
        listenerMap.put(id + "_CANCEL", negative);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.verboseFormat("gui.dialogs.factory.AlertActivity", "onCreate()");
        startTime = System.currentTimeMillis();
        actionTaken = false;

        setContentView(R.layout.T);
        Bundle bundle = getIntent().getExtras();
        DialogTitle title = (DialogTitle) findViewById(R.id.ct);
        title.setTitleText(bundle.getInt("title"));

        TextView message = (TextView) findViewById(R.id.cq);

        // The message is a plain string when the "ismsgstringreceived" key is present, and a
        // string resource id otherwise.
        if (bundle.containsKey("ismsgstringreceived")) {
            message.setText(bundle.getString("message"));
        } else {
            message.setText(bundle.getInt("message"));
        }
        buttons = (DialogButtons) findViewById(R.id.ac);

        int primaryTextId = bundle.getInt("actionbuttontext");
        // A resource id of 0, which getInt returns for a missing key, leaves the button unset.
        if (primaryTextId != 0) {
            buttons.setPrimaryButton(getString(primaryTextId), null);
        }

        int tertiaryTextId = bundle.getInt("cancelbuttontext");
        if (tertiaryTextId != 0) {
            buttons.setTertiaryButton(getString(tertiaryTextId), null);
        }

        String id = bundle.getString("id");

        final String okKey = id + "_OK";
        final OnClickListener okListener = listenerMap.get(okKey);
        buttons.setPrimaryButtonListener(new OnClickListener() {

            public void onClick(View view) {
                if (okListener != null) {
                    okListener.onClick(view);
                }
                actionTaken = true;
                // okKey always ends in "_OK", so this strips that suffix to recover the id; for id
                // "x" the key becomes "x", and both "x_OK" and "x_CANCEL" are removed.
                String key = okKey.substring(0, okKey.endsWith("_OK") ? okKey.lastIndexOf("_OK")
                        : okKey.lastIndexOf("_CANCEL"));
                listenerMap.remove(key + "_OK");
                listenerMap.remove(key + "_CANCEL");
                finish();
                overridePendingTransition(0, 0);
            }
        });

        final String cancelKey = id + "_CANCEL";
        final OnClickListener cancelListener = listenerMap.get(cancelKey);

        buttons.setTertiaryButtonListener(new OnClickListener() {

            public void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onClick(view);
                }
                actionTaken = true;
                String key = cancelKey.substring(0, cancelKey.endsWith("_OK") ? cancelKey.lastIndexOf("_OK")
                        : cancelKey.lastIndexOf("_CANCEL"));
                listenerMap.remove(key + "_OK");
                listenerMap.remove(key + "_CANCEL");
                finish();
                overridePendingTransition(0, 0);
            }
        });

    }

    @Override
    protected void onPause() {
        mLog.verboseFormat("gui.dialogs.factory.AlertActivity", "onPause()");
        super.onPause();
        long currTime = System.currentTimeMillis() - startTime;

        // The cancel path runs only when no button was pressed and more than 500 ms have passed
        // since onCreate set startTime; a pause 300 ms after start just finishes.
        if (!actionTaken && 500 < currTime) {
            OnClickListener cancelListener = null;
            if (null != listenerMap && !listenerMap.isEmpty()) {
                Iterator<String> iterator = listenerMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Takes the first key ending in "_CANCEL" in the HashMap's iteration order,
                    // which is not tied to this dialog's id.
                    if (!TextUtils.isEmpty(key) && key.endsWith("_CANCEL")) {
                        cancelListener = listenerMap.get(key);
                        break;
                    }
                }
            }
            if (null != cancelListener) {
                // The listener gets a null view, since no button was clicked.
                cancelListener.onClick(null);
            }
            listenerMap.clear();
        }
        // The activity finishes on every pause, whether or not a listener ran.
        finish();
    }

}
