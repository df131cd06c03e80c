package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Signature, scene scores and other curation fields of a media item.
 */
public class CurationInfoProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param signature image signature
	 * @param score image score
	 * @param sceneScores an array containing scene scores. entity copies the array, not its elements
	 * @param sharpness image sharpness
	 * @param facesScore image faces score
	 * @param version version id
	 * @param nonPersonal non-personal flag
	 */
	public CurationInfoProxy(SignatureProxy signature, float score, VideoSegmentScoreProxy[] sceneScores, 
		float sharpness, float facesScore, String version, boolean nonPersonal) {
		
		mSignature = signature;
		mScore = score;
		// Copies the array but shares its elements. A null argument becomes an empty array.
		mSceneScores = new VideoSegmentScoreProxy[(sceneScores != null) ? sceneScores.length : 0];
		if (sceneScores != null && sceneScores.length > 0) {
			System.arraycopy(sceneScores, 0, mSceneScores, 0, sceneScores.length);
		}
		mSharpness = sharpness;
		mFacesScore = facesScore;
		mVersion = version;
		mNonPersonal = nonPersonal;
	}
	
	/**
	 * Gets a reference to the signature, or null.
	 * @return a reference to the signature
	 */
	public SignatureProxy getSignature() {
		return mSignature;
	}
	
	/**
	 * Gets the score.
	 * @return the score
	 */
	public float getScore() {
		return mScore;
	}
	
	/**
	 * Gets a reference to the scene scores, which may be null.
	 * @return the scene scores
	 */
	public VideoSegmentScoreProxy[] getSceneScores() {
		return mSceneScores;
	}
	
	/**
	 * Gets the sharpness.
	 * @return a sharpness
	 */
	public float getSharpness() {
		return mSharpness;
	}

	/**
	 * Gets the faces score.
	 * @return the faces score
	 */
	public float getFacesScore() {
		return mFacesScore;
	}

	/**
	 * Gets the version.
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Gets the non-personal flag.
	 * @return the non-personal flag
	 */
	public boolean isNonPersonal() {
		return mNonPersonal;
	}

	////////////////////////////////////////////////////////////////////////////
	// CurationInfoProxy - serialization
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException {
		
		// Any unknown version, including a newer one, is read as form 3.
		switch (input.readInt()) {
		default:
		case 3:
			readV3Fields(input);
			break;
			
		case 2:
			readV2Fields(input);
			break;
			
		case 1:
			readV1Fields(input);
			break;
		}
	}
	
	private void readV3Fields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// Each form reads the older fields first, in write order: the V1 fields, then the version,
		// then the non-personal flag.
		readV2Fields(input);
		
		// added in V3
		mNonPersonal = input.readBoolean();
	}
	
	private void readV2Fields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		readV1Fields(input);
		
		// added in V2
		mVersion = (String)input.readObject();
	}
	
	private void readV1Fields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		mSignature = (SignatureProxy)input.readObject();
		mScore = input.readFloat();
		mSceneScores = (VideoSegmentScoreProxy[])input.readObject();
		mSharpness = input.readFloat();
		mFacesScore = input.readFloat();
		// These are the defaults for form 1 streams. readV2Fields and readV3Fields overwrite them
		// after this call, so they must stay before those reads.
		mVersion = "1c";
		mNonPersonal = false;
	}

	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {
		
		// always write the latest serial form
		output.writeInt(3);
		
		// Always writes form 3 fields, in the order readV3Fields reads them.
		writeV3Fields(output);
	}
	
	private void writeV3Fields(ObjectOutputStream output)
		throws IOException {

		writeV2Fields(output);
		
		// added in V3
		output.writeBoolean(mNonPersonal);
	}
	
	private void writeV2Fields(ObjectOutputStream output)
		throws IOException {

		writeV1Fields(output);

		// added in V2
		output.writeObject(mVersion);
	}
	
	private void writeV1Fields(ObjectOutputStream output)
		throws IOException {

		output.writeObject(mSignature);
		output.writeFloat(mScore);
		// Written as an object, so a stream may hold null here. After reading, getSceneScores can
		// then return null, although the constructor never stores one.
		output.writeObject(mSceneScores);
		output.writeFloat(mSharpness);
		output.writeFloat(mFacesScore);
	}

	////////////////////////////////////////////////////////////////////////////
	// CurationInfoProxy - properties
	////////////////////////////////////////////////////////////////////////////
	
	/** signature */
	private SignatureProxy mSignature;
	/** score */
	private float mScore;
	/** scene scores */
	private VideoSegmentScoreProxy[] mSceneScores;
	/** sharpness */
	private float mSharpness;
	/** faces score */
	private float mFacesScore;
	/** version id */
	private String mVersion;
	/** non-personal flag */
	private boolean mNonPersonal;
}
