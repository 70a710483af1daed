/*
 * Stand-in for the Nellymoser (asao) codec's entry point: see Encoder. The encoder map carries no
 * state here and is handed back as it came.
 */
package org.renraren.codecs.asao;

public final class CodecImpl {

    public static float[] encode(float[] encoderMap, float[] samples, byte[] out) {
        Encoder.encodeFrame(samples, out);
        return encoderMap;
    }
}
