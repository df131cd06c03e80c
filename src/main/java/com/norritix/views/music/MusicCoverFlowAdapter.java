package com.norritix.views.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.MusicLists;

/**
 * The covers of a music grouping (albums, artists or genres), one a group in the groups' order:
 * the group's art (a drawable for genres, the album art file otherwise, the default cover when
 * there is none) and its name.
 */
public class MusicCoverFlowAdapter extends BaseAdapter {

	private final Context context;
	private final MusicLists source;
	private final NorriTixActivity activity;

	public MusicCoverFlowAdapter(Context context, MusicLists source, NorriTixActivity activity) {
		this.context = context;
		this.source = source;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return source.getList() != null ? source.getList().size() : 0;
	}

	/**
	 * The songs of the group at position.
	 */
	@Override
	public Object getItem(int position) {
		return source.getList().get(getName(position));
	}

	public String getName(int position) {
		return source.getList().keySet().toArray()[position].toString();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(context).inflate(R.layout.coverflow_item, parent, false);
		ImageView image = (ImageView) v.findViewById(R.id.CoverFlowItemImageView);
		TextView text = (TextView) v.findViewById(R.id.CoverFlowItemTextView);
		text.setText(getName(position));

		String thumb = null;
		try {
			thumb = source.findThumbnailUri(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Bitmap art = null;
		if (thumb != null && thumb.length() > 0) {
			if (source.thumbFromRes()) {
				image.setImageResource(Integer.parseInt(thumb));
				return v;
			}
			art = BitmapFactory.decodeFile(thumb);
		}
		if (art != null)
			image.setImageBitmap(art);
		else
			image.setImageResource(R.drawable.default_album);
		return v;
	}
}
