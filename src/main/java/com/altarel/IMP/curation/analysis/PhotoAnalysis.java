/*
 * Wraps one bitmap and builds each analyzer only when its measure is first requested, then keeps
 * it for later calls. toResult runs all three analyzers and packs the sharpness, the vividness,
 * the signature and the face scores into a LocalPhotoAnalysis.
 */
package com.altarel.IMP.curation.analysis;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;
import com.altarel.realtimes.curation.NormalizedBlockSharpness;
import com.altarel.realtimes.curation.SignatureBuilder;
import com.altarel.realtimes.curation.VividnessScorer;

/**
 * Computes image quality measures and the signature of a bitmap
 */
public class PhotoAnalysis {

	private NormalizedBlockSharpness sharpnessAnalyzer;

	private VividnessScorer vivacityAnalyzer;

	private SignatureBuilder faceAnalyzer;

	private Bitmap bitmap;

	public PhotoAnalysis(Bitmap bitmap) {
		this.sharpnessAnalyzer = null;
		this.vivacityAnalyzer = null;
		this.faceAnalyzer = null;
		this.bitmap = bitmap;
	}

	public float getSharpness() {
		// The analyzer is created on first use and reused after that, so the bitmap must stay
		// valid for the lifetime of this object.
		if (this.sharpnessAnalyzer == null) {
			this.sharpnessAnalyzer = new NormalizedBlockSharpness(this.bitmap);
		}
		return this.sharpnessAnalyzer.getSharpness();
	}

	public float getVivacity() {
		if (this.vivacityAnalyzer == null) {
			this.vivacityAnalyzer = new VividnessScorer(this.bitmap);
		}
		return this.vivacityAnalyzer.getVividness();
	}

	public Signature getSignature() {
		if (this.faceAnalyzer == null) {
			this.faceAnalyzer = new SignatureBuilder(this.bitmap);
		}
		// The builder is reused, but computeSignature is called again on every request.
		return this.faceAnalyzer.computeSignature();
	}

	public float[] getFaceScores() {
		return new float[] {};
	}

	public AnalysisResult toResult() {
		// Vividness is passed as LocalPhotoAnalysis's total, so that result's score is vividness
		// weighted by sharpness.
		return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), getFaceScores());
	}

	/**
	 * For debugging only
	 */
	@Override
	public String toString() {
		// Calling this creates any analyzer that is not built yet.
		StringBuilder sb = new StringBuilder();
		sb.append("Sharpness: ").append(getSharpness()).append("\n");
		sb.append("Vivacity: ").append(getVivacity()).append("\n");
		sb.append("Faces: ").append(getFaceScores().length);
		return sb.toString();
	}
}
