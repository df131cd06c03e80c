/*
 * Shows the app version screen. On phones, tapping the version text opens WhatsNewActivity; with
 * the tablet UI the text is hidden and gets no listener. When the "clientLogging" feature flag is
 * on and the build is not debuggable, tapping the logo counts down three taps to turn on
 * diagnostic logging, with an expiry taken from the API config manager. Each tap reads the
 * "diagnostic_expiry_status" preference to tell whether logging is already active.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.clientlogging.ClientLoggingUtils;
import com.bridato.syncdrive.android.ui.gui.activities.WhatsNewActivity;
import com.minonia.mockable.android.widget.ToastFactory;

import javax.inject.Inject;

public class AppVersionFragment extends AbstractBaseFragment {
	@Inject
	protected ToastFactory mToastFactory;
    @Inject
    ClientLoggingUtils clientLoggingUtils;
    /**
     * This field is static, so the remaining tap count is shared by every instance and survives
     * recreation of the fragment. lastClickTime, by contrast, belongs to each instance.
     */
    private static int tapCountdown = 3;
    private long lastClickTime;
    /**
     * 3 × 60 × 1000 = 180,000 ms, that is three minutes.
     */
    private long clickIntervalMillis = 3 * 60 * 1000;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
		// This is true when FLAG_DEBUGGABLE is set in the application's flags. Debuggable builds
		// never get the logo listener.
		boolean isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
		View view = inflater.inflate(R.layout.n, null);
		TextView appVersionTextView = (TextView) view.findViewById(R.id.kL);
		ImageView appLogImageView = (ImageView) view.findViewById(R.id.eN);
		if (!showTabletUI()) {
			appVersionTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(getActivity(), WhatsNewActivity.class);
					startActivity(intent);
				}
			});
		} else {
			appVersionTextView.setVisibility(View.INVISIBLE);
		}
		if (mApiConfigManager.isFeatureFlagOn("clientLogging") && !isDebuggable) {
		    appLogImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    long currentTime = System.currentTimeMillis();
                    // Reset tapCountdown when the click interval of 3 min has passed
                    if(0 == lastClickTime || (currentTime - lastClickTime) > clickIntervalMillis){
                        lastClickTime = currentTime;
                        tapCountdown = 3;
                    }
                    SharedPreferences sharedpreferences = getActivity().getSharedPreferences("GeneralPref", Context.MODE_PRIVATE);
                    boolean diagstatus = sharedpreferences.getBoolean("diagnostic_expiry_status", false);
                    // Traced with diagnostics off: tap 1 resets the count to 3 and then decrements
                    // it to 2, showing "2 <message>". Tap 2 shows "1 <message>". Tap 3 finds 1,
                    // resets the count to 3, sets the expiry and shows the long confirmation
                    // toast.
                    if(tapCountdown == 1 && diagstatus == false)
                    {
                        tapCountdown = 3;
                        clientLoggingUtils.setExpiryInHours(getActivity(),mApiConfigManager.getDiagnosticExpiryHours());
                        final Toast mToast = mToastFactory.makeTextFromResource(R.string.qc,Toast.LENGTH_LONG);
                        mToast.show();
                    }
                    else if(diagstatus == false)
                    {
                        String toastMsg = getResources().getString(R.string.qb);
                        tapCountdown--;
                        final Toast mToast = mToastFactory.makeText(tapCountdown + " " + toastMsg, Toast.LENGTH_SHORT);
                        mToast.show();
                    }
                    else{
                        final Toast mToast = mToastFactory.makeTextFromResource(R.string.pV, Toast.LENGTH_SHORT);
                        mToast.show();
                    }
                }
            });
		}
		return view;
	}
}
