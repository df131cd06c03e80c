/*
 * Serializable record of a segment's start, duration and score, written as a version int (always
 * 1) followed by two longs and a float.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The video segment score proxy for the RealTimes Player SDK application service.
 */
public class VideoSegmentScoreProxy implements Serializable {
    /**
     * The layout is tagged by the version int written first, not by this ID.
     */
    private static final long serialVersionUID = 1L;

    private long mStart;
    private long mDuration;
    private float mScore;

    public VideoSegmentScoreProxy(long start, long duration, float score) {
        mStart = start;
        mDuration = duration;
        mScore = score;
    }

    public long getStart() {
        return mStart;
    }

    public long getDuration() {
        return mDuration;
    }

    public float getScore() {
        return mScore;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // version, ignored
        ois.readInt();
        // The version is read and discarded, so every stream is read with the single layout below.
        readFields(ois);
    }

    private void readFields(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Same order and types as writeFields: long, long, float.
        mStart = ois.readLong();
        mDuration = ois.readLong();
        mScore = ois.readFloat();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // version
        oos.writeInt(1);
        // Must write the fields in the order readFields reads them.
        writeFields(oos);
    }

    private void writeFields(ObjectOutputStream oos) throws IOException {
        oos.writeLong(mStart);
        oos.writeLong(mDuration);
        oos.writeFloat(mScore);
    }
}
