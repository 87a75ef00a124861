/*
 * Holds the server, login, folder and switch for FTP uploads; the port defaults to 21.
 */
package com.zenvonia.p2pComm;

/**
 * FTP upload settings; filled by readP2PDevFTPConfigData, sent by setP2PDevFTPConfig.
 * No static fields: ObjectFieldUtils copies it field by field.
 */
public class P2PDataFtpCfg {
	public String FTPServer;
	public int Port;
	public String User;
	public String Pwd;
	public String Dir;
	public int Tag;			// 1 = upload on

	public P2PDataFtpCfg() {
		super();

		FTPServer = "";
		Port = 21;
		User = "";
		Pwd = "";
		Dir = "";
		Tag = 0;
	}
}
