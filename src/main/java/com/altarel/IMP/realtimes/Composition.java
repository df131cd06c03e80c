/*
 * Holds one edit's tracks: a transition track, a list of visual tracks and the current audio
 * track, plus the output profile and filter. Per-visual-track audio tracks are built lazily and
 * cached on first request. A narration can temporarily replace the audio track, with the previous
 * non-narration track kept for restoreAudioTrack. truncateTo rescales every track's times
 * proportionally, while the transition-time and auto-scaling methods read the visual tracks whose
 * track indices are 0 and 1.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a full composition of audio (including recorded narrations) and visual tracks
 */
public class Composition
{
	private TransitionTrack compositionTrack;
	private AudioTrack audioTrack;
	private List<VisualTrack> visualTracks;
	private List<AudioTrack> audioTracks;
	/**
	 * Last non-narration audio track, kept while a narration is active; null until startNarration
	 * first replaces such a track.
	 */
	private AudioTrack backupAudioTrack;
	private HelixVideoTranscoder.Profile profile;
	private RealTimesFilter filter;

	private boolean enabled = true;

	public Composition(HelixVideoTranscoder.Profile profile, RealTimesFilter filter, TransitionTrack composition, List<VisualTrack> visualTracks, AudioTrack audioTrack)
	{
		this.audioTrack = audioTrack;
		this.compositionTrack = composition;
		audioTracks = new ArrayList<AudioTrack>();
		this.visualTracks = visualTracks;
		this.profile = profile;
		this.filter = filter;
	}
	
	public AudioTrack getAudioTrack()
	{
		return audioTrack;
	}

	/**
	 *
	 * @param trackIndex - either 0 or 1, the visual track the audio track is built from
	 * @return - audio track built from the sections of that visual track, or null
	 */
	public AudioTrack getAudioTrackAt(int trackIndex)
	{
		AudioTrack track = null;
		if( trackIndex >= 0 && trackIndex <= 1 )
		{
			// Both tracks are built on the first request and reused afterwards, so later
			// visual-track changes are not reflected. visualTracks needs at least two entries by
			// list position, and an entry is null when its visual track gave no audio sections.
			if( audioTracks.size() == 0 )
			{
				audioTracks.add(buildAudioTrack(0));
				audioTracks.add(buildAudioTrack(1));
			}
			track = audioTracks.get(trackIndex);
		}
		return track;
	}

	private AudioTrack buildAudioTrack(int trackIndex)
	{
		AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
		VisualTrack visualTrack = visualTracks.get(trackIndex);
		List<TrackSection> sections = visualTrack.getSections();
		for( TrackSection section : sections )
		{
			if( isAudioSection((VisualTrackSection)section) )
				track.addSection(new AudioTrackSection(section.getUrl(), section.getSourceStart(), section.getSourceEnd(), section.getTargetStart(), section.getTargetEnd(), AudioTrackSection.AudioEffect.Xfaded, 500));
		}
		return track.getSections().size() == 0 ? null : track;
	}

	private boolean isAudioSection(VisualTrackSection section)
	{
		return false;
	}

	public void startNarration(URL url)
	{
		// Only a non-narration track is backed up, so repeated narrations keep the original track
		// as the backup.
		if( audioTrack != null && audioTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration )
		{
			backupAudioTrack = audioTrack;
		}
		audioTrack = new AudioTrack(AudioTrack.AudioTrackType.RecordingNarration);
		// The narration section starts at 0 in source and target, with -1 as both end times and no
		// effect.
		audioTrack.addSection(new AudioTrackSection(url, 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0));
	}

	public void restoreAudioTrack()
	{
		// Sets null if no backup was ever made.
		audioTrack = backupAudioTrack;
	}

	public TransitionTrack getCompositionTrack()
	{
		return compositionTrack;
	}
	
	public VisualTrack getVisualTrack(int index)
	{
		VisualTrack track = null;
		// Matches by the track's own index, not its list position; returns null when none matches.
		for( VisualTrack vistrack : visualTracks )
		{
			if( vistrack.getTrackIndex() == index )
			{
				track = vistrack;
				break;
			}
		}
		return track;
	}

	public HelixVideoTranscoder.Profile getProfile()
	{
		return profile;
	}

	public RealTimesFilter getFilter()
	{
		return filter;
	}

	public void setFilter(RealTimesFilter filter)
	{
		this.filter = filter;
	}

