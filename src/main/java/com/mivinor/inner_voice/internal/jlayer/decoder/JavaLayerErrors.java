package com.mivinor.inner_voice.internal.jlayer.decoder;

/**
 * minecraft-inner_voice internal JLayer compatibility type.
 */
public interface JavaLayerErrors
{
	/**
	 * The first 256 error codes are reserved to report errors
	 * that occur while accessing the Bitstream.
	 */
	int BITSTREAM_ERROR = 0x100;

	/**
	 * The second 256 error codes are reserved to report errors
	 * that occur while decoding data from the Bitstream.
	 */
	int DECODER_ERROR = BITSTREAM_ERROR+0x100;

}
