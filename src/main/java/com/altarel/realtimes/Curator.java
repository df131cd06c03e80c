/*
 * Scores media items. Photos get a bitmap analysis plus a non-personal flag, set when the file
 * looks like a screenshot or lies outside every camera folder. Local video files are split into
 * scored scenes, and the best ten are kept. The camera folders are gathered once at construction
 * from primary external storage and from volumes found by parsing /proc/mounts and
 * /system/etc/vold.fstab. curateItems runs synchronously, stores the result on each item and
 * reports start, per-item progress and completion to an optional listener.
 */
package com.altarel.realtimes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.altarel.realtimes.curation.BitmapLoader;
import com.altarel.realtimes.curation.LocalPhotoAnalysis;
import com.altarel.realtimes.curation.PhotoAnalysis;
import com.altarel.realtimes.curation.PhotoAnalysisResult;
import com.altarel.realtimes.curation2.ScoredSegment;
import com.altarel.realtimes.curation2.SceneSegmenter;
import com.altarel.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Curator {

	/**
	 * The interface used to support notifications of a Curator's progress.
	 */
	public interface OnCurationListener {
		/**
		 * Notifies through a callback when a curation operation starts.
		 *
		 * @param curator the Curator reporting the start of curation
		 */
		void onCurationStarted(Curator curator);

		/**
		 * Notifies through a callback on the Curator's progress. The progress is a value
		 * from 0.0 to 1.0, representing %100.
		 *
		 * @param curator      the Curator reporting on progress
		 * @param curationPercentage a curation progress value from 0.0 to 1.0
		 */
		void onCurationProgress(Curator curator, double curationPercentage);

		/**
		 * Notifies through a callback when a curation operation completes.
		 *
		 * @param curator the Curator reporting the completion of curation
		 */
		void onCurationCompleted(Curator curator);
	}
	
	/**
	 * Folder names looked up directly under each storage root; java.io.File drops the trailing
	 * slash, so the resulting paths have none.
	 */
	private static final String[] CAMERA_FOLDERS = new String[] { 	"DCIM/", 
																	"Camera/",
																	"Cameras/" };

    private Context context;
    /**
     * Filled once by the constructor and not refreshed, so volumes mounted later are not counted
     * as camera folders.
     */
    private List<File> storageDirs;
	
	public Curator(Context context) {
		this.context = context;
		storageDirs = findCameraFolders();
	}
	
    /**
     * params is not read here. Items are processed in list order, and each one gets its
     * CurationInfo set, which is null for videos that are not local files.
     */
    public void curateItems(List<MediaItem> mediaItems, Map<String, Object> params, OnCurationListener listener) {
        if (listener != null) {
            listener.onCurationStarted(this);
        }

    	double current = 0;
    	double total = mediaItems.size();
    	
        for (MediaItem mediaItem : mediaItems) {

            CurationInfo curation;

            if (mediaItem.getMediaType() == MediaType.PHOTO) {
            	PhotoAnalysisResult photoAnalysis;
                Bitmap b = decodeBitmap(mediaItem);
				if (b != null) {
					Log.v("RP-VideoCuration", "" + mediaItem.getTitle());
					photoAnalysis = new PhotoAnalysis(b).getAnalysis();
				} else {
	                // When no bitmap can be decoded, a fixed fallback analysis is used instead, so
	                // the photo still gets a CurationInfo.
	                photoAnalysis = new LocalPhotoAnalysis(0.181f, -1f, new Signature(new byte[8]), null);
	            }
				
				boolean isScreenshot = false;
				// Defaults mean a photo with no asset URI is treated as personal. If the checks
				// below throw, whatever was already set is kept.
				boolean inCameraFolder = true;
				try {
					Uri assetUri = mediaItem.getAssetUri();
					if (assetUri != null) {
						isScreenshot = isScreenshot(assetUri.getLastPathSegment());
						inCameraFolder = isInCameraFolder(assetUri.getPath());
					}
				}
				catch (Exception e) {
					Log.e("RP-VideoCuration", "isScreenshot failed, assuming false ", e);
				}
				
				
                // The photo is marked non-personal if either test says so, for example a PNG
                // inside DCIM, or a JPEG in a download folder.
                curation = new CurationInfo(photoAnalysis, (isScreenshot || !inCameraFolder) );
                
            } else {
                curation = this.analyzeVideo(mediaItem);
            }

            mediaItem.setCurationInfo(curation);
            if (listener != null) {
                // Progress is reported before the counter moves, so with 4 items the listener sees
                // 0, 0.25, 0.5 and 0.75, followed by the completion callback.
                listener.onCurationProgress(this, current / total);
                current++;
            }
        }

        if (listener != null) {
            listener.onCurationCompleted(this);
        }
        
    }
    
	/**
	 * The primary storage folders are added first, then those of each external volume. The same
	 * folder can appear more than once when a volume maps to the primary storage.
	 */
	private List<File> findCameraFolders() {
		File externalStorage = Environment.getExternalStorageDirectory();
		List<File> cameraFolders = new ArrayList<File>();
		
		if (externalStorage.exists()) {
			for (String cameraFolderPath : CAMERA_FOLDERS) {
				File cameraFolder = new File(externalStorage, cameraFolderPath);
				if (cameraFolder.exists())	 {
					cameraFolders.add(cameraFolder);
				}
			}
		}
		
		Collection<File> externalVolumes = findExternalVolumes().values();
		if (externalVolumes != null) {
			for (File externalStorageDir : externalVolumes) {
				for (String cameraFolderPath : CAMERA_FOLDERS) {
					File cameraFolder = new File(externalStorageDir, cameraFolderPath);
					if (cameraFolder.exists())	 {
						cameraFolders.add(cameraFolder);
					}
				}
			}
		}
		
		return cameraFolders;
	}

	/**
	 * A name matches when it starts with "screenshot_" in any case or ends in a png extension, for
	 * example "Screenshot_20.jpg" or "photo.PNG". A name without a dot is compared whole as its
	 * extension.
	 */
	private static boolean isScreenshot(String fileName) {
		String ext =  fileName.substring(fileName.lastIndexOf('.') + 1);
		return (fileName != null && (fileName.toLowerCase().startsWith("screenshot_") || ext.toLowerCase().equals("png")));
		
	}

    /**
     * Upper bound on how many scene scores are kept per video.
     */
    public static final int SCENE_COUNT_LIMIT = 10;
	
	/**
	 * Returns true as soon as any stored camera folder contains the path; a null path or an empty
	 * folder list gives false.
	 */
	private boolean isInCameraFolder(String mediaPath) {
		for (File cameraFolder : storageDirs) {
			if (isPathInFolder(mediaPath, cameraFolder)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static boolean isPathInFolder(String mediaPath, File folder) {
		return folder == null || mediaPath == null ? false : isPathUnder(mediaPath, folder.getAbsolutePath());
	}
	
	/**
	 * A plain prefix test is not enough: with parent "/sdcard/DCIM", "/sdcard/DCIM2/a.jpg" fails
	 * the separator check, and the folder path itself fails the length check.
	 */
	private static boolean isPathUnder(String mediaPath, String parentFolderPath) {
		if (mediaPath == null || !mediaPath.startsWith(parentFolderPath)) {
			return false;
		}
		final int len = parentFolderPath.length();
		return mediaPath.length() > len && mediaPath.charAt(len) == '/';
	}
	
    /**
     * Returns null for a missing URI or any URI that is not a file URI, and that null becomes the
     * item's curation info.
     */
    private CurationInfo analyzeVideo(MediaItem mediaItem) {
    	
    	CurationInfo curation = null;
    	
    	Uri uri = mediaItem.getAssetUri();
		if (uri == null || !uri.toString().startsWith("file://")) {
			// only local video files are curated
			return curation;
		}
    	
		SceneSegmenter segmenter = new SceneSegmenter(context, 5000, 5000);
		List<ScoredSegment> segments = segmenter.segment(mediaItem);
		
		// The segmenter's list is sorted in place and then cut to at most SCENE_COUNT_LIMIT
		// entries before scores are built.
		segments = selectTopSegments(segments);
		VideoSegmentScore[] sceneScores = toScores(segments);
		// The video's overall score is its best scene score; with no segments it is
		// -Float.MAX_VALUE.
		float videoScore = maxScore(sceneScores);
		
        curation = new CurationInfo(videoScore, sceneScores, "1c", false);

        return curation;
    }

    private List<ScoredSegment> selectTopSegments(List<ScoredSegment> segments) {
    	// reverseOrder turns the ascending score comparison into descending order, so the
    	// highest-scoring segments come first.
    	Collections.sort(segments, Collections.<ScoredSegment>reverseOrder(
    			new Comparator<ScoredSegment>() {
					@Override
					public int compare(ScoredSegment lhs, ScoredSegment rhs) {
						return Double.compare(lhs.getScore(), rhs.getScore());
					}
				}));
    	// subList returns a view of the sorted list, not a copy; with 3 segments it keeps all 3,
    	// and with 25 it keeps the top 10.
    	segments = segments.subList(0, Math.min(SCENE_COUNT_LIMIT, segments.size()));
    	return segments;
	}

	private float maxScore(VideoSegmentScore[] scores) {
        float max = -Float.MAX_VALUE;
        for (VideoSegmentScore score : scores) {
            if (score.getScore() > max) {
                max = score.getScore();
            }
        }
        return max;
    }

    private VideoSegmentScore[] toScores(List<ScoredSegment> scenes) {
    	VideoSegmentScore[] result = new VideoSegmentScore[scenes.size()];
    	
    	for (int i=0; i<scenes.size(); i++) {
    		ScoredSegment scene = scenes.get(i);
    		// The segment's double score is narrowed to float for VideoSegmentScore.
    		result[i] = new VideoSegmentScore(scene.getStart(), scene.getDuration(), (float) scene.getScore());
    	}
    	
    	return result;
    }


	/**
	 * Only file URIs are decoded; a missing URI or other scheme leaves the result null.
	 */
	private Bitmap decodeBitmap(MediaItem mediaItem) {
		Bitmap b = null;

		try {
    		String scheme = mediaItem.getAssetUri().getScheme();
    		String path = mediaItem.getAssetUri().getPath();
    	
	    	if (scheme.equals("file")) {
	    		b = new BitmapLoader().decodeSampled(path);
			}
    	} catch (Exception e) {
			// any failure is treated as "no bitmap"
		}

		return b;
	}
    
    
    /**
     * params and listener are passed on unchanged; the story's internal item list is curated
     * directly.
     */
    public void curateStory(Story story, Map<String, Object> params, OnCurationListener listener) {
        curateItems(story.getMediaItemsInternal(), params, listener);
    }

    /**
	 * Finds mounted external storage volumes by reading /proc/mounts and
	 * /system/etc/vold.fstab. Volumes are keyed "sdCard", "externalSdCard",
	 * then "sdCard_N"; if none is found the primary external storage is used.
	 */
	private Map<String, File> findExternalVolumes() {
           
    	    // Maps volume names to their root directories; names are given in the order volumes
    	    // are accepted in step7.
    	    final Map<String, File> externalLocations = new HashMap<String, File>(10);
           
            final List<String> mountVolumes = new ArrayList<String>(10);
            final List<String> mountCompatibilityPoints = new ArrayList<String>(10);
            final List<String> mountFSTABPoint = new ArrayList<String>(10);
           
            // /mnt/sdcard is seeded into both lists, so it passes step6 even if it never appears
            // in the files read below.
            mountVolumes.add("/mnt/sdcard");
            mountFSTABPoint.add("/mnt/sdcard");
            
            File fstab;
            Scanner scanner = null;
        try {
            if ((fstab = new File("/proc/mounts")).exists()) {
                    scanner = new Scanner(fstab);
            }
            while (scanner != null && scanner.hasNext()) {
                final String currentLine = scanner.nextLine();
                /*
                 * step1.  Get all /dev/block/vold mount points for external storage.
                 */
                if (currentLine.startsWith("/dev/block/vold/")) {
                    // In /proc/mounts the second space-separated field is the mount point, so
                    // index 1 is taken from lines such as "/dev/block/vold/179:1 /mnt/ext vfat
                    // ...".
                    String[] lineElements = currentLine.split(" ");
                    String element = lineElements[1];
                    if (!element.equals("/mnt/sdcard")) {
                    	mountVolumes.add(element);
                    }
                }
                    /*
                     * step2.  Get all points mounted on /dev/fuse; they are kept
                     * together with the compatibility mount points.
                     */
                    else if (currentLine.startsWith("/dev/fuse")) {
                            String[] lineElements = currentLine.split(" ");
                            String element = lineElements[1];
                        if (!element.equals("/mnt/sdcard")) {
                        	mountCompatibilityPoints.add(element);
                        }
                    }
                
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        finally {
                if (scanner != null) {
                        scanner.close();
                }
        }
        /*
         * step3.  find mount points whose lines start with one of the volumes found above.
         */
        scanner = null;
        try {

                if ((fstab = new File("/proc/mounts")).exists()) {

                        scanner = new Scanner(fstab);
                }
                while (scanner != null && scanner.hasNext()) {
                        final String currentLine = scanner.nextLine();
                        // A line that starts with more than one volume path adds its mount point
                        // once per match.
                        for (String mount : mountVolumes) {
                            if (currentLine.startsWith(mount)) {
                                    String[] lineElements = currentLine.split(" ");
                                    String element = lineElements[1];
                                if (!element.equals("/mnt/sdcard"))
                                        mountCompatibilityPoints.add(element);
                            }
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if (scanner != null) {
                        scanner.close();
                }
        }

        if (!mountCompatibilityPoints.isEmpty()) {
                /*
                * step4.  relocate each volume to a compatibility mount point
                * that has the same directory name.
                */
               int currentIndex = 0;
               for (; currentIndex < mountVolumes.size(); currentIndex++) {

                        String mountName = PathUtils.getFileName(mountVolumes.get(currentIndex));
                        for (String actualMountPoint : mountCompatibilityPoints) {
                                if (mountName.equals(PathUtils.getFileName(actualMountPoint))) {
                                        // The volume is replaced by a compatibility point with the
                                        // same last path component; if several match, the last one
                                        // in the list wins.
                                        mountVolumes.set(currentIndex, actualMountPoint);
                                }
                        }

                }
        }
        /*
        * step5.  read the mount points declared in vold.fstab.
        */
        scanner = null;
        try {
                 if ((fstab = new File("/system/etc/vold.fstab")).exists()) {
                         scanner = new Scanner(fstab);
                }
                while (scanner != null && scanner.hasNext()) {
                        final String currentLine = scanner.nextLine();

                        if (currentLine.length() == 0 || currentLine.charAt(0) == '#')
                                continue;

                        if (currentLine.startsWith("dev_mount")) {

                                final String line = currentLine.trim();

                                String [] lineList = new String[3];
                                /* replace tabs with spaces */
                                final String tmp = line.replaceAll("\t", " ");
                                /* split off the first three fields; the third is the mount point */
                                String work = tmp;
                                // Three fields are split off one space at a time, so "dev_mount
                                // sdcard /mnt/ext_sd auto /devices/x" gives "dev_mount", "sdcard"
                                // and "/mnt/ext_sd".
                                for (int i = 0; i < 3; i++) {
                                        final int idx = work.indexOf(" ");
                                        lineList[i] = work.substring(0,idx);
                                        work = work.substring(idx+1).trim();
                                }
                                String location = lineList[2];
                                // Anything from the first colon on is dropped, so
                                // "/mnt/ext_sd:auto" becomes "/mnt/ext_sd".
                                if (location.contains(":")) {
                                        location = location.substring(0,location.indexOf(":"));
                                }
                                if (!location.equals("/mnt/sdcard"))
                                        mountFSTABPoint.add(location);
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        }
        finally {
                if (scanner != null) {
                        scanner.close();
                }
        }
        /* step6.  drop volumes that are neither declared in fstab nor among the
         * fuse/compatibility mount points.
         */
        for (int i = 0; i < mountVolumes.size(); i++) {
            String mount = mountVolumes.get(i);
            if (!mountFSTABPoint.contains(mount)) {
                    if (!mountCompatibilityPoints.contains(mount)) {
                            // Decrementing i after the removal makes the loop look again at the
                            // entry that moved into this slot.
                            mountVolumes.remove(i--);
                    }
            }
        }
        mountFSTABPoint.clear();
        /*
         * step7.  skip duplicate volumes, identified by a fingerprint of the
         * name hash codes and sizes of their top-level entries.
         */
        final List<String> mountPaths = new ArrayList<String>(10);
        for (String mountpoint : mountVolumes) {
                File mountFile = new File(mountpoint);
                if (mountFile.exists() && mountFile.isDirectory()) {
                        File [] mountFiles = mountFile.listFiles();
                        // The fingerprint lists each top-level entry's name hash and length in
                        // listing order; two volumes whose listings match give the same string.
                        String mountPath = "[";
                        if (mountFiles != null) {
                                for (File subfile : mountFiles) {
                                        mountPath += String.valueOf(subfile.getName().hashCode()) + ":" +
                                                String.valueOf(subfile.length()) + ", ";
                                }
                        }
                        mountPath += "]";
                        if (!mountPaths.contains(mountPath)) {

                        // The name depends on how many volumes are already accepted: the first is
                        // "sdCard", the second "externalSdCard", and the third and fourth become
                        // "sdCard_2" and "sdCard_3".
                        String mountName = "sdCard_" + String.valueOf(externalLocations.size());
                        if (externalLocations.size() == 0)
                            mountName = "sdCard";
                        else if (externalLocations.size() == 1)
                            mountName = "externalSdCard";

                       mountPaths.add(mountPath);
                       externalLocations.put(mountName,mountFile);
                        }
                }
        }

        mountVolumes.clear();


			// The primary external storage directory is the fallback, so the map returned is never
			// empty.
			if (externalLocations.isEmpty()) {
				externalLocations.put("sdCard", Environment.getExternalStorageDirectory());
			}

		return externalLocations;
	}
}
