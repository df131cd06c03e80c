/*
 * Holds one photo's analysis values and derives combined scores from them: sharpness weighted by
 * vividness, and the chance that the photo shows at least one face.
 */
package com.altarel.realtimes.curation;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements PhotoAnalysisResult {
    private float sharpness;
    private float vivacity;
    private Signature signature;
    private float[] faceScores;

    public LocalPhotoAnalysis(float sharpness, float vivacity, Signature signature, float[] faceScores) {
        this.sharpness = sharpness;
        this.vivacity = vivacity;
        this.signature = signature;
        this.faceScores = faceScores;
    }

    /**
     * Undoes the block-score normalization (×0.157 + 0.73) before weighting by vividness. Example:
     * sharpness 0 and vividness 40 give 29.2, which normalizes to (29.2 − 15.829)/9.119 ≈ 1.47.
     */
    private float scaledSharpness() {
        return (this.sharpness * 0.157f + 0.73f) * this.vivacity;
    }

    @Override
    public float getNormalizedSharpness() {
        return normalizeSharpness(scaledSharpness());
    }

    private float normalizeSharpness(float score) {
        return (score - 15.829f) / 9.119f;
    }

    @Override
    public float getRawSharpness() {
        return this.sharpness;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LocalPhotoAnalysis [sharpness=");
        sb.append(sharpness);
        sb.append(", total=");
        // The total here is raw sharpness times vividness, not the scaled value.
        sb.append(sharpness * vivacity);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public float getFaceScore() {
        // Treats the confidences as independent probabilities: 0.5 and 0.6 give 1 − 0.5·0.4 = 0.8,
        // and null or empty gives 0.
        float nofaceProd = 1.0f;
        if (this.faceScores != null) {
            for (float x : this.faceScores)
                nofaceProd = nofaceProd * (1f - x);
        }

        return 1f - nofaceProd;
    }
}
