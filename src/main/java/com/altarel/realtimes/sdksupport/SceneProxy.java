package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Specifies a selected scene
 */
public class SceneProxy implements Serializable
{
	private static final long serialVersionUID = 1;

	/**
	 * Constructor.
	 * @param mediaItem media item for the scene
	 * @param startTime start time of the scene
	 * @param duration duration of the scene
	 * @param isSelected is the scene selected
	 */
	public SceneProxy(MediaItemProxy mediaItem, long startTime, long duration, boolean isSelected) {

		mMediaItem = mediaItem;
		mStartTime = startTime;
		mDuration = duration;
		mIsSelected = isSelected;
	}

	/**
	 * Gets the referenced media item.
	 * @return the referenced media item.
	 */
	public MediaItemProxy getMediaItem() {
		return mMediaItem;
	}

	/**
	 * Gets the start time of the scene.
	 * @return the start time of the scene.
	 */
	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Gets the duration of the scene.
	 * @return the duration of the scene.
	 */
	public long getDuration() {
		return mDuration;
	}

	/**
	 * Is the scene selected.
	 * @return is the scene selected.
	 */
	public boolean isSelected() {
		return mIsSelected;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// SceneProxy - serialization
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Custom read for object.
	 * @param input input stream
	 */
	private void readObject(ObjectInputStream input) 
		throws IOException, ClassNotFoundException {
		
		// serial form version
		input.readInt();

		// The version is skipped. Only form 1 exists.
		readFields(input);
	}
	
	/**
	 * Custom read for fields.
	 * @param input input stream
	 */
	private void readFields(ObjectInputStream input)
		throws IOException, ClassNotFoundException {

		// The read order must match writeFields: media item, start time, duration, then the
		// selection flag.
		mMediaItem = (MediaItemProxy)input.readObject();
		mStartTime = input.readLong();
		mDuration = input.readLong();
		mIsSelected = input.readBoolean();
	}
	
	/**
	 * Custom write for object.
	 * @param output output stream
	 */
	private void writeObject(ObjectOutputStream output)
		throws IOException {

		// always save out the latest serial form
		output.writeInt(1);
		
		// Form 1 is an int version followed by the fields. A new number needs a matching branch in
		// readObject, which ignores the version now.
		writeFields(output);
	}
	
	/**
	 * Custom write for fields.
	 * @param output output stream
	 */
	private void writeFields(ObjectOutputStream output)
		throws IOException {

		// Written as an object, so a media item shared by several scenes in one stream is stored
		// once and read back as one shared instance.
		output.writeObject(mMediaItem);
		output.writeLong(mStartTime);
		output.writeLong(mDuration);
		output.writeBoolean(mIsSelected);
	}

	/////////////////////////////////////////////////////////////////////////////
	// SceneProxy - properties
	/////////////////////////////////////////////////////////////////////////////

	/** reference media item (not a deep copy) */
    private MediaItemProxy mMediaItem;
	/** start time of the scene */
	private long mStartTime;
	/** duration of the scene */
	private long mDuration;
	/** is the scene selected */
	private boolean mIsSelected;
}
