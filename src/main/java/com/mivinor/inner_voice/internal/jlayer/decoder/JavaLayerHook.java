package com.mivinor.inner_voice.internal.jlayer.decoder;

import java.io.InputStream;

/**
 * minecraft-inner_voice internal JLayer compatibility type.
 */
public interface JavaLayerHook
{
	/**
	 * Supplies the stream for the named resource; the interface sets no rule for a missing one.
	 */
	InputStream getResourceAsStream(final String resource);
}
