/*
 * Builds header views for folder and item lists. createFolderItem turns a path query into a folder
 * item titled with the repo name, and inflateFolderView renders that item as a row showing just
 * title and icon. bindBreadcrumbPath fills an existing header layout with a slash-joined path, and
 * addListHeader appends a column-title row for non-song lists. createFolderItem and
 * bindBreadcrumbPath cast the query to PathListQueryDto, so any other ListQueryDto throws
 * ClassCastException. Icon size and margins come from the same dimension resources each time.
 */
package com.bridato.syncdrive.android.ui.util;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FragmentUIHelper {

	private final ResourcesHelper resourcesHelper;

	@Inject
	public FragmentUIHelper(ResourcesHelper resourcesHelper) {
		this.resourcesHelper = resourcesHelper;
	}

	public final FolderDescriptionItem createFolderItem(ListQueryDto queryDto, String repoName) {
		FolderDescriptionItem folderItem = new FolderDescriptionItem(2);
		String path = ((PathListQueryDto) queryDto).getPath();
		// At the root path the title is the R.string.mu text, replacing any repoName passed in.
		if ("/".equals(path)){
			repoName = resourcesHelper.getText(R.string.mu).toString();
		}
		folderItem.setParentPath(path);
		// The repo name comes from the query, while the title comes from the repoName argument, so
		// the two can differ.
		folderItem.setRepoName(queryDto.getRepoName());
		folderItem.setTitle((repoName == null || (repoName != null && repoName.isEmpty())) ? "/" : repoName);

		return folderItem;
	}

	public final View inflateFolderView(LayoutInflater inflater, FolderDescriptionItem folderItem) {

		// The row is inflated with a null parent, so its root layout params are ignored and the
		// caller must attach it.
		View vFolder = inflater.inflate(R.layout.aR, null);
		TextView title = (TextView) vFolder.findViewById(R.id.jI);
		title.setText(folderItem.getTitle());

		ImageView icon = (ImageView) vFolder.findViewById(R.id.dY);
		LayoutParams iconLayoutParams = new LayoutParams(
				resourcesHelper.getDimensionPixels(R.dimen.s), resourcesHelper.getDimensionPixels(R.dimen.s));
		iconLayoutParams.setMargins(resourcesHelper.getDimensionPixels(R.dimen.r), 0, resourcesHelper.getDimensionPixels(R.dimen.q), 0);
		icon.setLayoutParams(iconLayoutParams);
		icon.setImageResource(R.drawable.dL);

		// R.id.cj and R.id.eH are used without null checks, so the layout must contain them; only
		// R.id.iq is optional.
		vFolder.findViewById(R.id.cj).setVisibility(View.GONE);
		vFolder.findViewById(R.id.eH).setVisibility(View.GONE);
		View vSize = vFolder.findViewById(R.id.iq);
		if (vSize != null) {
			vSize.setVisibility(View.GONE);
		}
		return vFolder;
	}

	/**
	 * Shows a breadcrumb-like path in header
	 */
	public final void bindBreadcrumbPath(ListQueryDto queryDto, LinearLayout breadcrumbLayout,
										 String repoName) {
		
		String path = ((PathListQueryDto) queryDto).getPath();
		path = path.isEmpty() ? "/" : path;
		// Example: repoName "Photos" and path "/a/b/" give "Photos/a/b/", then "<gQ
		// text>/Photos/a/b/", then "<gQ text>/Photos/a/b". A null repo with an empty path gives
		// "//", which is stripped to "" and ends as just the gQ text.
		String breadcrumb = (repoName == null || (repoName != null && repoName.isEmpty())) ? "/" : repoName;
		breadcrumb += path;
		while (breadcrumb.startsWith("/")) {
			breadcrumb = breadcrumb.substring(1);
		}
		
		// The prefix is added after leading slashes are stripped, so exactly one separator follows
		// it.
		breadcrumb = resourcesHelper.getText(R.string.gQ) + "/" + breadcrumb;
		
		// This strip runs over the whole string, which is why the root case leaves only the prefix
		// text.
		while (breadcrumb.endsWith("/")) {
			breadcrumb = breadcrumb.substring(0, breadcrumb.length() - 1);
		}
		
		TextView title = (TextView) breadcrumbLayout.findViewById(R.id.dN);
		title.setText(breadcrumb);
		
		ImageView icon = (ImageView) breadcrumbLayout.findViewById(R.id.dY);
		LayoutParams iconLayoutParams = new LayoutParams(
				resourcesHelper.getDimensionPixels(R.dimen.s), resourcesHelper.getDimensionPixels(R.dimen.s));
		iconLayoutParams.setMargins(resourcesHelper.getDimensionPixels(R.dimen.r), 0, resourcesHelper.getDimensionPixels(R.dimen.q), 0);
		icon.setLayoutParams(iconLayoutParams);
		icon.setImageResource(R.drawable.dL);
	}

	/**
	 * SONG and SONG_WITH_SPECIFIC_ARTIST lists get the R.layout.aI row unchanged; all others get
	 * the R.layout.aR row restyled as bold 14sp column titles.
	 */
	public final void addListHeader(ListQueryDto queryDto, View parent, LayoutInflater inflater, boolean draggableMode) {
		View itemListHeaderView;
		boolean addPlayListRow = false;
		if ("SONG".equals(queryDto.getTypeOfItem()) ||
			"SONG_WITH_SPECIFIC_ARTIST".equals(queryDto.getTypeOfItem())) {
			addPlayListRow = true;
		}

		if (addPlayListRow) {
			itemListHeaderView = inflater.inflate(R.layout.aI, null);
		} else {
			itemListHeaderView = inflater.inflate(R.layout.aR, null);
			TextView title = (TextView) itemListHeaderView.findViewById(R.id.jI);
			title.setTypeface(title.getTypeface(), Typeface.BOLD);
			title.setText(R.string.gO);
			title.setTextSize(14);
			TextView size = (TextView) itemListHeaderView.findViewById(R.id.cd);
			if (size != null) {
				size.setTypeface(size.getTypeface(), Typeface.BOLD);
				size.setTextSize(14);
				size.setText(R.string.gN);
			}
			TextView count = (TextView) itemListHeaderView.findViewById(R.id.eH);
			if (count != null) {
				count.setTypeface(count.getTypeface(), Typeface.BOLD);
				count.setTextSize(14);
				count.setText(R.string.gP);
			}
			TextView date = (TextView) itemListHeaderView.findViewById(R.id.cj);
			// The date column is blanked rather than hidden, and like R.id.jI it must exist in the
			// layout.
			date.setText("");
			TextView vSize = (TextView) itemListHeaderView.findViewById(R.id.iq);
			if (vSize != null) {
				vSize.setVisibility(View.GONE);
			}
			ImageView icon = (ImageView) itemListHeaderView.findViewById(R.id.dY);
			LayoutParams iconLayoutParams = new LayoutParams(
					resourcesHelper.getDimensionPixels(R.dimen.s), 10);
			iconLayoutParams.setMargins(resourcesHelper.getDimensionPixels(R.dimen.r), 0, resourcesHelper.getDimensionPixels(R.dimen.q), 0);
			icon.setLayoutParams(iconLayoutParams);
			icon.setVisibility(View.INVISIBLE);
			// In draggable mode the R.id.hI view is made invisible too, keeping its space.
			if (draggableMode) {
				View pattern = itemListHeaderView.findViewById(R.id.hI);
				if (pattern != null) {
					pattern.setVisibility(View.INVISIBLE);
				}
			}

		}

		// If parent has no R.id.dQ container, the header is built but never added.
		ViewGroup header = (ViewGroup) parent.findViewById(R.id.dQ);
		if (header != null) {
			header.addView(itemListHeaderView);
		}
	}
}
