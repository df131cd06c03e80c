/*
 * Read-only view of a photo's analysis scores and signature.
 */
package com.altarel.realtimes.curation;

import com.altarel.realtimes.Signature;

public interface PhotoAnalysisResult {
    public float getNormalizedSharpness();
    public float getRawSharpness();
    public Signature getSignature();
    public float getFaceScore();
}
