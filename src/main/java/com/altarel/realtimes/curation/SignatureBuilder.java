/*
 * Turns a bitmap into a Signature by scaling it to 32x32 and hashing it with one PerceptualHash
 * shared by all builders.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;
import android.util.Log;

import com.altarel.realtimes.Signature;

public class SignatureBuilder {

    private static PerceptualHash pHasher = new PerceptualHash();

    private Bitmap scaled;

    public SignatureBuilder(Bitmap bmp) {
        scaled = Bitmap.createScaledBitmap(bmp, 32, 32, false);
    }

    public Signature computeSignature(){
        Signature signature = null;

        try {
            byte[] phash = pHasher.computeHash(scaled);
            signature = new Signature(phash);
        } catch (Exception e) {
            Log.e("RP-PhotoCuration", "Unable to obtain phash.", e);
        }
        return signature;
    }
}
