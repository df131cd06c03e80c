/*
 * Receives a link intent, records an analytics event, turns the link's URI into an in-app intent
 * and starts it, then closes itself on every path, so it never stays on screen.
 */
package com.bridato.syncdrive.android.ui.deeplinking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.ui.util.urihelper.UriHelper;
import com.minonia.android.di.Injector;

import javax.inject.Inject;

public class DeepLinkingActivity extends AppCompatActivity {

    @Inject
    Appenrich mAppenrich;

    @Inject
    UriHelper mUriHelper;

    @Inject
    NabUtil nabUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((Injector) getApplication()).inject(this);
        mAppenrich.trackEvent("CLOUD_APP_INTERACTIONS");
        Uri data = getIntent().getData();
        if(data != null){
            mUriHelper.setDeepLinkSource("URL");
            Intent intent = mUriHelper.buildIntent(this, data.toString(),true);
            // A link the helper can't map gives null, and then nothing is started before the
            // activity finishes.
            if(intent != null) {
                intent.putExtra("from_deeplink", true);
                intent.putExtra("refferer", nabUtil.getAppNameFromPackage(this));
                startActivity(intent);
            }
        }
        finish();
    }
}
