/*
 * Drives the picker and "add to album" flows for data fragments. handlePickerResult turns a
 * picker's chosen album name into a group item, and returnAlbumResult hands it back to the calling
 * activity as a RESULT_OK intent. openPicker and openPickerGrid start the grid or songs picker
 * activity that produces such a result. The dispatch methods decide whether NewAlbumHelper is
 * given a rebuilt query (month timelines and music categories) or the plain item list.
 * finishWithSelection ends a selecting picker by returning the adapter's item ids as repos_path,
 * and NewAlbumHelper instances are made per call from the factory, bound to the fragment's
 * activity.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.GroupDescriptionItemManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PickerSongsActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.CursorDataViewFragment;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FragmentAlbumHelper
{
	private final GroupDescriptionItemManager groupDescriptionItemManager;
	private final Log log;
	private final QueryLogicHelper queryLogicHelper;
	/**
	 * Holds no NewAlbumHelper itself; each dispatch or picker-result call creates one for the
	 * current activity.
	 */
	private final NewAlbumHelperFactory newAlbumHelperFactory;
	
	@Inject
	public FragmentAlbumHelper(GroupDescriptionItemManager groupDescriptionItemManager, Log log,
			QueryLogicHelper queryLogicHelper, NewAlbumHelperFactory newAlbumHelperFactory)
    {
		this.groupDescriptionItemManager = groupDescriptionItemManager;
		this.log = log;
		this.queryLogicHelper = queryLogicHelper;
		this.newAlbumHelperFactory = newAlbumHelperFactory;
	}
	
	/***********************************************************************************
	 *
	 * 		PICKER LOGIC:: 1. UTILITY METHODS
	 *
	 ***********************************************************************************/

	public final void returnAlbumResult(GroupDescriptionItem item, final Activity activity){
		// Only these four group kinds produce a result; any other item, including null, falls
		// through and the activity stays open with no result set.
		if(item instanceof PictureAlbumsDescriptionItem || 
				item instanceof GalleryAlbumsDescriptionItem || 
				item instanceof VideoCollectionsDescriptionItem || 
				item instanceof SongGroupsDescriptionItem){
			Intent resultIntent = new Intent();
			// With a group UID, the item is first swapped for its cached copy, so repos path, type
			// key and name come from the cached state. Without one, only item_type and
			// collection_name are sent, with no repos_path or group_number extras.
			if( !TextUtils.isEmpty(item.getGroupUID()) ){
				item = groupDescriptionItemManager.resolveCachedItem(item);
				// The cast requires getReposPath to return an ArrayList at runtime; any other List
				// type throws ClassCastException here.
				resultIntent.putStringArrayListExtra("repos_path", (ArrayList<String>)item.getReposPath());
				resultIntent.putExtra("item_type", item.getKeyOfGroupDescriptionItemType());
				resultIntent.putExtra("collection_name", item.getCollectionName());
				resultIntent.putExtra("group_number", item.getGroupUID());
			}else{
				resultIntent.putExtra("item_type", item.getKeyOfGroupDescriptionItemType());
				resultIntent.putExtra("collection_name", item.getCollectionName());
			}
			// With a null activity the intent is built but never delivered.
			if(activity != null){
				// setResult has to come before finish for the caller to receive the result.
				activity.setResult(Activity.RESULT_OK, resultIntent);
				activity.finish();
			}
		}
	}

	/***********************************************************************************
	 *
	 * 		PICKER LOGIC:: 2. PUBLIC UTILITY METHODS
	 *
	 ***********************************************************************************/
	public final void handlePickerResult(int requestCode, int resultCode, Intent data,
										 boolean albumPicker,
										 String viewQueryType,
										 AbstractDataFragment<DescriptionItem> fragment) {

		final FragmentActivity activity = fragment.getActivity();

		// The first matching check wins, so the music-category test sits before the playlists test
		// and a type passing both is handled as music.
		if (QueryLogicHelper.isPictureAlbumsSelected(albumPicker, viewQueryType)) {
			PictureAlbumsDescriptionItem item = new PictureAlbumsDescriptionItem();
			// Only the picked name is copied from the picker's intent, so data must be non-null in
			// every branch or this throws.
			item.setCollectionName(data.getStringExtra("playlist_name"));
			returnAlbumResult(item, activity);
		} else if (QueryLogicHelper.isGalleryAlbumsSelected(albumPicker, viewQueryType)) {
			GalleryAlbumsDescriptionItem item = new GalleryAlbumsDescriptionItem();
			item.setCollectionName(data.getStringExtra("playlist_name"));
			returnAlbumResult(item, activity);
		} else if (QueryLogicHelper.isCollectionsSelected(albumPicker, viewQueryType)) {
			VideoCollectionsDescriptionItem item = new VideoCollectionsDescriptionItem();
			item.setCollectionName(data.getStringExtra("playlist_name"));
			returnAlbumResult(item, activity);
		} else if (QueryLogicHelper.isMusicCategoryType(viewQueryType)){
			// Music results do not finish the activity here; the incoming intent is relabelled
			// with item_type "music" and the picked name as collection_name, then given back to
			// the fragment with the original resultCode.
			data.putExtra("item_type", "music");
			data.putExtra("collection_name", data.getStringExtra("playlist_name"));
			fragment.onResultReceived(resultCode, data);
		} else if (QueryLogicHelper.isPlaylistsSelected(albumPicker, viewQueryType)) {
			SongGroupsDescriptionItem item =
					new SongGroupsDescriptionItem("PLAYLISTS");
			item.setCollectionName(data.getStringExtra("playlist_name"));
			returnAlbumResult(item, activity);
		} else {

			// Any other case builds a playlist straight from the intent, with the item type name
			// derived from its "group_query_type" extra.
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.createPlaylistFromIntent(data,
					QueryLogicHelper.toItemTypeName(data.getStringExtra("group_query_type")),
					fragment);
		}
	}
	/**
	 * Timeline and music-category lists reach NewAlbumHelper as a rebuilt query plus a group
	 * count; every other type is passed as the item list together with the fragment's adapter
	 * count.
	 */
	public final void dispatchQuery(ListQueryDto queryDto, ArrayList<DescriptionItem> descItems,
											 GroupDescriptionItem filteredParent, AbstractDataFragment<DescriptionItem> fragment) {
		final FragmentActivity activity = fragment.getActivity();
		// Computed once because it decides both the outer branch and which query builder runs.
		final boolean isTimeline = queryLogicHelper.isMonthTimelineQuery(queryDto.getTypeOfItem());
		if(isTimeline || QueryLogicHelper.isMusicCategoryType(queryDto.getTypeOfItem())){

			ListQueryDto finalQueryDto;
			int groupNum;

			if(isTimeline){
				finalQueryDto = queryLogicHelper.buildTimelineQuery(queryDto, descItems);
				// Timelines count with countElements and music with totalElements; the chosen
				// count reaches showAlbumActionForQuery as groupNum.
				groupNum = QueryLogicHelper.countElements(descItems);
			}else{
				finalQueryDto = QueryLogicHelper.buildSongGroupsQuery(descItems);
				groupNum = QueryLogicHelper.totalElements(descItems);
			}
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.showAlbumActionForQuery(finalQueryDto, filteredParent, groupNum, fragment);
		}else{
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.showAlbumActionForList(queryDto.getTypeOfItem(), descItems, filteredParent, fragment.getAdapterCount(), fragment);
		}
	}
	/**
	 * Only music-category queries do anything here; for any other type the call returns without
	 * effect.
	 */
	public final void dispatchReposQuery(ListQueryDto queryDto, String[] reposPath,
											 GroupDescriptionItem filteredParent, AbstractDataFragment<DescriptionItem> fragment) {
		final FragmentActivity activity = fragment.getActivity();
		if(QueryLogicHelper.isMusicCategoryType(queryDto.getTypeOfItem())){
			// The query is rebuilt from the repos path names, then the parent's repos path is
			// reset to an empty list. filteredParent must therefore be non-null, and the helper is
			// shown with a group count of 0.
			queryDto = QueryLogicHelper.buildSongGroupsQueryFromNames(reposPath, queryDto);
			filteredParent.setReposPath(new ArrayList<>());
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.showAlbumActionForQuery(queryDto, filteredParent, 0, fragment);
		}

	}
	/**
	 * resolveQueryType is asked with a null second argument. PICTURE_ALBUMS and GALLERY_ALBUMS
	 * give R.string.ao, and every other result, null included, gives R.string.kA.
	 */
	public final int getTitleResId(ListQueryDto queryDto) {
		String queryType = queryLogicHelper.resolveQueryType(queryDto, null);

		if(!"PICTURE_ALBUMS".equals(queryType) &&
				!"GALLERY_ALBUMS".equals(queryType)){
			return R.string.kA;
		}else{
			return R.string.ao;
		}
	}
	/**
	 * Opens the gallery picker whatever the query type and always returns false.
	 */
	public static <T extends AbstractCursorDescriptionItem> boolean openPickerGrid(String viewQueryType,
																			   CursorDataViewFragment<T> fragment){
		FragmentActivity activity = fragment.getActivity();
		PickerGridActivity.startGalleryPicker(activity, viewQueryType);
		return false;
	}
	/**
	 * Pictures, videos, gallery, saved stories, and "ALL" queries on a picture or movie item open
	 * a grid picker. Everything else opens a songs picker. A list's selection picks its album or
	 * playlist; a selected album or playlist picks its items. Always returns false.
	 */
	public final boolean openPicker(ListQueryDto queryDto, DescriptionItem groupDescriptionItem,
									String viewQueryType, AbstractDataFragment<DescriptionItem> fragment) {
		String type = queryDto.getTypeOfItem();
		final FragmentActivity activity = fragment.getActivity();

		// The "ALL" case only counts as a grid type when the selected item is a picture or a
		// movie; any other item with "ALL" goes to the songs branches.
		if (QueryLogicHelper.isPictureType(type) ||
				QueryLogicHelper.isVideoType(type) ||
				QueryLogicHelper.isGalleryType(type) ||
				QueryLogicHelper.isSavedStoriesType(type) ||
				("ALL".equals(type) &&
						(groupDescriptionItem instanceof PictureDescriptionItem
								|| groupDescriptionItem instanceof MovieDescriptionItem))) {

			// A list's selection picks the album it goes into (request 5, onResultReceived); a selected
			// album gets the items picked: pictures and videos from their own grid pickers, the rest
			// from the gallery (passed on as request 8).
			if (!QueryLogicHelper.isGalleryAlbumsOrPlaylists(type)) {
				PickerGridActivity.startGalleryAlbumPicker(activity, viewQueryType);
			} else if (QueryLogicHelper.isPictureType(type)) {
				PickerGridActivity.startPicturePicker(activity, viewQueryType, false);
			} else if (QueryLogicHelper.isVideoType(type)) {
				PickerGridActivity.startMoviePicker(activity, viewQueryType, false);
			} else {
				PickerGridActivity.startGalleryPicker(activity, viewQueryType);
			}
		} else if (!QueryLogicHelper.isGalleryAlbumsOrPlaylists(type)) {
			// likewise a list's selected songs pick the playlist they go into
			PickerSongsActivity.startPlaylistPicker(activity, viewQueryType);
		} else {
			PickerSongsActivity.startSongPicker(activity, viewQueryType);
		}
		return false;
	}
	/**
	 * Will handle the result of a picker selection when this picker is a 'repos_path' picker.
	 * It will return a String[] holding all the given repos_path elements.
	 * @param repos_path List of strings representing repositories
	 * @param host The activity whose intent the result will be set
	 */
	private static void returnRepoPaths(List<String> repos_path, Activity host) {

		// repos_path goes out here as a String[], whereas returnAlbumResult sends it as a string
		// ArrayList, so the receiver must read it with the matching getter.
		Intent resultIntent = new Intent();
		// An empty list still returns RESULT_OK, but the intent carries no repos_path extra; a
		// null list throws.
		if (!repos_path.isEmpty()) {
			resultIntent.putExtra("repos_path", repos_path.toArray(new String[repos_path.size()]));
		}

		if (host != null) {
			host.setResult(FragmentActivity.RESULT_OK, resultIntent);
			host.finish();
		}
	}

	/**
	 * Will finish this activity and add adapter's selected items into resultIntent.
	 * @param fragment the fragment whose items will be added
	 * @param optionsHelper helper for options's selection
	 */
	public final void finishWithSelection(AbstractDataFragment<DescriptionItem> fragment, ShareOptionsHelper optionsHelper) {

		final FragmentActivity activity = fragment.getActivity();
		AbstractDescriptionItemAdapter adapter = fragment.getAdapter();
		// Nothing happens unless the fragment has an adapter in selection mode; the activity stays
		// open.
		if (adapter == null || !fragment.isAdapterSelecting()) {
			return;
		}
		// The ids are read before the options step and used again inside its callback.
		final List items = adapter.getItemIds();
		if (optionsHelper != null) {
			// With an options helper, finishing waits until addToSelection reports back; the
			// result object passed to onResult is not used.
			optionsHelper.addToSelection(activity, adapter.getSelectedItems(), new AbstractListGuiCallback(log) {
				@Override
				public final void onResult(Object result) {
					// A null or empty id list finishes without setResult, so the caller receives
					// the default RESULT_CANCELED.
					if (items == null || items.isEmpty()) {
						if(activity != null) {
							activity.finish();
						}
					} else {
						log.verboseFormat("FragmentAlbumHelper", "Picked %d items", items.size());
						returnRepoPaths(items, activity);
						// The selection is cleared only after the result has been set.
						adapter.clearSelection();
					}
				}
			}, true);

		} else {
			// Same outcome as the callback, just without the options step.
			if (items == null || items.isEmpty()) {
				if(activity != null) {
					activity.finish();
				}
			} else {
				log.verboseFormat("FragmentAlbumHelper", "Picked %d items", items.size());
				returnRepoPaths(items, activity);
				adapter.clearSelection();
			}
		}
	}

	/**
	 * Routes exactly as dispatchQuery does, but for a CursorDataViewFragment, so both decide alike
	 * for the same query.
	 */
	public final void dispatchCursorQuery(ListQueryDto queryDto, ArrayList<DescriptionItem> descItems,
										  GroupDescriptionItem filteredParent, CursorDataViewFragment fragment) {
		final FragmentActivity activity = fragment.getActivity();
		final boolean isTimeline = queryLogicHelper.isMonthTimelineQuery(queryDto.getTypeOfItem());
		if(isTimeline || QueryLogicHelper.isMusicCategoryType(queryDto.getTypeOfItem())){
			ListQueryDto finalQueryDto;
			int groupNum;
			if(isTimeline){
				finalQueryDto = queryLogicHelper.buildTimelineQuery(queryDto, descItems);
				groupNum = QueryLogicHelper.countElements(descItems);
			}else{
				finalQueryDto = QueryLogicHelper.buildSongGroupsQuery(descItems);
				groupNum = QueryLogicHelper.totalElements(descItems);
			}
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.showAlbumActionForQuery(finalQueryDto, filteredParent, groupNum, fragment);
		}else{
			NewAlbumHelper albumHelper = newAlbumHelperFactory.create(activity);
			albumHelper.showAlbumActionForList(queryDto.getTypeOfItem(), descItems, filteredParent, fragment.getAdapterCount(), fragment);
		}

	}
}
