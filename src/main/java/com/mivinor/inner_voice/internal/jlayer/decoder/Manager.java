package com.mivinor.inner_voice.internal.jlayer.decoder;

/**
 * Manager class provides a mechanism for adding run-time options to the JLayer
 * decoder.
 */
public class Manager
{
	/**
	 * Adds a control to this Manager.
	 */
	public void addControl(final Control control)
	{
	}

	/** Removes all controls from the Manager. */
	public void removeAll()
	{
	}

	/** Removes a control from the Manager. */
	public void removeControl(final Control control)
	{
	}
}