	public void addTransition( RealTimesTransition transition, int index ) {
		compositionTrack.assignTransitionVariants(transition, index);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for( int k = 0; k < visualTracks.size(); k++ )
		{
			VisualTrack track = visualTracks.get(k);
			sb.append("VisualTrack #" + k + "\n");
			sb.append(track.toString());
		}
		sb.append("CompositionTrack\n");
		sb.append(compositionTrack.toString());
		sb.append("AudioTrack\n");
		sb.append(audioTrack.toString());
		return sb.toString();
	}
	
	public void truncateTo(int targetSize)
	{
		// Negative targets are ignored, and nothing changes unless the composition track ends
		// after targetSize; the composition track needs at least one section.
		if( targetSize >= 0 )
		{
			List<TrackSection> audioSections = compositionTrack.getSections();
			int end = audioSections.get(audioSections.size() - 1).getTargetEnd();
			if( end > targetSize )
			{
				for( TrackSection section : audioSections )
				{
					// Composition sections scale source and target times by targetSize over end:
					// with end 20,000 and target 15,000, 4000 becomes 3000.
					section.setSourceStart(scaleTime(section.getSourceStart(), end, targetSize));
					section.setSourceEnd(scaleTime(section.getSourceEnd(), end, targetSize));
					section.setTargetStart(scaleTime(section.getTargetStart(), end, targetSize));
					section.setTargetEnd(scaleTime(section.getTargetEnd(), end, targetSize));
				}
				compositionTrack.setMaxEnd(targetSize);
				for( VisualTrack track : visualTracks )
				{
					List<TrackSection> visualSections = track.getSections();
					for( TrackSection section : visualSections )
					{
						// Visual sections scale only target times, then derive source end from the
						// new target length, so source start is kept: target 4000-8000 becomes
						// 3000-6000, and a source starting at 1000 now ends at 4000.
						section.setTargetStart(scaleTime(section.getTargetStart(), end, targetSize));
						section.setTargetEnd(scaleTime(section.getTargetEnd(), end, targetSize));
						/* adjust source end time given new values */
						section.setSourceEnd(section.getSourceStart() + section.getTargetEnd() - section.getTargetStart());
					}
					track.setMaxEnd(targetSize);
				}
				audioSections = audioTrack.getSections();
				for( TrackSection section : audioSections )
				{
					// Audio sections are rescaled the same way as visual ones.
					section.setTargetStart(scaleTime(section.getTargetStart(), end, targetSize));
					section.setTargetEnd(scaleTime(section.getTargetEnd(), end, targetSize));
					/* adjust source end time given new values */
					section.setSourceEnd(section.getSourceStart() + section.getTargetEnd() - section.getTargetStart());
				}
				audioTrack.setMaxEnd(targetSize);
			}
		}
	}

	/**
	 * total duration, the largest end time of all visual tracks
	 */
	public int getTotalDuration()
	{
		// Returns 0 when there are no visual tracks.
		int total = 0;
		for( VisualTrack track : visualTracks )
		{
			int end = track.getMaxEnd();
			total = end > total ? end : total;
		}
		return total;
	}

	private int scaleTime(int srcTime, int srcEnd, int dstEnd)
	{
		// Multiplies in long before dividing, since 2,000,000 times 15,000 exceeds the int range;
		// srcEnd must be non-zero.
		return (int)((long)srcTime * dstEnd / srcEnd);
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}


	public long getTransitionTime()
	{
		long transitionStart = -1;

		// Requires visual tracks with indices 0 and 1 and a section at time 0 on track 0.
		VisualTrack visualTrackA = getVisualTrack(0);
		VisualTrack visualTrackB = getVisualTrack(1);

		VisualTrackSection visualSectionA0 = visualTrackA.getVisualSectionAt(0L);
		// Returns -1 unless track 0 opens with a transition-in and track 1's section at its first
		// boundary after 0 has no transition; then A0 ending at 3000 and B1 starting at 2000 give
		// 2500.
		if( visualSectionA0.isTransitionIn() )
		{
			VisualTrackSection visualSectionB1 = visualTrackB.getVisualSectionAt(visualTrackB.findNextBoundary(0L));
			if( visualSectionB1 != null && !visualSectionB1.hasTransition() )
			{
				/* get the middle of the overall transition */
				transitionStart = (visualSectionA0.getTargetEnd() + visualSectionB1.getTargetStart()) / 2;
			}
		}
		return transitionStart;
	}

