/*
 * Computes a photo's sharpness, vividness, signature and face confidences from one bitmap. Each
 * scorer is created lazily on first request and reused afterwards. getAnalysis gathers all four
 * into a LocalPhotoAnalysis, so calling it runs every analysis that has not run yet.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;

public class PhotoAnalysis {
    private SharpnessScore sharpnessScorer = null;
    private Bitmap bitmap;
    private VividnessScorer vividnessScorer = null;
    private SignatureBuilder signatureBuilder = null;
    private FaceFinder faceFinder = null;

    public PhotoAnalysis(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public float getSharpness(){
        if(sharpnessScorer == null){
            sharpnessScorer = new NormalizedBlockSharpness(bitmap);
        }
        return sharpnessScorer.getSharpness();
    }

    public float getVivacity(){
        if(vividnessScorer == null){
            vividnessScorer = new VividnessScorer(bitmap);
        }
        return vividnessScorer.getVividness();
    }

    public Signature getSignature(){
        if(signatureBuilder == null)
            signatureBuilder = new SignatureBuilder(bitmap);
        // The builder is reused, but the hash is recomputed on each call.
        return signatureBuilder.computeSignature();
    }

    public float[] getFaceScores(){
        if(faceFinder == null){
            faceFinder = new FaceFinder(bitmap);
        }
        // Face detection runs once; later calls rebuild the confidence array from the stored
        // faces.
        float[] result = new float[faceFinder.getFaces().length];
        for(int i = 0; i < faceFinder.getFaces().length; i++)
            result[i] = faceFinder.getFaces()[i].confidence();

        return result;
    }

    public PhotoAnalysisResult getAnalysis() {
        return new LocalPhotoAnalysis(getSharpness(), getVivacity(), getSignature(), getFaceScores());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Building this text triggers the sharpness, vividness and face analyses if they have not
        // run yet.
        sb.append("Sharpness: ").append(getSharpness()).append("\n");
        sb.append("Vivacity: ").append(getVivacity()).append("\n");
        sb.append("Faces: ").append(getFaceScores().length);
        return sb.toString();
    }
}
