package com.mivinor.inner_voice.internal.jlayer.decoder;

/**
 * minecraft-inner_voice internal JLayer compatibility type.
 */
public interface Control
{
}
