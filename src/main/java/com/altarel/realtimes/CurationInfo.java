/*
 * Holds the curation result for one photo or video: a score, an optional signature, sharpness,
 * face score, version, a non-personal flag, and per-scene scores for videos. Photos get an empty
 * scene array and videos get no signature. fromProxy and toProxy convert to and from the proxy
 * classes field by field.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.curation.PhotoAnalysisResult;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;

import java.io.Serializable;

/**
 * Curation information for a single media item, this includes signature, score, and sharpness
 * information as well as scene scores for videos.
 */
public class CurationInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Version given to photos built from a PhotoAnalysisResult.
	 */
	private static String defaultVersion = "1c";

	private MediaType mMediaType;
	private Signature mSignature;
	private float mScore;
	private VideoSegmentScore[] mSceneScores;
	private float mSharpness;
	private float mFacesScore;
	private String mVersion;	
	private boolean mNonPersonal;
		
	private CurationInfo() {
	}
	
	CurationInfo(PhotoAnalysisResult result, boolean nonPersonal) {
		mMediaType = MediaType.PHOTO;
		mSignature = result.getSignature();
		// For analyzed photos the score is the normalized sharpness, while the raw sharpness is
		// kept separately.
		mScore = result.getNormalizedSharpness();
		mSharpness = result.getRawSharpness();
		mFacesScore = result.getFaceScore();
		mSceneScores = new VideoSegmentScore[0];
		mVersion = CurationInfo.defaultVersion;
		mNonPersonal = nonPersonal;
	}
	
	public CurationInfo(Signature signature, float score, float sharpness, float faceScore, String version, boolean nonPersonal) {
		mMediaType = MediaType.PHOTO;
		mSignature = signature;
		mScore = score;
		mSceneScores = new VideoSegmentScore[0];
		mSharpness = sharpness;
		mFacesScore = faceScore;
		mVersion = version;
		mNonPersonal = nonPersonal;
	}

	/**
	 * Video entries have no signature, and their sharpness and face score stay 0.
	 */
	public CurationInfo(float score, VideoSegmentScore[] sceneScores, String version, boolean nonPersonal) {
		mMediaType = MediaType.VIDEO;
		mScore = score;
		
		// The caller's array is copied so that later changes to it do not reach this object; a
		// null array throws here.
		mSceneScores = new VideoSegmentScore[sceneScores.length];
		System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);
		mVersion = version;
		mNonPersonal = nonPersonal;
	}
	
	public Signature getSignature() {
		return mSignature;
	}
	
	public float getScore() {
		return mScore;
	}
	
	/**
	 * Returns the internal array itself, so changes to its elements show up in this object.
	 */
	public VideoSegmentScore[] getSceneScores() {
		return mSceneScores;
	}
	
	public float getSharpness() {
		return mSharpness;
	}
	
	public float getFacesScore() {
		return mFacesScore;
	}
	
	public boolean isNonPersonal() {
		return mNonPersonal;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * A null proxy gives null. Otherwise the photo constructor is used and then its empty scene
	 * array is replaced with the converted proxy scene scores.
	 */
	static CurationInfo fromProxy(CurationInfoProxy proxy) {
		CurationInfo ci;
		if (proxy == null) {
			ci = null;
		} else {
			ci = new CurationInfo(
					Signature.fromProxy(proxy.getSignature()), 
					proxy.getScore(), 
					proxy.getSharpness(), 
					proxy.getFacesScore(), 
					proxy.getVersion(), 
					proxy.isNonPersonal());
			ci.mSceneScores = VideoSegmentScore.fromProxies(proxy.getSceneScores());
		}
		return ci;
	}
	
	CurationInfoProxy toProxy() {
		VideoSegmentScoreProxy[] sceneScoreProxies = new VideoSegmentScoreProxy[mSceneScores.length];
		for (int i=0; i<mSceneScores.length; i++) {
			sceneScoreProxies[i] = mSceneScores[i].toProxy();
		}
		
		// A missing signature becomes a null in the proxy; every scene score must be non-null for
		// the loop above.
		return new CurationInfoProxy(mSignature != null ? mSignature.toProxy() : null, mScore, sceneScoreProxies, mSharpness, mFacesScore, mVersion, mNonPersonal);
	}		
}
