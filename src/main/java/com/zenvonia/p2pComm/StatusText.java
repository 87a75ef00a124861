/*
 * Turns numeric status, alarm and connection-mode codes into display text; status and alarm text
 * is read from the app's string resources through the shared static context, which must be set
 * first, and empty text is returned while it is null.
 */
package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.myp2pcam.R;

/**状态文本辅助类**/
public final class StatusText
{
	/**
	 * Read by both resource-based methods on every call.
	 */
	public static Context context = null;		//使用该类时需要先设置
	
	public static String getStatusText(int nStatus)
	{
		switch( nStatus )
		{
		case 0:
			return (context==null)?"":context.getResources().getString(R.string.str_Unconfig);
		case 1:
			return (context==null)?"":context.getResources().getString(R.string.str_Logging);
		case 2:
			return (context==null)?"":context.getResources().getString(R.string.str_RequSev);
		case 3:
			return (context==null)?"":context.getResources().getString(R.string.str_Cnnting);
		case 4:
			return (context==null)?"":context.getResources().getString(R.string.str_Online);
		}
		// Any code outside 0 to 4 lands here, so 7 gives the unknown-status text.
		return (context==null)?"":context.getResources().getString(R.string.str_Unknow);
	}
	
	public static String getAlarmText(int nAlmID)
	{
		if( nAlmID == 0 )
		{
			// Zero means no alarm, so the text is empty even when a context is set.
			return "";
		}else if( nAlmID == 1 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_UIDInvalid);
		}else if( nAlmID == 2 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_PwdError);
		}else if( nAlmID == 3 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_SevError);
		}else if( nAlmID == 4 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_DevOffline);
		}else if( nAlmID == 5 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_CnntFull);
		}else if( nAlmID == 6 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_TalkBusy);
		}else if( nAlmID == 7 )
		{
			return (context==null)?"":context.getResources().getString(R.string.stralm_TalkError);
		}else
		{
			// The number is kept: 9 gives "Error 9" without a context, otherwise the unknown-error
			// text followed by 9.
			return (context==null)?("Error "+nAlmID):(context.getResources().getString(R.string.stralm_UnknowErr)+nAlmID);
		}
	}
	
	public static String getConnModeName(int nMode)
	{
		switch( nMode )
		{
		case 0:
			return "OffLine";
		case 1:
			return "Relay";
		case 2:
			return "P2P";
		case 3:
			return "Lan";
		default:
			// These names are fixed literals, so they work without a context; 5 gives "Unknow 5".
			return "Unknow " + nMode;
		}
	}
}
