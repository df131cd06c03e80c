package com.bridato.syncdrive.android.ui.nab.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.share.ContactsDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;

import java.util.List;

/**
 * The contacts picked for a share, before it is sent: each contact's name and picture, selected
 * for removal in the screen's action mode.
 */
public class ShareEditContactFragmentAdapter extends SelectionArrayAdapter<Object> {

    private final Converter converter;

    public ShareEditContactFragmentAdapter(Context context, int layout, List<Object> contacts, Converter converter) {
        super(context, layout, contacts);
        this.converter = converter;
    }

    @Override
    protected void bind(View view, Object item) {
        ContactsDescriptionItem contact = (ContactsDescriptionItem) item;
        TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        TextView detailView = (TextView) view.findViewById(android.R.id.text2);
        ImageView photoView = (ImageView) view.findViewById(android.R.id.icon);
        if (nameView != null) {
            nameView.setText(contact.getName());
        }
        if (detailView != null) {
            detailView.setVisibility(View.GONE);
        }
        if (photoView != null) {
            String picture = contact.getPictureUri();
            if (TextUtils.isEmpty(picture)) {
                photoView.setImageDrawable(null);
            } else {
                photoView.setImageURI(Uri.parse(picture));
            }
        }
    }
}
