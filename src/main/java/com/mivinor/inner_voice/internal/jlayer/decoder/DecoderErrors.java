package com.mivinor.inner_voice.internal.jlayer.decoder;

/**
 * minecraft-inner_voice internal JLayer compatibility type.
 */
public interface DecoderErrors extends JavaLayerErrors
{
	/**
	 * A decoder error whose cause is not known.
	 */
	int UNKNOWN_ERROR = DECODER_ERROR+0;

	/**
	 * The frame uses a layer that the decoder does not support.
	 */
	int UNSUPPORTED_LAYER = DECODER_ERROR+1;

	/**
	 * The frame uses a subband allocation that is not allowed.
	 * This could be caused by corrupted data.
	 */
	int ILLEGAL_SUBBAND_ALLOCATION = DECODER_ERROR+2;

}
