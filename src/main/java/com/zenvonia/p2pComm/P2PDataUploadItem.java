/*
 * Describes one uploaded file and, for voice memos, unpacks a schedule from FileTime: the week
 * value sits in the top byte, the hour in bits 8-15 and the minute in the low byte.
 */
package com.zenvonia.p2pComm;

public class P2PDataUploadItem {
	  public final static int MAX_FILE_NAME = 24;
	  public String FileName;
	  public int FileSize;
	  public int FileTime;
	  public int FileType;
	  public int	Tag;
	  
	  public static final int  IPCP_UPFILE_TAG_TRANSING = 0x01;
	  
	  public P2PDataUploadItem(){
		  super();
		  FileName = "";
		  FileSize =0;
		  FileTime = 0;
		  FileType = 0;
		  Tag = 0;
	  }
	  
	  public boolean isUploading(){
		  return (Tag & IPCP_UPFILE_TAG_TRANSING) > 0;
	  }
	  
	  public String GetVocMemoTimelong(){
		  // FileSize divided by 16000 and truncated; for example, 48000 reads as "3 Sec".
		  return String.format("%d Sec", FileSize/16000);
	  }
	  
	  public int GetVocMemoSchWeek(){
		  // The unsigned shift keeps the result between 0 and 255 even when bit 31 is set.
		  return FileTime >>> 24;
	  }
	  
	  public int GetVocMemoSchHour(){
		  return (FileTime>>8) & 0x000000ff;
	  }
	  
	  public int GetVocMemoSchMin(){
		  return FileTime & 0x000000ff;
	  }
	  
	  public void SetVocMemoSchWeek(int week){
		  FileTime &= 0x00ffffff;
		  FileTime |= (week<<24);
	  }
	  
	  public void SetVocMemoSchHour(int hour){
		  FileTime &= (~0x0000ff00);
		  FileTime |= ((hour & 0x000000ff)<<8);
	  }
	  
	  public void SetVocMemoSchMin(int min){
		  FileTime &= (~0x000000ff);
		  FileTime |= (min & 0x000000ff);
	  }
}
