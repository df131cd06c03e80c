package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.share.GroupsDescriptionItem;
import com.bridato.syncdrive.android.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact groups of a share being edited: the groups picked for a new share
 * (GroupsDescriptionItem: name and number of contacts), or the group resources of a share
 * (ShareResourceDescriptionItem: name and count).
 */
public class ShareEditGroupFragmentAdapter extends SelectionArrayAdapter<Object> {

    private final String shareUid;

    public ShareEditGroupFragmentAdapter(Context context, int layout, List<GroupsDescriptionItem> groups) {
        super(context, layout, new ArrayList<Object>(groups));
        this.shareUid = null;
    }

    public ShareEditGroupFragmentAdapter(Context context, int layout, List<ShareResourceDescriptionItem> resources,
            String shareUid) {
        super(context, layout, new ArrayList<Object>(resources));
        this.shareUid = shareUid;
    }

    /** The share the resources belong to, or null for a new share's groups. */
    public String getShareUid() {
        return shareUid;
    }

    @Override
    protected void bind(View view, Object item) {
        String name;
        String count;
        if (item instanceof GroupsDescriptionItem) {
            name = ((GroupsDescriptionItem) item).getGroupName();
            count = ((GroupsDescriptionItem) item).getGroupCount();
        } else {
            ShareResourceDescriptionItem resource = (ShareResourceDescriptionItem) item;
            name = resource.getName();
            count = String.valueOf(resource.getCount());
        }
        TextView nameView = (TextView) find(view, R.id.fm, android.R.id.text1);
        TextView countView = (TextView) find(view, R.id.cT, android.R.id.text2);
        if (nameView != null) {
            nameView.setText(name);
        }
        if (countView != null) {
            countView.setText(count);
        }
    }
}
