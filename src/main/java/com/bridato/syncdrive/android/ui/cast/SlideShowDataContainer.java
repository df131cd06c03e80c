/*
 * Keeps the state of one cast slideshow. loadItems turns description items into media descriptions
 * through CastController and counts pictures, movies and oversized items, while loadOptions fills
 * the transition, song and duration maps whose keys are offered as choices. Chosen keys are stored
 * in PreferencesEndPoint, with each map's first key as default. startSlideShow reads those
 * choices, adds an optional audio track, hands everything to CastController and then clears the
 * loaded items, so loadItems must run again before the next start; loadOptions must run before any
 * selection getter, since getOptionValues(...)[0] needs a non-empty map.
 */
package com.bridato.syncdrive.android.ui.cast;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;
import com.bridato.syncdrive.android.model.cast.SlideShowTransition;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;
import com.pelvatix.smartview.event.MediaEvent;
import com.pelvatix.smartview.model.MediaDescription;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SlideShowDataContainer {

	private static final String logTag = SlideShowDataContainer.class.getSimpleName();
	
	private int pictureCount;
	private int movieCount;
	/**
	 * Set to true by startSlideShow and not touched by reset, so it stays true until
	 * setStarted(false).
	 */
	private boolean started = false;
	
	/**
	 * Null until loadItems runs, and null again after reset or startSlideShow.
	 */
	ArrayList<MediaDescription> mediaDescriptions;
	int skippedCount;
	
    private final PreferencesEndPoint preferences;
    private final ApiConfigManager apiConfigManager;
    private final Resources resources;
    private final CastController castController;
    private final  Log log;
	/**
	 * All three maps start empty; loadOptions replaces them, and their keys are what
	 * getOptionValues returns.
	 */
	private Map<String, SlideShowTransition> transitions;
	private Map<String, String> songs;
	private Map<String, Integer> durations;
	
	@Inject
	public SlideShowDataContainer(ApiConfigManager apiConfigManager, Log log, CastController castController,
			PreferencesEndPoint preference, final Resources resources) {
		this.apiConfigManager = apiConfigManager;
		this.castController = castController;
		this.preferences = preference;
		this.resources = resources;
		this.log = log;
		
        this.transitions = new LinkedHashMap<>();
        this.songs = new LinkedHashMap<>();
        this.durations = new LinkedHashMap<>();
	}

	public final int getSkippedCount() {
		return skippedCount;
	}
	
	public final boolean getStarted() {
		return started;
	}

	public final void setStarted(boolean started) {
		this.started = started;
	}


	public final void loadItems(final List<DescriptionItem> items) {
        reset();
        
        // Sorts ascending by capture date; a missing date, or one at or before the epoch, maps to
        // null and is placed last.
        Ordering<DescriptionItem> ordering = Ordering.natural().nullsLast().onResultOf(new Function<DescriptionItem, Date>() {
        	@Override
        	@Nullable
        	public Date apply(@Nullable DescriptionItem descriptionItem) {
                Date d = descriptionItem.getCaptureDate();
        		return d == null || d.getTime() <= 0 ? null : d; 
        	}
        });        
        
        List<DescriptionItem> list = ordering.sortedCopy(items);
    	// The config value is scaled by 1024 in long arithmetic so it cannot overflow int; a value
    	// of 10240 gives a limit of 10485760, compared against getSize().
    	long maxSizeTime = apiConfigManager.getConfigIntQ() * 1024L;
        
	    // Non-movie items at or above the size limit are skipped; only pictures are kept for casting
	    for (int i = list.size() - 1; 0 <= i; i--) {
	    	// Walking from the end keeps removals from shifting the indexes still to be visited;
	    	// every item is logged, including ones removed below.
	    	DescriptionItem item = list.get(i);
	        log.d(logTag, "slideshow item created : " + item.getFileName());
	        if (!(item instanceof MovieDescriptionItem) && (maxSizeTime <= item.getSize())) {
	        	list.remove(i);
	        	skippedCount++;
	        } else {
	        	// Non-picture items below the limit leave the cast list but still add to
	        	// movieCount, because the counting branch tests only for PictureDescriptionItem.
	        	if (!(item instanceof PictureDescriptionItem)) {
	        		list.remove(i);
	        	}
		        if (item instanceof PictureDescriptionItem) {
                    pictureCount++;
		        } else {
                    movieCount++;
		        }
	        }
		}
        mediaDescriptions = castController.toMediaDescriptions(list);
        log.d(logTag, ":: skipped item count : " + skippedCount);
	}
	
	/**
	 * Clears item results and counters only; the started flag and the option maps keep their
	 * values.
	 */
	public final void reset() {
		this.skippedCount = 0;
        this.pictureCount = 0;
        this.movieCount = 0;
        this.mediaDescriptions = null;
	}

	public final int getMovieCount() {
		return movieCount;
	}

	public final int getPictureCount() {
		return pictureCount;
	}

	public final boolean isMusicEnabled() {
		// Music counts as enabled while the preference key has never been written.
		return !preferences.getPreferences().contains("slideshowMusicEnabled") ? true : preferences.getBoolean("slideshowMusicEnabled");
	}

	public final void setMusicEnabled(boolean enable) {
		preferences.setBoolean("slideshowMusicEnabled", enable);
	}

	public final void startSlideShow() {
        // The transition found for the saved animation key must have a name that parses as an
        // integer and a type naming an AnimationType constant, or the call below throws.
        SlideShowTransition selectedTransition = transitions.get(getSelectedAnimation());
        started = true;

        MediaDescription musicDescription = null;
        if (isMusicEnabled()) {
            musicDescription = new MediaDescription();
            musicDescription.setMediaType(MediaDescription.MediaType.AUDIO);
            // The song map's value is appended to the configured base string to form the audio
            // URL.
            musicDescription.setUrl(apiConfigManager.getConfigStringAV()
                    + songs.get(getSelectedSong()));
        }

	    castController.startSlideshow(mediaDescriptions, musicDescription, null,
	            durations.get(getSelectedDuration()),
	            Integer.valueOf(selectedTransition.getTransitionName()),
	            MediaEvent.AnimationType.valueOf(selectedTransition.getTransitionType()), true);
	    
	    // With music off, the song choice is reset to the first option after the cast has started.
	    if (!isMusicEnabled()) {
	        saveSelection(getOptionValues("slideshowSong")[0], "slideshowSong");
	    }
		
		reset();
	}	
	
    public final String getSelectedSong() {
        return preferences.getString("slideshowSong", getOptionValues("slideshowSong")[0]);
    }

    /**
     * indexOf falls back to 0 when the stored key is no longer among the options, so a stale
     * preference selects the first entry.
     */
    public final int getSongIndex() {
    	return indexOf(getSelectedSong(), getOptionValues("slideshowSong"));
    }

    public final String getSelectedAnimation() {
        return preferences.getString("slideShowAnimation", getOptionValues("slideShowAnimation")[0]);
	}

    private static int indexOf(String selected, String[] options) {
        for (int i = 0; i < options.length; i++ ) {
            if (options[i].equals(selected)) {
                return i;
            }
        }
        return 0;
    }

	public final String[] getOptionValues(String option) {
		Set<String> options;
		// Keys not listed here, including the "slideShowAnimation" key used by the animation
		// getters, fall through to the transition map.
		switch (option) {
		case "slideshowDuration":
			options = durations.keySet();
			break;
		case "slideshowSong":
			options = songs.keySet();
			break;
		default:
			options = transitions.keySet();
		}
		// Array order follows the map's iteration order; for the duration map, built as a
		// LinkedHashMap, that is the resource order.
		return options.toArray(new String[options.size()]);
	}
	
    public final String getSelectedDuration() {
        return preferences.getString("slideshowDuration", getOptionValues("slideshowDuration")[0]);
	}

    public final int getDurationIndex() {
    	return indexOf(getSelectedDuration(), getOptionValues("slideshowDuration"));
    }
 
	public final String saveSelection(String option, String key) {
        preferences.setString(key, option);
        return option;
    }

    public final int getAnimationIndex() {
    	return indexOf(getSelectedAnimation(), getOptionValues("slideShowAnimation"));
	}

    public final void loadOptions() {
        Map<String, SlideShowTransition> transitionMapFromConfig = apiConfigManager.getSlideShowTransitions();
        // When the config has no transitions, three parallel resource arrays supply keys,
        // transition names and types; the second and third must be at least as long as the first.
        if (transitionMapFromConfig.isEmpty()) {
            String[] keys = resources.getStringArray(R.array.z);
            String[] names = resources.getStringArray(R.array.y);
            String[] types = resources.getStringArray(R.array.A);
            for (int i = 0; i < keys.length; i++) {
                transitionMapFromConfig.put(keys[i], new SlideShowTransition(names[i], types[i]));
            }
        }
        transitions = transitionMapFromConfig;

        // Songs use the same fallback, with parallel key and value arrays.
        Map<String, String> songMapFromConfig = apiConfigManager.getConfigMapAW();
        if (songMapFromConfig.isEmpty()) {
            String[] keys = resources.getStringArray(R.array.x);
            String[] names = resources.getStringArray(R.array.w);
            for (int i = 0; i < keys.length; i++) {
                songMapFromConfig.put(keys[i], names[i]);
            }
        }
        songs = songMapFromConfig;

        Map<String, Integer> durationMapFromConfig = new LinkedHashMap<String, Integer>();
        String[] values = resources.getStringArray(R.array.v);
        for (String v : values) {
            // Entries are treated as milliseconds and labelled in whole seconds: "5000" becomes
            // key "5 Seconds" with value 5000, and "1500" becomes "1 Seconds". Two values with the
            // same whole-second part share one key, and the later one wins; a non-numeric entry
            // throws NumberFormatException.
            int t = Integer.valueOf(v);
            String description = (t/1000) + " Seconds";
            durationMapFromConfig.put(description, t);
        }
        durations = durationMapFromConfig;
	}
}
