package com.zenvonia.BaseESNApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.myp2pcam.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataSchItem;

import java.util.List;

/**
 * Adapts one of a device's schedule lists, chosen by mode, so it can be displayed in a
 * {@link android.widget.ListView ListView}; entries are described as plug, LED or clock-ring
 * actions depending on the mode.
 */
public final class SchItemAdapter extends BaseAdapter
{
	private Context			context	= null;
	private CamDevice		device	= null;

	private int[]  icons;
	private String[]  weekdayNames;

	private int	schMode;

	/**
	 * Holds the device whose schedules are shown, resolving the schedule-type icons and weekday
	 * names from the app resources, and the mode selecting which schedule list is displayed.
	 */
	public SchItemAdapter(Context c, CamDevice d, int m)
	{
		context = c;
		device = d;
		schMode = m;

		icons = new int[5];
		icons[0] = R.drawable.sch_timer;
		icons[1] = R.drawable.sch_one;
		icons[2] = R.drawable.sch_day;
		icons[3] = R.drawable.sch_week;
		icons[4] = R.drawable.sch_month;

		weekdayNames = new String[7];
		weekdayNames[0] = context.getString(R.string.str_SchSunday);
		weekdayNames[1] = context.getString(R.string.str_SchMonday);
		weekdayNames[2] = context.getString(R.string.str_SchTuesday);
		weekdayNames[3] = context.getString(R.string.str_SchWednesday);
		weekdayNames[4] = context.getString(R.string.str_SchThursday);
		weekdayNames[5] = context.getString(R.string.str_SchFriday);
		weekdayNames[6] = context.getString(R.string.str_SchSaturday);
	}

	private List getSchedules()
	{
		return device.getSchItemList(schMode);
	}

	/** Returns how many schedules are in the current list (zero when no device is bound). */
	@Override
	public final int getCount()
	{
		return (device == null) ? 0 : getSchedules().size();
	}

	/** Returns the schedule entry shown at the given row position, or null when the index is invalid. */
	@Override
	public final Object getItem(int i)
	{
		Object o = null;
		if (device != null)
		{
			List items = getSchedules();
			if (i >= 0 && i < items.size())
				o = items.get(i);
		}
		return o;
	}

	/** Returns the row position itself since the schedule entries carry no separate identifier. */
	@Override
	public final long getItemId(int i)
	{
		return i;
	}

	/** Reports whether the schedule details should show LED labels instead of plug labels, based on the mode and the device. */
	private boolean usesLedLabels()
	{
		// Mode 2 always uses LED labels and mode 1 always uses plug labels. Any other mode follows
		// whether the device is an LED device.
		return schMode == 2 || (schMode != 1 && device.isLedDevice());
	}

	private String describeState(P2PDataSchItem item)
	{
		// Mode 3 is the clock-ring list. It shows ring time, delay and repeat, and adds a disabled
		// tag when SchOper is 0.
		if (schMode == 3)
		{
			String disabled = "";
			if (item.SchOper == 0)
			{
				disabled = String.format("[%s]", context.getString(R.string.str_Disabled));
			}
			return String.format("%s:%d/%d, %s:%d %s", context.getString(R.string.str_ClockRingTime), item.GetClockItemTimeAct(), item.GetClockItemTimeDelay(), context.getString(R.string.str_ClockRingRepeast), item.GetClockItemRepeat(), disabled);
		}
		return usesLedLabels() ? ((item.SchOper == 0) ? context.getString(R.string.str_LEDOFF) : context.getString(R.string.str_LEDOn)) : ((item.SchOper == 0) ? context.getString(R.string.str_PlugOFF) : context.getString(R.string.str_PlugOn));
	}

