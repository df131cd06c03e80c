/*
 * Hosts a compose-SMS screen that either forwards compose requests to the device's default SMS app
 * or helps the user hand the default role back. On each resume, if this package is not the default
 * SMS app and the launching intent is SEND or SENDTO, a copy of that intent is aimed at the
 * current default app and this screen finishes. While this package is the default, the screen
 * stays open, and its button asks the system to switch the default to a stored previous app or,
 * failing that, to another installed SMS app.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.sms.SmsApplication;
import com.bridato.syncdrive.android.ui.R;

import java.util.List;

import javax.inject.Inject;

@SuppressLint("NewApi")
public class ComposeSmsActivity extends AbstractActivity {

    /**
     * Preference store read by the button handler under the key previousDefaultSmsApp; it is
     * filled in by dependency injection, not by this class.
     */
    @Inject PreferencesEndPoint mPep;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_sms);
        mLog.verboseFormat("ComposeSmsActivity", "onCreate");

        Button setDefault = (Button) findViewById(R.id.restore_default_sms_app);
        setDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(ComposeSmsActivity.this);
                // The click acts only while this package holds the default SMS role; otherwise it
                // does nothing.
                if (getPackageName().equals(defaultSmsPackage)) {
                    String previousDefaultPackage = mPep.getString("previousDefaultSmsApp");
                    // A stored empty string starts the fallback search, which takes the first
                    // installed SMS app whose package differs from this one, in the order
                    // getApplicationList returns them.
                    if (previousDefaultPackage != null && previousDefaultPackage.isEmpty()) {
                        // pick the first installed sms application that is not this one
                        List<SmsApplication.SmsApplicationData> smsApplications = SmsApplication.getApplicationList(ComposeSmsActivity.this);
                        for (SmsApplication.SmsApplicationData smsApplicationData : smsApplications) {
                            mLog.verboseFormat("ComposeSmsActivity", "smsApplicationData = %s", smsApplicationData);
                            if (!getPackageName().equals(smsApplicationData.packageName)) {
                                previousDefaultPackage = smsApplicationData.packageName;
                                break;
                            }
                        }
                    }

                    // If neither the stored value nor the search yields a package name, no change
                    // request is sent.
                    if (previousDefaultPackage != null && !previousDefaultPackage.isEmpty()) {
                        // open the other sms application
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousDefaultPackage);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this);
        // Forwarding happens only when another app, or none, is the default; while this package is
        // the default, the screen stays open for the button.
        if (!getPackageName().equals(defaultSmsPackage)) {
            mLog.verboseFormat("ComposeSmsActivity", "defaultSmsApp = " + defaultSmsPackage);

            // do the task and finish
            Intent originalIntent = getIntent();
            if (originalIntent != null) {
                mLog.verboseFormat("ComposeSmsActivity", "action=" + originalIntent.getAction());
                mLog.verboseFormat("ComposeSmsActivity", "data=" + originalIntent.getData());

                if (Intent.ACTION_SENDTO.equals(originalIntent.getAction())
                        || Intent.ACTION_SEND.equals(originalIntent.getAction())) {

                    // The action, data URI, MIME type, extras and clip data are copied from the
                    // incoming intent.
                    Intent intent = new Intent(originalIntent.getAction());
                    intent.setDataAndType(originalIntent.getData(), originalIntent.getType());
                    intent.putExtras(originalIntent);
                    intent.setClipData(originalIntent.getClipData());
                    // Of the incoming flags, only the read-URI grant is kept, so the target can
                    // read content URIs passed in the data or clip data.
                    intent.addFlags(originalIntent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // When no default package is reported, the intent stays implicit and the
                    // system picks the handler.
                    if (defaultSmsPackage != null) {
                        intent.setPackage(defaultSmsPackage);
                    }
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
