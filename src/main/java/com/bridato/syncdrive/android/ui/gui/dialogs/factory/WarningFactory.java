/*
 * Maps string codes to Intents that open WarningActivity, or for one code a separate question
 * screen, and can start them. getWarningIntent is a long if/else chain that compares the code with
 * equals. A null or unknown code, and the codes in the two silent groups, yield null. Most
 * branches put string resource ids into a Bundle under TITLE, HEAD and BODY; others put
 * already-resolved text under keys ending in _FULL, and the size branches build body text from the
 * configured maximum size. showWarning and showWarningNewTask replace a null result with the
 * err_generic intent, so they always start an activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.minonia.android.util.Log;

import java.text.DecimalFormat;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means one instance holds the three injected collaborators. All fields are final
 * and set only in the constructor, so results depend only on the arguments and on what
 * apiConfigManager returns.
 */
@Singleton
public class WarningFactory {

    private final Log log;
    /**
     * This is read on every size-related call, so the maximum size shown is whatever the manager
     * reports at that moment rather than a cached value.
     */
    private final ApiConfigManager apiConfigManager;
    private final BaseActivityUtils baseActivityUtils;

    /**
     * The injection adapter calls this with its three resolved bindings, and the constructor only
     * stores them.
     */
    @Inject
    public WarningFactory(Log log, ApiConfigManager apiConfigManager, BaseActivityUtils baseActivityUtils) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.baseActivityUtils = baseActivityUtils;
    }

    /**
     * Converts kilobytes to megabytes with one decimal place: 2048 gives 2.0, 1536 gives 1.5, and
     * 1000 gives 0.9765625, which rounds to 1.0. DecimalFormat uses the default locale, so the
     * decimal separator may print as a comma.
     */
    private static String formatMegabytes(int kiloBytes) {
        return new DecimalFormat("0.0").format((double) kiloBytes / 1024);
    }

    /**
     * Returns an Intent for the code but does not start it. Branches are tested in order with
     * equals on string literals, so a null code matches none and the method returns null. Each
     * branch's log call runs only when that branch is chosen.
     */
    public final Intent getWarningIntent(Context context, String code) {
        Intent intent = null;
        log.verboseFormat("gui.dialogs.factory.WarningFactory", "getIntentWarning(code=%s)", code);
        // The four media codes share one branch. Only the body resource varies by code; the title
        // and header resources are the same for all four.
        if ("MOVIE".equals(code) || "PICTURE".equals(code)
                || "SONG".equals(code)
                || "DOCUMENT".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errDownloadGeneric()");
            Bundle data = new Bundle();
            int headerID = R.string.ri;
            int title = R.string.ry;
            int body;
            if ("MOVIE".equals(code)) {
                body = R.string.tz;
            } else if ("PICTURE".equals(code)) {
                body = R.string.tg;
            } else if ("SONG".equals(code)) {
                body = R.string.tj;
            } else if ("DOCUMENT".equals(code)) {
                body = R.string.rx;
            } else {
                body = R.string.ge;
            }
            // The extra keys do not follow the local variable names: HEAD gets the per-media
            // resource held in body, and BODY gets the resource held in title.
            data.putInt("TITLE", headerID);
            data.putInt("HEAD", body);
            data.putInt("BODY", title);
            // This boolean extra is set to true only here, in the file-not-found and transcoding
            // branches, and in err_generic. All later branches omit it.
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("lost_connection".equals(code) || "pars_xml".equals(code)
                || "pars_date".equals(code) || "pars_long".equals(code)
                || "pars_integer".equals(code) || "err_io".equals(code)
                || "err_xml".equals(code) || "err_clientprotocol".equals(code)) {
            // No warning for connection and parsing errors
        } else if ("err_filenotfound".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFilenotfound()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.fe);
            data.putInt("BODY", R.string.ff);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_not_found_transcoded".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFilenotfoundTranscoded()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.fh);
            data.putInt("BODY", R.string.fi);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_not_found_transcoded_processing".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFilenotfoundTranscodedProcessing()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            // Only TITLE and BODY are set here, with no HEAD. The err_permissions_pending branch
            // further down uses the same BODY resource.
            data.putInt("BODY", R.string.kj);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_not_found_transcoded_failed".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFilenotfoundTranscodedFailed()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("BODY", R.string.qd);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_not_found_transcoded_play".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFilenotfoundTranscodedPlay()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.fj);
            data.putInt("BODY", R.string.fk);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_url".equals(code) || "err_httpcode".equals(code)
                || "err_no_algorithm".equals(code) || "err_keymanagament".equals(code)
                || "err_security".equals(code) || "err_classcast".equals(code)
                || "err_outofbounds".equals(code) || "err_illegalargument".equals(code)
                || "Unable to run nab".equals(code)
                || "email_is_empty".equals(code)) {
            // No warning for these errors
        } else if ("err_generic".equals(code)) {
            // Both show methods fall back to this code, so this branch must keep returning a
            // non-null Intent, or they would pass null to startActivity.
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errGeneric()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.fd);
            data.putInt("HEAD", R.string.fl);
            data.putInt("BODY", R.string.fm);
            data.putBoolean("SEND_TO_LOCALYTICS", true);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_uploading_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errUploInProgress()");
            intent = new Intent(context, WarningActivity.class);
            // Unlike the Bundle branches, this one resolves the strings now with context.getString
            // and stores the text under _FULL keys. The configuration of the given context
            // therefore decides the wording.
            intent.putExtra("TITLE_FULL", context.getString(R.string.ri));
            intent.putExtra("BODY_FULL", context.getString(R.string.ga));
            intent.putExtra("HEAD_FULL", context.getString(R.string.fZ));
        } else if ("err_no_space_on_device".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errNoSpace()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.tb);
            data.putInt("HEAD", R.string.sY);
            data.putInt("BODY", R.string.sX);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_no_tmp_space_on_device".equals(code)) {
            // This uses the same title, header and body resources as err_no_space_on_device, so
            // the two codes produce identical intents.
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errNoTmpSpace()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.tb);
            data.putInt("HEAD", R.string.sY);
            data.putInt("BODY", R.string.sX);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_too_large".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errFileTooLarge()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.tr);
            // The body is the first resource's text, a space, the formatted size, the literal " MB
            // ", then the second resource's text. With a 2048 KB limit, the middle reads "2.0 MB
            // ".
            StringBuilder body = new StringBuilder().append(context.getString(R.string.tp)).append(" ")
                    .append(formatMegabytes(apiConfigManager.getMaxFileSizeKb())).append(" MB ");
            // Only the body is resolved text here; TITLE and HEAD stay resource ids, so this
            // intent mixes both key styles.
            data.putString("BODY_FULL", body.append(context.getString(R.string.tq)).toString());
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_card_not_inserted".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCardNotInserted()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.rZ);
            data.putInt("BODY", R.string.rY);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_could_not_be_downloaded".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCoulndntDown()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.ge);
            data.putInt("BODY", R.string.ry);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_could_not_be_uploaded".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCoulndntUplo()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.ty);
            // Failed uploads set only TITLE and HEAD, with no BODY.
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_could_not_be_uploaded_need_to_log_in".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCoulndntUploLogin()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.fr);
            data.putInt("BODY", R.string.fq);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_file_not_supported_by_android".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCoulndntOpen()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.rk);
            data.putInt("BODY", R.string.rj);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_one_touch_token_auth".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errOneTouchToken()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.jZ);
            data.putInt("BODY", R.string.ka);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_one_touch_token_auth_user_cancel".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errOneTouchToken()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.kb);
            data.putInt("BODY", R.string.kc);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_permissions_virus".equals(code)) {
            // The two permission branches log nothing before building their intent.
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("BODY", R.string.kk);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_permissions_pending".equals(code)) {
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("BODY", R.string.kj);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_backup_aborted".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errBackupAborted()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.rp);
            data.putInt("BODY", R.string.rn);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_backup_aborted_no_wifi".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errBackupAbortedNoWifi()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.rp);
            data.putInt("BODY", R.string.rq);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_backup_aborted_downl_progr".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errBackupAbortedDownloadInProgress()");
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.rp);
            data.putInt("BODY", R.string.ro);
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        } else if ("err_backup_on_mobile".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errBackupOnMobile()");
            // An implicit intent chosen by action string, not WarningActivity, and it carries no
            // warning extras. setPackage limits resolution to components of this app's own
            // package.
            intent = new Intent("com.bridato.syncdrive.intent.action.BACKUP_ON_MOBILE_QUESTION");
            intent.setPackage(context.getPackageName());
            // NO_HISTORY keeps the screen off the back stack once the user leaves it, NEW_TASK
            // allows a start from a non-Activity context, and CLEAR_TOP closes activities above an
            // existing instance in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if ("cant_restore_download_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantRestoreDownloadInProgress()");
            intent = new Intent(context, WarningActivity.class);
            // These cant_ branches set only title and body text and no header. Several share a
            // title resource and differ only in the body.
            intent.putExtra("TITLE_FULL", context.getString(R.string.eG));
            intent.putExtra("BODY_FULL", context.getString(R.string.eE));
        } else if ("cant_download_restore_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantDownloadRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.lM));
            intent.putExtra("BODY_FULL", context.getString(R.string.lJ));
        } else if ("cant_restore_restore_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantRestoreRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.lM));
            intent.putExtra("BODY_FULL", context.getString(R.string.lK));
        } else if ("cant_transfer_restore_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantTransferRestoreInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.lM));
            intent.putExtra("BODY_FULL", context.getString(R.string.lL));
        } else if ("cant_transfer_download_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantTransferDownloadInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.eG));
            intent.putExtra("BODY_FULL", context.getString(R.string.eF));
        } else if ("cant_transfer_backup_in_progress".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errCantTransferBackupInProgress()");
            intent = new Intent(context, WarningActivity.class);
            intent.putExtra("TITLE_FULL", context.getString(R.string.bZ));
            intent.putExtra("BODY_FULL", context.getString(R.string.bY));
        }
        // When no branch matched, or a silent group matched, intent is still null here.
        return intent;
    }

    /**
     * Builds the warning for a song that exceeds the size limit, quoting its title in single
     * quotes. It returns null for any code other than err_song_too_large. The limit is formatted
     * as in the err_file_too_large branch, but it is passed as the format argument of getString
     * for the last resource rather than appended.
     */
    public final Intent getSongTooLargeIntent(Context context, String code, String title) {
        Intent intent = null;
        if ("err_song_too_large".equals(code)) {
            log.verboseFormat("gui.dialogs.factory.WarningFactory", "errSongTooLarge()");
            String maxMBytes = formatMegabytes(apiConfigManager.getMaxFileSizeKb());
            Bundle data = new Bundle();
            data.putInt("TITLE", R.string.ri);
            data.putInt("HEAD", R.string.tk);
            // With title Song.mp3 the body reads: first resource text, a space, 'Song.mp3', a
            // space, then the second resource formatted with the megabyte value, for example 2.0
            // for a 2048 KB limit.
            data.putString("BODY_FULL", context.getString(R.string.tl) + " '" + title + "' " + context.getString(R.string.tm, maxMBytes));
            intent = new Intent(context, WarningActivity.class);
            intent.putExtras(data);
        }
        return intent;
    }

    /**
     * Starts the warning inside the caller's own task. An unknown code, or a silent one such as
     * lost_connection, still shows the err_generic warning because a null result is replaced. The
     * silent groups stay silent only for callers that use getWarningIntent directly.
     */
    public final void showWarning(Activity activity, String code) {
        log.verboseFormat("gui.dialogs.factory.WarningFactory", "showWarning(code=%s)", code);
        Intent intent = getWarningIntent(activity, code);
        if (intent == null) {
            intent = getWarningIntent(activity, "err_generic");
        }
        // intent cannot be null here, because the err_generic branch always builds one.
        activity.startActivity(intent);
    }

    /**
     * Variant for callers that hold any Context. Android requires FLAG_ACTIVITY_NEW_TASK when
     * starting an activity from outside an Activity context.
     */
    public final void showWarningNewTask(Context context, String code) {
        log.verboseFormat("gui.dialogs.factory.WarningFactory", "showWarningNewTask(code=%s)", code);
        Intent intent = getWarningIntent(context, code);
        if (intent == null) {
            intent = getWarningIntent(context, "err_generic");
        }
        // setFlags replaces every flag the intent already had, so for err_backup_on_mobile its
        // NO_HISTORY and CLEAR_TOP are dropped here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SINGLE_TOP reuses the warning screen if it is already at the top of the task, instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
