/*
 * Builds a month calendar popup in code. setDayStates draws the day grid from a map of day number
 * to recording state. The arrow buttons change the month held in year and month, then ask the
 * listener to load it. The listener answers with setDayStates, which redraws the grid. Tapping a
 * coloured day passes its date to the listener, and the close view passes the dismissal on.
 */
package com.zenvonia.p2pComm.tools.CustomPopupWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.tools.DateTimeTools;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Month calendar of cloud recordings, built in code: a header with previous/next month, a grid of
 * days coloured by their recording state and a close view. Month changes and day taps go to the
 * OnCalendarListener, which answers a month change with setDayStates.
 */
public class CalendarPopup extends PopupWindow {

	/**
	 * Callbacks into the owner. The popup changes nothing by itself on close or day tap.
	 */
	public interface OnCalendarListener {
		void onCalendarDismiss(View anchor);
		/** month is 1..12 */
		void requestCalendar(int year, int month);
		void setSelectedDate(Date date);
	}

	/** Written by the owner while the calendar is open. */
	public static boolean isCalendarShown = false;

	public View closeView;
	/** Full-width root; the owner sets its side padding per orientation. */
	public LinearLayout contentLayout;

	private final Context context;
	private final float density;
	private final TextView titleLabel;
	private final LinearLayout dayGrid;
	private OnCalendarListener listener = null;
	/**
	 * The month on show, with month 1..12. It is set from the clock when setDayStates runs on a
	 * closed popup, and moved by changeMonth after that.
	 */
	private int year, month;

	/**
	 * The meaning of the int (the owner passes 3) is not known; it is not used.
	 */
	public CalendarPopup(Context context, int unused) {
		super(context);
		this.context = context;
		// Read once for px(), which turns dp sizes into pixels for this screen.
		density = context.getResources().getDisplayMetrics().density;

		contentLayout = new LinearLayout(context);
		LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundColor(Color.WHITE);
		// The white card fills the root's width, so the owner's side padding shows as a
		// transparent margin.
		contentLayout.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout header = new LinearLayout(context);
		TextView prevButton = newCell("<");
		titleLabel = newCell("");
		TextView nextButton = newCell(">");
		header.addView(prevButton, cellParams());
		// Weight 5 against 1 for each arrow gives the title five sevenths of the header width.
		header.addView(titleLabel, new LinearLayout.LayoutParams(0, px(40), 5));
		header.addView(nextButton, cellParams());
		card.addView(header);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});

		// weekday names, Sunday first as in the grid
		LinearLayout weekRow = new LinearLayout(context);
		// getShortWeekdays leaves index 0 empty and uses Calendar.SUNDAY..SATURDAY (1..7) as
		// indices, hence the loop bounds.
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
			weekRow.addView(newCell(weekdays[i]), cellParams());
		card.addView(weekRow);

		dayGrid = new LinearLayout(context);
		dayGrid.setOrientation(LinearLayout.VERTICAL);
		card.addView(dayGrid);

		TextView closeLabel = newCell(context.getString(R.string.str_Cancel));
		closeView = closeLabel;
		card.addView(closeLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(48)));
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onCalendarDismiss(v);
			}
		});

		setContentView(contentLayout);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background lets only the card show; the padded parts of the root stay
		// see-through.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// A focusable popup takes key input, such as the back key, away from the window below.
		setFocusable(true);
	}

	public void setCalendarListener(OnCalendarListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills the grid with the month on show. A call while the popup is closed opens a new
	 * calendar, which starts at the current month, as the owner asks for it. A state below 0 means
	 * no recordings: the day is neither coloured nor tappable.
	 */
	public void setDayStates(Map<Integer, Integer> dayStates, int daysInMonth) {
		// A closed popup always opens at the current month, dropping any month browsed before.
		if (!isShowing()) {
			long now = System.currentTimeMillis();
			year = DateTimeTools.getYear(now);
			month = DateTimeTools.getMonth(now);
		}
		titleLabel.setText(String.format("%d-%02d", year, month));

		Calendar cal = Calendar.getInstance();
		// Calendar months run from 0, so month 3 is passed as 2.
		cal.set(year, month - 1, 1);
		// Gives the column of day 1: 0 for Sunday up to 6 for Saturday. A month starting on
		// Wednesday (DAY_OF_WEEK 4) gives 3.
		int firstColumn = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

		dayGrid.removeAllViews();
		LinearLayout row = null;
		// There are firstColumn blanks, then one cell per day. 3 + 31 = 34 cells start rows at
		// cells 0, 7, 14, 21 and 28, so the fifth row holds 6 cells.
		for (int cell = 0; cell < firstColumn + daysInMonth; cell++) {
			if (cell % 7 == 0) {
				row = new LinearLayout(context);
				dayGrid.addView(row);
			}
			// Leading blank cells get day 0 or below and an empty label.
			int day = cell - firstColumn + 1;
			TextView dayCell = newCell(day > 0 ? String.valueOf(day) : "");
			row.addView(dayCell, cellParams());
			// The map is keyed by day number. A missing entry leaves the day plain and not
			// tappable, the same as a state below 0.
			Integer state = dayStates.get(day);
			if (day > 0 && state != null && state >= 0) {
				// Each tappable cell keeps its own final Date, built at midnight of that day.
				final Date date = DateTimeTools.makeDateTime(year, month, day, 0, 0, 0);
				dayCell.setBackgroundColor(stateColor(state));
				dayCell.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.setSelectedDate(date);
					}
				});
			}
		}
		// pad the last week so its cells keep the grid's width
		while (row.getChildCount() < 7)
			row.addView(newCell(""), cellParams());
	}

	private void changeMonth(int delta) {
		month += delta;
		// Stepping back from January gives December of the year before. Stepping forward from
		// December gives January of the next year.
		if (month < 1) {
			month = 12;
			year--;
		} else if (month > 12) {
			month = 1;
			year++;
		}
		// The grid is not redrawn here. It stays as it was until the listener calls setDayStates,
		// which keeps the new year and month while the popup is showing.
		if (listener != null)
			listener.requestCalendar(year, month);
	}

	/**
	 * The state's high 16 bits are flags, as on the timeline: bit 0 red, bit 1 yellow,
	 * other recordings grey.
	 */
	private static int stateColor(int state) {
		// Only bits 16 and up matter. 0x00010005 gives red, 0x00020000 yellow and 0x00000003 grey.
		// With both flags set, red wins.
		int flags = state >> 16;
		if ((flags & 0x0001) > 0)
			return 0xFFFCC6C6;
		if ((flags & 0x0002) > 0)
			return 0xFFFFE8A0;
		return 0xFFE6E6E6;
	}

	private TextView newCell(String text) {
		TextView cell = new TextView(context);
		cell.setText(text);
		cell.setGravity(Gravity.CENTER);
		cell.setTextColor(Color.BLACK);
		return cell;
	}

	private LinearLayout.LayoutParams cellParams() {
		// Equal weights split each row into seven columns of the same width. The 1 px margins
		// leave thin gaps between cells.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(40), 1);
		params.setMargins(1, 1, 1, 1);
		return params;
	}

	private int px(int dp) {
		// Rounds to the nearest pixel, like TimeFormatter.dpToPx, but with this context's density.
		return (int) (dp * density + 0.5f);
	}
}
