/*
 * Holds one device schedule entry: its type, time of day, an action value and two packed integers
 * whose meaning depends on the entry. SchMask carries either selection bits, a one-time date or an
 * RGB LED colour. SchColorPatch carries either a timer colour or a clock item's act, delay and
 * repeat bytes, and the methods below pack and unpack these fields.
 */
package com.zenvonia.p2pComm;

public class P2PDataSchItem {
	public static final boolean P2PSCH_24HOURVIEW = false;	//12Hour
	
	public int SchVer;
	public int SchType;
	public int SchHour;
	public int SchMinute;
	public int SchSec;
	public int SchOper;
	public int SchMask;
	public int SchColorPatch;
	
	public static final int P2PDEVSCH_TIMER = 1;
	public static final int P2PDEVSCH_ONE = 2;
	public static final int P2PDEVSCH_DAY = 3;
	public static final int P2PDEVSCH_WEEK = 4;
	public static final int P2PDEVSCH_MONTH = 5;
	

	public P2PDataSchItem() {
		super();
		
		SchVer = 0;
		SchType = P2PDEVSCH_TIMER;
		SchHour = 0;
		SchMinute = 0;
		SchSec = 0;
	
		SchOper = 0;
		SchMask = 0;
		
		// With all bits set the field reads as -1, so HaveValidTimerColor stays false until a
		// positive value is stored or SchVer is positive.
		SchColorPatch = 0xffffffff;
	}
	
	public boolean isTimerSchItem(){
		return SchType == P2PDEVSCH_TIMER;
	}
	
	/**
	 * An out-of-range type (0 or below, or above 5) is rewritten to P2PDEVSCH_ONE in the field
	 * itself before it is returned.
	 */
	public int GetSchType(){
		if (SchType<= 0 || SchType>P2PDEVSCH_MONTH){
			SchType = P2PDEVSCH_ONE;
		}
		
		return SchType;
	}
	
	public String MakeSchTimeStringShow(){
		return String.format("%02d:%02d:%02d", SchHour, SchMinute, SchSec);
	}
	
	public boolean isSchmaskSelected(int sel){
		return (SchMask & (1<<sel)) > 0;
	}
	
	public boolean isSchMaskDateOK(){
		return GetSchMaskDateYear() > 2000 && GetSchMaskDateYear() < 2100 && GetSchMaskDateMonth() > 0 && GetSchMaskDateMonth()< 13 && GetSchMaskDateDay()> 0 && GetSchMaskDateDay() < 32; 
	}
	
	public String MakeSchOnetimeDateShow(){
		String str;
		if (isSchMaskDateOK()) {
			int y = GetSchMaskDateYear();
			int m = GetSchMaskDateMonth();
			int d = GetSchMaskDateDay();
			str = String.format("%04d-%02d-%02d", y,m,d);
		}
		else {
			str = "0000-00-00";
		}
		
		return str;
	}
	
	public int GetSchMaskDateYear(){
		return ((SchMask>>16) & 0x000000ff) + 2000;
	}
	
	public int GetSchMaskDateMonth(){
		return (SchMask>>8) & 0x000000ff;
	}
	
	public int GetSchMaskDateDay(){
		return SchMask & 0x000000ff;
	}
	
	/**
	 * Packs the year minus 2000 into bits 16-23, the month into bits 8-15 and the day into bits
	 * 0-7; years before 2000 store 0. Example: 2024-05-09 gives 0x180509.
	 */
	public void SetSchMaskDateValue(int year, int month, int day){
		int y = year - 2000;
		if (y < 0) {
			y = 0;
		}
		
		SchMask = (y << 16)
					| (month<<8)
					| day;
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds; for example, 3725 gives 01:02:05.
	 */
	public String MakeShowTimerString(int sec){
		int h = sec/3600;
		sec %= 3600;
		int m = sec/60;
		sec %= 60;
		return String.format("%02d:%02d:%02d", h,m,sec);
	}
	
	/**
	 * The colour's 24 bits go into SchMask bits 7-30, keeping bit 31 and the low 7 bits. When
	 * isTimer is non-zero or a valid timer colour already exists, the colour goes to SchColorPatch
	 * instead.
	 */
	public void SetRGBLedColor(int cor, int isTimer){
		if (isTimer == 0 && !HaveValidTimerColor()) {//set RGB Led Color
			SchMask &= 0x80000000|0x0000007f;
			SchMask |= (cor & 0x00ffffff)<<7;
		}
		else {//set Timer Color
			SchColorPatch = cor;
		}
	}
	
	/**
	 * Both branches force the top byte to 0xff, so the result is an opaque ARGB value.
	 */
	public int GetRGBLedColor(){
		int cor;
		if (SchType == P2PDEVSCH_TIMER || HaveValidTimerColor()) {//here is Timer
			cor = SchColorPatch | 0xff000000;   //by timer format
		 }
		else {	//RGB Led color
			cor = (SchMask>>7) | 0xff000000;
		}
		
		return cor;
	}
	
	public boolean HaveValidTimerColor(){
		return SchColorPatch > 0 || SchVer > 0;
	}
	
	public int GetClockItemTimeAct(){
		return SchColorPatch & 0xff;
	}
	
	public int GetClockItemTimeDelay(){
		return (SchColorPatch>>8) & 0xff;
	}
	
	public int GetClockItemRepeat(){
		return (SchColorPatch>>16) & 0xff;
	}
	
	/**
	 * Packs act, delay and repeat into the low three bytes of SchColorPatch, capping any value
	 * above 255 at 255; this overwrites any timer colour stored there.
	 */
	public void SetClockItemTimeValue(int act,int delay,int repeat){
		if (delay >= 255) {
			delay = 255;
		}
		
		if (act > 255) {
			act = 255;
		}
		
		if (repeat > 255) {
			repeat = 255;
		}
		
		SchColorPatch = act | (delay<<8) | (repeat<<16);
	}
}
