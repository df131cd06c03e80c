package zzrltmp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertTrue;

// temporary check of res-layouts' files (deleted right after the run)
@RunWith(RobolectricTestRunner.class)
public class RlInflateTmpTest {
    @Test
    public void inflateAll() {
        Context app = RuntimeEnvironment.getApplication();
        Context ctx = new ContextThemeWrapper(app, android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        String[] names = {"b_uires",
"c_uires",
"o_uires",
"p_uires",
"q_uires",
"r_uires",
"u_uires",
"v_uires",
"w_uires",
"a",
"aa_uires",
"ac_uires",
"ae_uires",
"ai_uires",
"aj_uires",
"ak_uires",
"am_uires",
"an_uires",
"ap_uires",
"ar_uires",
"ay_uires",
"action_bar_custom_view",
"action_bar_title",
"action_mode_spinner",
"activity_print_shop_cloud",
"ae",
"af",
"ag",
"ah",
"aj",
"ak",
"al",
"am",
"an",
"ao",
"ap",
"ar",
"as",
"au",
"ax",
"ay",
"az",
"b",
"bb_uires",
"bf_uires",
"bk_uires",
"bm_uires",
"bn_uires",
"bu_uires",
"bw_uires",
"bx_uires",
"bz_uires",
"bd",
"be",
"bf",
"bg",
"bi",
"bk",
"bv",
"bw",
"bx",
"by",
"cc_uires",
"cf_uires",
"cg_uires",
"ck_uires",
"cm_uires",
"ca",
"cc",
"cd",
"ce",
"cf",
"cl",
"cn",
"co",
"compose_sms",
"contact_detail",
"contact_detail_address_item",
"contact_detail_email_item",
"contact_detail_events_item",
"contact_detail_im_item",
"contact_detail_nickname_item",
"contact_detail_notes_item",
"contact_detail_phone_item",
"contact_detail_photo_item",
"contact_detail_website_item",
"cp",
"cq",
"cr",
"cs",
"cu",
"cv",
"cw",
"cy",
"cz",
"d",
"e",
"email_spinner_item",
"email_spinner_nothing_selected",
"google_account_list_dialog",
"google_account_radio_button",
"h",
"i",
"items_backup_screen",
"j",
"l",
"m",
"n",
"o",
"p",
"q",
"settings_email_dialog",
"settings_interval_dialog",
"settings_network_dialog",
"share_edit_contact_item",
"tab_item",
"z"};
        List<String> bad = new ArrayList<>();
        for (String n : names) {
            int id = app.getResources().getIdentifier(n, "layout", app.getPackageName());
            if (id == 0) { bad.add(n + ": no id"); continue; }
            try {
                LayoutInflater.from(ctx).inflate(id, new FrameLayout(ctx), false);
            } catch (Throwable t) {
                bad.add(n + ": " + t);
            }
        }
        System.out.println("RLBAD " + bad.size() + " " + String.join("\nRLBAD ", bad));
        assertTrue(bad.toString(), bad.isEmpty());
    }
}
