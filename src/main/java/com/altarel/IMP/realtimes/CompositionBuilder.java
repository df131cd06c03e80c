/*
 * Turns segment instructions and one audio segment into a Composition. Succeeding segments become
 * visual sections that alternate between two visual tracks. A transition track states how the
 * tracks are shown or mixed over time, and the audio is laid under the whole timeline.
 * buildComposition first clamps transition lengths with applyFadeLimits, then walks the
 * instructions with a running timeline offset that createVisualSection and createTransitions both
 * read for the same instruction. Afterwards linkTransitionDurations joins the transition sections
 * end to start, and the final offset decides how far the audio runs.
 */
package com.altarel.IMP.realtimes;

import android.app.Activity;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.TransitionTrackSection;
import com.altarel.IMP.realtimes.compositor.VideoTrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.PhotoAnimation;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

public class CompositionBuilder {
    private HelixVideoTranscoder.Profile profile;
    private RealTimesFilter 			 filter;

    public CompositionBuilder(HelixVideoTranscoder.Profile profile, RealTimesFilter filter) {
        this.profile = profile;
        this.filter = filter;
    }

    /**
     * Build composition from segment instructions
     *
     * @param desiredLength			Desired length of the story
     *
     * @return						Composition
     */
    public Composition buildComposition(List<SegmentInstruction> segmentInstructionsA, List<SegmentInstruction> segmentInstructionsB,
                                        long desiredLength, Segment audioSegment, final Theme.AudioAssetType audioAssetType, Activity activity) {
        // Apply some guidelines to instructions (cut durations)
        applyFadeLimits(segmentInstructionsA);

        // Consecutive processed instructions alternate between these two tracks, so neighbouring
        // segments can overlap during a crossfade.
        VisualTrack trackA = new VisualTrack(0);
        VisualTrack trackB = new VisualTrack(1);

        // Transition tracks
        List<TransitionTrackSection> tSections = new ArrayList<>();

        // Index of the visual track the current segment goes to, and end of the timeline so far
        int       speedDirection = 0;
        // End of the timeline so far; after the loop it is where the last segment ends.
        long      timeOffset = 0;

        PhotoAnimation photoAnimation = new PhotoAnimation(profile.getWidth(), profile.getHeight());

        for (int i = 0; i < segmentInstructionsA.size(); i++) {
            // Trimming starts 3000 before desiredLength. With 30000, once timeOffset reaches 27000
            // the loop jumps to the last instruction, which still gets the transition-out flag. A
            // desiredLength of zero or less disables trimming.
            if (desiredLength > 0 && timeOffset >= (desiredLength - 4000L + 1000L)) {
                // Just trim: jump to the last instruction
                i = segmentInstructionsA.size() - 1;
            }

            // Segment instruction
            SegmentInstruction instruction = segmentInstructionsA.get(i);

            // Transition overlapping with previous segment (crossfade types 1 and 3)
            if (instruction.getTransitionType() == 1 ||
                    instruction.getTransitionType() == 3) {
                // Example: the previous segment ended at 9000 and this crossfade lasts 1000, so
                // the new section starts at 8000 and both tracks show content from 8000 to 9000.
                timeOffset -= instruction.getDuration();
            }

            // Create visual section for succeeding segment
            VisualTrackSection section = createVisualSection(instruction, timeOffset);

            // Set merged flags correctly
            if (i == 0) {
                section.setTransitionIn(true);
            }

            if (i == segmentInstructionsA.size() - 1) {
                section.setTransitionOut(true);
            }

            // Select photo animation
            if (section instanceof PhotoTrackSection) {
                PhotoTrackSection photoSection = (PhotoTrackSection)section;

                if (i == 0 || i == segmentInstructionsA.size() - 1) {
                    // Do not animate if it's first or last photo
                    photoSection.setAnimationType(PhotoAnimation.PhotoAnimationType.None);
                } else {
                    photoSection.setAnimationType(photoAnimation.chooseAnimationType(photoSection));
                }
            }

            // Select/alternate track
            VisualTrack   track = speedDirection == 0 ? trackA : trackB;

            // Append
            track.addSection(section);

            // Create transitions and timing for succeeding segment
            List<TransitionTrackSection> sectionsT = createTransitions(instruction, timeOffset, speedDirection);

            // Append to list of transitions
            tSections.addAll(sectionsT);

            // Update time offset (end of succeeding segment)
            timeOffset += instruction.getSucceedingSegment().getDuration();

            // Alternate each current segment
            speedDirection = 1 - speedDirection;
        }

        // Link transition durations and set correct total duration based on look ahead
        linkTransitionDurations(tSections);

        // Transition track
        TransitionTrack tTrack = new TransitionTrack();
        tTrack.addSections(tSections);

        // Narration plays once with no effect; other audio loops with the Xdown effect and value
        // 5000.
        final boolean isNarration = audioAssetType == Theme.AudioAssetType.ASSET_TYPE_NARRATION;

        URL      url = audioSegment.getUrl();
        // A probe section of unknown length (-1) only asks AudioExtractor for the source length; a
        // negative result takes the fallback branch below.
        int      sourceDuration = AudioExtractor.getSourceDuration(new AudioTrackSection(url,
                (int)audioSegment.getSourceStartTime(), -1, 0, -1,
                isNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                isNarration ? 0 : 5000), activity);

        // Audio track
        AudioTrack audioTrack = new AudioTrack(isNarration ? AudioTrack.AudioTrackType.Narration :
                AudioTrack.AudioTrackType.RegularAudio);

        if (sourceDuration >= 0) {
            // Narration starts at timeline 0 and lasts the full source length, whatever the story
            // length.
            if (isNarration) {
                // Use only once -- for the full duration of the audio segment
                AudioTrackSection section = new AudioTrackSection(url,
                        (int)audioSegment.getSourceStartTime(), sourceDuration,
                        0, sourceDuration, AudioTrackSection.AudioEffect.None,
                        0);

                audioTrack.addSection(section);
            } else {
                // Repeat as many times as needed
                for (int start = 0; sourceDuration > 0 && start < (int)timeOffset; start += sourceDuration) {
                    // Repeats the source back to back up to timeOffset; later repeats start one
                    // after the previous end, and the last is clipped. Example: source 20000 and
                    // timeline 45000 give 0–20000, 20001–40000 and 40001–45000. The sourceDuration
                    // > 0 test keeps a zero-length source from looping forever.
                    int from = start > 0 ? (start + 1) : start;
                    int to = start + sourceDuration > timeOffset ? (int)timeOffset : start + sourceDuration;

                    AudioTrackSection section = new AudioTrackSection(url,
                            (int)audioSegment.getSourceStartTime(), sourceDuration,
                            from, to, AudioTrackSection.AudioEffect.Xdown,
                            5000);

                    audioTrack.addSection(section);
                }
            }
        } else {
            // Unknown length: one section spans the whole timeline; if building it throws, the
            // error is printed and no audio section is added.
            try {
                // Add track section for the whole duration of the story
                AudioTrackSection section = new AudioTrackSection(url, (int)audioSegment.getSourceStartTime(), (int)timeOffset,
                        isNarration ? AudioTrackSection.AudioEffect.None : AudioTrackSection.AudioEffect.Xdown,
                        isNarration ? 0 : 5000);

                audioTrack.addSection(section);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<VisualTrack>   visualTracks = new ArrayList<>();
        visualTracks.add(trackA);
        visualTracks.add(trackB);

        // Compose different tracks
        Composition   composition = new Composition(profile, filter, tTrack, visualTracks, audioTrack);

        // Truncate to desired length
        composition.truncateTo((int)desiredLength);

        return composition;
    }

    /**
     * Places the instruction's succeeding segment at timeOffset for its duration; segment type 0
     * gives a video section, type 1 a photo section.
     */
    private VisualTrackSection createVisualSection(SegmentInstruction instruction, long timeOffset) {
        Segment                 successor = instruction.getSucceedingSegment();
        VisualTrackSection      section = null;

        if (successor.getType() == 0) {
            // Video: use only the part of the successor that will be visible
            URL                     url = successor.getUrl();

            //E.g. successor (VS0 start - VS0 end) on timeline from I to J
            section = new VideoTrackSection(url, successor.getMediaItemGPID(), ((int)successor.getCachedSourceStartTime()),
                    ((int)(successor.getCachedSourceStartTime() + successor.getSourceDuration())), ((int)timeOffset),
                    (int)(timeOffset + successor.getDuration()), successor.getWidth(), successor.getHeight());
        } else if (successor.getType() == 1) {
            // Photo
            section = new PhotoTrackSection(successor.getUrl(), successor.getMediaItemGPID(),
                    (int)timeOffset, (int)(timeOffset + successor.getDuration()), successor.getWidth(),
                    successor.getHeight());
        }

        return section;
    }

    /**
     * Returns one instruction's transition sections in time order. timeOffset is a local copy, so
     * advancing it here does not move the caller's offset. Type 2 fades the current track in;
     * types 1 and 3 blend from the other track into it, and type 3 also fades out at the end. A
     * pass-through on the current track always follows.
     */
    private List<TransitionTrackSection> createTransitions(SegmentInstruction instruction, long timeOffset,
                                                           int speedDirection) {
        List<TransitionTrackSection>	tSections = new ArrayList<>();

        if (instruction.getTransitionType() == 2) {
            // Fade in
            TransitionTrackSection  t = new TransitionTrackSection(RealTimesTransition.ALPHA_FADE_IN, (int)timeOffset,
                    (int)(timeOffset + instruction.getDuration()), speedDirection);

            tSections.add(t);

            timeOffset += instruction.getDuration();
        } else if (instruction.getTransitionType() == 1 ||
                instruction.getTransitionType() == 3) {
            // Crossfade with the other track
            TransitionTrackSection  t = new TransitionTrackSection(RealTimesTransition.BLEND, (int)timeOffset,
                    (int)(timeOffset + instruction.getDuration()), 1 - speedDirection, speedDirection);

            tSections.add(t);

            timeOffset += instruction.getDuration();
        }

        // Passthrough
        int passThroughMultiplier = instruction.getTransitionType() == 3 ? 2 : 1;
        // Its end is overwritten by linkTransitionDurations whenever a later section starts after
        // zero, so it normally lasts until the next transition.
        TransitionTrackSection    tPassThrough = new TransitionTrackSection(RealTimesTransition.PASS_THROUGH, (int)timeOffset,
                (int)(timeOffset + instruction.getSucceedingSegment().getDuration() - instruction.getDuration()) * passThroughMultiplier, speedDirection);

        tSections.add(tPassThrough);

        // Example for type 3 with start T, transition d and segment length S: the blend runs T to
        // T+d and the pass-through starts at T+d. The offset then becomes T+S−d, so the fade-out
        // covers the last d up to T+S.
        timeOffset += instruction.getSucceedingSegment().getDuration() - passThroughMultiplier * instruction.getDuration();

        if (instruction.getTransitionType() == 3) {
            TransitionTrackSection  tFadeOut = new TransitionTrackSection(RealTimesTransition.ALPHA_FADE_OUT, (int)timeOffset,
                    (int)(timeOffset + instruction.getDuration()), speedDirection);

            tSections.add(tFadeOut);
        }

        return tSections;
    }

    /**
     * Caps each transition, in place, at 40% of the segment it leads into, and carries a limit so
     * a crossfade is also capped by 40% of the segment before it. Example: previous segment 3000
     * (limit 1200), next segment 5000 (limit 2000), crossfade 1500 becomes 1200.
     */
    private void applyFadeLimits(List<SegmentInstruction> segmentInstructionsA) {
        final double    fadeMaxRatio = 0.4;
        // Integer.MAX_VALUE means a leading crossfade is capped only by its own segment.
        long previousDuration = Integer.MAX_VALUE;

        for (SegmentInstruction instruction : segmentInstructionsA) {
            if (instruction.getTransitionType() == 2) {
                previousDuration = (long)(instruction.getSucceedingSegment().getDuration() * fadeMaxRatio);

                if (instruction.getDuration() > previousDuration) {
                    instruction.setDuration(previousDuration);
                }
            } else if (instruction.getTransitionType() == 1) {
                long maxDuration =  (long)(instruction.getSucceedingSegment().getDuration() * fadeMaxRatio);
                long limit = Math.min(maxDuration, previousDuration);

                if (instruction.getDuration() > limit) {
                    instruction.setDuration(limit);
                }

                previousDuration = maxDuration;
            } else if (instruction.getTransitionType() == 3) {
                previousDuration =  (long)(instruction.getSucceedingSegment().getDuration() * fadeMaxRatio);

                if (instruction.getDuration() > previousDuration) {
                    instruction.setDuration(previousDuration);
                }

                // A segment ending in a fade-out leaves no overlap, so a crossfade right after it
                // is clamped to 0.
                previousDuration = 0;
            } else if (instruction.getTransitionType() == 0) {
                previousDuration =  (long)(instruction.getSucceedingSegment().getDuration() * fadeMaxRatio);
            }
        }
    }

    /**
     * Walks backwards and sets each section's target and source end to the start of the section
     * after it. Example: starts 0, 1000 and 5000 give the first two sections ends of 1000 and
     * 5000. The last section keeps its end, and a following start of 0 or less changes nothing.
     */
    private void linkTransitionDurations(List<TransitionTrackSection> sections) {
        // Link transition durations
        long previousStart = -1;

        for (int i = sections.size() - 1; i >= 0; i--) {
            TransitionTrackSection  section = sections.get(i);

            if (previousStart > 0) {
                section.setTargetEnd((int)previousStart);
                section.setSourceEnd((int)previousStart);
            }

            previousStart = section.getTargetStart();
        }
    }
}
