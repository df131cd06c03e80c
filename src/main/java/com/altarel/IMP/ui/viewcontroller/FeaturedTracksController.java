/*
 * Shows featured tracks in a list, lets the user preview a track's audio and select it, and routes
 * gated items through a purchase flow before dismissing. A MediaContentQuery fills queryResult,
 * which backs the TableView data source. When a query completes, the selection is restored, and an
 * empty result starts one background fetch that re-runs the query. Row taps arrive in
 * onClick(View,int), and previews start or pause on worker threads. Those threads stop the shared
 * previewPlayer, wait up to 500 ms, then post back through handler. Every dismissal in this code
 * runs cleanup first, which releases the player, cancels threads, posts and the fetch, and
 * unregisters the constructor's notifications.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.FeaturedTracksDevice;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaEntity2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.engine.FeaturedTracksPreviewAudioPlayer;
import com.altarel.IMP.ui.view.ContentSizedContainer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.viewcontroller.grouping.MediaSortHelper;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NetworkMonitor2;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.widget.FadingProgressBar;

import java.util.List;

/**
 * Acts as its own click handler, player listener, table data source, query delegate and
 * notification observer, so all of those callbacks share the fields below.
 */
public final class FeaturedTracksController extends ViewController implements View.OnClickListener, FeaturedTracksPreviewAudioPlayer.PlayerListener,
		TableView.DataSource2, MediaTileView.MediaTileClickHandler, MediaContentQuery.Delegate, NotificationObserver {

	// -------------------------------------------------------------------------------------------
	// Instance data
	// -------------------------------------------------------------------------------------------

	// Data source
	private MediaContentQuery query;
	/**
	 * Replaced as a whole each time a query ends; created empty in onCreate so the data source
	 * methods have something to read before the first query returns.
	 */
	private MediaContentQueryResult queryResult;
	/**
	 * Configured once in the constructor and reused by every query; its device and options are
	 * also passed to each bound track view.
	 */
	private MediaContentQueryDescriptor queryDescriptor = new MediaContentQueryDescriptor();

	/**
	 * Can be null after stopPlayer; startPreview recreates it when needed, and the worker threads
	 * copy it into a local before use because the UI thread may null it.
	 */
	private FeaturedTracksPreviewAudioPlayer previewPlayer;

	// Track currently being previewed and selected
	private MediaItem currentItem;

	// Set while deselecting a track (for animation)
	private MediaItem deselectingItem;

	// UI

	private ViewGroup headerContainer;

	private ImageButton backButton;
	private TableView listView;
	private FadingProgressBar progressBar;

	/**
	 * Keeps at most one no-network alert up; the alert's completion handler clears it.
	 */
	private boolean networkAlertShown;
	/**
	 * Only the latest preview and pause threads are tracked; starting a new one interrupts the one
	 * it replaces.
	 */
	private Thread previewThread;
	private Thread pauseThread;

	// set while waiting for the previewPlayer to report the PLAYING state
	private boolean previewPending = false;

	// track view that was clicked last
	private RealTimesFeaturedTrackView playingTrackView;

	/**
	 * Worker threads post UI work through this; cleanup nulls it, and the threads check for null
	 * so they post nothing after cleanup.
	 */
	private Handler handler;

	// fetches featured tracks when the query result is empty
	private AsyncTask<Void, Void, Void> fetchTask;

	/**
	 * Only getCurrentItemSynchronized takes this lock, to read currentItem from the asset
	 * resolution callback.
	 */
	protected final Object lock = new Object();

	/**
	 * Last result passed to a purchase listener, exposed through getPurchaseResult.
	 */
	private int purchaseResult = 0;

	/**
	 * When true, isFreeAccount returns false, so the premium header and badges are not shown.
	 */
	private boolean upsellDisabled = false;
	/**
	 * Set only by the purchase listener in confirmAndDismiss.
	 */
	private boolean purchaseCompleted = false;

	/**
	 * Set only by the header purchase listener, and only on result 0.
	 */
	private boolean purchaseViewFinished = false;

	// -------------------------------------------------------------------------------------------
	// Life cycle
	// -------------------------------------------------------------------------------------------

	public FeaturedTracksController(boolean upsellDisabled) {
		super();

		// A no-argument Handler binds to the looper of the thread running the constructor, so
		// posted work runs there.
		this.handler = new Handler();

		// initialize the query descriptor

		this.queryDescriptor.setSortDescriptor(new MediaContentSortDescriptor(7, true));
		// The flag, mask, grouping and option values are passed through as they are; the options
		// value is also reused as each track view's device type mask.
		this.queryDescriptor.setFlags(1);
		this.queryDescriptor.setMask(1);
		this.queryDescriptor.setGroupingMode(0);
		this.queryDescriptor.setOptions(64);
		this.queryDescriptor.setReversed(true);
		this.queryDescriptor.setShowHidden(true);

		this.upsellDisabled = upsellDisabled;

		// register for notifications of interest
		NotificationCenter nc = NotificationCenter.getInstance();
		// The same three names are removed in cleanup, so the two lists must be kept in step.
		nc.addObserver(this, "app.suspending");
		nc.addObserver(this, "com.altarel.nm.didDisconnect");
		nc.addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");

		// Created up front with its own Handler; its state and error callbacks come back to this
		// controller.
		this.previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
		this.previewPlayer.setListener(this);
	}

	// -------------------------------------------------------------------------------------------
	// View controller overrides
	// -------------------------------------------------------------------------------------------

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An existing result is kept, and a missing one is replaced by an empty result so section
        // and row counts are safe before any query completes.
        if (this.queryResult == null) {
            this.queryResult = new MediaContentQueryResult();
        }
    }

	@Override
	protected final View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.realtimes_featured_items_filter_dialog, parent, false);

		// back button

		this.backButton = (ImageButton)v.findViewById(R.id.back_button);
		// Back taps reach onClick(View), which compares the view by identity.
		this.backButton.setOnClickListener(this);

		// title

		TextView titleTextView = (TextView)v.findViewById(R.id.title);
		titleTextView.setText(R.string.rt_featured_tracks_dialog_title);

		this.headerContainer = (ViewGroup)v.findViewById(R.id.featured_items_header);
		// The header has its own listener, so onClick(View) only has to handle the back button.
		this.headerContainer.setOnClickListener(this.headerClickListener);

		ImageView headerImageView = (ImageView)v.findViewById(R.id.featured_items_header_image);
		// The header is shown with a premium image only for free accounts with upsell enabled;
		// otherwise its visibility is left as the layout sets it.
		if (this.isFreeAccount()) {
			this.headerContainer.setVisibility(View.VISIBLE);
			headerImageView.setContentMode(2);
			headerImageView.setPlaceholderImage(PlaceholderImages.getNoteIcon());
			headerImageView.setPlaceholderBackgroundColor(PlaceholderImages.getScrimColor());
			headerImageView.setBadge(PlaceholderImages.getPremiumBadge());
		}

		// table view

		this.listView = (TableView)v.findViewById(R.id.list_view);
		this.listView.setDataSource(this);

		// progress bar

		this.progressBar = (FadingProgressBar)v.findViewById(R.id.fading_progress_bar);
		// Fade in and out over 250 ms each.
		this.progressBar.setShowAnimationDuration(250L);
		this.progressBar.setHideAnimationDuration(250L);

		return v;
	}

	private View.OnClickListener headerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any running preview is stopped before the purchase UI covers the list.
			stopPreview();

			PurchaseFlow2 purchaseFlow = new PurchaseFlow2(4, new PurchaseViewController.PurchaseViewListener() {

				@Override
				public void purchaseViewDidFinish(int result) {
					// Only result 0 changes anything: the header is hidden and upsell disabled, so
					// isFreeAccount becomes false and reloadTable rebinds rows without premium
					// badges.
					if (result == 0) {
						headerContainer.setVisibility(View.GONE);
						upsellDisabled = true;
						purchaseViewFinished = true;
						purchaseResult = result;
						reloadTable();
					}
				}
			});

			purchaseFlow.present();
		}
	};

	@Override
	protected final void viewWillAppear() {
		super.viewWillAppear();

		// The query is restarted every time the view appears.
		this.loadItems();
	}

	private void loadItems() {
		// Any query still in flight is cancelled before a new one replaces it.
		if (this.query != null) {
			this.query.cancel();
			this.query = null;
		}
		this.query = new MediaContentQuery();
		this.query.setDelegate(this, null);
		this.query.setQueryDescriptor(this.queryDescriptor);
		// A non-refreshing load with the progress bar shown; mediaContentQueryDidEnd hides the bar
		// once a non-empty result arrives.
		this.query.setRefreshingQuery(false);
		this.query.queryMediaItems();
		this.progressBar.show();
	}

	private void refreshItems() {
		if (this.query != null) {
			this.query.cancel();
			this.query = null;
		}

		this.query = new MediaContentQuery();
		this.query.setDelegate(this, null);
		this.query.setQueryDescriptor(this.queryDescriptor);
		// Same as loadItems, but marked as refreshing and with no progress bar, for library
		// changes and after a fetch.
		this.query.setRefreshingQuery(true);
		this.query.queryMediaItems();
	}

	@Override
	public final void onClick(View v) {
		// Only the back button is handled; any other view is ignored.
		if (this.backButton == v) {
			this.cleanup();
			this.dismiss(0);
		}
	}

	@Override
	public final boolean onBackKeyPressed() {
		this.cleanup();
		this.dismiss(0);
		// Returning true marks the back key as handled after cleanup and dismissal.
		return true;
	}

	private void reloadTable() {
		if (this.listView != null) {
			// Visible cells are reset before refreshData so each one is rebound from a clean
			// state.
			this.unbindVisibleCells();
			this.listView.refreshData();
		}
	}

	private void unbindVisibleCells() {
		if (this.listView != null) {
			for (View v : this.listView.getVisibleTableViewCells()) {
				this.resetCell(v);
			}
		}
	}

	private void resetCell(View v) {
		// Rows built by getRowView are ContentSizedContainers whose first child is the track view;
		// other views, such as section headers, are skipped.
		if (v instanceof ContentSizedContainer) {
			RealTimesFeaturedTrackView fiv = (RealTimesFeaturedTrackView) ((ContentSizedContainer) v).getChildAt(0);
			fiv.reset();
		}
	}

	// -------------------------------------------------------------------------------------------
    // Internal methods
    // -------------------------------------------------------------------------------------------

	private void cleanup() {

		// Dropped first so a later state callback does not update a row of a list being closed.
		this.playingTrackView = null;

		this.stopPlayer();

		if (this.previewThread != null) {
			this.previewThread.interrupt();
			this.previewThread = null;
		}

		if (this.pauseThread != null) {
			this.pauseThread.interrupt();
			this.pauseThread = null;
		}

		if (this.handler != null) {
			// Removes every pending post from the worker threads; nulling the handler stops any
			// still-running thread from posting.
			this.handler.removeCallbacksAndMessages(null);
			this.handler = null;
		}

		if (this.fetchTask != null) {
			// cancel(true) allows the background refresh to be interrupted.
			this.fetchTask.cancel(true);
			this.fetchTask = null;
		}

		// unregister for notifications

		NotificationCenter nc = NotificationCenter.getInstance();
		nc.removeObserver(this, "app.suspending");
		nc.removeObserver(this, "com.altarel.nm.didDisconnect");
		nc.removeObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
	}

	private void stopPlayer() {
		if (this.previewPlayer != null) {
			// Released first, then given up to 500 ms to stop; the reference is dropped either
			// way, and startPreview makes a new player if needed.
			this.previewPlayer.release();
			this.previewPlayer.waitUntilStopped(500L);
			this.previewPlayer = null;
		}
	}

	private void startPreview() {
		// While this is set, bindTrackView shows the selected row as preparing, until
		// onStateChanged(PLAYING) clears it.
		this.previewPending = true;

		if (this.previewPlayer == null) {
			this.previewPlayer = new FeaturedTracksPreviewAudioPlayer(new Handler());
			this.previewPlayer.setListener(this);
		}

		// Previews currentItem, so the selection must be set before this call.
		this.startPreviewThread(this.currentItem);
	}

	private void confirmAndDismiss(MediaItem item) {
		//
		// performs the modal purchase dialog if necessary for free accounts
		//

		this.stopPreview();

		// purchase the item if necessary for free accounts
		if (this.isFreeAccount() && ((item.getFlags() & 0x4000) != 0)) {
			PurchaseFlow2 purchaseFlow = new PurchaseFlow2(4, new PurchaseViewController.PurchaseViewListener() {

				@Override
				public void purchaseViewDidFinish(int result) {
					// Results 1 and 2 leave the list open; any other result is recorded and the
					// controller cleans up and dismisses with code 1, the same code as the
					// no-purchase path.
					if (result != 1 && result != 2) {
						purchaseCompleted = true;
			    		purchaseResult = result;
			    		cleanup();
			    		dismiss(1);
					}
				}
			});

			purchaseFlow.present();
		} else {
			this.cleanup();
	    	this.dismiss(1);
		}
	}

	private boolean isFreeAccount() {
		return (AccountManager2.getAccountType() == User.AccountType.FREE && !this.upsellDisabled);
	}

	@Override
	public final void handleNotification(String name, final Object data, Object owner) {

		// Handled through runOnUiThread because it reloads the table and may show an alert.
		if (name.equals("com.altarel.nm.didDisconnect")) {

			this.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {

	            	// make sure nothing is playing
	            	stopPlayer();

			        // select nothing
			        if (currentItem != null) {
			        	// Marks the item for a one-time deselect state on the next bind;
			        	// currentItem itself stays set.
			        	setDeselectingItem(currentItem);
			        }

			        // refresh the list
			        reloadTable();

			        // check network and show alert
			        showNoNetworkAlert();
	            }
	        });
		} else if (name.equals("app.suspending")) {
			// On suspension the player is released directly on the notifying thread.
			this.stopPlayer();
		} else if (name == "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE") {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The payload is cast to a notification of MediaEntity2 entries without a
					// check.
					onLibraryChanged((MediaLibraryNotification<MediaEntity2>)data);
				}
			});
		}
	}

	protected final void onLibraryChanged(MediaLibraryNotification<MediaEntity2> notification) {

		// refresh if the notification concerns the device holding the featured tracks
		if (notification.containsDevice(DeviceManager.getInstance().getFirstDeviceWithFlags(64))) {
			this.refreshItems();
		}
	}

	@Override
	public final void onClick(View v, int clickTarget) {
		// The network is checked before any tap is acted on.
		if (!this.isNetworkAvailable()) {
			// if network not available, show "No Network Connection" alert and return
			this.showNoNetworkAlert();
		} else {
			RealTimesFeaturedTrackView trackView = (RealTimesFeaturedTrackView)v;
			MediaItem clickedMediaItem = (MediaItem)trackView.getMediaEntity();

			// Recorded for every tap so onStateChanged and the pause thread update the tapped
			// view.
			this.playingTrackView = trackView;

			switch (clickTarget) {
			case 0:
				// for content that is browse only, present a purchase view for it
				this.confirmAndDismiss(clickedMediaItem);
				break;
			case 3:
				// a tap on the RealTimesFeaturedTrackView selects its track and starts a preview,
				// or toggles the preview of the already selected track

				if (this.currentItem != clickedMediaItem) {

					// The old selection gets the deselecting state on the next bind, while the new
					// one starts a preview.
					if (this.currentItem != null) {
						setDeselectingItem(this.currentItem);
					}

					selectItem(clickedMediaItem, true);
				} else {
					togglePreview();
				}

				// Rebinds every visible row so the selected, deselecting and preparing states are
				// redrawn.
				this.reloadTable();
				break;
			default:
				break;
			}
		}
	}

	private void selectItem(MediaItem item, boolean play) {
		// Assigned before startPreview, which reads currentItem.
		this.currentItem = item;

		if (play) {
			this.previewPending = true;
			this.startPreview();
		}
	}

	private void setDeselectingItem(MediaItem item) {
		this.deselectingItem = item;
	}

	private void togglePreview() {
		// A null or idle player goes to startPreview, which creates a player if there is none.
		if (this.previewPlayer != null && this.previewPlayer.isPlaying()) {
			this.stopPreview();
		} else {
			this.startPreview();
		}
	}

	private void showPlayerError(int messageKey) {
		Resources r = this.getActivity().getResources();
		String title = r.getString(R.string.rt_featured_items_media_player_error_title);
		String message = r.getString(messageKey);
		String ok = r.getString(R.string.dialog_button_ok);

		PresentationCompletionHandler handler = new ViewController.PresentationCompletionHandler() {

			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
				// Closing the error alert releases the player; the next preview creates a fresh
				// one.
				stopPlayer();
			}
		};

		AlertDialogController.showSingleButtonAlert(title, message, ok, handler);
	}

	public final MediaItem getCurrentItem() {
		return this.currentItem;
	}

	public final boolean getPurchaseCompleted() {
		return this.purchaseCompleted;
	}

	public final boolean getPurchaseViewFinished() {
		return this.purchaseViewFinished;
	}

	public final int getPurchaseResult() {
		return this.purchaseResult;
	}

	// -------------------------------------------------------------------------------------------
	// Network conditions
	// -------------------------------------------------------------------------------------------

	private boolean isNetworkAvailable() {
		return NetworkMonitor2.getInstance().isConnected();
	}

	private void showNoNetworkAlert() {
		// A second alert is not shown while one is still up.
		if (!this.networkAlertShown) {
			Resources r = this.getResources();

			String title = r.getString(R.string.rt_featured_items_no_network_connection_title);
			String message = r.getString(R.string.rt_featured_items_no_network_connection_message);
			String ok = r.getString(R.string.ok);

			PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {

				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int exitCode) {
					networkAlertShown = false;
				}
			};

			// Set before showing so a repeat call during presentation is ignored.
			this.networkAlertShown = true;
			AlertDialogController.showSingleButtonAlert(title, message, ok, completionHandler);
		}
	}

	// FeaturedTracksPreviewAudioPlayer.PlayerListener
	@Override
	public final void onStateChanged(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerState state) {
		// simple state transitions:
		switch (state) {
		case PLAYING:
		    // Only PLAYING is acted on: pending is cleared, the last tapped view is updated
		    // directly and the table is rebound; every other state is ignored.
		    this.previewPending = false;

			if (this.playingTrackView != null) {
				this.playingTrackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
			}

			this.reloadTable();
			break;
		default:
			break;
		}
	}

	@Override
	public final void onError(FeaturedTracksPreviewAudioPlayer.FeaturedTracksPreviewAudioPlayerError error) {
	    switch (error) {
	    // Each listed error shows the same message; any other error is ignored.
	    case MEDIA_EXTRACTOR_DATASOURCE_ERROR:
	    case MEDIA_FORMAT_ERROR:
	    case WRONG_MIME_TYPE:
	    case MEDIA_CODEC_INIT_ERROR:
	    case MEDIA_CODEC_IO_ERROR:
	    case ITEM_TO_PREVIEW_NOT_SET:
	    case ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET:
	    case UNSPECIFIED_ERROR:
	    	this.showPlayerError(R.string.rt_featured_items_media_player_error);
	    	break;
	    default:
	    	break;
	    }
	}

	private void stopPreview() {
		// Stopping a preview only stops the player on a worker thread; the player is not released.
		this.pausePreviewThread();
	}

	private void resolveAndPlay(final MediaItem item) {

		// The callback drops the asset on an exception, when nothing is selected, when the
		// selection now has a different global persistent ID, or when the player is null, released
		// or not stopped. For example, tap A then B quickly: A resolves while B is current, the
		// IDs differ, and A is not played.
		item.resolveAsset(-1, new MediaItem.ResolveCallback() {

			@Override
			public void mediaItemDidResolvePlayableAsset(final MediaItem mediaItem, MediaItem.ResolvedAsset resolvedAsset, Exception exception) {
				if (exception == null) {

					if (currentItem == null) {
						return;
					}

					MediaItem itemCopy = getCurrentItemSynchronized();

					if (!itemCopy.getGlobalPersistentID().equals(mediaItem.getGlobalPersistentID())) {
						return;
					}

					// Playback is only started on a stopped player, so a preview already under way
					// is not replaced.
					if (previewPlayer == null || previewPlayer.isReleased() || !previewPlayer.isStopped()) {
						return;
					}

					String urlString = resolvedAsset.getUrl().toString();
				    previewPlayer.play(urlString);
				}
			}
		});
	}

	private MediaItem getCurrentItemSynchronized() {
		MediaItem itemCopy;
		synchronized (this.lock) {
			itemCopy = this.currentItem;
		}
		return itemCopy;
	}

	private void startPreviewThread(final MediaItem item) {

		// The previous preview thread is interrupted and its field is overwritten by the new
		// thread.
		if (this.previewThread != null) {
			this.previewThread.interrupt();
		}

		this.previewThread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = true;

				// A snapshot, because the UI thread may null previewPlayer while this thread runs.
				final FeaturedTracksPreviewAudioPlayer player = previewPlayer;
				if (player != null && !player.isStopped()) {
					player.stop();
					// If the player fails to stop within 500 ms, success is false and no playback
					// is started.
					success = player.waitUntilStopped(500L);
				}

				final Handler postHandler = handler;
				// A null handler means cleanup has run, so nothing is posted.
				if (success && postHandler != null && player != null && !player.isReleased()) {
					postHandler.post(new Runnable() {

						@Override
						public void run() {
							// Asset resolution starts on the handler's thread, not on this worker.
							resolveAndPlay(item);
						}
					});
				}
			}
		});

		this.previewThread.start();
	}

	private void pausePreviewThread() {

		if (this.pauseThread != null) {
			this.pauseThread.interrupt();
		}

		this.pauseThread = new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = true;

				final FeaturedTracksPreviewAudioPlayer player = previewPlayer;
				// Only a playing player is stopped; otherwise success stays true and the row is
				// still shown as paused.
				if (player != null && player.isPlaying()) {
					player.stop();
					success = player.waitUntilStopped(500L);
				}

				final Handler postHandler = handler;
				// Unlike the preview thread, no released check is made, because this only updates
				// the UI.
				if (success && postHandler != null) {
					postHandler.post(new Runnable() {

						@Override
						public void run() {

							if (playingTrackView != null) {
								playingTrackView.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
							}

							reloadTable();
						}
					});
				}
			}
		});

		this.pauseThread.start();
	}

	private ContentSizedContainer createRowContainer(Context context) {
		return new ContentSizedContainer(context);
	}

	private RealTimesFeaturedTrackView createTrackView(Context context) {
		RealTimesFeaturedTrackView rv = new RealTimesFeaturedTrackView(context);

		// Taps on the track view call back onClick(View,int) with a click target.
		rv.setClickable(true);
		rv.setOnClickHandler(this);
		rv.setSelectable(true);
		rv.setTouchable(true);
		// Opaque white background for each track view.
		rv.setBackgroundColor(0xFFFFFFFF);

		return rv;
	}

	private TextView createSectionHeaderView(Context context, int sectionIndex) {

		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflated without a parent; getSectionHeaderView sets its layout params afterwards.
		return (TextView) inflater.inflate(R.layout.realtimes_featured_items_section_header, null);
	}

	private void bindSectionHeader(TextView view, MediaItemGroup group, int sectionIndex) {

		// The header shows the sort key of the group's first item; a null or empty key leaves the
		// view's text unchanged.
		String text = MediaSortHelper.firstItemKey(group);

		if (text != null && text.length() > 0) {
			view.setText(text);
		}
	}

	private void bindTrackView(RealTimesFeaturedTrackView view,
								MediaItem item) {

		// Premium badges follow isFreeAccount, so they disappear once upsell is disabled.
		view.setShowPremiumBadge(this.isFreeAccount());

		// is this row currently the item that's queued up or playing?
		if (item == this.currentItem) {

			// For the selected row, playing wins over pending, and otherwise the row is shown as
			// paused.
			if (this.previewPlayer != null && this.previewPlayer.isPlaying()) {
				view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING);
			} else if (this.previewPlayer != null && this.previewPending) {
				view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING);
			} else {
				view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED);
			}

		} else if (this.deselectingItem != null && item == this.deselectingItem) {
			// The deselecting state is used once: the field is cleared here, so the next bind of
			// that row shows not-selected.
			view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_DESELECTING);
			this.deselectingItem = null;
		} else {
			view.setAudioState(RealTimesFeaturedTrackView.RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED);
		}

		// Each view gets the query's device and options value as its device type mask.
		view.setDevice(this.queryDescriptor.getDevice());
		view.setDeviceTypeMask(this.queryDescriptor.getOptions());
		view.setMediaEntity(item);

		view.setHero(false);

		view.setEnabled(true);
		view.setTouchable(true);
		view.setSelectable(true);

		// only the current item is shown as selected
		view.setSelected(this.currentItem == item);
	}

	// TableView.DataSource2 methods begin here...

	@Override
	public final int getNumberOfSections() {
		// Relies on queryResult being non-null, which onCreate ensures.
		return this.queryResult.getSectionCount();
	}

	@Override
	public final int getNumberOfRowsForSection(int sectionIndex) {
		return this.queryResult.getItemCount(sectionIndex);
	}

	@Override
	public final View getRowView(int sectionIndex, int rowIndex, View convertView, ViewGroup parent) {

		// create a row view if none is available, otherwise reuse the given one
		ContentSizedContainer rowContainer = null;
		RealTimesFeaturedTrackView trackView = null;
		Resources r = this.getResources();
		// The section's children are fetched for each row; their count decides the bottom padding.
		List<MediaEntity> children = this.queryResult.getChildEntities(sectionIndex);
		int numChildren = children.size();

		// A new row is a container with a single track view; a reused convertView is assumed to
		// have the same shape, since there is only one row view type.
		if (convertView == null) {
			FragmentActivity context = this.getActivity();

			rowContainer = this.createRowContainer(context);
			rowContainer.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT));

			trackView = this.createTrackView(context);
			rowContainer.addView(trackView);
		} else {
			rowContainer = (ContentSizedContainer)convertView;
		}

		trackView = (RealTimesFeaturedTrackView)rowContainer.getChildAt(0);
		trackView.beginUpdate();
		this.bindTrackView(trackView, (MediaItem)children.get(rowIndex));
		trackView.endUpdate();

		// Spacing goes under every row except the last in its section. For example, with 3 rows,
		// rows 0 and 1 get the spacing and row 2 gets 0.
		rowContainer.setPadding(0, 0, 0, (rowIndex < numChildren-1) ? r.getDimensionPixelSize(R.dimen.featured_item_row_spacing) : 0);

		return rowContainer;
	}

	@Override
	public final boolean hasHeaderForSection(int sectionIndex) {
		// Every section gets a header when there are results, and none do when the result is
		// empty.
		return !this.queryResult.isEmpty();
	}

	@Override
	public final View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent) {

		MediaItemGroup group = this.queryResult.getGroup(sectionIndex);

		TextView headerView;

		if (convertView == null) {
			FragmentActivity context = this.getActivity();

			headerView = this.createSectionHeaderView(context, sectionIndex);
			headerView.setLayoutParams(new android.widget.AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, android.widget.AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			headerView = (TextView)convertView;
		}

		this.bindSectionHeader(headerView, group, sectionIndex);

		return headerView;
	}

	/**
	 * One row type and one header type, so a recycled view always has the structure the getters
	 * expect.
	 */
	@Override
	public final int getRowViewTypeCount() { return 1; }

	@Override
	public final int getSectionHeaderViewTypeCount() { return 1; }

	@Override
	public final int getRowViewType(int sectionIndex, int rowIndex) { return 0; }

	@Override
	public final int getSectionHeaderViewType(int sectionIndex) { return 0; }

	@Override
	public final void prepareViewForReuse(View view) {
		// Recycled rows are reset before rebinding, the same as in unbindVisibleCells.
		this.resetCell(view);
	}

	/**
	 * Null means the list shows no section index.
	 */
	@Override
	public final List<TableView.SectionIndexEntry> getSectionIndexEntries() { return null; }

	/**
	 * bindTrackView compares items by reference, so the selection must be moved to the matching
	 * instance in the new result. When no match is found, currentItem stays null and the old item
	 * only shows the deselecting state.
	 */
	private void restoreSelection() {
		// search for a media entity that corresponds to the current selection

		MediaItem item = this.currentItem;

		// mark the previous selection as deselecting
		this.setDeselectingItem(item);

		// clear the selection before looking up its match
		this.currentItem = null;

		// look up the matching item in the new query result
		MediaItem matchedItem = (MediaItem)this.queryResult.findEntity(item);

		// having found a match, select it without starting playback
		if (matchedItem != null) {
			this.selectItem(matchedItem, false);
		}
	}

	private AsyncTask<Void, Void, Void> fetchFeaturedTask() {

		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs the featured refresh on the task's background thread.
				FeaturedTracksDevice.refreshFeatured(true, false);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// A null fetchTask means cleanup has run, so no refresh query is started.
				if (fetchTask != null) {
					FeaturedTracksController.this.refreshItems();
				}

				super.onPostExecute(result);
			}
		};
	}

	// MediaContentQueryDelegate override
	@Override
	public final void mediaContentQueryWillBegin(MediaContentQuery query) {
	}

	// MediaContentQueryDelegate override
	@Override
	public final void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception ex) {

		// The new result replaces the old one before the selection is restored against it.
		this.queryResult = result;

		if (this.currentItem != null) {
			this.restoreSelection();
		}

		// fetchTask is never cleared here, so at most one fetch starts per controller. If the
		// refreshed result is still empty, the else branch runs, the empty table is shown and the
		// progress bar is hidden.
		if (this.queryResult.isEmpty() && this.fetchTask == null) {
			this.fetchTask = this.fetchFeaturedTask();
			this.fetchTask.execute();
		} else {
			this.reloadTable();
			this.progressBar.hide();
		}
	}
}
