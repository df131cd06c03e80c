/*
 * Shows photo albums as a list of thumbnail rows or as an expandable album/photo list, and turns
 * taps, long presses and action-bar menu commands into selection changes, full-screen views, drags
 * and dialogs on the shared activity singleton. Selection lives on the items of the activity's
 * global photo list, so getSelected, deselectAll and the menu handlers all read and write that one
 * list. The static flags USE_ALBUM, isMultiple and albumSelected are shared by every instance and
 * decide which widget is live and which gestures are allowed. A long press stores a Bundle as the
 * album list's tag, and menuItemCommandHandler later reads that Bundle back.
 */
package com.norritix.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.PictureAlbumsAdapter;
import com.norritix.R;
import com.norritix.views.pictures.FolderViewListAdapter;
import com.norritix.views.pictures.IImageBlockManager;
import com.norritix.views.pictures.albumcontrols.AlbumImageView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.Playlist;

import java.util.ArrayList;

/**
 * Besides its view role, it draws selection overlays on album thumbnails and receives fast-scroll
 * events from the list container.
 */
public class PicturesFolderView extends DefaultView implements
		AlbumImageView.AlbumImageDrawer, FastScrollView.FastScrollListener {
	private ExpandableListView elv;
	private FolderViewListAdapter adapter;
	private ListView albumListView;
	private PictureAlbumsAdapter mAlbumAdapter;
	/**
	 * Static, so the mode chosen by the last constructed instance applies to all of them; true
	 * means the album ListView and mAlbumAdapter are used, false means elv and adapter.
	 */
	private static boolean USE_ALBUM = false;
	/**
	 * When true, taps toggle selection instead of opening a picture; cleared by
	 * cancelMultipleSelect and set by the first long press on a thumbnail in action-bar mode.
	 */
	private static boolean isMultiple = false;
	/**
	 * Set while an album-level action mode is open and cleared in actionModeClose; while set,
	 * every tap and long press only shows a warning toast.
	 */
	private static boolean albumSelected = false;
	private Button newPlaylistButton;
	private ImageView shadowImage = null;
	private TextView shadowText = null;
	/**
	 * Holds the drag shadow image and text; it starts invisible because it is only used as a drag
	 * source.
	 */
	private RelativeLayout rl = null;
	/**
	 * Package-private; receives the fast-scroll listener registration in the album branch of the
	 * constructor.
	 */
	FastScrollView fastScrollView;
	/**
	 * Indices into mOverlays chosen by a thumbnail's selected state in onDrawBorder.
	 */
	private final static int OVERLAY_SELECTED = 0;
	private final static int OVERLAY_NOT_SELECTED = 1;

	public PicturesFolderView(View view, RelativeLayout parent) {
		super(view, parent);
		// elv is not assigned before this line, so the mode follows from it being null at
		// construction time.
		USE_ALBUM = elv == null;
		if (USE_ALBUM) {
			albumListView = (ListView) view.findViewById(R.id.FolderListView);
			albumListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(
								AdapterView<?> aParent, View view,
								int position, long id) {
							// Returning false when the ListView has no adapter lets the platform
							// treat the press as unhandled.
							boolean ret = false;
							PictureAlbumsAdapter adapter = (PictureAlbumsAdapter) aParent
									.getAdapter();
							if (adapter != null) {
								performAlbumLongClick(position, adapter);
								ret = true;

							}
							return ret;
						}
					});

			fastScrollView = (FastScrollView) view.findViewById(R.id.listContainer);
			fastScrollView.setFastScrollListener(this);
			

			shadowImage = ((ImageView) view.findViewById(R.id.ShadowImage));
			shadowText = ((TextView) view.findViewById(R.id.ShadowText));
			// Placeholder text for the drag shadow; it is not updated elsewhere in this class.
			shadowText.setText("0 Picture");
			rl = (RelativeLayout) view
					.findViewById(R.id.ShadowRelativeLayout);
			rl.setVisibility(View.INVISIBLE);
			newPlaylistButton = ((Button) view.findViewById(R.id.NewPlaylistButton));
			// The button may be absent from the layout, so all its setup is skipped when the
			// lookup returns null.
			if (newPlaylistButton != null) {
				if (NorriTixActivity.singletone.getCurrentNode()
						.supportsAddingAlbums()
						&& !(NorriTixActivity.singletone.getCurrentNode()
								.getNodeType() == NodeFactory.NodeType.Gallery)) {
					newPlaylistButton.setVisibility(View.VISIBLE);
				} else {
					newPlaylistButton.setVisibility(View.GONE);
				}
				newPlaylistButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Index -1 with transfer 0 and createOnly 1 marks the request as creating
						// an empty album, not moving existing items into one.
						Bundle b = new Bundle();
						b.putSerializable("ContentType",
								ContentItem.ContentType.Photo);
						b.putInt("item", -1);
						b.putInt("transfer", 0);
						b.putInt("createOnly", 1);
						createNewAlbum(b);
					}
				});
			}
		} else {
			elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {
					// Item clicks are ignored while an album action mode owns the selection;
					// returning false leaves the click unhandled.
					if (albumSelected == true) {

						Toast.makeText(albumListView.getContext(),
								albumListView.getContext().getString(R.string.only_one_album_selection),
								Toast.LENGTH_LONG).show();
						return false;
					}
					PhotoItem pi = (PhotoItem) adapter.getChild(
							groupPosition, childPosition);
					// The last-selected item is recorded before the branch, so it updates in both
					// single and multiple mode.
					NorriTixActivity.singletone.setLastSelelectedItem(pi);
					if (isMultiple) {
						pi.toggleSelected();
						if (NorriTixActivity.usesActionBar()
								&& getActionMode() != null) {
							// Unselecting the last item closes the action mode; otherwise the
							// title shows the new count or the single item's title.
							if (getSelected().size() == 0) {
								getActionMode().finish();
							} else {
								String title = getMenuTitle();
								getActionMode().setTitle(title);
							}
						}
					} else {
						NorriTixActivity.singletone
								.setFirstSelelectedItem(pi);
						NorriTixActivity.singletone.showPicFullsize(pi);
					}
					return true;
				}
			});
			elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					if (albumSelected == true) {
						Toast.makeText(albumListView.getContext(),
								albumListView.getContext().getString(R.string.only_one_album_selection),
								Toast.LENGTH_LONG).show();
						return false;
					}
					try {
						Bundle b = new Bundle();
						Object tag = view.getTag();
						if (tag instanceof FolderViewListAdapter.PlaylistItemHolder) {
							b.putString("title", "Photo Album");
							b.putSerializable("ContentType",
									ContentItem.ContentType.Photo);
							// expandGroup returns true only if the group was collapsed, so
							// collapsing in that case leaves the group as it was; a group that was
							// already expanded stays expanded.
							boolean opened = elv.expandGroup(position);
							if (opened)
								elv.collapseGroup(position);
							Playlist pl = (Playlist) adapter
									.getGroup(((FolderViewListAdapter.PlaylistItemHolder) tag).groupPosition);
							b.putSerializable("item", pl);
							b.putSerializable("items", pl.getList());
							NorriTixActivity.singletone.showDialog(10016,
									b);
							return true;
						} else if (tag instanceof FolderViewListAdapter.PhotoItemHolder) {
							processChildLongClick(parent, view, position,
									id);
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}

	/**
	 * Handles a long press on a whole album row: it packs the album and its items into a Bundle
	 * flagged "album", then either opens the album action mode or shows dialog 10016 directly.
	 */
	void performAlbumLongClick(int position, PictureAlbumsAdapter adapter) {
		try {
			if (albumSelected == true) {
				Toast.makeText(
                        albumListView.getContext(),
						albumListView.getContext().getString(
								R.string.only_one_album_selection),
						Toast.LENGTH_LONG).show();
				return;
			}

			// With an action bar, an album-level selection cannot start while picture
			// multi-selection is on, because both would share the one action mode and the list
			// tag.
			if (NorriTixActivity.usesActionBar()) {
				if (isMultiple == true) {
					Toast.makeText(
                            albumListView.getContext(),
							albumListView.getContext().getString(
									R.string.picture_selection_enabled),
							Toast.LENGTH_LONG).show();

					return;
				}
			}

			Bundle b = new Bundle();
			b.putString("title", "Photo Album");
			b.putSerializable("ContentType", ContentItem.ContentType.Photo);

			// pl.getList() is stored as "items", so menu commands later act on every picture in
			// the album rather than on the current selection.
			Playlist pl = adapter.getItem(position);
			b.putSerializable("item", pl);
			b.putSerializable("items", pl.getList());
			b.putBoolean("album", true);

			if (NorriTixActivity.usesActionBar()) {
				// The Bundle is kept as the list tag for menuItemCommandHandler to read when a
				// menu item is chosen.
				albumListView.setTag(b);
				NorriTixActivity.singletone.getActionModeCallback(
						NorriTixActivity.ViewIndex.PICTURES_FOLDER_VIEW,
						R.menu.pictures_album_action_bar_menu_group,
						pl.getName());
				// Set only on the action-bar path; the dialog path leaves later gestures allowed.
				albumSelected = true;
			} else {
				NorriTixActivity.singletone.showDialog(10016, b);
			}
			albumListView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void showView() {
		super.showView();
		// Visibility is recomputed each time the view is shown; unlike the constructor, it also
		// requires the node to support video playlists.
		if (newPlaylistButton != null) {
			if (NorriTixActivity.singletone.getCurrentNode()
					.supportsVideoPlaylists()
					&& NorriTixActivity.singletone.getCurrentNode()
							.supportsAddingAlbums()
					&& !(NorriTixActivity.singletone.getCurrentNode()
							.getNodeType() == NodeFactory.NodeType.Gallery)) {
				newPlaylistButton.setVisibility(View.VISIBLE);
			} else {
				newPlaylistButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the action-mode title from the current selection: for example three selected pictures
	 * give "3 " followed by the title_pictures string, one gives that item's own title, and none
	 * gives an empty string.
	 */
	private String getMenuTitle() {
		String title = "";
		ArrayList<ContentItem> selected = getSelected();
		if (selected.size() > 1) {
			title = selected.size()
					+ " "
                    + albumListView
					.getContext()
					.getString(R.string.title_pictures);
		}
		if (selected.size() == 1) {
			ContentItem item = selected.get(0);
			title = item.getTitle();
		}
		return title;
	}

	/**
	 * Selects the long-pressed photo inside an expanded album and opens dialog 10015 for it; in
	 * single mode every other selection is cleared first.
	 */
	private void processChildLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		if (albumSelected == true) {
			Toast.makeText(albumListView.getContext(),
					albumListView.getContext().getString(R.string.only_one_album_selection),
					Toast.LENGTH_LONG).show();
			return;
		}

		Object tag = view.getTag();
		Bundle b = new Bundle();

		// The cast relies on the caller having already checked that the tag is a PhotoItemHolder.
		FolderViewListAdapter.PhotoItemHolder pih = (FolderViewListAdapter.PhotoItemHolder) tag;
		ContentItem albumItem = (ContentItem) adapter
				.getChild(pih.groupPosition, pih.childPosition);
		Playlist album = (Playlist) adapter.getGroup(pih.groupPosition);
		if (album != null) {
			if (isMultiple == false)
				deselectAll();
			// The matching item from the global photo list is selected, rather than the adapter's
			// child, so getSelected, which scans that list, finds it.
			ContentItem item = NorriTixActivity.getPhotoList().findItem(albumItem);
			item.setSelected();
			NorriTixActivity.singletone.setLastSelelectedItem(albumItem);
			// An ExpandableListView redraws its rows directly; other parents fall back to
			// invalidating the adapter's data.
			if (parent instanceof ExpandableListView) {
				((ExpandableListView) parent).invalidateViews();
			} else {
				adapter.notifyDataSetInvalidated();
			}
			ContentList allItems = NorriTixActivity.getPhotoList();
			if (allItems != null) {
				ArrayList<ContentItem> selected = getSelected();
				b.putSerializable("group", album);
				b.putSerializable("ContentType", ContentItem.ContentType.Photo);
				b.putBoolean("multiple", isMultiple);
				// Singular or plural label by count: one selected gives "1 " plus title_picture,
				// and two give "2 " plus title_pictures.
				int i = selected.size() > 1 ? R.string.title_pictures
						: R.string.title_picture;
				b.putString(
						"title",
						String.format("%d %s", selected.size(), parent
								.getContext().getResources().getString(i)));
				NorriTixActivity.singletone.showDialog(10015, b);
			}
		}
	}

	/**
	 * Clears selection on the global photo list while sparing some items: args[0] is a list index
	 * to keep and args[1] an album whose members are kept. For example, with args 4 and 2, item 4
	 * and every item of album 2 stay selected and all others are cleared. A call with no arguments
	 * resolves to the non-varargs deselectAll below, not to this method.
	 */
	public void deselectAll(Object... args) {
		int index = -1;
		Playlist album = null;
		if (args != null) {
			if (args.length > 0) {
				// The unboxing cast throws if args[0] is not an Integer; the same holds for
				// args[1] below.
				index = (Integer) args[0];
			}
			if (args.length > 1) {
				if (USE_ALBUM == false) {
					album = (Playlist) adapter.getGroup((Integer) args[1]);
				} else {
					album = mAlbumAdapter.getItem((Integer) args[1]);

				}
			}
		}
		ContentList allItems = NorriTixActivity.getPhotoList();
		if (allItems != null) {
			ArrayList<ContentItem> items = allItems.getList();
			if (items != null) {
				int count = allItems.getList().size();
				for (int i = 0; i < count; i++) {
					ContentItem item = items.get(i);
					if (i != index) {
						// With no album, every item except the kept index is cleared; with an
						// album, only items absent from it are cleared.
						if ((album != null && album.getList().indexOf(item) < 0)
								|| album == null) {
							item.clearSelected();
						}
					}
				}
			}
		}
	}

	@Override
	public void hideView() {
		super.hideView();
		// Emptying the adapter on hide means updateAdapter or resetData must run again before the
		// list shows albums.
		if (mAlbumAdapter != null) {
			mAlbumAdapter.clear();
		}
	}

	/**
	 * Rebuilds the adapter from scratch on every call from the activity's photo albums, but only
	 * when the current node supports photo albums; otherwise the old adapter stays.
	 */
	public void updateAdapter() {
		try {
			if (NorriTixActivity.singletone.getCurrentNode()
					.supportsPhotoAlbums()) {
				if (USE_ALBUM == true) {
					ListOfPlaylists albums = NorriTixActivity.singletone
							.getPhotoAlbums();
					if (albums != null) {
						mAlbumAdapter = new PictureAlbumsAdapter(
								NorriTixActivity.singletone,
								R.layout.pictures_folder,
								albums.getList(), this,
								mThumbnailViewDrawAdapter,
								mThumbnailViewListener);

						// The sorting notice appears only if this view is the one shown and is
						// visible, so background refreshes stay silent.
						if (NorriTixActivity.singletone.getShowedView() == NorriTixActivity.ViewIndex.PICTURES_FOLDER_VIEW
								&& getView().getVisibility() == View.VISIBLE) {
							Toast.makeText(mAlbumAdapter.getContext(),
									String.format(mAlbumAdapter.getContext().getString(R.string.sorting_albums)),
									Toast.LENGTH_LONG).show();
						}

						albumListView.setAdapter(mAlbumAdapter);
						// Section headers are recomputed after the adapter is attached, so they
						// reflect the new album list.
						mAlbumAdapter
								.updateSections(PictureAlbumsAdapter.HEADER_MODE.ALBUMS);
					}
				} else {
					adapter = new FolderViewListAdapter(
							NorriTixActivity.singletone,
							NorriTixActivity.singletone.getPhotoAlbums());
					elv.setAdapter(adapter);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public BaseAdapter getAdapter() {
		return mAlbumAdapter;
	}

	@Override
	public void updateItems() {
		// Invalidation makes the list rebuild its rows from the existing adapter data; album mode
		// also recomputes section headers.
		if (USE_ALBUM == true) {
			if (mAlbumAdapter != null) {
				mAlbumAdapter.notifyDataSetInvalidated();
				mAlbumAdapter
						.updateSections(PictureAlbumsAdapter.HEADER_MODE.ALBUMS);
			}
		} else {
			if (adapter != null) {
				adapter.notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void resetData() {
		try {
			// Multi-select is turned off before clearing, so the next tap opens a picture instead
			// of toggling it.
			cancelMultipleSelect();
			deselectAll();
			if (NorriTixActivity.singletone != null) {
				NodeBase node = NorriTixActivity.singletone.getCurrentNode();
				if (node != null) {
					if (USE_ALBUM == true) {
						ListOfPlaylists albums = NorriTixActivity.singletone
								.getPhotoAlbums();

						if (albums != null) {
							mAlbumAdapter = new PictureAlbumsAdapter(
									NorriTixActivity.singletone,
									R.layout.pictures_folder,
									albums.getList(), this,
									mThumbnailViewDrawAdapter,
									mThumbnailViewListener);
							albumListView.setAdapter(mAlbumAdapter);
				        	mAlbumAdapter.updateSections(PictureAlbumsAdapter.HEADER_MODE.ALBUMS);

                        }
					} else {
						// The expandable-list path builds a fresh photo playlist list from the
						// node, while the album path reuses the activity's getPhotoAlbums.
						ListOfPlaylists list = new ListOfPlaylists(node, ContentItem.ContentType.Photo);
						if (list != null) {
							adapter = new FolderViewListAdapter(
									NorriTixActivity.singletone, list);
							elv.setAdapter(adapter);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void closeGroup(int group) {
		elv.collapseGroup(group);
	}

	public void openGroup(int group) {
		elv.expandGroup(group);
	}

	/**
	 * Returns the pictures of one album from whichever adapter the current mode uses; the index
	 * must be valid for that adapter.
	 */
	public ArrayList<ContentItem> getChilds(int group) 
	{
		ArrayList<ContentItem> list = null;
		if (USE_ALBUM == true) 
		{
			list = mAlbumAdapter.getItem(group).getList();
		} 
		else 
		{
			Playlist pl = (Playlist) adapter.getGroup(group);
			list = pl.getList();
		}
		return list;
	}
	
	/**
	 * Like getChilds, it picks the adapter by USE_ALBUM and returns the album itself.
	 */
	public Playlist getGroup(int group)
	{
		return !USE_ALBUM ? (Playlist) adapter.getGroup(group) : mAlbumAdapter.getItem(group);
	}

	public void toggleChoiceMode() {
		isMultiple = !isMultiple;
	}

	@Override
	public void deselectAll() {
		try {
		ContentList cl = NorriTixActivity.getPhotoList();
		if (cl != null) {
			ArrayList<ContentItem> items = cl.getList();
			if (items != null) {
				for (ContentItem ci : items) {
					ci.clearSelected();
				}
			}
			ListOfPlaylists albums = NorriTixActivity.singletone
					.getPhotoAlbums();
			for (Playlist album : albums.getList()) {
				if (album != null) {
					album.clearSelected();
				}
			}
			if (USE_ALBUM == true) {
				if (mAlbumAdapter != null) {
					mAlbumAdapter.notifyDataSetChanged();
				}
			} else {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<ContentItem> getSelected() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try {
			ArrayList<ContentItem> list = NorriTixActivity.getPhotoList().getList();
			for (ContentItem pi : list) {
				if (pi.getSelected())
					items.add(pi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void cancelMultipleSelect() {
		isMultiple = false;
	}

	public boolean isMultipleSelection() {
		return isMultiple;
	}

	@Override
	public void onDrawBorder(Canvas c, ContentItem item) {
		if (item != null) {
			try {
				c.drawBitmap(mOverlays[item.getSelected() ? OVERLAY_SELECTED
						: OVERLAY_NOT_SELECTED], 0, 0, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fast scrolling needs no start or finish handling in this view.
	 */
	@Override
	public void onFastScrollStarted() {
	}

	@Override
	public void onFastScrollFinished() {
	}

	@Override
	public void menuItemCommandHandler(MenuItem item) {
		Bundle args = (Bundle) albumListView.getTag();
		if (!args.containsKey("ContentType"))
			args.putSerializable("ContentType", ContentItem.ContentType.Photo);
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		ContentItem ci = null;
		// An album-level Bundle already carries the album's items; otherwise the current selection
		// is used and written into the Bundle only when it is not empty.
		if (args.containsKey("album")) {
			items = (ArrayList<ContentItem>) args.getSerializable("items");
		} else {
			items = getSelected();
			if (items.size() > 0) {
				args.putSerializable("items", items);
				args.putBoolean("multiple", true);
			}
		}
		// ci is the first target item, or null when there are none; the slideshow uses it as its
		// starting picture.
		if (items.size() > 0)
			ci = items.get(0);
		NodeBase currentNode = NorriTixActivity.singletone.getCurrentNode();
		switch (item.getItemId()) {
		case R.id.menu_share:
			// The action mode stays open here
			return;
		case R.id.menu_share_as_email:
			args.putBoolean("shareAsEmail", true);
			NorriTixActivity.singletone.showShareDialog(args);
			break;
		case R.id.menu_share_as_mms:
			args.putBoolean("shareAsEmail", false);
			NorriTixActivity.singletone.showShareDialog(args);
			break;
		case R.id.menu_delete:
			NorriTixActivity.singletone.showDialog(10025, args);
			break;
		case R.id.menu_transfer_to:
			args.putString("title",
                    albumListView.getContext().getString(R.string.label_transfer_to));
			args.putInt("transfer", 1);
			NorriTixActivity.singletone.showDialog(10006, args);
			break;
		case R.id.menu_rename: {
			boolean isalbum = args.getBoolean("album");
			args.putString("title",
                    albumListView.getContext().getString(R.string.label_rename));
			// The "album" flag, set only by performAlbumLongClick, picks between the album and
			// picture rename dialogs.
			NorriTixActivity.singletone.showDialog(isalbum ? 10023 : 10022, args);
		}
			break;
		case R.id.menu_slideshow:
			// With fewer than two items, a null list is passed, so the slideshow gets only the
			// starting item ci.
			if (items.size() < 2)
				items = null;
			NorriTixActivity.singletone.openSlideShow(items, ci);
			break;
		case R.id.menu_album: {
			args.putSerializable("destinationNode",
					NodeFactory.getNodeType(currentNode));
			args.putSerializable("destinationNodeId", currentNode.getNodeId());
			args.putString("title",
                    albumListView.getContext().getString(R.string.label_add_to_album));
			NorriTixActivity.singletone.showDialog(10007, args);
		}
			break;
		case R.id.menu_new_album:
			createNewAlbum(args);
			break;
		case R.id.menu_remove: {
			// Only Bundles built from a picture long press carry "group"; the album is looked up
			// again by name in the node's own albums before removal.
			Playlist album = (Playlist) args.getSerializable("group");
			if (album != null) {
				Playlist nodeAlbum = currentNode.getPhotoAlbums().find(
						album.getName());
				nodeAlbum.removeFromNodeAndList(items);

				updateItems();
			}
			// The adapter is rebuilt even when no album was found, so the list always reflects the
			// node's current albums after a remove.
			updateAdapter();

		}
			break;
		}
		if (getActionMode() != null)
			getActionMode().finish();
	}

	/**
	 * Adds the current node's type and id as the destination of the new album and opens dialog
	 * 10008; both the New Playlist button and the new-album menu item come through here.
	 */
	private void createNewAlbum(Bundle args) {
		args.putSerializable("destinationNode",
				NodeFactory.getNodeType(NorriTixActivity.singletone
						.getCurrentNode()));
		args.putSerializable("destinationNodeId",
				NorriTixActivity.singletone.getCurrentNode().getNodeId());
		NorriTixActivity.singletone.showDialog(10008, args);
	}

	@Override
	public void actionModeClose() {
		// Clearing albumSelected after the base close re-enables taps and long presses in the
		// lists.
		super.actionModeClose();
		albumSelected = false;
	}

	/**
	 * Gesture callbacks from the thumbnail rows; only the item-based tap and long-tap react, and
	 * the index-only variants do nothing.
	 */
	IImageBlockManager.Listener mThumbnailViewListener = new IImageBlockManager.Listener() {
		public void onLayoutComplete(boolean changed) {
		}

		public void onScroll(float positionX) {
		}

		public void onEndScrolling() {
		}

		public void onImageTapped(int index) {
		}

		public void onLongTap(int index) {
		}

		// In single mode it opens the tapped picture full screen with the first album that
		// contains it as the browsing list; in multiple mode it toggles the picture and updates or
		// closes the action mode like a child click.
		public void onImageTapped(ContentItem item) {
			if (albumSelected == true) {
				Toast.makeText(albumListView.getContext(),
						albumListView.getContext().getString(R.string.only_one_album_selection),
						Toast.LENGTH_LONG).show();
				return;
			}
			NorriTixActivity.singletone.setLastSelelectedItem(item);
			if (isMultiple == false) 
			{
				ArrayList<Playlist> playlists = mAlbumAdapter.getItems();
				int group = -1;
				for (int i = 0; i < playlists.size(); i++) {
					if (playlists.get(i).getList().indexOf(item) > -1) {
						group = i;
						break;
					}
				}
				
				NorriTixActivity.singletone.getPicturesFullsizeView().openFullScreenActivity(
				        11004, (PhotoItem) item, playlists.get(group).getList());
			} 
			else 
			{
				item.toggleSelected();
				if (NorriTixActivity.usesActionBar()
						&& getActionMode() != null) {
					if (getSelected().size() == 0) {
						getActionMode().finish();
					} else {
						String title = getMenuTitle();
						getActionMode().setTitle(title);
					}
				}
			}
				
		}

		// A long tap on a thumbnail selects it, starts a drag of its thumbnail and opens either
		// the action mode or dialog 10015; a null item means the long tap hit the album row itself
		// and is handled as an album long press.
		public void onLongTap(int index, ContentItem selectedItem) {
			if (albumSelected == true) 
			{
				Toast.makeText(albumListView.getContext(),
                        albumListView.getContext().getString(R.string.only_one_album_selection),
						Toast.LENGTH_LONG).show();
				return;
			}
			if (selectedItem != null) {
				ArrayList<Playlist> playlists = mAlbumAdapter.getItems();
				int group = -1;
				for (int i = 0; i < playlists.size(); i++) {
					if (playlists.get(i).getList().indexOf(selectedItem) > -1) {
						group = i;
						break;
					}
				}
				Bundle b = new Bundle();
				Playlist album = mAlbumAdapter.getItem(group);
				if (album != null) {
					// Both the global photo list copy and the tapped item are marked selected, so
					// the overlay and getSelected agree whichever object the adapter holds.
					ContentItem item = NorriTixActivity.getPhotoList()
							.findItem(selectedItem);
					if (isMultiple == false) 
					{
						deselectAll();
						item.setSelected();
						selectedItem.setSelected();
						NorriTixActivity.singletone
								.setFirstSelelectedItem(item);
					}
					else
					{
						item.setSelected();
						selectedItem.setSelected();
					}
					NorriTixActivity.singletone.setLastSelelectedItem(item);
					albumListView.invalidateViews();
					ContentList allItems = NorriTixActivity.getPhotoList();
					if (allItems != null) {
						// "items" is a snapshot of the selection at this moment; later taps change
						// the selection but not this Bundle until the next long tap.
						b.putSerializable("items", getSelected());
						b.putSerializable("group", album);
						b.putSerializable("ContentType", ContentItem.ContentType.Photo);
						b.putBoolean("multiple", isMultiple);
						String title = getMenuTitle();
						
						
						// The drag shadow shows the node's thumbnail for the picture, loaded from
						// the node each time.
						Bitmap bmp = NorriTixActivity.singletone.getCurrentNode().loadThumbnailImage(item);
						shadowImage.setImageBitmap(bmp);
						startDrag(shadowImage, ContentItem.ContentType.Photo);
						
						if (NorriTixActivity.usesActionBar()) {
							albumListView.setTag(b);
							if (isMultiple == true) 
							{
								if (getSelected().size() == 0) {
									if (NorriTixActivity.usesActionBar()) {
										getActionMode().finish();
									}
								} else {
									getActionMode().setTitle(title);
								}
							} 
							else 
							{
								// The first long tap switches into multi-select before opening the
								// single-item action menu, so later taps add to the selection.
								isMultiple = true;
								NorriTixActivity.singletone.getActionModeCallback(
										NorriTixActivity.ViewIndex.PICTURES_FOLDER_VIEW,
										R.menu.pictures_album_action_bar_menu_single,
										title);

							}
						} 
						else 
						{
							b.putString("title", title);
							NorriTixActivity.singletone.showDialog(10015,
									b);
						}
					}
				}
			} 
			else 
			{
				performAlbumLongClick(index, mAlbumAdapter);
			}
		}

		@Override
		public void onStartScrolling(int lastPosition) {
		}
	};

	/**
	 * Draws album thumbnails, cropping near-fit bitmaps and centring a fallback icon when a
	 * thumbnail is missing; the two rectangles are reused across calls, so each draw overwrites
	 * them.
	 */
	IImageBlockManager.DrawAdapter mThumbnailViewDrawAdapter = new IImageBlockManager.DrawAdapter() {
		private Bitmap mMissingImageThumbnailBitmap;
		private Bitmap mMissingVideoThumbnailBitmap;

		@Override
		public boolean needsDecoration() {
			return false;
		}

		@Override
		public void drawImage(Canvas canvas, ContentItem image, Bitmap bitmap,
				int xPos, int yPos, int w, int h) {
			if (bitmap != null) {
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				int deltaW = bw - w;
				int deltaH = bh - h;
				// A bitmap at most 9 pixels larger than the cell in each dimension is trimmed
				// evenly from both sides and drawn without filtering. For example, 104x100 into a
				// 100x100 cell gives deltaW 4, so the source is (2,0)-(102,100), a 1:1 copy; an
				// odd excess like 105 leaves a 101-pixel source that is scaled slightly.
				if (deltaW >= 0 && deltaW < 10 && deltaH >= 0 && deltaH < 10) {
					int halfDeltaW = deltaW / 2;
					int halfDeltaH = deltaH / 2;
					mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw
							- halfDeltaW, bh - halfDeltaH);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(bitmap, mSrcRect, mDstRect, null);
				} else {
					// Any other size, including bitmaps smaller than the cell, is scaled whole
					// into the cell with the bitmap-filtering paint.
					mSrcRect.set(0, 0, bw, bh);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
				}
			} else {
				Bitmap error = getErrorBitmap(image);
				if (error != null) {
					int width = error.getWidth();
					int height = error.getHeight();
					mSrcRect.set(0, 0, width, height);
					// The fallback icon keeps its own size and is centred: a 48x48 icon in a
					// 100x100 cell at (10,20) gets left (100-48)/2+10 = 36 and top 46.
					int left = (w - width) / 2 + xPos;
					int top = (h - height) / 2 + yPos;
					mDstRect.set(left, top, left + width, top + height);
					canvas.drawBitmap(error, mSrcRect, mDstRect, null);
				}
			}
		}

		@Override
		public void drawDecoration(Canvas canvas, ContentItem image,
				int xPos, int yPos, int w, int h) {
		}

		// Decodes each fallback icon once and caches it; a PhotoItem gets the pictures icon and
		// every other item the videos icon.
		public Bitmap getErrorBitmap(ContentItem image) {
			if (image instanceof PhotoItem) {
				if (mMissingImageThumbnailBitmap == null) {
					mMissingImageThumbnailBitmap = BitmapFactory.decodeResource(
							NorriTixActivity.singletone.getResources(),
							R.drawable.icon_pictures);
				}
				return mMissingImageThumbnailBitmap;
			} else {
				if (mMissingVideoThumbnailBitmap == null) {
					mMissingVideoThumbnailBitmap = BitmapFactory
							.decodeResource(
									NorriTixActivity.singletone.getResources(),
									R.drawable.icon_videos);
				}
				return mMissingVideoThumbnailBitmap;
			}
		}

		private final Rect mSrcRect = new Rect();
		private final Rect mDstRect = new Rect();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	};

	/**
	 * Two overlay bitmaps, indexed by OVERLAY_SELECTED and OVERLAY_NOT_SELECTED; entries left
	 * unset make onDrawBorder's draw fail, and that failure is caught and printed.
	 */
	Bitmap[] mOverlays = new Bitmap[2];

    /**
     * Refreshing one item rebuilds the whole adapter through updateAdapter, so it also resets
     * scroll-independent adapter state and section headers.
     */
    public void updateSingleItem() {
        updateAdapter();
    }

}
