/*
 * Deletes the entries in one directory whose last-modified time is more than seven days before a
 * given time. An old plain file is deleted directly, and an old subdirectory is emptied
 * depth-first and then removed.
 */
package com.zenvonia.p2pComm.tools;

import java.io.File;

public final class FileCleaner
{
	public static void deleteOldFiles(String dir, long checkTime)
	{
		deleteOldFilesIn(new File(dir), checkTime);
	}
	
	private static void deleteOldFilesIn(File dir, long checkTime)
	{
		if(! dir.exists() || ! dir.isDirectory() )
		{
			return;
		}
		
		File[] files = dir.listFiles();
		if(files == null) return;
		
		for(File f : files)
		{
			// 7 × 86,400,000 = 604,800,000 ms, which still fits in an int. A subdirectory is
			// judged by its own timestamp, not by the ages of its contents.
			if(f.lastModified() < checkTime - (7 * ONE_DAY_MS))
			{
				if(f.isFile())
					f.delete();
				else
					deleteDirectory(f.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Returns false if the path is not an existing directory or a nested directory removal fails,
	 * stopping at that point; otherwise it returns the result of deleting the emptied directory.
	 */
	private static boolean deleteDirectory(String sPath)
	{
		boolean flag = true; 
		if(! sPath.endsWith(File.separator)) {  
			sPath += File.separator;  
		}  
		File dirFile = new File(sPath);  
		// 如果dir对应的文件不存在，或者不是一个目录，则退出  
		if(!dirFile.exists() || !dirFile.isDirectory()) {  
			return false;  
		} 

		File[] files = dirFile.listFiles();
		// 删除子文件
		for (int i = 0; i < files.length; i++) {  
			if (files[i].isFile()) { 
				String s = files[i].getAbsolutePath();
				File d = new File(s);  
				if (d.isFile() && d.exists()) { 
					d.delete();  
					flag = true;
				}
				else
					flag = false;
				if (!flag) break;
			} //删除子目录
			else { 
				flag = deleteDirectory(files[i].getAbsolutePath());  
				if (!flag) break;  
			}
		}
		if (!flag) return false;  
		if (dirFile.delete())return true;  
		else return false;
	}
	
	private static int ONE_DAY_MS = 1000 * 60 * 60 * 24;
}
