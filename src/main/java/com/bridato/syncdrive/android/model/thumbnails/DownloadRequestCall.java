/*
 * Runs one thumbnail load on an executor thread: it waits until no equal request is in flight,
 * skips keys the retry table marks as failed, and either serves a cached bitmap or fetches one.
 * Media and share items are fetched through a playlist lookup, and all other items go straight
 * through a downloader. The bitmap is then scaled to the computed thumbnail size, cached and
 * handed to the request's listener. Every call shares a running counter, a set of in-flight
 * params, the running and pending task lists and the executor with its sibling calls. When a call
 * ends it releases its request and, depending on the velocity value and how many calls still run,
 * submits pending params as new calls built by the factory.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistElement;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistNode;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

@AutoFactory
public class DownloadRequestCall implements Callable {

	private static final String TAG = "ContentValues";

	private BitmapRecyclar bitmapRecyclar;

	public class DownloadRequestDTO {
		private boolean toDownload = true;
		private boolean loadResponseCalled;

		public final void setToDownload(boolean toDownload) {
			this.toDownload = toDownload;
		}

		public final boolean getToDownload() {
			return toDownload;
		}

		public final boolean getLoadResponseCalled() {
			return loadResponseCalled;
		}

		public final void markLoadResponseCalled(boolean called) {
			loadResponseCalled = true;
		}
	}

	private NetworkImageResourceLoader imageLoader;
	private ThumbnailDownloadManager.ThumbnailDownloadParams params;

	/**
	 * Shared with every sibling call; counts calls that have entered processRequest, including
	 * those still waiting on runningParams, and drives the decisions in scheduleNext.
	 */
	private AtomicInteger runningCount;

	/**
	 * Shared set of params currently being processed; it is also the monitor that calls with equal
	 * params wait on.
	 */
	private Set<ThumbnailDownloadManager.ThumbnailDownloadParams> runningParams;

	/**
	 * Upper bound on the size of runningTasks when pending work is submitted.
	 */
	private int maxConcurrent;
	private ThumbnailDownloadManager.Velocity velocity;

	/**
	 * Shared lists, each guarded by its own monitor; startTasks moves params from pendingParams
	 * into runningTasks as submitted futures.
	 */
	private ArrayList<ThumbnailDownloadManager.TaskAndParamWrapper> runningTasks;
	private ArrayList<ThumbnailDownloadManager.ThumbnailDownloadParams> pendingParams;

	private BitmapCache bitmapCache;
	private ExecutorService executor;

	/**
	 * Output size chosen by updateTargetSize and used to re-render fetched bitmaps.
	 */
	private int thumbnailWidth;
	private int thumbnailHeight;

	private final PlaylistManager playlistManager;
	private final RemoteDescriptionFactory remoteDescriptionFactory;
	private final NetworkImageResourceLoaderFactory imageLoaderFactory;
	private final ThumbnailRetryHash retryHash;
	private final ThumbnailUtil thumbnailUtil;
	private final ApiConfigManager apiConfigManager;
	private final ThumbnailCacheManager.Downloaders downloaders;
	private final DownloadRequestCallFactory callFactory;
	private final Log log;

	@Inject
	public DownloadRequestCall(
			@Provided final PlaylistManager playlistManager,
			@Provided final RemoteDescriptionFactory remoteDescriptionFactory,
			@Provided final NetworkImageResourceLoaderFactory imageLoaderFactory,
			@Provided final ThumbnailRetryHash retryHash,
			@Provided final ThumbnailUtil thumbnailUtil,
			@Provided final ApiConfigManager apiConfigManager,
			@Provided final ThumbnailCacheManager.Downloaders downloaders,
			@Provided final DownloadRequestCallFactory callFactory,
			@Provided final Log log,
			final ThumbnailDownloadManager.ThumbnailDownloadParams params,
			final AtomicInteger runningCount,
			final Set<ThumbnailDownloadManager.ThumbnailDownloadParams> runningParams,
			final int maxConcurrent,
			final ThumbnailDownloadManager.Velocity velocity,
			final ArrayList<ThumbnailDownloadManager.TaskAndParamWrapper> runningTasks,
			final ArrayList<ThumbnailDownloadManager.ThumbnailDownloadParams> pendingParams,
			final BitmapCache bitmapCache,
			final ExecutorService executor,
			final BitmapRecyclar bitmapRecyclar) {
		this.playlistManager = playlistManager;
		this.remoteDescriptionFactory = remoteDescriptionFactory;
		this.imageLoaderFactory = imageLoaderFactory;
		this.retryHash = retryHash;
		this.thumbnailUtil = thumbnailUtil;
		this.apiConfigManager = apiConfigManager;
		this.downloaders = downloaders;
		this.callFactory = callFactory;
		this.log = log;
		this.params = params;
		this.runningCount = runningCount;
		this.runningParams = runningParams;
		this.maxConcurrent = maxConcurrent;
		this.velocity = velocity;
		this.runningTasks = runningTasks;
		this.pendingParams = pendingParams;
		this.bitmapCache = bitmapCache;
		this.executor = executor;
		this.bitmapRecyclar = bitmapRecyclar;
	}

	@Override
	public Object call() throws Exception {
		return processRequest();
	}

	/**
	 * Returns the params it was given on every path, so the executor's future yields the request
	 * it served.
	 */
	private ThumbnailDownloadManager.ThumbnailDownloadParams processRequest() {
		// Counted before waiting, so a call blocked on an equal request still counts as running
		// for scheduleNext.
		runningCount.incrementAndGet();

		final long start = System.currentTimeMillis();

		synchronized( runningParams ) {
			// Only one call per equal params proceeds at a time; the others wait here until the
			// finally block removes it and calls notifyAll.
			while( runningParams.contains(params) ) {
				try {
					runningParams.wait();
				} catch( InterruptedException e ) {
					// On interrupt the call leaves without joining runningParams, undoes its
					// count, starts one pending task if nothing else is running, and gives up its
					// load request.
					log.verboseFormat(TAG, "interrupted: %s", e);
					runningCount.decrementAndGet();

					if( 0 == runningCount.get() ) {
						startTasks(1);
					}

					params.getCloudLoadRequest().decrementRefCount();
					params.getCloudLoadRequest().recycle();

					return params;
				}
			}

			runningParams.add(params);
		}

		DownloadRequestDTO downloadRequestDTO = new DownloadRequestDTO();

		try {
			final ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = params.getCloudLoadRequest();

			// Returning here still runs the finally block, which removes params from runningParams
			// and schedules more work; the end-of-call log is skipped.
			if( null == loadRequest ) {
				log.verboseFormat(TAG, "loadRequest is null, ignore!");
				return params;
			}

			// Holds a reference for the duration of the call; the finally block releases it and
			// recycles the request.
			loadRequest.incrementRefCount();

			final String path = loadRequest.getPath();
			// An empty path means the request was already recycled; the finally block still
			// releases the reference taken above.
			if( TextUtils.isEmpty(path) ) {
				log.verboseFormat(TAG, "already recycled, ignore!");
				return params;
			}

			// A recorded 400 for this key, as DownloaderImpl inserts it, is treated as permanent:
			// the listener gets an error and nothing is fetched.
			if( retryHash.containsUrl(loadRequest.key, 400) ) {
				ThumbnailCacheManager.OnLoadResponseListener listener;
				if( null != ( listener = loadRequest.getListener() ) ) {
					listener.onLoadError(loadRequest, new ModelException(400, "thumbnail will never be available"));
				}
				log.verboseFormat(TAG, "400 for %s", loadRequest.key);
			} else {

				boolean shareRequest = false;
				// A share request needs a tag under this extra key with collectionId, userId and
				// itemId all non-empty; any other tag, or none, leaves it false.
				final Object shareTag = params.getCloudLoadRequest().getExtra("share_collection_item_key");
				if( shareTag instanceof ThumbnailCacheManager.ShareCollectionItemRequestTag ) {
					final ThumbnailCacheManager.ShareCollectionItemRequestTag shareCollectionItemRequestTag =
							(ThumbnailCacheManager.ShareCollectionItemRequestTag)shareTag;
					shareRequest = !TextUtils.isEmpty(shareCollectionItemRequestTag.collectionId)
							&& !TextUtils.isEmpty(shareCollectionItemRequestTag.userId)
							&& !TextUtils.isEmpty(shareCollectionItemRequestTag.itemId);
				}

				int errCode = -1;

				float itemVelocity = -1f;
				// Share and media requests look up the retry table with 60000, others with -1; -1
				// back means no recorded error.
				errCode = retryHash.getErrCode(loadRequest.getKey(),
						shareRequest || params.getCloudLoadRequest().isMedia() ? 60000L : -1L);
				// With a recorded error the download is retried only when the scale is non-zero,
				// at most 3500, and fade-in is set; e.g. scale 1.0 with fade-in retries, scale 0
				// or 4000 does not.
				if( -1 != ( errCode ) ) {
					itemVelocity = loadRequest.getScale();
					if( 0f == itemVelocity ) {
						downloadRequestDTO.setToDownload(false);
					} else if( 3500 < itemVelocity ) {
						downloadRequestDTO.setToDownload(false);
					} else if( !loadRequest.isFadeIn() ) {
						downloadRequestDTO.setToDownload(false);
					}
				}

				// An empty key also cancels the download, whatever the checks above decided.
				downloadRequestDTO.setToDownload(downloadRequestDTO.getToDownload() & !TextUtils
						.isEmpty(loadRequest.getKey()));

				if( !downloadRequestDTO.getToDownload() ) {
					log.verboseFormat(TAG, "key: %s, errCode: %d, itemVelocity: %.2f, foreground: %b, toDownload: %b",
							loadRequest.getKey(), errCode, itemVelocity, loadRequest.fadeIn,
							downloadRequestDTO.getToDownload());
					ThumbnailCacheManager.OnLoadResponseListener listener;
					if( null != ( listener = loadRequest.getListener() ) ) {
						listener.onLoadError(loadRequest, new ModelException(errCode, "An attempted download happened " +
								"before"));
					}
				} else {
					Bitmap bitmap;
					// A cached bitmap is reused only when it exists and has not been recycled;
					// otherwise it is fetched again.
					BitmapDrawable bitmapDrawable = bitmapCache.get(path, loadRequest.fadeIn);
					if( null == bitmapDrawable ) {
						bitmap = null;
					} else {
						bitmap = bitmapDrawable.getBitmap();
					}

					if( null == bitmap || bitmap.isRecycled() ) {
						// Media items resolve their thumbnail through a one-element playlist
						// query, newest version first, limited to images, videos or both depending
						// on the request flags.
						if( params.getCloudLoadRequest().isMedia() ) {
							final PlaylistDefinitionParameters param = new PlaylistDefinitionParameters();
							param.setSpecificPlaylistUID(loadRequest.getFileName());
							param.setCount(1);
							param.setStart(1);
							final SortInfoDto sortInfo = new SortInfoDto();
							sortInfo.setField("versionCreated");
							sortInfo.setSortType("desc");
							param.setSort(sortInfo);
							String type = "image-video";
							if( loadRequest.isPlaylistPicture() ) {
								type = "image";
							} else if( loadRequest.isPlaylistVideo() ) {
								type = "video";
							}
							param.setType(type);

							bitmap = this.loadPlaylistBitmap(loadRequest, param, null);
						} else {
							// The cast also succeeds for a null tag, so non-share requests pass
							// null on to the loader.
							final ThumbnailCacheManager.ShareCollectionItemRequestTag tag =
									(ThumbnailCacheManager.ShareCollectionItemRequestTag)shareTag;
							if( shareRequest ) {

								final PlaylistDefinitionParameters definitionParameters = new
										PlaylistDefinitionParameters();
								definitionParameters.setServer(tag.collectionId);
								definitionParameters.setShareUid(tag.itemId);
								definitionParameters.setShareLocation(tag.userId);
								definitionParameters.setMediaServer(tag.displayName);
								definitionParameters.setCount(1);
								definitionParameters.setStart(1);
								final SortInfoDto sortInfoDto = new SortInfoDto();
								sortInfoDto.setField("versionCreated");
								sortInfoDto.setSortType("desc");
								definitionParameters.setSort(sortInfoDto);

								bitmap = this.loadPlaylistBitmap(loadRequest, definitionParameters, tag);
							} else {
								// The downloader is chosen from the shared Downloaders map by the
								// request's downloaderKey; link path, size, rotation and quality
								// come from params.
								this.imageLoader = imageLoaderFactory.create(downloaders.getDownloader(loadRequest
										.downloaderKey), bitmapRecyclar);
								bitmap = imageLoader.fetchBitmap(
										params.link.resolvePath(apiConfigManager, false),
										loadRequest.key,
										tag,
										params.width,
										params.height,
										params.rotation,
										params.quality);
							}

							// imageLoader stays null when loadPlaylistBitmap found an empty
							// playlist, so sizes are only updated after a loader actually ran.
							if( null != imageLoader ) {
								loadRequest.targetWidth = imageLoader.getWidth();
								loadRequest.targetHeight = imageLoader.getHeight();

								updateTargetSize(loadRequest);
							}
						}

						// adapt bitmap to the requested size
						if( null != bitmap ) {
							// Re-renders as ARGB_8888 at the computed thumbnail size when either
							// side differs; renderThumbnail may return null, which the next check
							// handles.
							if( thumbnailHeight != bitmap.getHeight() || thumbnailWidth != bitmap.getWidth() ) {
								final Bitmap thumbBitmap = thumbnailUtil.renderThumbnail(bitmap, thumbnailWidth,
										thumbnailHeight, 1, Bitmap.Config.ARGB_8888, null);
								bitmap = thumbBitmap;
							}

							if( null != bitmap ) {
								log.verboseFormat(TAG, "bitmap {w: %d, h: %d}, mutable: %b",
										bitmap.getWidth(), bitmap.getHeight(), bitmap.isMutable());
								// The drawable returned by the cache is what the listener receives
								// below.
								bitmapDrawable = bitmapCache.put(path, bitmap, loadRequest.getTimestamp(),
										loadRequest.fadeIn);
							}
						}
					} else {
						log.verboseFormat(TAG, "thumbnail already in cache.");
					}

					// A fresh bitmap and a cached bitmap both reach the listener through
					// transformDrawable and then onLoaded.
					if( null != bitmap ) {
						if( null != loadRequest.getListener() ) {
							ThumbnailCacheManager.OnLoadResponseListener listener;
							listener = loadRequest.getListener();
							final Drawable drawable = listener.transformDrawable(bitmapDrawable, loadRequest);
							listener.onLoaded(loadRequest, drawable);
							downloadRequestDTO.markLoadResponseCalled(true);
						} else {
							log.error(TAG, "loadRequest.listener is null");
						}
					} else {
						log.error(TAG, "data is null");
					}

					// Without a delivered onLoaded, the reference taken at the start is released
					// here as well as in the finally block.
					if( !downloadRequestDTO.getLoadResponseCalled() ) {
						loadRequest.decrementRefCount();
					}
				}
			}
		} catch( Throwable t ) {
			// Any failure, including runtime errors thrown by the listener, is reported to the
			// listener when the request still exists, then logged with the resolved path.
			final ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest = params.getCloudLoadRequest();
			t.printStackTrace();
			if( null != loadRequest ) {
				ThumbnailCacheManager.OnLoadResponseListener listener;
				if( null != ( listener = loadRequest.getListener() ) ) {
					listener.onLoadError(loadRequest, t);
				}
			}

			log.warn(TAG, "error handling request %s, e: %s",
					params.link.resolvePath(apiConfigManager, false), t);
		} finally {
			// Runs on every exit, including the early returns: it frees the slot for waiting equal
			// calls and releases the request, then lowers the count before scheduling so
			// scheduleNext sees this call as finished.
			synchronized( runningParams ) {
				runningParams.remove(params);
				runningParams.notifyAll();

				if( null != params.getCloudLoadRequest() ) {
					params.getCloudLoadRequest().decrementRefCount();
					params.getCloudLoadRequest().recycle();
				}
			}

			runningCount.decrementAndGet();

			scheduleNext();
		}

		// Logged with the path= value of the resolved URL and the elapsed time.
		if( downloadRequestDTO.getToDownload() ) {
			log.verboseFormat(TAG, "call: %s ends, took: %dms. loadResponseCalled: %b",
					getUrlOfMd5Query(params.link.resolvePath(apiConfigManager, false)),
					System.currentTimeMillis() - start,
					downloadRequestDTO.getLoadResponseCalled());
		} else {
			log.verboseFormat(TAG, "call: %s ignored", ( null == params.getCloudLoadRequest() ? null
					: params.getCloudLoadRequest().key));
		}
		return params;
	}

	/**
	 * Make sure if low P tasks are already submitted, execution scheduling is triggered when the current
	 * task is done
	 */
	private void scheduleNext() {
		// Prunes finished entries from the shared lists; its result limits how many new tasks
		// start in the slow branch.
		final int count = ThumbnailDownloadManager.pruneFinishedTasks(runningTasks, pendingParams);

		boolean submitted = false;
		// Below 1800, when at most 3 calls run, fill up to maxConcurrent minus count; e.g.
		// maxConcurrent 6 and count 2 start up to 4. At or above 1800, start 2 only when at most 1
		// call runs.
		if( 1800f > velocity.getValue() ) {
			if( 3 >= runningCount.get() ) {
				startTasks(maxConcurrent - count);
				submitted = true;
			}
		} else if( 1 >= runningCount.get() ) {
			startTasks(2);
			submitted = true;
		}

		// Fallback so pending work keeps moving: if nothing was submitted above, start 2 when no
		// call runs or count is 0; e.g. velocity 2500 with 2 running and count 0 takes this path.
		if( ( 0 == runningCount.get() || 0 == count ) && !submitted ) {
			startTasks(2);
		}
	}

	/**
	 * Submits at most maxCount pending params in comparator order as new calls sharing this call's
	 * state; a maxCount of 0 or less submits nothing.
	 */
	private void startTasks(int maxCount) {
		// Checked before taking the pendingParams lock; the loop condition checks the size again
		// under the lock.
		if( !pendingParams.isEmpty() ) {
			log.verboseFormat(TAG, "low P task: %d", pendingParams.size());
			if( !executor.isShutdown() ) {
				synchronized( pendingParams ) {
					Collections.sort(pendingParams, new ThumbnailDownloadManager.ThumbnailDownloadParamsComparator());
					int submitted = 0;
					while( pendingParams.size() > 0 && submitted < maxCount ) {
						final ThumbnailDownloadManager.ThumbnailDownloadParams lowPRequest = pendingParams.get(0);
						final ThumbnailDownloadManager.TaskAndParamWrapper wrapper = new ThumbnailDownloadManager
								.TaskAndParamWrapper();
						wrapper.future = executor.submit(callFactory.create(lowPRequest,
						runningCount,
						runningParams,
						maxConcurrent,
						velocity,
						runningTasks,
						pendingParams,
						bitmapCache,
						executor,
						bitmapRecyclar));
						wrapper.params = lowPRequest;
						++submitted;
						// The head is removed only after submit returned, so a submit that throws
						// leaves it pending.
						pendingParams.remove(0);
						synchronized( runningTasks ) {
							runningTasks.add(wrapper);
							// Stops early once runningTasks holds maxConcurrent entries, even if
							// maxCount is not reached.
							if( maxConcurrent <= runningTasks.size() ) {
								log.verboseFormat("ContentValues",
										"already reach max, leave now");
								break;
							}
						}
					}
				}
			} else {
				log.error(TAG, "download already been shut down");
			}
		}
	}

	/**
	 * Looks up the playlist and takes its first element as a movie or picture item, judged by the
	 * MIME prefix of its summary. It then fetches that item's thumbnail URL at the item's
	 * thumbnail size, and returns null when nothing is found.
	 */
	private Bitmap loadPlaylistBitmap(
			final ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest,
			final PlaylistDefinitionParameters param,
			final ThumbnailCacheManager.ShareCollectionItemRequestTag tag)
			throws ModelException {
		Bitmap bitmap = null;

		final PlaylistNode playlist = playlistManager.getPlaylist(param, true);
		// A missing or empty playlist records code 100 for the key in the retry table, so later
		// calls see a recorded error.
		if( null == playlist || 0 >= playlist.getTotal() ) {
			log.verboseFormat("ContentValues", "empty playlist" +
					" for : %s", loadRequest.key);
			retryHash.insertUrlErrCode(loadRequest.key, 100, true);
		} else {
			final List<PlaylistElement> elements = playlist.getElements();
			// A positive total with no elements returns null without recording anything.
			if( !elements.isEmpty() ) {
				final String summary = elements.get(0).getSummary();

				DescriptionItem descriptionItem;
				if( !TextUtils.isEmpty(summary) && summary.startsWith("video/") ) {
					descriptionItem = remoteDescriptionFactory.createMovieItemFromPlaylist(elements.get(0));
				} else {
					descriptionItem = remoteDescriptionFactory.createPictureItemFromPlaylist(elements.get(0));
				}

				// The target size is set from the item first and reset from the loader's reported
				// size after fetching, and the thumbnail size is recomputed each time.
				loadRequest.setTargetSize(descriptionItem.getThumbnailWidth(apiConfigManager), descriptionItem
						.getThumbnailHeight(apiConfigManager));
				updateTargetSize(loadRequest);

				this.imageLoader = imageLoaderFactory.create(downloaders.getDownloader(loadRequest.downloaderKey), bitmapRecyclar);

				// -1 is passed for rotation and quality here.
				bitmap = imageLoader.fetchBitmap(
						descriptionItem.getThumbnailUrl(apiConfigManager),
						loadRequest.key, tag,
						descriptionItem.getThumbnailWidth(apiConfigManager),
						descriptionItem.getThumbnailHeight(apiConfigManager), -1, -1);

				loadRequest.targetWidth = imageLoader.getWidth();
				loadRequest.targetHeight = imageLoader.getHeight();

				updateTargetSize(loadRequest);
			}
		}

		return bitmap;
	}

	private void updateTargetSize(final ThumbnailCacheManagerImpl.CloudLoadRequest loadRequest) {
		// Square request: take the larger target side, capped at the request width; e.g. a 200x200
		// request with target 640x480 gives 200x200, and target 120x90 gives 120x120.
		if( loadRequest.getWidth() == loadRequest.getHeight() ) {
			// square target: use the larger of the target sides
			int centerCropSize = 0;

			if( loadRequest.targetWidth >= loadRequest.targetHeight ) {
				centerCropSize = loadRequest.targetWidth;
			} else {
				centerCropSize = loadRequest.targetHeight;
			}

			if( centerCropSize > loadRequest.width ) {
				// never larger than the request width
				centerCropSize = loadRequest.width;
			}

			thumbnailHeight = thumbnailWidth = centerCropSize;

		} else {
			// Other shapes: the longer target side is brought down to the request's matching side,
			// keeping the aspect ratio with truncation; e.g. request 300x400 with target 600x900
			// gives 400 high and 400*600/900 = 266 wide. A target within range is kept as is.
			int[] scale = new int[]{loadRequest.getTargetWidth(), loadRequest.getTargetHeight()};
			if( loadRequest.getTargetWidth() >= loadRequest.getTargetHeight() ) {
				if( loadRequest.getTargetWidth() > loadRequest.getWidth() ) {
					// width out of range
					scale[0] = loadRequest.getWidth();
					scale[1] = (int)( scale[0] * ( ( (double)loadRequest.getTargetHeight() ) / loadRequest
							.getTargetWidth() ) );
				}
			} else {
				if( loadRequest.getTargetHeight() > loadRequest.getHeight() ) {
					// height out of range
					scale[1] = loadRequest.getHeight();
					scale[0] = (int)( scale[1] * ( ( (double)loadRequest.getTargetWidth() ) / loadRequest
							.getTargetHeight() ) );
				}
			}

			log.verboseFormat(TAG,
					"original {w: %d, h: %d}, e {w: %d, h: %d},"
							+ " new {w: %d, h: %d}",
					loadRequest.getTargetWidth(),
					loadRequest.getTargetHeight(),
					loadRequest.getWidth(),
					loadRequest.getHeight(),
					scale[0],
					scale[1]);

			thumbnailWidth = scale[0];
			thumbnailHeight = scale[1];
		}
	}

	/**
	 * Returns the text between path= and the next '&'. It returns null when there is no path=, no
	 * following '&', or an empty value; e.g. a?path=abc&x=1 gives abc.
	 */
	private static String getUrlOfMd5Query(final String url) {
		String md5 = null;
		int index;

		if( null != url &&
				( -1 < ( index = url.indexOf("path=") ) ) ) {
			final int nextIndex = url.indexOf('&', index);
			if( nextIndex > index + 5 ) {
				md5 = url.substring(index + 5, nextIndex);
			}
		}

		return md5;
	}
}
