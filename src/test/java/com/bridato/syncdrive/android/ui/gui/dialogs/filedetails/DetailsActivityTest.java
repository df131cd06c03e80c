/*
 * Builds a playlist description item, lets it fill a DetailDescriptionVisitorImpl through accept,
 * and hands the filled visitor to DetailsActivity as the "response_singular" extra. The screen's
 * title view, the rows of its list adapter and the click on R.id.cp are then checked against what
 * the item held.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.filedetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppGraph;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The details screen as the file actions open it (RetrieveSharedPlaylistInfoAction's playlist
 * details, passed on as the visitor under "response_singular"): the playlist's name is the title, a
 * row for each detail; OK closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {

    @Test
    public void sharedPlaylistDetailsShowAndOkCloses() {
        // A plain Activity gives the visitor a context, and its strings supply the expected row
        // headers below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetailDescriptionVisitorImpl visitor = new DetailDescriptionVisitorImpl(host, null);
        CollectionDetailDescriptionItem playlist = new CollectionDetailDescriptionItem();
        playlist.setUid("Road trip");
        playlist.setDate(new Date(1500000000000L));
        playlist.setCount(12);
        // After accept, the visitor carries what the screen shows: the name as the title, and rows
        // for the count and the creation date.
        playlist.accept(AppGraph.get(Converter.class), null, visitor);

        Intent intent = new Intent(host, DetailsActivity.class);
        intent.putExtra("response_singular", visitor);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();

        assertEquals("Road trip", ((TextView) details.findViewById(R.id.ct)).getText().toString());
        ListView rows = (ListView) details.findViewById(R.id.du);
        // Rows are maps with "header" and "detail" keys; collecting them by header lets the checks
        // ignore row order.
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) rows.getAdapter().getItem(i);
            shown.put(row.get("header"), row.get("detail"));
        }
        assertEquals("12", shown.get(host.getString(R.string.detail_item_count)));
        // Only the creation row's presence is checked, so the test does not depend on how the date
        // 1500000000000 ms is formatted.
        assertTrue(shown.containsKey(host.getString(R.string.detail_created)));

        details.findViewById(R.id.cp).performClick();
        assertTrue(details.isFinishing());
    }
}
