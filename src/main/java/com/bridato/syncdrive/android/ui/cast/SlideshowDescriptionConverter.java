/*
 * Gathers description items for a cast slideshow and hands them to the calling Activity through
 * SlideCastingDataLoadListener. Each public entry point first asks the activity to show a waiting
 * dialog. It then fetches items by one of several routes: a timeline query through DownloadHelper,
 * album repository paths looked up in VaultCache, or a per-type fetch from FileControllerImpl or
 * the story converter. Results reach the listener through deliverItems, and activities that do not
 * implement the listener are ignored with no callback.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.util.sync.dv.VaultCache;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;
import com.bridato.syncdrive.android.ui.cast.interfaces.SlideCastingDataLoadListener;
import com.bridato.syncdrive.android.ui.gui.fragments.DownloadHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.lang.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SlideshowDescriptionConverter {

    private static final String logTag = SlideshowDescriptionConverter.class.getSimpleName();

    private final QueryLogicHelper queryHelper;
    private final DownloadHelper downloadHelper;
    private final VaultCache vaultCache;
    private final RemoteDescriptionFactory descriptionFactory;
    private final Log log;
    private final ThreadUtils threadUtils;
    private final FileControllerImpl fileController;
    private final StoryToDescriptionItemConverter storyConverter;

    @Inject
    public SlideshowDescriptionConverter(QueryLogicHelper queryHelper, DownloadHelper downloadHelper,
                                         VaultCache vaultCache, RemoteDescriptionFactory descriptionFactory,
                                         Log log, ThreadUtils threadUtils,
                                         FileControllerImpl fileController,
                                         StoryToDescriptionItemConverter storyConverter) {
        this.queryHelper = queryHelper;
        this.downloadHelper = downloadHelper;
        this.vaultCache = vaultCache;
        this.descriptionFactory = descriptionFactory;
        this.log = log;
        this.threadUtils = threadUtils;
        this.fileController = fileController;
        this.storyConverter = storyConverter;
    }

    /**
     * Rebuilds the query for the given items as a timeline query and delivers the result object of
     * the DownloadHelper callback, which is cast to a list of description items.
     */
    public final void loadQueryItems(ListQueryDto queryDto, List<DescriptionItem> items, final Activity activity) {
        if (activity instanceof SlideCastingDataLoadListener) {
            ListQueryDto newQuery = queryHelper.buildTimelineQuery(queryDto, items);
            ((SlideCastingDataLoadListener) activity).createDialogWhileSlideDataIsPrepared();
            downloadHelper.queryItems(newQuery, new SimpleGuiCallback() {
                @Override
                public void onResult(Object result) {
                     deliverItems((List<DescriptionItem>) result, activity);
                }
            });
        }
    }

    /**
     * Every item must be a GalleryAlbumsDescriptionItem, or the cast in the worker throws
     * ClassCastException. The repository paths of all albums are resolved into one combined list,
     * and it is delivered on the worker thread, not the caller's.
     */
    public final void loadItemsAsync(List<DescriptionItem> items, final Activity activity) {
        if (activity instanceof SlideCastingDataLoadListener) {
            ((SlideCastingDataLoadListener) activity).createDialogWhileSlideDataIsPrepared();
            final SimpleGuiCallback callback = new SimpleGuiCallback() {
                @Override
                public void onResult(Object result) {
                    deliverItems((List<DescriptionItem>) result, activity);
                }
            };
            final List<DescriptionItem> list = items;
            ThreadUtils.newThread(new Runnable() {
                @Override
                 public void run() {
                    List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                    for (int i = 0; i < list.size(); i++) {
                        DescriptionItem item = list.get(i);
                        List<String> reposPath = ((GalleryAlbumsDescriptionItem) item).getReposPath();
                        collectFromUris(reposPath, items);
                    }
                    callback.onResult(items);
                }
            }).start();
        }
    }

    /**
     * Reached from callbacks and worker threads; the listener receives the list together with the
     * activity that requested it.
     */
    final void deliverItems(List<DescriptionItem> items, final Activity activity) {
        if (activity != null && activity instanceof SlideCastingDataLoadListener) {
            log.d(logTag, "sending items to activity");
            ((SlideCastingDataLoadListener) activity).slideCastingDataItemsLoaded(items, activity);
        }
    }

    /**
     * Runs one OR-joined selection against VaultCache and turns each FileNode into a description
     * item using the factory's false flag; a null SearchResult yields an empty list.
     */
    private List<DescriptionItem> queryFiles(StringBuilder selection, List<String> selectionArgs) {
        SearchResult resultSet = vaultCache.queryFileNodes(selection.toString(), selectionArgs);
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        if (resultSet != null) {
            Iterator<FileNode> iter = resultSet.getResults().iterator();
            while (iter.hasNext()) {
                DescriptionItem item = descriptionFactory.createDescriptionItem(iter.next(), false);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A null list adds nothing. A batch holds up to 101 URIs, because the inner loop breaks only
     * after processing the URI at which j reaches 100: for 250 URIs the batches cover indexes
     * 249..149, 148..48 and 47..0.
     */
    final void collectFromUris(List<String> uris, List<DescriptionItem> items) {
        if (uris != null) {
            int i = uris.size() - 1;
            final int chunk = 100;
            List<String> selectionArgs = new ArrayList<>();
            StringBuilder selection = new StringBuilder();
            // Walks the URIs from the end and queries the cache batch by batch
            while (0 <= i) {
                int j = 0;
                // The builder and the argument list are reused, so both are cleared at the start
                // of each batch.
                selection.setLength(0);
                selectionArgs.clear();
                while (0 <= i) {
                    Uri uri = Uri.parse(uris.get(i));
                    List<String> path = uri.getPathSegments();
                    // Only URIs with at least two path segments count. The first segment becomes
                    // the parent path with a leading slash, the second the file name and the
                    // scheme the repository; later segments are ignored, and each such URI adds
                    // three arguments and one clause.
                    if (path != null && 2 <= path.size()) {
                        selectionArgs.add("/" + path.get(0));
                        selectionArgs.add(path.get(1));
                        selectionArgs.add(uri.getScheme());
                        if (0 < selection.length()) {
                            selection.append(" OR ");
                        }
                        selection.append("(parentPath = ? AND name = ? AND repository = ?)");
                    }
                    // i is decremented before the break as well, so the outer loop resumes at the
                    // next unprocessed URI and ends after index 0.
                    if (0 == i || chunk == j) {
                        --i;
                        break;
                    }
                    --i;
                    ++j;
                }
                // A batch in which no URI had enough segments is skipped, so no empty selection is
                // sent.
                if (0 < selection.length() && 0 < selectionArgs.size()) {
                    items.addAll(queryFiles(selection, selectionArgs));
                }
            }
        }
    }

    /**
     * The switch runs inside a Runnable started through ThreadUtils.newThread, so each delivery
     * below happens off the calling thread.
     */
    public final void prepareSlideshow(final ListQueryDto dto, final Intent intent, final Activity activity, final AbstractDescriptionItemAdapter adapter) {
        if (activity instanceof SlideCastingDataLoadListener) {
            ((SlideCastingDataLoadListener) activity).createDialogWhileSlideDataIsPrepared();
            ThreadUtils.newThread(new Runnable() {
                @Override
                public void run() {
                    List<DescriptionItem> items = new ArrayList<DescriptionItem>();
                    try {
                        // Types not listed here, such as GALLERY_FLASHBACKS, which isSlideshowType
                        // accepts, deliver nothing.
                        switch (dto.getTypeOfItem()) {
                            case "GALLERY_WITH_SPECIFIC_TIMELINE":
                            case "GALLERY_FAVORITES":
                            case "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES":
                                items = fileController.fetchAllItems(dto);
                                deliverItems(items, activity);
                                break;
                            case "GALLERY_WITH_SPECIFIC_ALBUM":
                                // Album slideshows take their repository paths from the intent's
                                // "playlist_resopath" extra; a missing extra gives null, which
                                // collectFromUris treats as empty.
                                ArrayList<String> uris = intent.getStringArrayListExtra("playlist_resopath");
                                collectFromUris(uris, items);
                                deliverItems(items, activity);
                                break;
                            case "TYPE_STORY_WITH_SPECIFIC_SCENES":
                                // Scenes are mapped one by one by media id, keeping the adapter's
                                // order; with a null adapter nothing is delivered.
                                if (adapter != null) {
                                    List<StoryItemDescription> storyItems = adapter.getAllItems();
                                    if (!storyItems.isEmpty()) {
                                        for (StoryItemDescription storyItem : storyItems) {
                                            items.add(storyConverter.getDescriptionItemByMediaId(storyItem.getMediaId()));
                                        }
                                    }
                                    deliverItems(items, activity);
                                }
                                break;
                        }
                    } catch (ModelException e) {
                        // A ModelException still delivers an empty list, so the listener receives
                        // a result.
                        e.printStackTrace();
                        deliverItems(new ArrayList<DescriptionItem>(), activity);
                    }
                }
            }).start();
        }
    }

    /**
     * tabType must be non-null, since a switch on a null String throws NullPointerException;
     * unknown types return false.
     */
    public static boolean isSlideshowType(String tabType) {
        switch (tabType) {
            case "GALLERY_WITH_SPECIFIC_TIMELINE":
            case "GALLERY_FLASHBACKS":
            case "GALLERY_FAVORITES":
            case "TYPE_STORY_WITH_SPECIFIC_SCENES":
            case "GALLERY_WITH_SPECIFIC_ALBUM":
            case "TYPE_STORY_WITH_SPECIFIC_SAVED_STORIES":
                return true;
        }
        return false;
    }
}
