/*
 * Shows the media-restore scan screen: building a view reports the start of restore and scanning
 * to analytics, inflates the scanner layout and fills its title and detail lines from the current
 * scan state and message counts. A visibility flag, taken from the arguments or cleared by
 * hideProgressView, only affects views built afterwards. Missing scan data or counts show as zero
 * rather than failing.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.AnalyticsRestore;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MediaRestoreScanState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.RestoreScannerView;

import javax.inject.Inject;

public class RestoreScannerFragment extends AbstractBaseFragment implements Constants {

    RestoreScannerView scannerView;

    @Inject
    AnalyticsRestore analyticsRestore;

    /**
     * Both scanState and messagesCounts are only read inside the runnable posted from
     * onCreateView, so what they hold at that moment decides the text; either may be null.
     */
    MediaRestoreScanState scanState;

    MessagesCounts messagesCounts;

    /**
     * Defaults to visible; the "fragment_visibility" argument overrides it when arguments exist,
     * and hideProgressView sets it false.
     */
    private boolean fragmentVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fragmentVisible = getArguments().getBoolean("fragment_visibility", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = null;
        // With no container nothing is inflated, no analytics are reported and null is returned,
        // so the fragment then has no view.
        if (container != null) {
            analyticsRestore.startRestore();
            analyticsRestore.reportScanningMedia();

            fragmentView = inflater.inflate(R.layout.br, null);
            scannerView = (RestoreScannerView) fragmentView.findViewById(R.id.hg);
            fragmentView.setVisibility(fragmentVisible ? View.VISIBLE : View.GONE);
            if (getActivity() != null) {
                // onCreateView runs on the UI thread, where runOnUiThread executes the runnable at
                // once, so the lines are filled before the view is returned.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            final Resources resources = getActivity().getResources();

                            int queuePosition = 0;
                            int totalParts = 0;
                            // The title is only set when there are parts: position 2 of 5 parts
                            // formats string lU with 2 and 5; otherwise the layout's own title
                            // stays.
                            if (null != scanState && scanState.getTotalParts() > 0) {
                                queuePosition = scanState.getQueuePosition();
                                totalParts = scanState.getTotalParts();

                                scannerView.setTitle(getString(R.string.lU, queuePosition, totalParts));
                            }

                            int quantity = 0;
                            if (null != scanState) {
                                quantity = scanState.getPhotos().size();
                            }
                            // getQuantityString picks the plural form for the count and also
                            // passes it as the format argument, so 0 photos still yields a line,
                            // in the locale's form for zero.
                            scannerView.setSubtitle(resources.getQuantityString(R.plurals.r, quantity, quantity));

                            quantity = 0;
                            if (null != scanState) {
                                quantity = scanState.getVideos().size();
                            }
                            scannerView.setFirstDetail(resources.getQuantityString(R.plurals.s, quantity, quantity));

                            quantity = 0;
                            if (null != scanState) {
                                quantity = scanState.getSongs().size();
                            }
                            scannerView.setSecondDetail(resources.getQuantityString(R.plurals.q, quantity, quantity));

                            quantity = 0;
                            if (null != scanState) {
                                quantity = scanState.getDocuments().size();
                            }
                            scannerView.setThirdDetail(resources.getQuantityString(R.plurals.o, quantity, quantity));

                            int mmsCount = 0;
                            int smsCount = 0;
                            int notesCount = 0;

                            if (messagesCounts != null) {
                                // The getters return boxed values that may be null; each null
                                // becomes 0 so unboxing cannot throw.
                                mmsCount = messagesCounts.getMms() != null ? messagesCounts.getMms() : 0;
                                smsCount = messagesCounts.getSms() != null ? messagesCounts.getSms() : 0;
                                notesCount = messagesCounts.getCall() != null ? messagesCounts.getCall() : 0;
                            }

                            // SMS and MMS share one line: 3 MMS and 10 SMS give quantity 13. Calls
                            // get their own line below.
                            String messagesCountText = resources.getQuantityString(
                                    R.plurals.p, mmsCount+smsCount, mmsCount+smsCount);
                            scannerView.setFourthDetail(messagesCountText);

                            mLog.d("RestoreScannerFragment",
                                    "mmsCount+smsCount: %d; messagesCountText: %s", mmsCount+smsCount, messagesCountText);

                            scannerView.setFifthDetail(resources.getQuantityString(R.plurals.n, notesCount, notesCount));
                        }
                    }
                });
            }
        }

        return fragmentView;

    }

    /**
     * Clears the flag for views built later and hides the progress child, id hf, of the current
     * view when both exist; the current root view keeps its visibility.
     */
    public final void hideProgressView(final boolean isRestoreRequired) {
        fragmentVisible = false;
        final View v = getView();
        if (null != v) {
            View progressView = v.findViewById(R.id.hf);
            if (null != progressView) {
                progressView.setVisibility(View.GONE);
            }
        }
    }
}
