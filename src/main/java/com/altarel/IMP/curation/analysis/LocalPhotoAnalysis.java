/*
 * Holds a photo's precomputed sharpness, total, signature and per-face scores, and derives its
 * score and face probability from them on every call. The score weights the total by a linear
 * function of sharpness, then standardises it with a fixed mean and standard deviation. Face
 * probability combines the face scores as independent detections, and hasFaces thresholds it.
 */
package com.altarel.IMP.curation.analysis;

import com.altarel.realtimes.Signature;

public class LocalPhotoAnalysis implements AnalysisResult {

	private float sharpness;
	private float total;
	private Signature signature;
	private float[] faceScores;

	public LocalPhotoAnalysis(float sharpness, float total, Signature signature, float[] faceScores) {
		this.sharpness = sharpness;
		this.total = total;
		this.signature = signature;
		this.faceScores = faceScores;
	}

	/**
	 * Raw score: the total weighted by a linear function of the sharpness
	 */
	private float computeScore() {
		float beta = 0.73f;
		float alpha = 0.157f;
		return this.total * (beta + alpha * this.sharpness);
	}

	@Override
	public float getScore() {
		float score = computeScore();
		return normalize(score);
	}

	private float normalize(float score) {
		float normalizationMean = 15.829f;
		float normalizationStdDev = 9.119f;

		// Example: total 20 with sharpness 1 gives a raw score of 20 × 0.887 = 17.74, which
		// becomes (17.74 − 15.829) / 9.119 ≈ 0.21. A raw score equal to the mean maps to 0.
		score -= normalizationMean;
		score /= normalizationStdDev;

		return score;
	}

	@Override
	public float getSharpness() {
		return this.sharpness;
	}

	@Override
	public Signature getSignature() {
		return this.signature;
	}

	@Override
	public String toString() {
		return "LocalPhotoAnalysis [sharpness=" + this.sharpness + ", total=" + this.total * this.sharpness + "]";
	}

	@Override
	public boolean hasFaces() {
		// Strictly greater, so a single face score of exactly 0.5 does not count as a face.
		return getFaceProbability() > 0.5f;
	}

	@Override
	public float getFaceProbability() {
		// A null or empty array leaves this at 1 and yields probability 0. Example: scores 0.5 and
		// 0.4 give 1 − 0.5 × 0.6 = 0.7.
		float notFaceProbability = 1.0f;
		if (this.faceScores != null) {
			for (float score : this.faceScores) {
				notFaceProbability *= (1.0f - score);
			}
		}

		return 1.0f - notFaceProbability;
	}

	@Override
	public String getTypeCode() {
		return "1c";
	}
}
