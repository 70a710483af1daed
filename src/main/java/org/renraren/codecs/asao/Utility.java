/*
 * Converts between 16-bit PCM byte pairs and float sample arrays in either byte order, writing
 * into caller-supplied arrays at given offsets.
 */
package org.renraren.codecs.asao;

public final class Utility {
    
    /**
     * Reads byteSize bytes as byteSize>>1 signed 16-bit samples, so an odd trailing byte is
     * ignored; the caller must size floatDest to hold destPos plus that count.
     */
    public static final void byte2float(
	    byte[] byteSrc,
	    int srcPos,
	    int byteSize,
	    float[] floatDest,
	    int destPos,
	    boolean bigEndian) {
	
	if (bigEndian) {
	    for (int n = 0, count = byteSize>>1; n < count; n++) {
		// The high byte is left unmasked so its sign carries into the sample. Example: big-endian
		// bytes 0xFF,0x01 give (-1<<8)+1 = -255.
		floatDest[destPos + n] = (byteSrc[n*2 + srcPos + 0]<<8) + 
			                 ((byteSrc[n*2 + srcPos + 1] & 0xff)<<0);
	    }	    
	} else {
	    for (int n = 0, count = byteSize>>1; n < count; n++) {
		floatDest[destPos + n] = ((byteSrc[n*2 + srcPos + 0] & 0xff)<<0) + 
			                 (byteSrc[n*2 + srcPos + 1]<<8); 
	    }	    
	}
    }

    /**
     * Here the count is in samples, not bytes, so 2*floatSize bytes are written from destPos.
     */
    public static final void float2byte(
	    float[] floatsrc,
	    int srcPos,
	    int floatSize,
	    byte[] byteDest,
	    int destPos,
	    boolean bigEndian) {

	if (bigEndian) {
	    for (int n = 0, count = floatSize; n < count; n++) {
		// The cast truncates toward zero, and only the low 16 bits are kept, so values outside
		// -32768..32767 wrap instead of clamping.
		int i = (int)floatsrc[srcPos + n];
	        byteDest[n*2 + destPos] = (byte)((i >> 8) & 0xff);
	        byteDest[n*2 + destPos + 1] = (byte)((i >> 0) & 0xff);
	    }	    
	} else {
	    for (int n = 0, count = floatSize; n < count; n++) {
		int i = (int)floatsrc[srcPos + n];
                byteDest[n*2 + destPos] = (byte)((i >> 0) & 0xff);
	        byteDest[n*2 + destPos + 1] = (byte)((i >> 8) & 0xff);
	    }	    
	}
    }    
}
