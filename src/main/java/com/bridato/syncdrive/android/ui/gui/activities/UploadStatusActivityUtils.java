/*
 * Supplies upload-specific texts to the shared status screen logic in
 * UploadDownloadStatusActivityUtils, and is kept as a single instance built through the injected
 * constructor. It picks the pause string resource and builds the pause reason line from the
 * inherited pauseReasonCode bit set and pauseRequested flag. All strings are read through the
 * inherited resources field.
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
public class UploadStatusActivityUtils extends UploadDownloadStatusActivityUtils {

    /**
     * Passes every collaborator unchanged to the superclass; this class keeps no state of its own.
     */
    @Inject
    public UploadStatusActivityUtils(Log log, Context context,
            BaseActivityUtils baseActivityUtils, UploadQueue uploadQueue,
            DownloadQueue downloadQueue, ApiConfigManager apiConfigManager,
            Resources resources, DownloadDescriptionItemHolder downloadDescriptionItemHolder,
            IntentStrings intentStrings) {
        super(log, context, baseActivityUtils, uploadQueue, downloadQueue,
                apiConfigManager, resources, downloadDescriptionItemHolder,
                intentStrings);
    }

    @Override
    protected final int getPauseResourceId() {
        return R.string.if_;
    }

    @Override
    protected final String buildPauseReasonText() {
        // Bits are tested in a fixed order and only the first match counts. With code 0x102, the
        // 0x2 branch wins and the 0x100 branch, including its battery text, is never reached. A
        // code whose set bits are none of those tested, such as 0x8, returns null.
        String reasonText = null;
        // Matches when either bit 0x1 or bit 0x10 is set. Most branches choose their prefix by
        // pauseRequested, and some choose the suffix by it as well.
        if ((this.pauseReasonCode & 0x11) != 0) {
            reasonText = this.resources
                    .getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    +
                    this.resources.getString(this.pauseRequested ? R.string.tE : R.string.tJ);
        }
        else if ((this.pauseReasonCode & 0x800) != 0) {
            reasonText = this.resources.getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    + this.resources.getString(R.string.tH);
        }
        else if ((this.pauseReasonCode & 0x2) != 0) {
            reasonText = this.resources
                    .getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    +
                    this.resources.getString(this.pauseRequested ? R.string.tF : R.string.tN);
        }
        else if ((this.pauseReasonCode & 0x4) != 0) {
            // This case ignores pauseRequested and always uses the R.string.kd prefix.
            reasonText = this.resources.getString(R.string.kd) + this.resources.getString(R.string.tR);
        }
        else if ((this.pauseReasonCode & 0x100) != 0) {
            reasonText = this.resources.getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    + this.resources.getString(R.string.tG);
            // Only this branch also updates the additional battery text, and only when no earlier
            // bit in the chain is set.
            setAdditionalTextBattery();
        }
        else if ((this.pauseReasonCode & 0x80) != 0) {
            reasonText = this.resources.getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    + this.resources.getString(R.string.tK);
        }
        else if ((this.pauseReasonCode & 0x200) != 0) {
            reasonText = this.resources.getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    + this.resources.getString(R.string.tI, getStorageMb());
        }
        else if ((this.pauseReasonCode & 0x400) != 0) {
            reasonText = this.resources.getString(this.pauseRequested ? R.string.cc : R.string.kd)
                    + this.resources.getString(R.string.tL);
        }
        else if (this.pauseReasonCode == 0) {
            // Zero means there is no pause reason at all; this text also ignores pauseRequested.
            reasonText = this.resources.getString(R.string.tS);
        }
        return reasonText;
    }
}
