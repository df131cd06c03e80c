package com.altarel.realtimes;

import android.util.Log;

import com.altarel.realtimes.curation.CurationSelection;
import com.altarel.realtimes.curation.PhotoCurator;
import com.altarel.realtimes.curation.StoryCurator;
import com.altarel.realtimes.io.StreamCodec;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Represents a collection of media items that belong together, together with
 * its title, type, theme, hero items and scenes.
 * <p>
 * A Story has a reference to a Theme and a collection of Scene objects. Scene
 * objects represent the media items selected for the story.
 * </p>
 */
public class Story
		implements Serializable {

	/**
	 * Pins the stream class version. writeObject and readObject define the field layout, so
	 * changing this value makes previously written stories unreadable.
	 */
	private static final long serialVersionUID = 0x00000001;
	
	//**************************************************************************
	//**************************************************************************
	// Fields
	//**************************************************************************
	//**************************************************************************
	
	// The unique identifier of the story.
	private String mIdentifier;
	
	// The user-visible title of the story.
	private String mTitle;
	
	// Is the story title generated based on the dates of the items?
	private boolean mTitleIsAutoDateBased;
	
	// The earliest date of any of the items (based on creation date of the item)
	private Date mStartDate;
	
	// The latest date of any of the items (based on creation date of the item)
	private Date mEndDate;
	
	// The story type
	private StoryType mStoryType;
	
	// The theme of the story
	private Theme mTheme;
	
	// All media items in the story
	private List<MediaItem> mMediaItems;
	
	// Representative items for the story
	private List<MediaItem> mRepresentativeItems;
	
	// The "selected" or "curated" media items for the story.
	private List<MediaItem> mHeroItems;
	
	// Scene information for the story.
	private List<Scene> mScenes;

    // Index of media items by their identifier
    private transient Map<String, MediaItem> mItemsById;
	
	// Used to track location information for the items in this story
	private transient LocationHistory mItemTracker;
	
	// Lazily computed date range of this story
	private transient DateSpan mDateSpan;
	
	
	//**************************************************************************
	//**************************************************************************
	// Public API
	//**************************************************************************
	//**************************************************************************
	
	/**
	 * The initializing constructor.
	 * 
	 * @param storyType The StoryType for this story.
	 * @param mediaItemList A List<MediaItem> representing the media items in the story.
	 * @param title The title of the story.
	 * @throws IllegalArgumentException if mediaItemList is null
	 * @throws IllegalArgumentException if title is null
	 */
	public Story(StoryType storyType, 
			     List<MediaItem> mediaItemList,
				 String title) {
		
		// Validate input parameters
		if (mediaItemList == null) {
			throw new IllegalArgumentException();
		}
		if (title == null) {
			throw new IllegalArgumentException();
		}
		
		mTitle = title;
		mStoryType = storyType;
		mTheme = new Theme();
		
		// Calculate the secondary values
		mMediaItems = new ArrayList<MediaItem>(mediaItemList);
		// The index must exist before setHeroItems below, which keeps only items it finds in the
		// index by identifier. updateIdentifier needs mMediaItems already set, because it derives
		// the identifier from the earliest creation date.
		indexItems();
		// A storyType other than HOME_EVENT, AWAY_EVENT, TRIP_EVENT or AD_HOC makes this call
		// throw.
		updateIdentifier();
		
		// For an ad hoc story all media items are hero items.
		if (storyType == StoryType.AD_HOC) {
			// Ad hoc hero items are not capped at 50. Every item is taken, in list order.
			setHeroItems(mMediaItems); 
		}
	}

	/**
	 * Get the unique identifier for this story
	 * 
	 * @return A string that uniquely identifies this story to requesters
	 */
	public String getIdentifier() {
		// resetDates clears this whenever an item is added, so it is rebuilt from the new start
		// date on the next request.
		if (mIdentifier == null) {
			updateIdentifier();
		}
		return mIdentifier;
	}
	
	/**
	 * Get the title of the story.
	 * 
	 * @return The current title string.
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Is the story title generated based on the dates of the items?
	 * 
	 * @return boolean
	 */
	public boolean isTitleAutoDateBased() {
		return mTitleIsAutoDateBased;
	}

	/**
	 * Get the start date for the story.
	 * The start date is determined from the oldest item contained in the story.
	 * 
	 * @return A Date representing the earliest item date, or null if there is none.
	 */
	public Date getStartDate() {
		if (mStartDate == null) {
			// Cached until resetDates clears it. For a story without items this stays null.
			mStartDate = getDateSpan().getEarliest();
		}
		return mStartDate;
	}

	/**
	 * Get the end date for the story.
	 * The end date is determined from the newest item contained in the story.
	 *  
	 * @return  A Date representing the most recent item date, or null if there is none.
	 */
	public Date getEndDate() {
		if (mEndDate == null) {
			mEndDate = getDateSpan().getLatest();
		}
		return mEndDate;
	}

	/**
	 * Gets the type of story this instance represents.
	 * 
	 * @return a StoryType value indicating the type of story which this instance
	 *         represents.
	 */
	public StoryType getStoryType() {
		return mStoryType;
	}
	
	/**
	 * Get a copy of the total list of all media items that makes up this story.
	 * 
	 * @return A List<MediaItem> containing the full set of media items
	 *
	 */
	public List<MediaItem> getMediaItems() {
		return new ArrayList<MediaItem>(mMediaItems);
	}
	
	/**
	 * Get a List of MediaItem representative of this story.
	 * 
	 * @param size How many items the list should have at most
	 * @return A List<MediaItem> summarizing this story
	 */
	public List<MediaItem> getRepresentativeItems(int size) {
		
		// Select the hero items if none have been selected yet.
		if (mHeroItems == null || mHeroItems.size() == 0) {
			// Hero selection is capped at 50, so at most 50 items feed the slices below.
			autoSelectHeroItems(50);
		}
		
		//
		// Copy the hero items.
		//
		List<MediaItem> heroItems = new ArrayList<MediaItem>(mHeroItems);
		
		//
		// Make sure that we have curation info available for the items.
		//
		this.ensureCuration(heroItems);
		
		//
		// Now get a representative list from the hero items.
		//
		if (size < heroItems.size()) {
			
			// Sort the list by date so we can traverse equal slices of time across the story
			Collections.sort(heroItems, MediaItem.creationDateComparator);
			
			// Work out how many slices to cut the story into.
			List<MediaItem> representativeItems = new ArrayList<MediaItem>();
			// size must be positive, because zero divides by zero. Example: 10 hero items and size
			// 3 give subListSize 3 and mod 1, so slices of 4, 3 and 3 items with one
			// representative each. Since size is below the item count here, every slice holds at
			// least one item.
			int subListSize = heroItems.size() / size;
			int mod = heroItems.size() % size;
			
			// Evenly distribute the items across the sub lists
			int index = 0;
			
			while (index < heroItems.size()) {
				// The post-decrement gives the first mod slices one extra item. Slice sizes
				// therefore never differ by more than one, and together the slices cover every
				// item exactly once.
				int curSubListSize = subListSize + (mod-- > 0 ? 1 : 0);
				List<MediaItem> subList = heroItems.subList(index, index + curSubListSize);
				MediaItem repItem = pickRepresentative(subList);
				representativeItems.add(repItem);
				index += curSubListSize;
			}
			
			//
			// Now clear the dummy curation from the heroItems list
			//
			this.clearDummyCuration(heroItems);
			// The result holds exactly size items, ordered by the date order of their slices.
			heroItems = representativeItems;
		}	

		return heroItems;
	}
	
	// Pick the most representative item within a sub list: the best photo if there is one,
	// otherwise the best other item.
	private MediaItem pickRepresentative(List<MediaItem> subList) {
		
		List<MediaItem> photos = new ArrayList<MediaItem>();
		List<MediaItem> otherItems = new ArrayList<MediaItem>();
		
		// Create the lists we want to search through
		for (MediaItem item : subList) {
			if (item.getMediaType() == MediaType.PHOTO) {
				photos.add(item);
			} else {
				otherItems.add(item);
			}
		}
		
		//
		// Sort both lists by curation
		//
		Collections.sort(photos, PhotoCurator.curationComparator);
		Collections.sort(otherItems, PhotoCurator.curationComparator);
		
		MediaItem result;
	
		// Photos are preferred over other items.
		if (photos.isEmpty()) {
			// subList is never empty, so otherItems has an element whenever photos is empty.
			result = otherItems.get(0);
		} else {
			result = photos.get(0);
		}
		return result;
	}

	
	/**
	 * Gets the "hero items" for the story. Hero items are items that are deemed 
	 * to be the significant representative items in the story.
	 * <p>
	 * If no hero items have been set, this implementation determines
	 * hero items for the story.
	 * </p>
	 *
	 * @return returns a list (possibly empty) of hero media items
	 */
	public List<MediaItem> getHeroItems() {
		
		//
		// Try to create a list of hero items
		//
		if (mHeroItems == null && mMediaItems != null) {
			
			// For ad hoc story, simply take ALL of the media items
			if (mStoryType == StoryType.AD_HOC) {
				// Only reached while mHeroItems is null. Later calls return the stored selection,
				// even if items were added since.
				setHeroItems(mMediaItems);
			} else {
				autoSelectHeroItems(50);
			}
		}
		//
		// Could be empty if none can be found or no items in story.
		//
		return new ArrayList<MediaItem>(mHeroItems);
	}
	
	/**
	 * Set the hero items for the story, replacing the current set of hero items.
	 * Only items that are part of this story are taken.
	 * 
	 * @param heroItems The items that are to be considered hero items.
	 * @throws IllegalArgumentException if heroItems is <code>null</code>
	 */
	public void setHeroItems(List<MediaItem> heroItems) {
		
		if (heroItems == null) {
			throw new IllegalArgumentException("Can not set HeroItems to null");
		}
		
		if (mStoryType != StoryType.AD_HOC) {
			// Non ad hoc stories keep at most 50 hero items. With more than 50 candidates, the
			// candidates are first sorted by curation so the cap keeps the top-ranked ones. With
			// 50 or fewer, the caller's order applies until the date sort.
			mHeroItems = new ArrayList<MediaItem>(Math.min(50, heroItems.size()));
		
			// If we've got more than an acceptable number of heroes, sort by priority
			List<MediaItem> curatedList = (heroItems.size() > 50) ? sortedByPriority(heroItems) : heroItems;
		
			// Only add the item to the hero items collection if the item is part of the story. 
			int i = 0;
			for (MediaItem item : curatedList) {
				// Lookup by identifier drops items that are not in this story, and stores the
				// story's own instance rather than the caller's object.
				MediaItem mediaItem = findItem(item.getIdentifier());
				if (mediaItem != null) {
					mHeroItems.add(mediaItem);
					// Counts only accepted items, so foreign items early in the list do not use up
					// slots.
					if (++i == 50) {
						break;
					}
				}
			}
			// Sort the curated list by order of appearance
			Collections.sort(mHeroItems, MediaItem.creationDateComparator);
			
		} else {
			// Ad hoc stories take every matching item, without a cap and in the caller's order.
			mHeroItems = new ArrayList<MediaItem>();
			for (MediaItem item : heroItems) {
				MediaItem mediaItem = findItem(item.getIdentifier());
				if (mediaItem != null) {
					mHeroItems.add(mediaItem);
				}
			}
		}		
	}
	
	/**
	 * Automatically selects hero items for the story. The number of hero items
	 * selected by this method depends on the number of media items in the story.
	 *
	 * @param nHeroes is an upper-bound on the number of media items that will be 
	 *                selected as hero items for the story
	 */
	public void autoSelectHeroItems(int nHeroes) {
		// Reset first so that an empty story ends with an empty list rather than the previous
		// selection.
		mHeroItems = new ArrayList<MediaItem>();
		
		//
		// Make sure each item has a fallback curation that is used if the
		// real curation is not available.
		//
		this.ensureCuration(mMediaItems);
		
		//
		// We ensure the curated list does not exceed the capacity setting
		//
		nHeroes = Math.min(nHeroes, 50);
		
		//
		// Partition the items into photos and other items
		//
		List<MediaItem> photos = new ArrayList<MediaItem>();
		List<MediaItem> otherItems = new ArrayList<MediaItem>();
		
		for (MediaItem item : mMediaItems) {
			if (item.getMediaType() == MediaType.PHOTO) {
				photos.add(item);
			} else {
				otherItems.add(item);
			}
		}
		
		// Sort the non photo items based on priority
		Collections.sort(otherItems, PhotoCurator.curationComparator);

		// The theoretical maximum number of items
		int maxPossibleHeroes = Math.min(nHeroes, photos.size() + otherItems.size());
		
		// The actual number of items to allow for selection using the curator
		float photoRatio = (float) photos.size() / (float) (photos.size() + otherItems.size());
		// Allows at least one curator slot whenever photos exist. Example: 30 photos, 10 other
		// items and nHeroes 50 give maxPossibleHeroes 40 and photoRatio 0.75, so 30 curated slots.
		int maxCuratedItems = Math.min(photos.size(), Math.max(1, Math.round(photoRatio * maxPossibleHeroes)));
		
		//
		// Pick out some good photo items.
		//
		CurationSelection.Result2 curated;
		
		if (this.getStoryType() == StoryType.TRIP_EVENT) {
			// Only StoryCurator receives the slot limit. The PhotoCurator result is trimmed by
			// photoHeroesCount below.
			curated = new StoryCurator(maxCuratedItems).curate(photos);
		} else {
			curated = new PhotoCurator().curate(photos);
		}
		
		// Restore the photo list with just the curated photos
		photos.clear();
		
		Iterator<MediaItem> iter = curated.iterator(); 
		
		while (iter.hasNext()) {
			photos.add(iter.next());
		}
		
		if (photos.size() + otherItems.size() == 0) {
			// Nothing to do here (this is an empty story)
			return;
		}
		
		//
		// Make sure we have at least one item from each non-empty list
		//
		int photoHeroesCount = Math.min(maxCuratedItems, photos.size());
		// Other items fill the slots that the curated photos leave. Continuing the example, 25
		// curated photos give photoHeroesCount 25 and videoHeroesCount min(10, 40 - 25) = 10.
		int videoHeroesCount = Math.min(otherItems.size(), maxPossibleHeroes - photoHeroesCount);
		
		// Ensures each non-empty kind is represented, which can push the total past nHeroes.
		if (videoHeroesCount == 0 && otherItems.size() > 0) {
			videoHeroesCount++;
		}
		
		if (photoHeroesCount == 0 && photos.size() > 0) {
			photoHeroesCount++;
		}
		
		//
		// Adjust the number of photos or videos to fit the max number of slots
		//
		if (videoHeroesCount + photoHeroesCount > nHeroes) {
			// The excess is trimmed from the larger count, and on a tie the other items give way.
			// Example: nHeroes 1 with one curated photo and three other items gives 1 + 1, so the
			// other item is dropped.
			int overflow = videoHeroesCount + photoHeroesCount - nHeroes;
			
			if (photoHeroesCount > videoHeroesCount) {
				photoHeroesCount -= overflow;
			} else {
				videoHeroesCount -= overflow;
			}
		}
		
		//
		// Set the internal state
		//
		for (int i = 0; i < photoHeroesCount; i++) {
			mHeroItems.add(photos.get(i));
		}

		for (int i = 0; i < videoHeroesCount; i++) {
			mHeroItems.add(otherItems.get(i));
		}
		
		// Sort the curated list by order of appearance
		Collections.sort(mHeroItems, MediaItem.creationDateComparator);
		
		//
		// Remove all the assigned dummy curation info 
		//
		this.clearDummyCuration(mMediaItems);
	
	}
	
	// Assigns dummy curation information to every item that has none.
	private void ensureCuration(List<MediaItem> mediaItemsList) {
		
		// The seed is derived from the story start so the dummy scores are reproducible
		Random random = new Random(this.getStartMillis());
		
		// Assign dummy curation to the empty slots
		for (MediaItem item : mediaItemsList) {
			// Only items without curation are changed. Existing info is left alone and just
			// logged.
			if (item.getCurationInfo() == null) {
				Log.d("RP-VideoCuration", "Curation is null for item: " + item.getAssetUri());
				// Photos draw two random floats each and other items none, so the dummy scores
				// also depend on list order.
				CurationInfo info = createCurationInfo(item.getMediaType(), random);
				item.setCurationInfo(info);
			}
			else {
				CurationInfo info = item.getCurationInfo();
				Log.d("RP-VideoCuration", "Curation for item " + item.getAssetUri() + " is"
						+ " - sharpness: " + info.getSharpness()
						+ " signature: " + info.getSignature()
						+ " isNonPersonal: " + info.isNonPersonal()
						+ " totalScore: "  + info.getScore());
			}
		}
	}
	
	
	private void clearDummyCuration(List<MediaItem> mediaItemsList) {
		for (MediaItem item : mediaItemsList) {
			if (item.getCurationInfo() != null) {
				CurationInfo info = item.getCurationInfo();
				// Must match the version string written by createCurationInfo, otherwise
				// placeholders would stay on the items.
				if (info.getVersion().equals("dummy")) {
					item.setCurationInfo(null);
				}
			}
		}
	}
	
	private CurationInfo createCurationInfo(MediaType type, Random random) {
		CurationInfo info;
		if (type == MediaType.PHOTO) {
			// nextFloat is in [0, 1), so both sharpness values fall in (-0.2, -0.1].
			float sharpness = -0.1f - random.nextFloat()/10f;
			float faceSharpness = -0.1f - random.nextFloat()/10f;
			float motion = 0.0f;
			int signatureLength = 8;
			boolean nonPersonal = false;

			byte[] sampleArray = new byte[signatureLength];
			Signature sig = new Signature(sampleArray, true);
			info = new CurationInfo(sig, sharpness, faceSharpness, motion,
					"dummy", nonPersonal);

		} else {
			// Non-photo placeholders use fixed values and consume nothing from random.
			info = new CurationInfo(1.0f, new VideoSegmentScore[0],
                    "dummy",
					false);
		}
		return info;
	}

	/**
	 * Gets the selected scenes of this story, i.e. the <code>Scene</code> objects
	 * that have their selected flag set to <code>true</code>.
	 * <p>
	 * The selected scenes list can be overridden by an invocation of 
	 * {@link #setSelectedScenes(List)}. 
	 * </p>
	 *
	 * @return returns a list of selected scenes for this story, or <code>null</code>
	 *         if the story has no scenes
	 */
	public List<Scene> getSelectedScenes() {
		// Stays null when there are no scenes, which distinguishes that case from scenes that
		// exist with none selected.
		List<Scene> selectedScenes = null;
		if (mScenes != null) {
			selectedScenes = new ArrayList<Scene>();
			for (Scene scene : mScenes) {
				if (scene.isSelected()) {
					selectedScenes.add(scene);
				}
			}
		}
		return selectedScenes;
	}
	
	/**
	 * Allows client applications to set their own set of selected scenes.
	 * <p>
	 * If the <code>selectedScenes</code> list is empty, all scenes are removed.
	 * Otherwise scenes are created from the hero items if there are none yet,
	 * all scenes are unselected, and each scene whose media item matches an
	 * incoming scene is selected and takes that scene's start time and duration.
	 * </p>
	 * 
	 * @param selectedScenes The set of scenes to be selected for this story. 
	 * @throws IllegalArgumentException if selectedScenes is <code>null</code>
	 */
	public void setSelectedScenes(List<Scene> selectedScenes) {
		
		// The incoming parameter is required
		if (selectedScenes == null) {
			throw new IllegalArgumentException();
		}
		
		// If the incoming list is empty, remove all scenes
		if (selectedScenes.isEmpty()) {
			if (mScenes != null) {
				// Afterwards getSelectedScenes returns null, not an empty list.
				mScenes = null;
			}
		} else {
			// If no scenes have yet been created in this story, create them from the hero items
			if (mScenes == null) {
				mScenes = new ArrayList<Scene>();
				// Scenes are built from the hero items in their current order, one per non-null
				// item.
				for (MediaItem item : getHeroItems()) {
					if (item != null) {
						// Each scene starts at 0. Videos span their full duration, and other media
						// get zero length.
						Scene scene = new Scene(item, 0L, 
											    (item.getMediaType() == MediaType.VIDEO) 
											    ? item.getDuration() : 0L);
						mScenes.add(scene);
					}
				}
			}
			// Unselect all scenes.
			else {
				// Existing selections are cleared so that only the incoming list decides what is
				// selected.
				for (Scene scene : mScenes) {
					scene.setSelected(false);
				}
			}
			
			// Walk the incoming "selected" scenes list
			for (Scene incomingScene : selectedScenes) {
				
				// Obtain the ID of the scene's media item
				String id = incomingScene.getMediaItem().getIdentifier();
				
				// Find the corresponding scenes in the local list and select them.
				for (Scene scene : mScenes) {
					// Matched by identifier, so every local scene with that id is selected and
					// takes the incoming timing. Incoming scenes without a match are ignored.
					if (scene.getMediaItem().getIdentifier().equals(id)) {
						scene.setSelected(true);
						scene.setStartTimeAndDuration(incomingScene.getStartTime(), 
								                      incomingScene.getDuration());
					}
				}
			}
		}
	}

	/**
	 * Gets the theme used with this story.
	 * 
	 * @return the theme to be used with this story
	 */
	public Theme getTheme() {
		return mTheme;
	}

	/**
	 * Sets a new theme for this story instance.
	 * 
	 * @param theme  The story theme
	 */
	public void setTheme(Theme theme) {
		mTheme = theme;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Reads fields directly, so printing never triggers date, identifier or hero computation.
		// Values not yet computed show as null.
		sb.append("Story(" + mIdentifier + ") = {\n");
		sb.append("   type = " + ((mStoryType != null) ? mStoryType.toString() : "") + ";\n");
		sb.append("   title = \"" + mTitle + "\"\n");
		sb.append("   titleAutoDateBased = " + mTitleIsAutoDateBased + ";\n");
		sb.append("   startDate = " + mStartDate + ";\n");
		sb.append("   endDate = " + mEndDate + ";\n");
		sb.append("   itemsCount = " + (mMediaItems != null ? mMediaItems.size() : 0) + ";\n");
		sb.append("   herosCount = " +  (mHeroItems != null ? mHeroItems.size() : 0) + ";\n");
		sb.append("   scenesCount = " + (mScenes != null ? mScenes.size() : 0) + ";\n");
		sb.append("}");
		return sb.toString();
	}
	
	//**************************************************************************
	//**************************************************************************
	// Serialization Methods
	//**************************************************************************
	//**************************************************************************

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {

		// version
		in.readInt();
		
		// The leading version int is read and ignored. Fields must be read in exactly the order
		// writeObject writes them.
		mIdentifier = StreamCodec.readNullableString(in);
		mTitle = StreamCodec.readNullableString(in);
		mTitleIsAutoDateBased = in.readBoolean();
		mStartDate = (Date) in.readObject();
		mEndDate = (Date) in.readObject();
		mStoryType = (StoryType) in.readObject();
		mTheme = (Theme) in.readObject();
		mMediaItems = (List<MediaItem>) in.readObject();
		mRepresentativeItems = (List<MediaItem>) in.readObject();
		mHeroItems = (List<MediaItem>) in.readObject();
		// The transient index, tracker and date span are not restored. mItemsById stays null until
		// indexItems runs.
		mScenes = (List<Scene>) in.readObject();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Field order here must stay in step with readObject.
		out.writeInt(1);	// version

		StreamCodec.writeNullableString(out, mIdentifier);
		StreamCodec.writeNullableString(out, mTitle);
		out.writeBoolean(mTitleIsAutoDateBased);
		out.writeObject(mStartDate);
		out.writeObject(mEndDate);
		out.writeObject(mStoryType);
		out.writeObject(mTheme);
		out.writeObject(mMediaItems);
		out.writeObject(mRepresentativeItems);
		out.writeObject(mHeroItems);
		out.writeObject(mScenes);
	}

	//**************************************************************************
	//**************************************************************************
	// Package Methods
	//**************************************************************************
	//**************************************************************************
	
	Story(StoryType type) {
		// Leaves title, theme, hero items and identifier null. getIdentifier computes the
		// identifier on first use.
		mStoryType = type;
		mMediaItems = new ArrayList<MediaItem>();
		indexItems();
	}

	int getMediaItemCount() {
		return mMediaItems.size();
	}

	List<MediaItem> getMediaItemsInternal() {
		return mMediaItems;
	}

	protected void applyTitle(String title, boolean autoDateBased) {
		mTitle = title;
		mTitleIsAutoDateBased = autoDateBased;
	}

	public void setTitle(String title) {
		applyTitle(title, false);
	}

	void addMediaItem(MediaItem mediaItem) {
		// Clears the cached dates and identifier so they are recomputed from the new item set. For
		// an ad hoc story this discards the identifier, and the next one is taken from the current
		// time.
		resetDates();
		getMediaItemsInternal().add(mediaItem);

		// index the item
		mItemsById.put(mediaItem.getIdentifier(), mediaItem);	
	}
	
	public void removeMediaItem(MediaItem mediaItem)
	{
		if (mediaItem != null)
		{
			// lookup in our index by id in case we're working with a stale object

			String id = mediaItem.getIdentifier();
			MediaItem rItem = mItemsById.get(id);
			if (rItem != null)
			{
				// Removal from the lists uses the given object's equals, while the index check
				// above uses its identifier.
				getMediaItemsInternal().remove(mediaItem);

				if (mHeroItems != null){
					mHeroItems.remove(mediaItem);
				}
				removeFromScenes(mediaItem);
				// erase the item and recompute identifier
				mItemsById.remove(id);
				mStartDate = null;
				mEndDate = null;
				clearDateSpan();
				
				// An ad hoc story keeps its identifier here, because updateIdentifier returns
				// early when one exists.
				updateIdentifier();
				
				clearDateSpan();
			}
		}
	}
	
	public MediaItem getLastItem() {
		MediaItem item = null;
		
		int size = getMediaItemsInternal().size();
		
		if (size > 0 ) {
			// Last in insertion order, which is not necessarily the newest by creation date.
			item = new MediaItem(getMediaItemsInternal().get(size - 1));
		}
		
		return item;
	}

	public void setStoryType(StoryType storyType) {
		mStoryType = storyType;
	}


	boolean hasCuratedItems() {
		ensureTracker();
		return mItemTracker.hasPlacename();
	}
	
	LocationHistory getItemTracker() {
		ensureTracker();
		return mItemTracker;
	}

	void trackItem(MediaItem item) {
		ensureTracker();
		mItemTracker.addMediaItem(item);
	}

	boolean hasFlaggedItems() {
		ensureTracker();
		return mItemTracker.hasLocation();
	}
	
	void ensureTracker() {
		// Built lazily from all current items. Items added later reach the tracker only through
		// trackItem.
		if (mItemTracker == null) {
			mItemTracker = new LocationHistory();
			for (MediaItem mediaItem : getMediaItemsInternal()) {
				mItemTracker.addMediaItem(mediaItem);
			}
		}
	}
	
	// An ad hoc story keeps an existing identifier; other types derive it from the start date.
	void updateIdentifier() {
		
		long startTime = getStartMillis();
		String prefix;
		
		switch (mStoryType) {
			case HOME_EVENT: prefix = "event/"; 	break;
			case AWAY_EVENT: prefix = "event/"; 	break;
			case TRIP_EVENT: prefix = "trip/"; 		break;
			case AD_HOC: 	 prefix = "adhoc/"; 	if (mIdentifier != null) return; startTime = new Date().getTime();  break;
			default: 		throw new IllegalArgumentException();
		}
		mIdentifier = "rltms://" + prefix + Long.toString(startTime);
	}
	
	void removeFromScenes(MediaItem item){
		int i=0;
		if (mScenes != null){

			for (Scene scene : mScenes){
				if (scene.getMediaItem().equals(item)){
					// Returning right after the removal avoids a ConcurrentModificationException
					// from the for-each loop, and removes only the first matching scene.
					mScenes.remove(i);
					return;
				}
				i++;
			}
		}
	}
	
	StoryProxy toProxy() {
		List<SceneProxy> sceneProxies = new ArrayList<SceneProxy>();
		List<MediaItemProxy> itemsProxies = new ArrayList<MediaItemProxy>();
		
		if (mScenes != null) {
			for (Scene scene : this.mScenes) {
				SceneProxy sceneProxy = scene.toProxy();
				sceneProxies.add(sceneProxy);
			}
		}
		
		if (mHeroItems == null) {
			// Only the hero items, not all media items, are placed in the proxy.
			autoSelectHeroItems(50);
		}
		
		for (MediaItem mediaItem : this.mHeroItems) {
			MediaItemProxy mediaItemProxy = mediaItem.toProxy();
			itemsProxies.add(mediaItemProxy);
		}
		
		// The type travels as its ordinal and fromProxy maps it back with values(). Reordering the
		// StoryType constants therefore changes the meaning of stored proxies.
		StoryProxy proxy = 
			new StoryProxy(mIdentifier, 
				(mTheme != null) ? mTheme.toProxy() : null, 
				mTitle, mTitleIsAutoDateBased, mStoryType.ordinal(), sceneProxies, itemsProxies);
		
		return proxy;
	}
	
	static Story fromProxy(StoryProxy proxy) {
		List<MediaItem> items = new ArrayList<MediaItem>();
		List<MediaItemProxy> proxyItems = proxy.getMediaItems();
		for (MediaItemProxy mediaItemProxy : proxyItems) {
			MediaItem mediaItem = MediaItem.fromProxy(mediaItemProxy);
			items.add(mediaItem);
		}
		
		// The story is built from the proxy's items, which toProxy fills with hero items only. The
		// identifier the constructor computes is replaced below when the proxy carries one.
		Story story = new Story(StoryType.values()[proxy.getStoryType()], 
								items,
								proxy.getTitle());
		
		String identifier = proxy.getIdentifier();
		if (identifier != null) {
			story.mIdentifier = identifier;
		}
		
		ThemeProxy themeProxy = proxy.getTheme();
		if (themeProxy != null) {
			Theme theme = Theme.fromProxy(themeProxy);
			story.mTheme = theme;
		}
		
		story.mRepresentativeItems = new ArrayList<MediaItem>();
				
		List<Scene> scenes = new ArrayList<Scene>();
		List<SceneProxy> proxyScenes = proxy.getScenes();
		
		if (proxyScenes != null) {
			for (SceneProxy sceneProxy : proxyScenes) {
				Scene scene = Scene.fromProxy(sceneProxy);
				scenes.add(scene);
			}
		}
		
		// A proxy without scenes yields an empty list, so getSelectedScenes returns an empty list
		// rather than null.
		story.mScenes = scenes;
		
		return story;
	}
	
	void indexItems() {
		if (mItemsById == null) {
			mItemsById = new HashMap<String, MediaItem>();
		}
		// Entries are added but never cleared. When items share an identifier, the last one stays
		// in the map.
		for (MediaItem item : mMediaItems) {
			 mItemsById.put(item.getIdentifier(), item);
		}
	}

	void replaceScenes(List<Scene> scenes)
	{
		// Rebuild the current scenes list.
		mScenes = new ArrayList<Scene>();
		
		// create a copy of the ids in our index and remove any that get picked up.
		Map<String, MediaItem> itemsById = new HashMap<String, MediaItem>(mItemsById);
		
		for (Scene otherScene : scenes)
		{
			String otherId = otherScene.getMediaItem().getIdentifier();
			
			// Scene items are matched to story items by identifier. An unknown item is kept as the
			// scene's own object.
			MediaItem existingItem = mItemsById.get(otherId);
			
			if (existingItem == null)
			{
				existingItem = otherScene.getMediaItem();
			}
			else
			{
				// remove the id from the copy of the items by id map
				itemsById.remove(existingItem.getIdentifier());
			}
						
			long itemTime = otherScene.getStartTime();
			long itemDuration = otherScene.getDuration();
			
			// -1 marks an unset time or duration and becomes 0.
			itemTime = itemTime == -1 ? 0 : itemTime;
			itemDuration = itemDuration == -1 ? 0 : itemDuration;
							
			Scene newScene = new Scene(existingItem, itemTime, itemDuration);
			// Keep the selection flag of the incoming scene
			newScene.setSelected(otherScene.isSelected());
			mScenes.add(newScene);
		}
		
		// items not picked up by any scene are removed from the hero items.
		for (String id : itemsById.keySet())
		{
			MediaItem item = mItemsById.get(id);
			// Hero items with a null asset URI are kept even when no scene refers to them.
			if (item != null && item.getAssetUri() != null){
				mHeroItems.remove(item);
			}
		}
	}
	
	List<Scene> getScenes() {
		return mScenes;
	}
	
	//**************************************************************************
	//**************************************************************************
	// Private Methods
	//**************************************************************************
	//**************************************************************************
	
	private long getStartMillis() {
		// Stays 0 for a story without items, which then seeds ensureCuration and appears in
		// identifiers.
		long startTime = 0;
		Date startDate = getStartDate();
		if (startDate != null) {
			startTime = startDate.getTime();
		}
		return startTime;
	}

	private MediaItem findItem(String itemIdentifier) {
		return mItemsById.get(itemIdentifier);
	}
	
	private List<MediaItem> sortedByPriority(List<MediaItem> mediaItemsList) {

		// Clone the media items list for sorting
		ArrayList<MediaItem> prioritizedItemsList = new ArrayList<MediaItem>(mediaItemsList);
		
		//
		// Sort the list based on score
		//
		Collections.sort(prioritizedItemsList, PhotoCurator.curationComparator);
		return prioritizedItemsList;
	}
	
	private void resetDates() {
		mEndDate = null;
		mStartDate = null;
		mIdentifier = null;
		clearDateSpan();
	}
	
	private DateSpan getDateSpan() {
		if (mDateSpan == null) {
			mDateSpan = new DateSpan();
		}
		return mDateSpan;
	}
	
	private void clearDateSpan() {
		mDateSpan = null;
	}
	
	//**************************************************************************
	//**************************************************************************
	// Nested Types
	//**************************************************************************
	//**************************************************************************
	
	// Lazily computes the earliest and latest creation dates of the story's media items.
	private class DateSpan {
		
		private Date earliest = null;
		private Date latest = null;
		/**
		 * computed separates an empty story, where both dates are null after computing, from a
		 * range not yet computed.
		 */
		private boolean computed = false;
		
		/**
		 * Reads mMediaItems on the first query. Adding or removing items through this class
		 * discards the whole DateSpan, so a stale range is not reused.
		 */
		private void computeRange() {
			
			Date latest = null;
			Date earliest = null;
			
			Iterator<MediaItem> iterator = mMediaItems.iterator();
			while (iterator.hasNext()) {
				
				MediaItem mediaItem = iterator.next();
				Date curItemsDate = mediaItem.getCreationDate();
				
				if (earliest == null || curItemsDate.compareTo(earliest) < 0) {
					earliest = curItemsDate;
				}
				if (latest == null || curItemsDate.compareTo(latest) > 0) { 
					latest = curItemsDate;
				}
			}
			
			this.earliest = earliest;
			this.latest = latest;
			computed = true;
		}
		
		public Date getEarliest() {
			if (!computed) {
				computeRange();
			}
			return earliest;
		}
		
		public Date getLatest() {
			if (!computed) {
				computeRange();
			}
			return latest;
		}
	}
}
