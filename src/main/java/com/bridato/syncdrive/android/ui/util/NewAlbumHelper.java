/*
 * Launches the new-album screen and runs album and playlist actions on behalf of one Activity.
 * startNewAlbumActivity sends paths and flags to NewAlbumActivity for a result.
 * createPlaylistFromIntent copies extras from a given intent into a bundle for a
 * NewAlbumPlaylistAction. The showAlbumAction methods build a bundle through a BundleHelper from
 * the provider and run an update action created for the given group. The Activity, fixed at
 * construction, is the context for every intent, string lookup and action, and results reach
 * callers through the FileActionListener they pass.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.gui.activities.NewAlbumActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.NewAlbumPlaylistActionFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdatePlaylistsAlbumsActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

@AutoFactory
public class NewAlbumHelper implements Constants {

    private final Activity activity;

    private final Provider<BundleHelper> bundleHelperProvider;

    private final NewAlbumPlaylistActionFactory newAlbumPlaylistActionFactory;

    private final UpdatePlaylistsAlbumsActionFactory updatePlaylistsAlbumsActionFactory;

    @Inject
    NewAlbumHelper(@Provided Provider<BundleHelper> bundleHelperProvider, @Provided NewAlbumPlaylistActionFactory newAlbumPlaylistActionFactory,
            @Provided UpdatePlaylistsAlbumsActionFactory updatePlaylistsAlbumsActionFactory, Activity activity) {
        this.activity = activity;
        this.bundleHelperProvider = bundleHelperProvider;
        this.newAlbumPlaylistActionFactory = newAlbumPlaylistActionFactory;
        this.updatePlaylistsAlbumsActionFactory = updatePlaylistsAlbumsActionFactory;
    }

    public final void startNewAlbumActivity(String[] reposPath, int titleRes, String groupQueryType, boolean isFromAlbumPicker, boolean isAlbum) {
        final Intent intent = new Intent(activity, NewAlbumActivity.class);

        // titleRes is resolved here, so the extra carries text rather than a resource id.
        intent.putExtra("album_title", activity.getString(titleRes));
        intent.putExtra("is_album", isAlbum);
        intent.putExtra("from_album_picker", isFromAlbumPicker);
        intent.putExtra("group_query_type", groupQueryType);
        intent.putExtra("repos_path", reposPath);
        // Request code 4; the activity's result handling sees this value as the requestCode for
        // this launch.
        activity.startActivityForResult(intent, 4);
    }

    public final void createPlaylistFromIntent(Intent intent, String groupType, FileActionListener fileActionListener) {
        String playlistName = intent.getStringExtra("playlist_name");
        boolean isToShowToast = intent.getBooleanExtra("is_to_show_toast", false);
        // Absent extras default to false for is_to_show_toast and to true for
        // is_first_album_created.
        boolean isFirstAlbumCreated = intent.getBooleanExtra("is_first_album_created", true);
        String source = intent.getStringExtra("AlbumCreatedFrom");
        // A new action bound to this activity is created on every call.
        NewAlbumPlaylistAction newAlbumPlaylistAction = newAlbumPlaylistActionFactory.create(activity);
        Bundle bundle = new Bundle();
        bundle.putString("name", playlistName);
        bundle.putString("group_type", groupType);
        bundle.putBoolean("is_to_show_toast", isToShowToast);
        bundle.putBoolean("is_first_album_created", isFirstAlbumCreated);
        bundle.putString("AlbumCreatedFrom", source);
        String[] reposPath = intent.getStringArrayExtra("repos_path");
        // A missing path array becomes an empty one, and the bundle always carries
        // allowed_empty_repos_path set to true.
        if (reposPath == null) {
            reposPath = new String[0];
        }
        bundle.putStringArray("repos_path", reposPath);
        bundle.putBoolean("allowed_empty_repos_path", true);
        newAlbumPlaylistAction.execute(bundle, fileActionListener);
    }

    public final void showAlbumActionForItem(final String groupType,
                                       final DescriptionItem descriptionItem,
                                       final GroupDescriptionItem groupDescriptionItem,
                                       final int pickerType,
                                       FileActionListener fileActionListener) {
        // Each showAlbumAction variant takes a BundleHelper from the provider per call and passes
        // 0 and false to its bundle builder; the update action is created for groupDescriptionItem
        // with false.
        Bundle bundle = bundleHelperProvider.get().createUpdatedItemBundle(groupType,
                descriptionItem,
                groupDescriptionItem, 0, pickerType, false);
        updatePlaylistsAlbumsActionFactory.create(activity, groupDescriptionItem, false).execute(bundle,
                fileActionListener);
    }
    public final void showAlbumActionForPaths(final String groupType,
                                        final String[] reposPath,
                                        final GroupDescriptionItem groupDescriptionItem,
                                        final int pickerType,
                                        FileActionListener fileActionListener, boolean isFavoriteGroup) {
        Bundle bundle = bundleHelperProvider.get().createReposUpdateBundle(groupType, reposPath,
                groupDescriptionItem, 0, pickerType, true, false);
        // Only this path-based variant sets refresh_always to true.
        bundle.putBoolean("refresh_always", true);
        updatePlaylistsAlbumsActionFactory.create(activity, groupDescriptionItem, false).execute(bundle,
                fileActionListener);
    }

    public final void showAlbumActionForList(final String groupType,
                                       final List<DescriptionItem> repositoryItemList,
                                       final GroupDescriptionItem groupDescriptionItem,
                                       final int pickerType,
                                       FileActionListener fileActionListener) {
        Bundle bundle = bundleHelperProvider.get().createItemsUpdateBundle(groupType,
                repositoryItemList, groupDescriptionItem, 0, pickerType, false);
        updatePlaylistsAlbumsActionFactory.create(activity, groupDescriptionItem, false).execute(bundle,
                fileActionListener);
    }

    /**
     * Starts from an empty item list and passes the query itself to execute, rather than calling
     * execute like the other variants.
     */
    public final void showAlbumActionForQuery(final ListQueryDto query,
                                        final GroupDescriptionItem groupDescriptionItem,
                                        final int pickerType,
                                        FileActionListener fileActionListener) {
        // The query's item type serves as the group type, since this variant takes no groupType
        // parameter.
        Bundle bundle = bundleHelperProvider.get().createItemsUpdateBundle(query.getTypeOfItem(),
                new ArrayList<DescriptionItem>(), groupDescriptionItem, 0, pickerType, false);
        bundle.putInt("updated_item_count", pickerType);
        updatePlaylistsAlbumsActionFactory.create(activity, groupDescriptionItem, false).executeWithQuery(bundle, query,
                fileActionListener);
    }
}
