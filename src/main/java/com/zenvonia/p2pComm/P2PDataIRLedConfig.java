/*
 * Holds IR LED mode, schedule and light thresholds plus lamp, plug and relay state. Capability
 * tests read LED_Support, state tests read LED_Status, and MakeLedShowColor turns a lamp value
 * into an opaque ARGB colour for display.
 */
package com.zenvonia.p2pComm;

/**
 * IR LED settings and the lamp/plug state; filled by readP2PDevIRLedConfigData, sent by setP2PDevIRLedConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataIRLedConfig {
	public int IRLED_Config;	// 0 off, 1 auto, 2 schedule
	public int IRLED_SCH_0;		// schedule masks
	public int IRLED_SCH_1;
	public int IRLED_SCH_2;
	public int IR_DetLow;		// light thresholds
	public int IR_DetHigh;
	public int IR_DetCurr;		// current light level
	public int IR_Disabled;
	public int IRLED_Opened;	// LED (or plug relay) output, 0 = off
	public int IRCUT_Opened;
	public int LED_EXTCNT;		// lamp value: colour, or (brightness<<8)|warmth
	/**
	 * Capability bits: 0x01 LED on/off, 0x02 PWM LED 0, 0x04 all-LED switch, 0x08 SMG switch,
	 * 0x10 RGBW lamp, 0x20 relay, 0x40 IR schedule; PWM LED kind 0x100 HC white, 0x200 HC RGB V0,
	 * 0x400 RGBW2.
	 */
	public int LED_Support;
	/**
	 * State: bits 0-7 PWM LED 0 level, 0x100 PWM LED 0 on, 0x200 all LEDs off, 0x400 SMG off,
	 * 0x800 relay on.
	 */
	public int LED_Status;

	public P2PDataIRLedConfig() {
		super();

		// Defaults to auto mode with no capabilities.
		IRLED_Config = 1;
		IRLED_SCH_0 = 0;
		IRLED_SCH_1 = 0;
		IRLED_SCH_2 = 0;
		IR_DetLow = 0;
		IR_DetHigh = 0;
		IR_DetCurr = 0;
		IR_Disabled = 0;
		IRLED_Opened = 0;
		IRCUT_Opened = 0;
		LED_EXTCNT = 0;
		LED_Support = 0;
		LED_Status = 0;
	}

	public boolean SupportLedCtl() {
		return (LED_Support & 0x01) != 0;
	}

	public boolean SupportLedPwm0() {
		return (LED_Support & 0x02) != 0;
	}

	public boolean SupportLedAllSwitch() {
		return (LED_Support & 0x04) != 0;
	}

	public boolean ISSupportSMGSw() {
		return (LED_Support & 0x08) != 0;
	}

	public boolean SupportLEDRGBW() {
		return (LED_Support & 0x10) != 0;
	}

	public boolean SupportRelay() {
		return (LED_Support & 0x20) != 0;
	}

	public boolean SupportIRSch() {
		return (LED_Support & 0x40) != 0;
	}

	public boolean isPwmLedHCWhite() {
		return (LED_Support & 0x100) != 0;
	}

	public boolean isPwmLedHCRGBV0() {
		return (LED_Support & 0x200) != 0;
	}

	public boolean isPwmLedRGBW2() {
		return (LED_Support & 0x400) != 0;
	}

	public byte getLedPwm0Value() {
		// The low byte is cast to byte, so levels 128 to 255 come back negative: 200 gives -56.
		return (byte) (LED_Status & 0xff);
	}

	public boolean isLedPwm0Opened() {
		return (LED_Status & 0x100) != 0;
	}

	public boolean LEDAllSwitchIsClosed() {
		return (LED_Status & 0x200) != 0;
	}

	public boolean ISSMGClosed() {
		return (LED_Status & 0x400) != 0;
	}

	public boolean isRelayON() {
		return (LED_Status & 0x800) != 0;
	}

	/**
	 * Opaque display colour of a lamp value. A value with no RGB part shows the white level of its
	 * top byte as grey: 0x7f000000 gives 0xff7f7f7f.
	 */
	public int MakeLedShowColor(int raw) {
		// The low 24 bits are the RGB part; raw 0x00123456 gives 0xff123456.
		int c = raw & 0x00ffffff;
		if (c == 0) {
			// The unsigned shift keeps a top byte of 0xff as 255 rather than -1.
			int w = raw >>> 24;
			c = (w << 16) | (w << 8) | w;
		}
		return c | 0xff000000;
	}
}
