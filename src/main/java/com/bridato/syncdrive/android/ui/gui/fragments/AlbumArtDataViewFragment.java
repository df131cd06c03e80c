/*
 * Shows a data list and, when viewMode is 0, places an AlbumArtHeaderFragment above it. The header
 * gets the art path and playlist name from this fragment's arguments, and the item type, artist,
 * collection or genre and element count from the current query. onCreate reads those two
 * arguments, and onAfterLayout builds the header's Bundle from them. In single-pane mode with the
 * header shown, click and action-mode positions are moved down by one before the superclass uses
 * them. Each resume asks the base class for a reload only if one is required.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.R;

public class AlbumArtDataViewFragment extends DataViewFragment {

    /**
     * Both stay null when the fragment has no arguments; they are only passed on to the header in
     * onAfterLayout.
     */
    private String albumArtPath;
    private String playlistName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            albumArtPath = this.getArguments().getString("album_art_path");
            playlistName = this.getArguments().getString("playlist_name");
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        // Example: with the header shown, a tap at position 3 reaches the superclass as position
        // 2, the index in its own data.
        int adjustedPosition = position;
        // The header row shifts the list positions by one
        if (saveSortOption()) {
            adjustedPosition -= 1;
        }
        super.onItemClick(parent, view, adjustedPosition, id);
    }

    @Override
    public final boolean onCreateActionModeMenu(ActionMode mode, Menu menu, MenuInflater inflater) {
        if (saveSortOption()) {
            // The field is adjusted in place before the superclass builds the menu, so the
            // superclass reads the index without the header row.
            selectedPosition = selectedPosition - 1;
        }
        return super.onCreateActionModeMenu(mode, menu, inflater);
    }

    @Override
    protected final void onAfterLayout() {
        // Only mode 0 gets a header, and the keys written here must match the ones
        // AlbumArtHeaderFragment.onCreate reads.
        if (viewMode == 0) {
            AlbumArtHeaderFragment fragment = new AlbumArtHeaderFragment();
            ListQueryDto listQuery = query;
            int elements = numberOfElements;
            String artPath = albumArtPath;
            String playlist = playlistName;
            Bundle bundle = new Bundle();
            bundle.putInt("number_of_elements", elements);
            bundle.putString("album_art_path", artPath);
            bundle.putString("adapter_type", listQuery.getTypeOfItem());
            bundle.putString("artist_name", listQuery.getArtistName());
            // Genre lists put the genre name in the collection_name slot. Playlist lists also pass
            // the playlist name, which the header shows as its title. All other types pass the
            // query's collection name.
            if ("SONG_WITH_SPECIFIC_GENRE".equals(listQuery.getTypeOfItem())) {
                bundle.putString("collection_name", listQuery.getGenreName());
            } else {
                if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(listQuery.getTypeOfItem())) {
                    bundle.putString("playlist_name", playlist);
                }
                bundle.putString("collection_name", listQuery.getCollectionName());
            }
            fragment.setArguments(bundle);
            // Each run of onAfterLayout in mode 0 adds a new header into this container with its
            // own transaction.
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.dQ, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    // True when the album art header is shown above the list
    private boolean saveSortOption() {
        return viewMode == 0 && !this.mBaseActivityUtils.isMultiPane();
    }
}
