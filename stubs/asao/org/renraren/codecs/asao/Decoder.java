/*
 * Stand-in for the Nellymoser (asao) decoder: see Encoder. Each of a frame's 64 bytes is expanded
 * back to a sample value, and straight lines are drawn between them, 256 16-bit samples in all.
 * The decoder map carries the last value into the next frame.
 */
package org.renraren.codecs.asao;

public final class Decoder {

    public DecoderMap decode(DecoderMap map, byte[] in, int inOffset, byte[] out, int outOffset, boolean bigEndian) {
        State state = map instanceof State ? (State) map : new State();
        float[] samples = new float[Encoder.FRAME_SAMPLES];
        for (int i = 0; i < Encoder.FRAME_BYTES; i++) {
            float next = Encoder.expand(in[inOffset + i]);
            for (int j = 0; j < Encoder.STEP; j++) {
                samples[i * Encoder.STEP + j] = state.last + (next - state.last) * (j + 1) / Encoder.STEP;
            }
            state.last = next;
        }
        Utility.float2byte(samples, 0, Encoder.FRAME_SAMPLES, out, outOffset, bigEndian);
        return state;
    }

    private static final class State implements DecoderMap {
        float last;
    }
}
