/*
 * Marker type with no members; implementations carry their own encoder state.
 */
package org.renraren.codecs.asao;

public interface EncoderMap { 

}
