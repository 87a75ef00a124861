/*
 * Builds and manages the media file paths of each camera under one storage root. The constructor
 * must run once before the static helpers, because it sets the static root and application context
 * they use. Paths are made by joining the root, the camera uid and a folder or file name. New
 * files get time-stamped names. The rest wraps file writing, media scanning, and view/share
 * intents whose MIME type comes from the file extension.
 */
package com.zenvonia.p2pComm.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zenvonia.myp2pcam.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media files of each camera under the app's storage root: <root>/<uid>/snapshot, record and
 * alarm, plus <root>/<uid>/logo.jpg, the last frame that lists show for the camera. The root is
 * static, so constructing one instance is enough for the static helpers.
 */
public class SDCardTool {
	/**
	 * Shared by every instance and the static methods. It is null until the first constructor
	 * call, and a later constructor resets it.
	 */
	private static String rootPath = null;
	private static Context appContext = null;

	/** Sets the root to the app's external files folder, or its internal one without it. */
	public SDCardTool(Context context) {
		// The application context is kept, so this static field holds no Activity.
		appContext = context.getApplicationContext();
		// getExternalFilesDir gives null when shared storage is not mounted. The internal files
		// folder is then used.
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		rootPath = dir.getAbsolutePath();
	}

	public static boolean isSDCardReady() {
		// False before any constructor call, or when the root folder is missing.
		return rootPath != null && new File(rootPath).isDirectory();
	}

	public boolean isAvailable() {
		return isSDCardReady();
	}

	/**
	 * uid "X" and name "record" give <root>/X/record. The uid is used exactly as given.
	 */
	private static String camPath(String uid, String name) {
		return rootPath + File.separator + uid + File.separator + name;
	}

	private static String timeName(Date date) {
		// Milliseconds in the name keep two files made in the same second from clashing. Digits
		// sort by time.
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
	}

	public void initCamFolder(String uid) {
		// mkdirs also creates <root>/<uid> and does nothing to folders that already exist.
		new File(camPath(uid, "snapshot")).mkdirs();
		new File(camPath(uid, "record")).mkdirs();
		new File(camPath(uid, "alarm")).mkdirs();
	}

	public String getLogoPath(String uid) {
		return camPath(uid, "logo.jpg");
	}

	public String getSnapshotPath(String uid) {
		// Snapshots saved through this path overwrite logo.jpg, so the latest one becomes the
		// camera's list image.
		return getLogoPath(uid);
	}

	public String newSnapshotPath(String uid) {
		return camPath(uid, "snapshot") + File.separator + timeName(new Date()) + ".jpg";
	}

	/** The folder of local recordings, which P2PCommSev prunes to the last 7 days. */
	public String getCamRecordDir(String uid) {
		return camPath(uid, "record");
	}

	/** ext is ".mp4" or ".avi". */
	public String newRecordPath(String uid, String ext) {
		return newRecordPathAt(uid, ext, new Date());
	}

	public String newRecordPathAt(String uid, String ext, Date date) {
		return getCamRecordDir(uid) + File.separator + timeName(date) + ext;
	}

	/**
	 * Image slot 0..2 of an alarm. Any other slot gives "".
	 */
	public String getAlarmImagePath(String uid, int almId, String almTime, int slot) {
		if (slot < 0 || slot > 2)
			return "";
		// Only the digits of almTime are kept. A "yyyy-MM-dd HH:mm:ss" time becomes 14 digits, so
		// the name has no spaces or colons.
		return camPath(uid, "alarm") + File.separator + almId + "_" + almTime.replaceAll("[^0-9]", "") + "_" + slot + ".jpg";
	}

	/**
	 * Writes len bytes of data to path, creating the camera's folders. With bReplace false an
	 * existing file is kept. On failure a non-null msg is replaced by an error text.
	 */
	public boolean saveImage(String path, byte[] data, int len, StringBuffer msg, boolean bReplace, String uid) {
		// The folders are made first, so FileOutputStream does not fail on a missing camera
		// folder.
		initCamFolder(uid);
		File file = new File(path);
		// A file that is kept counts as success, and nothing is written.
		if (!bReplace && file.exists())
			return true;
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The finally block closes the stream even when write throws.
			try {
				out.write(data, 0, len);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			if (msg != null) {
				// Clears the buffer first, so the error text replaces any earlier message instead
				// of being appended to it.
				msg.setLength(0);
				msg.append(appContext.getString(R.string.str_oper_failed));
			}
			return false;
		}
	}

	/** type is 1 for an image and 2 for a video; the MIME type follows the file extension. */
	public void scanMediaFile(String path, int type) {
		// The media store is told about the file, so galleries can list it. The MIME type comes
		// from the extension through mimeOf.
		MediaScannerConnection.scanFile(appContext, new String[] { path }, new String[] { mimeOf(new File(path)) }, null);
	}

	private static String mimeOf(File file) {
		String name = file.getName().toLowerCase(Locale.US);
		if (name.endsWith(".jpg"))
			return "image/jpeg";
		if (name.endsWith(".mp4"))
			return "video/mp4";
		if (name.endsWith(".avi"))
			return "video/x-msvideo";
		// An unknown extension gets the wildcard type, which leaves the choice of app open.
		return "*/*";
	}

	public static void openFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeOf(file));
		activity.startActivity(intent);
	}

	public static void shareFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeOf(file));
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The chooser lists apps that accept the file's type, titled with the file name.
		activity.startActivity(Intent.createChooser(intent, file.getName()));
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	public static boolean isFileExists(String path) {
		return isFileExist(path);
	}

	public static boolean fileExists(String path) {
		return isFileExist(path);
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void renameFile(String src, String dst) {
		new File(src).renameTo(new File(dst));
	}
}
