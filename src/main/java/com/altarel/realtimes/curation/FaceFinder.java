/*
 * Runs Android's face detector on a bitmap once, at construction, and keeps only the faces
 * actually found, at most five.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;
import android.media.FaceDetector;

public class FaceFinder {

    private FaceDetector.Face[] faces;

    FaceFinder(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        FaceDetector.Face[] facesRaw = new FaceDetector.Face[5];
        FaceDetector detector = new FaceDetector(width, height, 5);
        int detectedFaces = detector.findFaces(bitmap, facesRaw);
        // Copies into an exact-length array, so callers can use its length as the face count.
        this.faces = new FaceDetector.Face[detectedFaces];
        for (int i = 0; i < detectedFaces; i++)
            this.faces[i] = facesRaw[i];
    }

    public FaceDetector.Face[] getFaces() {
        return faces;
    }
}
