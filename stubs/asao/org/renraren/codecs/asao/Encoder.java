/*
 * Stand-in for the Nellymoser (asao) codec: not the real codec, only its frame sizes. A frame of
 * 256 samples becomes 64 bytes: each run of four samples is averaged and the mean kept as one
 * mu-law byte. Lossy, but the signal's shape is kept, so audio sent is audio heard.
 */
package org.renraren.codecs.asao;

public final class Encoder {
    static final int FRAME_SAMPLES = 256;
    static final int FRAME_BYTES = 64;
    static final int STEP = FRAME_SAMPLES / FRAME_BYTES;
    private static final double MU = 255;

    static void encodeFrame(float[] samples, byte[] out) {
        for (int i = 0; i < FRAME_BYTES; i++) {
            float sum = 0;
            for (int j = 0; j < STEP; j++) {
                sum += samples[i * STEP + j];
            }
            double x = Math.max(-1, Math.min(1, sum / STEP / 32768.0));
            out[i] = (byte) Math.round(127 * Math.signum(x) * Math.log1p(MU * Math.abs(x)) / Math.log1p(MU));
        }
    }

    static float expand(byte b) {
        double y = b / 127.0;
        return (float) (32767 * Math.signum(y) * (Math.pow(1 + MU, Math.abs(y)) - 1) / MU);
    }
}
