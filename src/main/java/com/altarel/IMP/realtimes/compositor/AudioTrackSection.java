package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A continuous part of a track
 */
public class AudioTrackSection extends TrackSection {

    public enum AudioEffect {
        Xdown,
        Xup,
        Xfaded,
		None
    }

    private AudioEffect effect;
    private int effectDuration;
    private int effectStart;
    private int effectEnd;

    /**
     * Construct source section track
     */
    public AudioTrackSection(URL url, int sourceStart, int sourceEnd, AudioEffect effect, int duration) {
		// Source range doubles as target range, so the section plays at speed 1.0.
		this(url, sourceStart, sourceEnd, sourceStart, sourceEnd, effect, duration);
    }

    /**
     * Construct player section track
     */
    public AudioTrackSection(URL url, int sourceStart, int sourceEnd, int targetStart, int targetEnd, AudioEffect effect, int duration) {
        super(url, "audio", sourceStart, sourceEnd, targetStart, targetEnd);

        this.effect = effect;
        this.effectDuration = duration;
        // A null effect makes this switch throw NullPointerException. Each case sets the window of
        // target time in which the gain ramps.
        switch (this.effect) {
			case Xdown: {
				// Fade-out covers the last effectDuration ms. Example: target 0..5000 with
				// duration 1000 gives window 4000..5000.
				effectStart = targetEnd - effectDuration;
				effectEnd = targetEnd;
	    	} break;

			case Xup: {
				// Fade-in covers the first effectDuration ms of the target range.
				effectStart = targetStart;
				effectEnd = targetStart + effectDuration;;
	    	} break;

			case Xfaded: {
				effectStart = targetStart;
				effectEnd = targetEnd;
			} break;

        default:
			// A -1..-1 window means any non-negative time falls outside it and keeps gain 1.0.
			effectStart = -1;
			effectEnd = -1;
			break;
        }
    }

    /**
     * @param imageTime in milliseconds in composition reference frame
     * @return gain
     */
    public float getGainAt(int imageTime) {
        float gain = 1.0f;

        // Both window edges are inclusive.
        if (imageTime < effectStart || imageTime > effectEnd) {
            // NOTE: gain is already set to 1.0 by default.
            //
        } else {
            if (effect == AudioEffect.Xfaded) {
				if (imageTime > effectStart + effectDuration && imageTime < effectEnd - effectDuration) {
					// Do nothing, just keep gain set to 1.0
					//
				} else if (imageTime < effectStart + effectDuration) {
					gain = ((float) (imageTime - effectStart)) / effectDuration;
				} else /* if (imageTime >= effectEnd - effectDuration) */ {
					gain = ((float) (effectEnd - imageTime)) / effectDuration;
				}
			} else {
				// Linear position in the window, 0 at effectStart and 1 at effectStart +
				// effectDuration. Example: window 4000..5000, time 4500 gives 0.5, so Xdown yields
				// gain 0.5.
				float k = ((float) (imageTime - effectStart)) / effectDuration;

				if (effect == AudioEffect.Xup) {
					gain = k;
				} else if (effect == AudioEffect.Xdown) {
					gain = 1.0f - k;
				}
			}
        }

        return gain;
    }

    @Override
    public void setTargetEnd(int endTime) {
		super.setTargetEnd(endTime);

		// Update effect start/end if necessary
		//
		if (effect == AudioEffect.Xdown) {
			// Keeps the fade-out pinned to the new end; other effects keep their window.
			effectStart = targetEnd - effectDuration;
			effectEnd = targetEnd;
		}
	}

	@Override
	public void setTargetStart(int startTime) {
		super.setTargetStart(startTime);

		// Update effect start/end if necessary
		//
		if (effect == AudioEffect.Xup) {
			// Keeps the fade-in pinned to the new start.
			effectStart = targetStart;
			effectEnd = targetStart + effectDuration;;
		}
	}
}
