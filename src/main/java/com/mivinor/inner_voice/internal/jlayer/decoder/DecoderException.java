/*
 * Checked decoder failure that carries a numeric error code, shown in hexadecimal in its message,
 * together with the underlying cause.
 */
package com.mivinor.inner_voice.internal.jlayer.decoder;

/**
 * minecraft-inner_voice internal JLayer compatibility type.
 */
public class DecoderException extends Exception implements DecoderErrors
{
	private final int errorcode;

	public DecoderException(int errorcode, Throwable cause)
	{
		super("Decoder error " + Integer.toHexString(errorcode), cause);
		this.errorcode = errorcode;
	}

	public int getErrorCode()
	{
		return errorcode;
	}
}
