/*
 * Holds fixed-size working buffers for one Encoder, together with the Encoder it was built for.
 * Every array reference is final and allocated at construction with a fixed length (64, 256, 23 or
 * 124), so only the array contents can change.
 */
package org.renraren.codecs.asao;

final class NellyEncoderMap implements EncoderMap {
    
    public final float[] quantTable = new float[64];
    public final float[] magnitudes = new float[256];
    public final float[] samples = new float[256];

    public final float[] bandEnergy = new float[23];
    public final float[] prevBandEnergy = new float[23];
    
    public final float[] coefficients = new float[124];
    public final float[] prevCoefficients = new float[124];
    
    public final int[] indexes = new int[124];

    final Encoder encoder;
    
    public NellyEncoderMap(Encoder impl) {
	this.encoder = impl;
    }
}
