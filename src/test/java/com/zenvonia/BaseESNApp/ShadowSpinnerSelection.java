/*
 * Intercepts AbsSpinner.setSelection(int). A position equal to the real view's current one returns
 * at once. Any other position first runs the framework's own method through the reflector, then
 * the stock shadow's setSelection, which notifies the listener.
 */
package com.zenvonia.BaseESNApp;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host support: Robolectric's AbsSpinner reports every setSelection to the listener at once, even
 * for the position already selected; Android does not. The snapshot tab's two galleries follow
 * each other's selection, which then never ends, and a screen that shows its values again would
 * answer as if the user had picked them. An unchanged selection is ignored.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner
{
	@RealObject AbsSpinner real;

	@Implementation
	@Override
	protected void setSelection(int position)
	{
		// Compares with the real view's position, so repeated calls with the same value never
		// reach a listener.
		if (position == real.getSelectedItemPosition())
			return;
		reflector(AbsSpinnerReflector.class, real).setSelection(position);	// the real selection, as the stock shadow keeps it
		super.setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface AbsSpinnerReflector
	{
		@Direct
		void setSelection(int position);
	}
}
