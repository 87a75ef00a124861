package com.zenvonia.p2pComm.tools;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * <p>A subclass of {@link android.app.TimePickerDialog} that allows selecting time in
 * fifteen minute intervals. The dialog always uses 24-hour mode.</p>
 */
public final class QuarterHourTimePickerDialog extends TimePickerDialog {

	// set while the minute is being snapped, so the resulting callback is ignored
	private boolean adjusting = false;

	private QuarterHourTimePickerDialog(Context context, int theme,
			OnTimeSetListener listener, int hour, int minute, boolean is24HourMode) {
		super(context, theme, listener, hour, minute, is24HourMode);
	}

	public QuarterHourTimePickerDialog(Context context,
			OnTimeSetListener listener, int hour, int minute, boolean is24HourMode) {
		// The is24HourMode argument is not passed on; the dialog is always built in 24-hour mode.
		this(context, 0, listener, hour, minute, true);
	}

	@Override
	public final void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (!adjusting && (minute % 15) != 0) {
			// Round down to the quarter: 14 becomes 0 and 59 becomes 45. 16 is one step above 15,
			// so it becomes 30.
			int rounded = minute - minute % 15;
			// one step up from a quarter jumps to the next quarter
			if (minute == rounded + 1)
			    rounded += 15;
			// Stepping up from 45 gives 60, which becomes minute 0 of the same hour.
			if (rounded == 60)
				rounded = 0;
			adjusting = true;
			view.setCurrentMinute(rounded);
			adjusting = false;
		}
	}
}
