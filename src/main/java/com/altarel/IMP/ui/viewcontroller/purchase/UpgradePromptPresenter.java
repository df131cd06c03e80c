/*
 * Decides whether to show an upgrade prompt before an upload or share and, if so, shows a list
 * alert with matching title, message and button text. show() either calls back onPromptSkipped at
 * once or fills the four resource fields through chooseMessages and hands them to
 * AlertDialogController with this object as completion handler. A prompt is due when the
 * configuration reports a free user or when the logged-in free cloud account lacks room for the
 * required bytes.
 */
package com.altarel.IMP.ui.viewcontroller.purchase;

import android.content.res.Resources;

import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDevice;
import com.altarel.IMP.ui.viewcontroller.AlertDialogController;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

public class UpgradePromptPresenter implements ViewController.PresentationCompletionHandler {

    private long requiredBytes;

    public interface Callback2 {
        void onPromptSkipped();
    }

    private Callback2 listener;
    // 1 = upload prompt, 2 = share prompt
    private int promptType;
    private Resources resources;

    private int titleResource;

    private int messageResource;

    private int buttonResource;

    private int dismissResource;

    /**
     * chooseMessages only sets text for prompt types 1 and 2.
     */
    public UpgradePromptPresenter(int promptType, Resources resources) {
        this.promptType = promptType;
        this.resources = resources;
    }

    public void show(long requiredBytes, Callback2 callback) {
        this.requiredBytes = requiredBytes;
        this.listener = callback;

        // Skipping needs both checks to be false; the callback then runs synchronously and no
        // dialog is shown.
        if (!shouldShowPlans() && !isStorageNearlyFull(requiredBytes)) {
            callback.onPromptSkipped();
            return;
        }

        chooseMessages(requiredBytes);

        AlertDialogController.showListAlertRes(titleResource,
                messageResource, buttonResource,
                dismissResource,
                null, this);
    }

    private boolean shouldShowPlans() {
        return ConfigManager2.getConfig().isCurrentUserFree();
    }

    /**
     * Storage counts as full when the required bytes push usage past the total: with 1,000 total,
     * 900 used and 150 required, 900 + 150 = 1,050 exceeds 1,000; an exact fit does not count. It
     * also needs a logged-in cloud user on a free account.
     */
    private boolean isStorageNearlyFull(long requiredBytes) {
        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByName("RPCLOUD");
        return DeviceHelper.isCloudUserLoggedIn() &&
                cloudDevice.getTotalStorage() < cloudDevice.getUsedStorage() + requiredBytes &&
                cloudDevice.getUser().getAccountType() == User.AccountType.FREE;
    }

    private void chooseMessages(long requiredBytes) {

        CloudDevice cloudDevice = (CloudDevice) DeviceManager.getInstance().getDeviceByName("RPCLOUD");

        // Within each type the configured free-user check comes first, so a free user who also
        // lacks storage sees the plans message, not the more-storage one; both outcomes use the
        // same buttons, and the two types share titles and differ only in message text.
        if (promptType == 1) {

            if (ConfigManager2.getConfig().isCurrentUserFree()) {
                titleResource = R.string.choose_plans_upload_trigger_popup_title;
                messageResource = R.string.choose_plans_upload_trigger_popup_message;
                buttonResource = R.string.view_plans;
                dismissResource = R.string.frne_not_now;
            } else if (DeviceHelper.isCloudUserLoggedIn() &&
                    cloudDevice.getTotalStorage() < cloudDevice.getUsedStorage() + requiredBytes &&
                    cloudDevice.getUser().getAccountType() == User.AccountType.FREE){
                titleResource = R.string.choose_plans_upload_trigger_popup_more_storage_title;
                messageResource = R.string.choose_plans_upload_trigger_popup_more_storage_message;
                buttonResource = R.string.view_plans;
                dismissResource = R.string.frne_not_now;
            }

        } else if (promptType == 2) {

            if (ConfigManager2.getConfig().isCurrentUserFree()) {
                titleResource = R.string.choose_plans_upload_trigger_popup_title;
                messageResource = R.string.choose_plans_share_trigger_popup_message;
                buttonResource = R.string.view_plans;
                dismissResource = R.string.frne_not_now;
            } else if (DeviceHelper.isCloudUserLoggedIn() &&
                    cloudDevice.getTotalStorage() < cloudDevice.getUsedStorage() + requiredBytes &&
                    cloudDevice.getUser().getAccountType() == User.AccountType.FREE){

                titleResource = R.string.choose_plans_upload_trigger_popup_more_storage_title;
                messageResource = R.string.choose_plans_share_trigger_popup_more_storage_message;
                buttonResource = R.string.view_plans;
                dismissResource = R.string.frne_not_now;
            }
        }

    }

    @Override public void viewControllerDidFinishPresentation(com.altarel.IMP.ui.viewcontroller.ViewController vc,
                                                              int result) {

    }
}
