/*
 * Refreshes one backup category's status on the home screen card and can move the fragment's last
 * backup time forward. It only acts while the fragment has an activity. It may first record a
 * newer creation date as the schedule sync time, then picks an icon from the stored
 * "backup_status" preference. If that category's sync settings are off, it swaps in the disabled
 * icon before passing it to the matching view. Documents take another path: the icon goes into a
 * callback for a local documents task instead of updating a view here.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTask;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

class CategoryStatusRunnable implements Runnable {
	final SlidesHomeScreenCardFragment fragment;
	final boolean backupRequested;
	final DescriptionItem item;
	final String category;

	CategoryStatusRunnable(SlidesHomeScreenCardFragment fragment, final boolean backupRequested,
			final DescriptionItem item, final String category) {
		this.fragment = fragment;
		this.backupRequested = backupRequested;
		this.item = item;
		this.category = category;
	}

	@Override
    public void run() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
			if (backupRequested) {
				// This advances only when backup status is not 1 and the item is newer than the
				// recorded time. The field, its saved copy and the displayed initial sync time are
				// updated in that order, so the display reads the new value.
				if (1 != fragment.mPreferencesEndPoint
						.getInt("backup_status")
						&& fragment.lastBackupTime.before(item.getCreationDate())) {
					fragment.lastBackupTime = item.getCreationDate();
					fragment.saveScheduleSyncTime(fragment.lastBackupTime.getTime());
					fragment.updateInitialSyncTime();
				}
			}
			int iconResId = R.drawable.H;
			switch (fragment.mPreferencesEndPoint.getInt("backup_status")) {
			case 1:
				iconResId = R.drawable.cN;
				break;

			case 2:
				iconResId = R.drawable.i;
				break;

			case 3:
				iconResId = R.drawable.H;
				break;

			default:
				iconResId = R.drawable.H;
				break;
			}
			String categoryText;
			switch (category) {
				case "GALLERY":
					// The disabled icon is used only when both photo and video sync are off; if
					// either is enabled, the status icon stays.
					if (!fragment.mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")
							&& !fragment.mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync")) {
						iconResId = R.drawable.v;
					}
					categoryText = fragment.getResources().getString(R.string.hl);
					((SnapshotView) fragment.homeScreenAdapter.getView("photos&videos"))
							.updateWithLastBackupContent(categoryText, iconResId, true, true);
					break;
				case "SONG":
					if (!fragment.mSyncConfigurationPrefHelper.isSettingEnabled("music.sync")) {
						iconResId = R.drawable.v;
					}
					categoryText = fragment.getResources().getString(R.string.hm);
					((SnapshotView) fragment.homeScreenAdapter.getView("music"))
							.updateWithLastBackupContent(categoryText, iconResId, true, true);
					break;
				case "DOCUMENT":
					if (!fragment.mSyncConfigurationPrefHelper.isSettingEnabled("document.sync")) {
						iconResId = R.drawable.v;
					}
					LocalDocumentsTask localDocumentsTask =
							fragment.mLocalDocumentsTaskFactory.create(new SlidesHomeScreenCardFragment
									.FirstFinalDataArrivesAbstractListGuiCallback(fragment, iconResId));
					// The factory may return null, and then no task runs and the document view is
					// not refreshed.
					if (localDocumentsTask != null) {
						localDocumentsTask.execute();
					}
					break;
				default:
					break;
			}
        }
    }
}
