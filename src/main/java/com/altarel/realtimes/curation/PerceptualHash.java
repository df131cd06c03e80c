/*
 * Computes a 64-bit perceptual hash from a 32x32 image. It desaturates the image, takes a 2D
 * discrete cosine transform of the gray values, and compares the 63 lowest-frequency coefficients
 * other than the DC term with their mean. The cosine table is built once per instance and reused
 * by every hash it computes.
 */
package com.altarel.realtimes.curation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class PerceptualHash {
    private double[][] cosTable;

    public PerceptualHash() {
        initCosineTable();
    }

    public byte[] computeHash(Bitmap bmp) throws Exception {
        byte[] result = new byte[8];
        bmp = toGrayscale(bmp);
        double[][] rawBitMatrix = new double[32][32];
        for (int i = 0; i < bmp.getWidth(); i++) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                rawBitMatrix[i][j] = getGrayValue(bmp, i, j);
            }
        }
        double[][] dctMatrix = dct2d(rawBitMatrix);
        // Mean of the top-left 8X8 block without the DC term; each element is then compared to it
        double moy = 0.0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (x != 0 || y != 0) {
                    moy += dctMatrix[y][x];
                }
            }
        }
        // 63 coefficients are averaged, with the DC term excluded.
        moy /= 63;

        int indice = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (x != 0 || y != 0) {
                    if (dctMatrix[y][x] > moy) {
                        // Bits are packed most significant first: coefficient 9 sets 0x40 in byte
                        // 1. Only 63 bits are written, so the lowest bit of byte 7 is always 0.
                        result[indice / 8] |= (1 << (7 - (indice % 8)));
                    } else {
                        result[indice / 8] &= ~(1 << (7 - (indice % 8)));
                    }
                    indice++;
                }
            }
        }
        return result;
    }

    private Bitmap toGrayscale(Bitmap bmpOriginal) {
        // Draws at the origin without scaling, so only the top-left 32x32 pixels of the input are
        // used; SignatureBuilder scales its bitmap to 32x32 beforehand.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bitmap;
    }

    private int getGrayValue(Bitmap bmp, int x, int y) {
        int pixelColor = bmp.getPixel(x, y);
        // After desaturation the three channels are equal, so the low byte (blue) is the gray
        // value.
        return 0xFF & pixelColor;
    }

    private void initCosineTable(){
        this.cosTable = new double[32][32];
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                // Entry [i][j] is cos((2i+1)jπ/64), the DCT-II basis value for sample i and
                // frequency j.
                cosTable[i][j] = Math.cos((2 * i + 1) / (2.0 * 32) * j * Math.PI);
            }
        }
    }

    private  double[][] dct2d(double[][] rawMatrix) {
        int N = 32;
        int M = 32;
        double[][] coeffMatrix = new double[N][M];
        for (int i = 0; i < N; i++) {
            for (int j = 0; j < M; j++) {
                double sum = 0.0;
                for (int x = 0; x < N; x++) {
                    for (int y = 0; y < M; y++) {
                        sum += cosTable[x][i] * cosTable[y][j]* rawMatrix[x][y];
                    }
                }
                // Applies orthonormal scaling 2/N·c(i)·c(j), with c(0) = 1/√2. The quadruple loop
                // costs about a million multiplications per hash.
                sum *= ((2.0 * normalizationFactor(i) * normalizationFactor(j)) / (double) N);
                coeffMatrix[i][j] = sum;
            }
        }
        return coeffMatrix;
    }

    private double normalizationFactor(int index) {
        return index == 0 ? 1 / Math.sqrt(2.0) : 1.0;
    }
}
