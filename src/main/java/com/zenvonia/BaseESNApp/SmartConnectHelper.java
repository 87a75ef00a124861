/*
 * Prepares and drives smart Wi-Fi provisioning through nvcP2PComm. updateFromScanResults records
 * the target SSID, checks its characters and picks a security code from the first matching scan
 * result with a known type; startSmartConnect then sends that SSID, the password and the code.
 * Call updateFromScanResults first, because starting reads the ssid and securityType it leaves
 * behind.
 */
package com.zenvonia.BaseESNApp;

import android.net.wifi.ScanResult;
import android.util.Log;

import com.zenvonia.p2pComm.nvcP2PComm;

import java.util.List;

/**
 * Helper for starting and stopping the smart Wi-Fi connection setup.
 */
public final class SmartConnectHelper {
	private String ssid = "";
	public String password = "";
	public String pendingKey = "";
	/**
	 * Sent as the last start argument; it stays 8 until a scan result matches, and keeps its
	 * previous code when none does.
	 */
	private byte securityType = 8;
	
	int retryCount = 0;
	boolean started = false;
	boolean active = false;
	/**
	 * Only ever set to true here; nothing in this class clears it.
	 */
	boolean ssidValid = false;
	
	public void updateFromScanResults(String targetSSID, List<ScanResult> scanResults) {
		ssid = targetSSID;      
		final int NUM_SCANRESULTS = scanResults.size();
		for(int i=0; i<NUM_SCANRESULTS; i++) {
			ScanResult scanResult = scanResults.get(i);
			if(scanResult.SSID.equals(ssid)) {
				if( isSsidValid(scanResult.SSID))
				{
					ssidValid = true;
				}

				// Detect SSID security type
				final boolean PSK = scanResult.capabilities.contains("WPA-PSK");
				final boolean PSK2 = scanResult.capabilities.contains("WPA2-PSK");
				final boolean EAP = scanResult.capabilities.contains("WPA-EAP");
				final boolean EAP2 = scanResult.capabilities.contains("WPA2-EAP");
				// WEP is checked first; after that, both WPA and WPA2 flags together win over
				// either alone, e.g. capabilities "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" give 9.
				if(scanResult.capabilities.contains("WEP")) {
					securityType = 0;
				}
				else if (PSK && PSK2) {
					securityType = 9;
				}
				else if (PSK2) {
					securityType = 7;
				}
				else if (PSK) {
					securityType = 4;
				}
				else if (EAP && EAP2) {
					securityType = 8;
				}
				else if (EAP2) {
					securityType = 6;
				}
				else if (EAP) {
					securityType = 3;
				}
				else {
					securityType = 0;
					// no known security type: keep looking at further results
					continue;
				}
				return;
			}
		}
	}
	
	private static boolean isSsidValid(String ssid) {       
		if( ssid.equals("")) { //No Name
			return true;
		}

		for(int i=0; i<ssid.length(); i++) {
			try {
				final char c = ssid.charAt(i);
				// Control characters and anything past 0x7F fail; e.g. "Cafe\x9A" fails at its
				// backslash because '9' is above '7'.
				if(c<' ' || c>0x7F) return false; //Non-ASCII char

				// Escaped byte "\xN..." whose first hex digit is above 7
				if((c == '\\')
						&& (i+2 < ssid.length())
						&& (ssid.charAt(i+1) == 'x')
						&& (ssid.charAt(i+2) > '7'))
				{
					return false;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Init runs before start on every call; password keeps targetSsidKey, while pendingKey is only
	 * stored.
	 */
	public void startSmartConnect(String targetSsidKey, String pendingKey) {
		this.pendingKey = pendingKey;
		
        nvcP2PComm.ELAINInitSmartConnection(null, 0, 1);

        nvcP2PComm.ELAINStartSmartConnection(ssid,targetSsidKey,"", this.securityType);
		
		active = true;
		started = true;
		password = targetSsidKey;
		
		Log.d("SCHITM", "ELain StartSmartCnnt");
	}

	/**
	 * Clears both flags but keeps retryCount and the stored SSID, password and security code.
	 */
	public void stopSmartConnect() {
		nvcP2PComm.ELAINStopSmartConnection();
		active = false;
		started = false;
		Log.d("SCHITM", "ELain StopSmartCnnt");
	}	
}
