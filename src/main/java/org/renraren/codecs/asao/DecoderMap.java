/*
 * Marker type with no members; implementations carry their own decoder state.
 */
package org.renraren.codecs.asao;

public interface DecoderMap {
    
}
