package com.studio.chesss;

import java.util.Random;

/**
 * The frames (pupils, face, blink) that a person's art would show. The art itself is missing:
 * the persons are drawn as blank rectangles.
 */
public class PicMan {
    private static final Random rnd = new Random();

    volatile byte pupil_kadr, face_kadr, blink_kadr;
    volatile boolean pupils_move;

    /** An index below count, drawn by the weights. */
    public static int rnd2(int[] weights, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) sum += weights[i];
        int r = rnd.nextInt(sum);
        for (int i = 0; i < count - 1; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        return count - 1;
    }

    public void setPupilKadr(boolean move, byte kadr) {
        pupils_move = move;
        pupil_kadr = kadr;
    }

    public void ResetKadrsToDefs(boolean with_blink) {
        face_kadr = 0;
        if (with_blink) blink_kadr = 0;
    }
}
