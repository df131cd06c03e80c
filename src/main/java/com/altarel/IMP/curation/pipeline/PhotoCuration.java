/*
 * Examines up to 101 items from the head of the list. Each item that is not yet curated gets a
 * bitmap of its local copy, which is run through PhotoAnalysis, and the result is applied to the
 * item. The whole list is then passed to a Curator2 for ranking. Analyzed items are saved through
 * MediaLibrary only after curation succeeds. If curation throws and retry is allowed,
 * FLAGS_ANALYSED is cleared on every input item and the run is repeated once without retry.
 * Otherwise every input item is returned as primary.
 */
package com.altarel.IMP.curation.pipeline;

import android.graphics.Bitmap;
import android.util.Log;

import com.altarel.IMP.curation.analysis.PhotoAnalysis;
import com.altarel.IMP.curation.ranking.Curator2;
import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSaveListener;
import com.altarel.realtimes.curation.BitmapLoader;
import com.altarel.util.TagLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoCuration {

	private Curator2 curator;
	/**
	 * Optional progress listener; when it is null, progress is not reported.
	 */
	private PhotoCuration.ProgressListener2 signatureCache;

	public interface ProgressListener2 {
		public void onProgress(float progress);
	}

	public PhotoCuration(Curator2 curator, PhotoCuration.ProgressListener2 signatureCache) {
		this.curator = curator;
		this.signatureCache = signatureCache;
	}

	public Curator2.CurationResult curate(List<MediaItem> input, boolean retryIfFails) {

		List<MediaItem> itemsToSave = new ArrayList<MediaItem>();

		Iterator<MediaItem> itemIterator = input.iterator();
		int currentIndex = 0;

		while (itemIterator.hasNext()) {
			// Reported before the current item is taken, so a 10-item list reports 0, 0.1 … 0.9
			// and never reaches 1.
			reportProgress(currentIndex, input.size());

			MediaItem mi = itemIterator.next();

			// The check comes before the increment, so indices 0 to 100 are examined. Later items
			// are not analyzed but still go to the curator.
			if (currentIndex > 100) {
				break;
			}
			currentIndex += 1;

			// Already-curated items are skipped. An exception from one item is logged and the loop
			// moves on to the next item.
			if (!mi.isCurated()) {
				try {
					boolean saveRequired = analyzeItem(mi);
					if (saveRequired) {
						itemsToSave.add(mi);
					}
				} catch (Exception e) {
					TagLogger.error("RP-PhotoCuration", e.getMessage(), e);
				}
			}
		}

		Curator2.CurationResult result;
		try {
			result = this.curator.curate(input);

			if (itemsToSave.size() > 0) {
				MediaLibrary.getInstance().saveEntities(itemsToSave, (MediaSaveListener) null);
			}

		} catch (Exception e) {
			// The recursive call passes false, so there is at most one retry.
			if (retryIfFails) {
				TagLogger.error("RP-PhotoCuration", "Retrying curation because of the following exception: ", e);
				for (MediaItem item : input) {
					item.setFlags(item.getFlags() & ~MediaEntity.FLAGS_ANALYSED);
				}
				result = curate(input, false);
			} else {
				// The fallback puts all input items in the primary list, with empty secondary and
				// duplicate lists.
				result = new Curator2.CurationResult(input, new ArrayList<MediaItem>(), new ArrayList<MediaItem>());
			}
		}
		return result;
	}

	private boolean analyzeItem(MediaItem mediaItem) throws IOException {
		PhotoAnalysis analyzer;
		boolean saveRequired = false;

		// Only the item's local-device part is analyzed. If there is none, nothing is loaded and
		// false is returned.
		MediaItem localItem = mediaItem.filterLocalDevice();
		if (localItem != null) {
			long startTime = System.currentTimeMillis();
			// A direct decode of the file is tried first; the 512×512 artwork is used only when
			// that yields no bitmap.
			Bitmap bmp = loadFileBitmap(localItem);
			if (bmp == null) {
				bmp = loadThumbnail(localItem);
			}

			if (bmp != null) {
				analyzer = new PhotoAnalysis(bmp);
				localItem.applyCurationInfo(analyzer.toResult());
				// A save is requested only when a bitmap was obtained and analyzed.
				saveRequired = true;

				long endTime = System.currentTimeMillis();
				if (TagLogger.isLoggable("RP-PhotoCuration", Log.DEBUG)) {
					logTiming(localItem.getFileName(), startTime, endTime, analyzer);
				}
			}
		}

		return saveRequired;
	}

	/**
	 * Returns null for non-"file" URLs and swallows every exception, so the caller falls back to
	 * the thumbnail.
	 */
	private Bitmap loadFileBitmap(MediaItem mediaItem) {
		Bitmap bmp = null;
		try {
			String scheme = mediaItem.getAssetUrl().getProtocol();
			String path = mediaItem.getAssetUrl().getPath();
			if (scheme.equals("file")) {
				bmp = new BitmapLoader().decodeSampled(path);
			}
		} catch (Exception e) {

		}
		return bmp;
	}

	private Bitmap loadThumbnail(MediaItem mediaItem) throws IOException {
		ImageOptions imOpts = new ImageOptions();
		imOpts.setQuality(5);
		imOpts.setPriority(0);
		imOpts.setScale(1);
		imOpts.setCacheOnDisk(false);
		Image image;
		// This is the same 0x8003 mask test that SignatureCache uses. Matching items are fetched
		// with the options above (quality 5, no disk cache), and the rest use getImage without
		// options.
		if ((mediaItem.getDeviceTypeMask() & 0x8003) != 0) {
			image = ImageManager.getInstance().fetchImage(mediaItem.getArtworkUrl(), 512, 512, 1, imOpts);
		} else {
			image = ImageManager.getInstance().getImage(mediaItem.getArtworkUrl(), 512, 512, 1);
		}
		return image != null ? image.getBitmap() : null;
	}

	private void logTiming(String fileName, long startTime, long endTime, PhotoAnalysis analyzer) {
		TagLogger.debug("RP-PhotoCuration", fileName + "--------------");
		TagLogger.debug("RP-PhotoCuration", "Duration: " + (endTime - startTime));
		TagLogger.debug("RP-PhotoCuration", analyzer.toString());
		TagLogger.debug("RP-PhotoCuration", "---------------------------------");
	}

	private void reportProgress(int current, int outOf) {
		if (this.signatureCache != null) {
			float progress = progressFraction(current, outOf);
			this.signatureCache.onProgress(progress);
		}
	}

	private float progressFraction(int current, int outOf) {
		int reportTo = 100;
		// reportProgress runs only inside the loop, so outOf is at least 1. Example: with outOf
		// 250, current 50 gives 50 / 100 = 0.5, and current 150 is capped at 1.
		return Math.min(((float) current) / Math.min(outOf, reportTo), 1);
	}
}
