/*
 * Carries one device's alarm settings and packs or unpacks their bit fields: capability tests on
 * AlarmSupport, IO input mode and output in AlarmIOSet, the OSD, 433M and gas flags in AlarmFlag,
 * and level plus warning tone in VoiceAlmLevel. Each setter rebuilds its field, so one part
 * changes without losing the others. The seven schedule days each take three words.
 */
package com.zenvonia.p2pComm;

/**
 * Alarm settings of a device; filled by readP2PDevAlarmConfigData, sent by setP2PDevAlarmConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataAlarmConfig {
	public int MoveDetLevel;	// 0 off, 1..7 (1 most sensitive)
	public int AlarmInterval;	// seconds
	public int AlarmSCH;		// 1 = alarm only in the SchData window
	public int AlarmSupport;	// capability bits: 0x01 IO, 0x02 voice, 0x04 PIR, 0x08 PIR 3 levels, 0x10 433M, 0x20 gas, 0x40 temperature
	public int AlarmIOSet;		// bits 0-3 input mode (0 off, 1 normally open, 2 normally closed), 0x10 alarm output
	public int AlarmFlag;		// 0x01 OSD, 0x02 433M alarm, 0x04 gas alarm
	public int PIRAlmLevel;		// 0/120, or 0..3 with isPIRAlmSupportLev3()
	public int VoiceAlmLevel;	// bits 0-6 level index, 0x80 warning tone
	public int EmailAlarm;
	public int FTPAlarm;
	public int AlarmPTZCall;	// preset 1..6 to go to on alarm, 0 none
	public int TampRngLow;		// temperature limits, degrees C x10; both 0 = off
	public int TampRngHi;
	// one bit per quarter hour: day 0..6, words 0..2
	public int SchData0_0, SchData0_1, SchData0_2;
	public int SchData1_0, SchData1_1, SchData1_2;
	public int SchData2_0, SchData2_1, SchData2_2;
	public int SchData3_0, SchData3_1, SchData3_2;
	public int SchData4_0, SchData4_1, SchData4_2;
	public int SchData5_0, SchData5_1, SchData5_2;
	public int SchData6_0, SchData6_1, SchData6_2;

	public P2PDataAlarmConfig() {
		super();

		MoveDetLevel = 0;
		// Defaults to a 30 second interval, with everything else off.
		AlarmInterval = 30;
		AlarmSCH = 0;
		AlarmSupport = 0;
		AlarmIOSet = 0;
		AlarmFlag = 0;
		PIRAlmLevel = 0;
		VoiceAlmLevel = 0;
		EmailAlarm = 0;
		FTPAlarm = 0;
		AlarmPTZCall = 0;
		TampRngLow = 0;
		TampRngHi = 0;
	}

	public boolean isSupportIO() {
		return (AlarmSupport & 0x01) != 0;
	}

	public boolean isSupportVOICE() {
		return (AlarmSupport & 0x02) != 0;
	}

	public boolean isSupportPIR() {
		return (AlarmSupport & 0x04) != 0;
	}

	public boolean isPIRAlmSupportLev3() {
		return (AlarmSupport & 0x08) != 0;
	}

	public boolean isSupport433M() {
		return (AlarmSupport & 0x10) != 0;
	}

	public boolean isSupportGas() {
		return (AlarmSupport & 0x20) != 0;
	}

	public boolean isSupportTempAlm() {
		return (AlarmSupport & 0x40) != 0;
	}

	public int GetAlarmIOInputSet() {
		// Only the low four bits are read; 3 to 15 read as off, so 0x12 gives 2 and 0x13 gives 0.
		int n = AlarmIOSet & 0x0f;
		return n > 2 ? 0 : n;
	}

	public boolean isAlarmOutChecked() {
		return (AlarmIOSet & 0x10) != 0;
	}

	public void setAlarmIOSet(int input, boolean outOn) {
		// Replaces the whole field: input 2 with output on gives 0x12. Inputs above 2 are stored
		// but read back as 0.
		AlarmIOSet = (input & 0x0f) | (outOn ? 0x10 : 0);
	}

	public int GetVoiceAlarmDetLevel() {
		return VoiceAlmLevel & 0x7f;
	}

	public boolean isWarnToneChecked() {
		return (VoiceAlmLevel & 0x80) != 0;
	}

	public void SetVoicelevelValue(boolean warnTone, int level) {
		// Tone on with level 5 gives 0x85; the level is masked to seven bits, so 130 is stored as
		// 2.
		VoiceAlmLevel = (level & 0x7f) | (warnTone ? 0x80 : 0);
	}

	/**
	 * Preset index for the spinner; values outside 0..6 show as none.
	 */
	public int GetAlarmPTZPresetCall() {
		return (AlarmPTZCall < 0 || AlarmPTZCall > 6) ? 0 : AlarmPTZCall;
	}

	/**
	 * Whether the alarm text is shown on the video (OSD); the name is the callers'.
	 */
	public boolean isSupportOSD() {
		return (AlarmFlag & 0x01) != 0;
	}

	public void setOSDISChecked(boolean on) {
		// Only bit 0x01 changes; the 433M and gas bits keep their values.
		AlarmFlag = on ? (AlarmFlag | 0x01) : (AlarmFlag & ~0x01);
	}

	public boolean is433MAlmOpened() {
		return (AlarmFlag & 0x02) != 0;
	}

	public void Set433MAlmOpened(boolean on) {
		AlarmFlag = on ? (AlarmFlag | 0x02) : (AlarmFlag & ~0x02);
	}

	public boolean isGasAlmOpened() {
		return (AlarmFlag & 0x04) != 0;
	}

	public void SetGasAlmOpened(boolean on) {
		AlarmFlag = on ? (AlarmFlag | 0x04) : (AlarmFlag & ~0x04);
	}

	public boolean isPIRAlarmEnabled() {
		// Any positive level counts as enabled, whether 120 or 1..3.
		return PIRAlmLevel > 0;
	}

	public void SetPIRAlarmEnabled(boolean on) {
		// Turning on always writes 120, also on devices with three levels.
		PIRAlmLevel = on ? 120 : 0;
	}
}
