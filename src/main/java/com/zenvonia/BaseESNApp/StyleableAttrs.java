/*
 * Exposes the generated R.styleable.ColorPickView array through a public constant for other
 * packages.
 */
package com.zenvonia.BaseESNApp;

import com.zenvonia.myp2pcam.R;

/** Styleable attribute arrays of the custom views: ColorPickView = paletteRadius, pointerRadius, pointerTint. */
public final class StyleableAttrs {
	public static final int[] COLOR_PICK_VIEW = R.styleable.ColorPickView;
}
