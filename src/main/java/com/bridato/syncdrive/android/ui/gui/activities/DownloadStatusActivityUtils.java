/*
 * Supplies the download-specific texts for the shared upload and download status helper. It
 * overrides two hooks of its superclass, the pause resource id and the pause reason text. Both
 * switch to another set of strings whenever the download description holder reports downloading.
 * The reason text is chosen by testing the pause reason bit mask in a fixed order, so only the
 * first matching bit counts. The graph keeps one instance, built through its Dagger adapter.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.IntentStrings;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DownloadStatusActivityUtils extends UploadDownloadStatusActivityUtils {
    /**
     * Passes every dependency straight to the superclass; the adapter supplies them in this same
     * order.
     */
    @Inject
    public DownloadStatusActivityUtils(Log log, Context context, BaseActivityUtils baseActivityHelper, UploadQueue uploadQueue, DownloadQueue downloadQueue, ApiConfigManager apiConfigManager, Resources resources, DownloadDescriptionItemHolder downloadDescriptionItemHolder, IntentStrings intentStrings) {
        super(log, context, baseActivityHelper, uploadQueue, downloadQueue, apiConfigManager, resources, downloadDescriptionItemHolder, intentStrings);
    }

    /**
     * While a restore runs (the download holder is busy), the restore's texts are shown.
     */
    private boolean useAlternateText() {
        // Read on every call, so the texts follow the holder's current state rather than its state
        // at construction.
        return downloadItemHolder.getDownloading();
    }

    @Override
    protected final int getPauseResourceId() {
        // Uses the same condition as the prefix choice in buildPauseReasonText, so the title and
        // the reason text come from the same set of strings.
        if (useAlternateText()) {
            return R.string.ih;
        }
        return R.string.ig;
    }

    @Override
    protected final String buildPauseReasonText() {
        String prefix;
        String reasonText;
        if (useAlternateText()) {
            prefix = this.resources.getString(R.string.lT);
        } else {
            prefix = this.resources.getString(R.string.eK);
        }
        // Mask 17 matches bit 1 or bit 16, and this test comes first, so either of those bits wins
        // over every later one. For example, code 6 (bits 2 and 4) fails this test and also fails
        // the 2048 test. It then matches the 2 test and yields the prefix plus R.string.tN, never
        // R.string.tR.
        if ((this.pauseReasonCode & 17) != 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(prefix);
            reasonText = sb.append(this.resources.getString(R.string.tJ)).toString();
        } else {
            if ((this.pauseReasonCode & 2048) != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(prefix);
                reasonText = sb.append(this.resources.getString(R.string.tH)).toString();
            } else {
                if ((this.pauseReasonCode & 2) != 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(prefix);
                    reasonText = sb.append(this.resources.getString(R.string.tN)).toString();
                } else {
                    if ((this.pauseReasonCode & 4) != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(prefix);
                        reasonText = sb.append(this.resources.getString(R.string.tR)).toString();
                    } else {
                        if ((this.pauseReasonCode & 256) != 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(prefix);
                            reasonText = sb.append(this.resources.getString(R.string.tG)).toString();
                            // Only the 256 branch calls setAdditionalTextBattery, and only when
                            // none of the earlier bits are set; a code of 258 takes the 2 branch
                            // and skips this call.
                            setAdditionalTextBattery();
                        } else {
                            if ((this.pauseReasonCode & 128) != 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(prefix);
                                reasonText = sb.append(this.resources.getString(R.string.tK)).toString();
                            } else {
                                if ((this.pauseReasonCode & 1024) != 0) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(prefix);
                                    reasonText = sb.append(this.resources.getString(R.string.tL)).toString();
                                } else {
                                    // Zero means no reason bit is set; the result is R.string.tS
                                    // alone, without the prefix.
                                    if (this.pauseReasonCode == 0) {
                                        reasonText = this.resources.getString(R.string.tS);
                                    } else {
                                        // A nonzero code that matches none of the tested bits,
                                        // such as 8, 32, 64 or 512, gives null rather than a text.
                                        reasonText = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return reasonText;
    }
}
