/*
 * Supplies a single sharpness value for an image.
 */
package com.altarel.realtimes.curation;

public interface SharpnessScore {
    public float getSharpness();
}