	/** Draws a row for one schedule showing its type icon, time, a type-specific description, and the color-coded LED bar. */
	@Override
	public final View getView(int i, View cv, ViewGroup parent)
	{
		View v = LayoutInflater.from(context).inflate(R.layout.lstitem_schitem, null);
		ImageView logo = (ImageView) v.findViewById(R.id.imgLogo);
		TextView name = (TextView) v.findViewById(R.id.lbItemName);
		TextView desc = (TextView) v.findViewById(R.id.lbItemDet);
		TextView clr = (TextView) v.findViewById(R.id.lbRGBClr);
		// The colour bar appears only for LED labels, and is hidden on ES90PIR devices.
		if (usesLedLabels())
		{
			if (!device.devIPInfo.isDeviceES90PIR())
				clr.setVisibility(View.VISIBLE);
			else
				clr.setVisibility(View.GONE);
		}
		else
		{
			clr.setVisibility(View.GONE);
		}
		P2PDataSchItem item = (P2PDataSchItem) getItem(i);
		if (item != null)
		{
			// Schedule types run from 1 to 5 and map onto icons index 0 to 4. Any other type falls
			// outside the array.
			logo.setImageDrawable(context.getResources().getDrawable(icons[item.GetSchType() - 1]));

			String ts = "";
			switch (item.SchType)
			{
				case P2PDataSchItem.P2PDEVSCH_TIMER:
				{
					// For a timer the mask holds seconds, e.g. 3725 is shown as 01:02:05.
					int itd = item.SchMask;
					int itdh = itd / 3600;
					itd = itd % 3600;
					int itdm = itd / 60;
					int itds = itd % 60;
					ts = String.format("%s / %s", String.format("%02d:%02d:%02d", itdh, itdm, itds), item.MakeSchTimeStringShow());
				}
				break;
				case P2PDataSchItem.P2PDEVSCH_ONE:
					ts = String.format("%s %s", item.MakeSchOnetimeDateShow(), item.MakeSchTimeStringShow());
					break;
				case P2PDataSchItem.P2PDEVSCH_DAY:
				case P2PDataSchItem.P2PDEVSCH_WEEK:
				case P2PDataSchItem.P2PDEVSCH_MONTH:
					ts = item.MakeSchTimeStringShow();
					break;
			}
			name.setText(ts);

			String strdt = "";
			switch (item.SchType)
			{
				case P2PDataSchItem.P2PDEVSCH_TIMER:
					strdt = String.format("%s [%s]", context.getString(R.string.str_SchTimer), describeState(item));
					break;
				case P2PDataSchItem.P2PDEVSCH_ONE:
					strdt = String.format("%s [%s]", context.getString(R.string.str_SchOneTimes), describeState(item));
					break;
				case P2PDataSchItem.P2PDEVSCH_DAY:
					strdt = String.format("%s [%s]", context.getString(R.string.str_SchDay), describeState(item));
					break;
				case P2PDataSchItem.P2PDEVSCH_WEEK:
				{
					StringBuilder sb = new StringBuilder(1024);
					sb.append(context.getString(R.string.str_SchWeek));
					sb.append(":");
					for (int ii = 0; ii < 7; ii++)
					{
						// Bit 0 is Sunday through bit 6 Saturday, so mask 0x22 lists Monday and
						// Friday.
						if ((item.SchMask & (1 << ii)) > 0)
						{
							sb.append(" ");
							sb.append(weekdayNames[ii]);
						}
					}
					sb.append(" [").append(describeState(item)).append("]");
					strdt = sb.toString();
				}
				break;
				case P2PDataSchItem.P2PDEVSCH_MONTH:
				{
					StringBuilder sb = new StringBuilder(1024);
					sb.append(context.getString(R.string.str_SchMonth));
					sb.append(":");
					// Bit n means day n+1, so mask 0x5 lists days 1 and 3. The loop stops at bit
					// 30, keeping the shifted value positive for the > 0 test.
					for (int ii = 0; ii < 31; ii++)
					{
						if ((item.SchMask & (1 << ii)) > 0)
						{
							sb.append(" ");
							sb.append(String.format("%2d", ii + 1));
						}
					}
					sb.append(" [").append(describeState(item)).append("]");
					strdt = sb.toString();
				}
				break;
				default:
					break;
			}
			desc.setText(strdt);

			int clridx = 0;
			int clr2idx = 0;
			// An off action (SchOper 0) uses the plain text colour, and any other value uses the
			// active colour.
			if (item.SchOper == 0)
			{
				clridx = R.color.clr_tabtxt;
				clr2idx = R.color.clr_tabtxt;
			}
			else
			{
				clridx = R.color.clr_tabtxt_a;
				clr2idx = R.color.clr_tabtxt_a;
			}
			name.setTextColor(context.getResources().getColor(clridx));
			desc.setTextColor(context.getResources().getColor(clr2idx));
			clr.setBackgroundColor(item.GetRGBLedColor());
		}
		else
		{
			logo.setImageDrawable(null);
			name.setText("");
			desc.setText("");
			// Empty rows get an opaque white bar.
			clr.setBackgroundColor(0xffffffff);
		}
		return v;
	}
}