	public long getEndTransitionTime()
	{
		long transitionStart = -1;

		VisualTrack visualTrackA = getVisualTrack(0);
		VisualTrack visualTrackB = getVisualTrack(1);

		// Each track's last section is found through its last boundary before Integer.MAX_VALUE.
		VisualTrackSection visualSectionA = visualTrackA.getVisualSectionAt(visualTrackA.findPreviousBoundary(Integer.MAX_VALUE));
		VisualTrackSection visualSectionB = visualTrackB.getVisualSectionAt(visualTrackB.findPreviousBoundary(Integer.MAX_VALUE));

		if( visualSectionA != null && visualSectionB != null )
		{
			// Returns -1 unless neither last section has a transition-in and at least one has a
			// transition-out; track A's outbound transition takes precedence when both do.
			if( !visualSectionA.isTransitionIn() && !visualSectionB.isTransitionIn() )
			{
				if( visualSectionA.isTransitionOut() || visualSectionB.isTransitionOut() )
				{
					if( visualSectionA.isTransitionOut() )
					{
						/* Track A has an outbound transition, so slip it in the middle of the transition period. */
						int startTime = visualSectionA.getTargetStart();
						int endTime = visualSectionB.getTargetEnd();
						transitionStart = (startTime + endTime) / 2;
					}
					else
					{
						/* Track B has an outbound transition, so slip it in the middle of the transition period.  */
						int startTime = visualSectionA.getTargetEnd();
						int endTime = visualSectionB.getTargetStart();
						transitionStart = (startTime + endTime) / 2;
					}
				}
			}
		}
		return transitionStart;
	}
	
	public List<TrackSection> getAllTrackSections()
	{
		VisualTrack visualTrackA = getVisualTrack(0);
		VisualTrack visualTrackB = getVisualTrack(1);
		List<TrackSection> allSections = new ArrayList<TrackSection>();
		// Track 0's sections come first, then track 1's, in a new list; both tracks must exist.
		allSections.addAll(visualTrackA.getSections());
		allSections.addAll(visualTrackB.getSections());
		return allSections;
	}

	public EglVisualSurface.AutoScaling getAutoScaling()
	{
		EglVisualSurface.AutoScaling scaling;
		int validTotal = 0;
		int landscapeTotal = 0;
		int landscape43Total = 0;
		int portraitTotal = 0;

		for( TrackSection section : getAllTrackSections() )
		{
			// Every section must be a VisualTrackSection; transition sections are left out of all
			// counts.
			VisualTrackSection visualSection = (VisualTrackSection)section;
			if( visualSection.hasTransition() )
				continue;
			// validTotal does not depend on the width and height test below, so the panoramic
			// percentage can differ from the oriented counts.
			if( visualSection.isSizeValid() )
				validTotal++;
			int width = visualSection.getWidth();
			int height = visualSection.getHeight();
			if( width > 0 && height > 0 )
			{
				// Square items count as portrait, since only width greater than height is
				// landscape.
				if( width > height )
				{
					landscapeTotal++;
					float ar = (float)width / height;
					if( ar < 1.75 ) // landscape but narrower than 16:9
						landscape43Total++;
				}
				else
					portraitTotal++;
			}
		}

		TagLogger.debug("RP-RT-Engine", "Landscape items=" + landscapeTotal + " Landscape4:3 items=" + landscape43Total + " Portrait items=" + portraitTotal);

		// Only items with positive width and height count; with none, scaling defaults to none.
		int totalCount = portraitTotal + landscapeTotal;
		if( totalCount > 0 )
		{
			// Percentages truncate, so 2 of 9 gives 22. With 10 items: 3 portrait and 2 size-valid
			// give aspectFillScreen; 1 portrait and 2 narrow landscape give none; 1 portrait and 3
			// narrow landscape give aspectFill43Box.
			int percentPortrait = (int)((float)portraitTotal / totalCount * 100);
			int percentLandscape43 = (int)((float)landscape43Total / totalCount * 100);
			int percentPanoramic = (int)((float)validTotal / totalCount * 100);

			TagLogger.debug("RP-RT-Engine", "Percentage of portrait items=" + percentPortrait);
			TagLogger.debug("RP-RT-Engine", "Percentage of landscape 4:3 items=" + percentLandscape43);
			TagLogger.debug("RP-RT-Engine", "Percentage of panoramic items=" + percentPanoramic);

			// fill the screen if at least a quarter of the items are portrait and under a quarter are panoramic
			if( percentPortrait >= 25 && percentPanoramic < 25 )
				scaling = EglVisualSurface.AutoScaling.aspectFillScreen;
			else if( percentPortrait < 25 && percentLandscape43 < 25 )
				scaling = EglVisualSurface.AutoScaling.none;
			else
				scaling = EglVisualSurface.AutoScaling.aspectFill43Box;
		}
		else
		{
			// default auto-scaling will apply if there aren't any items of portrait/landscape
			scaling = EglVisualSurface.AutoScaling.none;
		}
		return scaling;
	}
}
