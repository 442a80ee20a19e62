/*
 * Declares a byte source for the decoder: its length, position, seeking, blocking and seekability
 * queries, and bulk reads, with a constant for an unknown length.
 */
package com.mivinor.inner_voice.internal.jlayer.decoder;

import java.io.IOException;

/**
 * Audio source stream interface.
 */
public interface Source
{
	long LENGTH_UNKNOWN = -1L;

	long length();

	long tell();

	long seek(final long position);

	boolean willReadBlock();

	boolean isSeekable();

	int read(final byte[] b, final int offset, final int length) throws IOException;
}
