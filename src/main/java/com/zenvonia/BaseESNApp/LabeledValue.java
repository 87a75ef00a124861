package com.zenvonia.BaseESNApp;

import java.io.Serializable;

/** Bundles an integer ID with a display label and a paired integer value. */
public final class LabeledValue implements Serializable
{
	/** Stores the ID, value, and display label; the trailing argument is ignored. */
	public LabeledValue(int id, int value, String label, Object labelresid)
	{
		this.id = id;
		this.value = value;
		this.label = label;
	}

	/**
	 * The field defaults are always overwritten by the only constructor.
	 */
	public int id = 0;
	public String label = "";
	public int value = 0;
}
