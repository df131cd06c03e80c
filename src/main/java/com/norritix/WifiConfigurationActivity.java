/*
 * Lets the user choose which listed Wi-Fi nodes to enable and edit a friendly name, then hands
 * both to NorriTixActivity. onCreate fills the name field from NorriTixActivity and attaches an
 * empty adapter. onStart loads the nodes through refreshNodeList and clears the Wi-Fi
 * notification. OK sorts every listed node by its checkbox into enable and disable id lists, puts
 * them and the name on an intent, starts NorriTixActivity and finishes. WifiRefreshTask can re-run
 * refreshNodeList on an adapter every five seconds until its thread is interrupted.
 */
package com.norritix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.norritix.core.NewNodeItem;
import com.norritix.core.NotificationHelper;
import com.jalrorio.providers.CustomAsyncTask;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Screen that lists Wi-Fi nodes with checkboxes and a friendly-name field, and passes the choices
 * to NorriTixActivity when OK is pressed.
 */
public class WifiConfigurationActivity extends Activity {

    /**
     * Extra keys on the intent that the OK button sends to NorriTixActivity.
     */
    public static final String WIFI_NODES_TO_ENABLE = "WifiEnable";
    public static final String WIFI_NODES_TO_DISABLE= "WifiDisable";
    public static final String WIFI_FRIENDLY_NAME = "WifiFriendlyName";
    ListView mNodeList;

    /* Internal reference of item-adapter for list-view */
    NewNodesListAdapter newNodesListAdapter;
    WifiRefreshTask refreshTask = null;
    EditText mEditName;

    /**
     * Called when creating the activity.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_configuration);
        ListView listView = (ListView) findViewById(R.id.NodeSelectionListView);
        // R.id.empty is shown whenever the adapter has no rows, which is the case until the first
        // refresh in onStart.
        listView.setEmptyView(findViewById(R.id.empty));


        // The field starts with the name NorriTixActivity holds now, so pressing OK without
        // editing sends that same name back.
        String friendlyName = NorriTixActivity.getFriendlyName();
        mEditName = (EditText)findViewById(R.id.machinename);
        mEditName.setText(friendlyName);

        mNodeList = ((ListView) findViewById(R.id.NodeSelectionListView));

        // The list starts empty; rows only arrive when refreshNodeList runs in onStart.
        ArrayList<NewNodeItem> newNodes = new ArrayList<NewNodeItem>();
        newNodesListAdapter = new NewNodesListAdapter(this, newNodes);
        mNodeList.setAdapter(newNodesListAdapter);
        Button okBtn = (Button)findViewById(R.id.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ArrayList<String> toEnable = new ArrayList<String>();
                ArrayList<String> toDisable =  new ArrayList<String>();

                // Each listed node goes into exactly one of the two lists, so unchecked nodes
                // reach the receiver as an explicit disable list, not just by being absent.
                // Properties.getProperty returns null when an item has no "id", and that null is
                // added to the list unchanged.
                for(NewNodeItem newNI : newNodesListAdapter.getItems()) {
                    Properties wifiProperties = newNI.getWifiProperties();
                    if(newNI.isChecked()){
                        toEnable.add(wifiProperties.getProperty("id"));
                    }
                    else {
                        toDisable.add(wifiProperties.getProperty("id"));
                    }
                }

                Intent intent = new Intent(getApplicationContext(),NorriTixActivity.class);
                intent.putStringArrayListExtra(WIFI_NODES_TO_ENABLE,toEnable);
                intent.putStringArrayListExtra(WIFI_NODES_TO_DISABLE,toDisable);
                // The name is read when OK is clicked, so it reflects the user's last edit and may
                // be an empty string.
                String name = mEditName.getText().toString();
                intent.putExtra(WIFI_FRIENDLY_NAME, name);
                intent.putExtra("com.norritix.ActivityInstruction", 374); //WIFI_CONFIG
                // With CLEAR_TOP and SINGLE_TOP, an NorriTixActivity already in the task is
                // reused and gets these extras through onNewIntent, and activities above it are
                // removed.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |  Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish() removes this screen even when no NorriTixActivity was below it and a
                // new one is started.
                startActivity(intent);
                WifiConfigurationActivity.this.finish();



            }
        });
    }

     @Override
     protected void onStart() {
        super.onStart();

       // This runs on every onStart, not only the first, so coming back to the screen reloads the
       // node list.
       newNodesListAdapter.refreshNodeList();

       // Reset the new-wifi-detected flag and notification
       NotificationHelper.removeWifiNotification(getApplicationContext());
    }
    @Override
    public void onBackPressed() {
        // Back only sets RESULT_CANCELED; no intent with node lists or a name is sent to
        // NorriTixActivity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * doInBackground keeps the adapter it receives and then loops: it sleeps 5 seconds and calls
     * publishProgress, and onProgressUpdate refreshes that adapter. The loop ends only when the
     * sleep is interrupted. A null adapter makes the task return at once.
     */
    static class WifiRefreshTask extends CustomAsyncTask<NewNodesListAdapter, Void, Void> {
        NewNodesListAdapter adapter;
        @Override
        protected Void doInBackground(NewNodesListAdapter... newNodesListAdapters) {
            adapter = newNodesListAdapters[0];
            if(adapter != null){
                while (true) {
                    try {
                        Thread.sleep(5000); // wait 5 seconds
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... voids) {

            // The adapter is assigned in doInBackground before the first publishProgress, and the
            // loop never starts when it is null.
            adapter.refreshNodeList();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
