/*
 * Holds SMTP server, login, TLS mode and recipients for device alert mail; GetRecevier splits the
 * joined recipient list.
 */
package com.zenvonia.p2pComm;

/**
 * E-mail alert settings; filled by readP2PDevEMailConfigData, sent by setP2PDevEMailConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataEMailCfg {
	public String Sender;
	public String Recv;		// recipients joined with ';'
	public String Smtp;
	public int Port;
	public String User;
	public String Pwd;
	public String TLS;		// "", "UseSTARTTLS" or "UseTLS"
	public int Tag;			// 1 = alerts on

	public P2PDataEMailCfg() {
		super();

		Sender = "";
		Recv = "";
		Smtp = "";
		Port = 25;
		User = "";
		Pwd = "";
		TLS = "";
		Tag = 0;
	}

	/**
	 * Recipients split on ';': "a@x;b@y" gives {"a@x", "b@y"}.
	 */
	public String[] GetRecevier() {
		// String.split drops trailing empty parts, so "a@x;" gives {"a@x"}.
		return Recv.split(";");
	}
}
