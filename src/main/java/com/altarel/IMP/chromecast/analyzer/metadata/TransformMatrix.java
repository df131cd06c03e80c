/*
 * Parses 36 bytes into a 3x3 matrix of big-endian ints, row by row. It maps the matrix to 90, 180
 * or 270 degrees when it matches one of the three rotation tables, and to 0 otherwise.
 */
package com.altarel.IMP.chromecast.analyzer.metadata;

import java.io.IOException;

class TransformMatrix {

    private int[][] matrix;

    private static final int[][] ROTATE_90 = new int[][] {
            new int[] {0, -65536, 0},
            new int[] {65536, 0, 0},
            new int[] {0, 0, 1073741824},
    };

    private static final int[][] ROTATE_180 = new int[][] {
            new int[] {-65536, 0, 0},
            new int[] {0, -65536, 0},
            new int[] {0, 0, 1073741824},
    };

    private static final int[][] ROTATE_270 = new int[][] {
            new int[] {0, 65536, 0},
            new int[] {-65536, 0, 0},
            new int[] {0, 0, 1073741824},
    };

    public TransformMatrix(byte[] bytes) {
        // bytes needs at least 36 entries, or readInt32 reads past its end.
        matrix = new int[3][3];

        int offset = 0;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                matrix[row][col] = ByteReader.readInt32(bytes, offset);
                offset += 4;
            }
        }
    }

    /**
     * Tables are tried in the order 90, 180, 270. An identity matrix has 0 and 65536 in the
     * compared cells, matches none of them, and gives 0.
     */
    public int getRotation() throws IOException {
        if (matches(matrix, ROTATE_90    )) return 90;
        if (matches(matrix, ROTATE_180)) return 180;
        if (matches(matrix, ROTATE_270)) return 270;

        return 0;
    }

    /**
     * Only column 1 of rows 0 and 1 is compared, and this still tells the tables apart: (-65536,
     * 0), (0, -65536) and (65536, 0).
     */
    private boolean matches(int[][] matrix1, int[][] matrix2) {
        for (int row = 0; row < 2; row++) {
            for (int col = 1; col <= 1; col++) {
                if (matrix1[row][1] != matrix2[row][1]) {
                    return false;
                }
            }
        }
        return true;
    }
}
