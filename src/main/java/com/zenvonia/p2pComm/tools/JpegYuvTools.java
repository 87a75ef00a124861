/*
 * Rewrites an image file as a JPEG under the same name. convertToYuvFile returns false for a
 * missing file, then sniffs the type from the leading bytes, trying BMP, then JPEG, then PNG, and
 * for BMP or PNG reads the size from the header. It decodes the image, turns its ARGB pixels into
 * an NV21 buffer, compresses that to a file named with a "_tmp" suffix, and then swaps that file
 * in for the original. A JPEG is left untouched and reported as success; an unknown type returns
 * false. The instance fields carry the path, type and size from sniffing through to saveYuvAsJpeg.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.zenvonia.p2pComm.AppGlobals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class JpegYuvTools {
	// size of the BMP file header
	private static final int BITMAP_FILEHEADER = 14;

	private static int TYPE_BMP = 100;
	private static int TYPE_JPEG = 101;
	private static int TYPE_PNG = 102;
	private static int TYPE_UNKNOWN = 104;

	private static String TAG = "JPGTools";
	private String path;
	private int type;
	/**
	 * Width then height, read from the file header; evened before conversion and read again by
	 * saveYuvAsJpeg for the frame size.
	 */
	private int size[];


	public static boolean convertToYuvFile(String ImgFile, Context context) {
		boolean bOK = false;
		String destFile = ImgFile + "_tmp";
		if (context == null)
			context = AppGlobals.context;
		new SDCardTool(context);
		if (!SDCardTool.isFileExist(ImgFile))
			return bOK;

		JpegYuvTools tools = new JpegYuvTools(ImgFile);
		// The first check that matches sets the type, so the order of these tests decides the
		// result.
		if (tools.isBmp(tools.path)) {
			tools.type = TYPE_BMP;
			tools.size = tools.readBmpSize(tools.path);
			Log.i(TAG, "width = " + String.valueOf(tools.size[0])
					+ " height = " + String.valueOf(tools.size[1]));
		} else if (tools.isJpeg(tools.path)) {
			tools.type = TYPE_JPEG;
		} else if (isPng(tools.path)) {
			tools.size = tools.readPngSize(tools.path);
			Log.i(TAG, "width = " + String.valueOf(tools.size[0])
					+ " height = " + String.valueOf(tools.size[1]));
			tools.type = TYPE_PNG;
		} else {
			tools.type = TYPE_UNKNOWN;
		}
		Log.i(TAG, "type = " + String.valueOf(tools.type));
		// An existing JPEG counts as success with no rewrite.
		if (tools.type == TYPE_JPEG) {
			bOK = true;
		} else if (tools.type != TYPE_UNKNOWN) {
			// re-encode BMP/PNG as JPEG via an NV21 buffer
			String sourceFile = tools.path;
			int sampleSize = 1;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			Bitmap b = BitmapFactory.decodeFile(sourceFile, opts);
			// Uses the size read from the header, which matches the decoded bitmap only because
			// inSampleSize is 1. NV21 holds one chroma pair per 2x2 block, so an odd last column or
			// row is left out, as YuvImage would crop it anyway.
			tools.size[0] &= ~1;
			tools.size[1] &= ~1;
			// Example: a 101x51 PNG is evened to 100x50, so 5000 pixels are read.
			int[] pixels = new int[tools.size[0] * tools.size[1]];
			b.getPixels(pixels, 0, tools.size[0], 0, 0, tools.size[0],
					tools.size[1]);
			// The Y plane takes width*height bytes and the interleaved chroma half that again; for
			// 100x50 that is 5000 + 2500 = 7500 bytes.
			byte[] yuv = new byte[tools.size[0] * tools.size[1] * 3 / 2];
			tools.rgbToYuv420(yuv, pixels, tools.size[0], tools.size[1]);
			b.recycle();

			// The original is deleted and replaced only after the temporary JPEG has been written.
			if (tools.saveYuvAsJpeg(yuv, destFile)) {
				SDCardTool.deleteFile(ImgFile);
				SDCardTool.renameFile(destFile, ImgFile);
				bOK = true;
			}
		}
		return bOK;
	}

	private JpegYuvTools(String path) {
		this.path = path;
	}

	/**
	 * Checks the PNG signature.
	 */
	private static boolean isPng(String path) {
		boolean ret = false;
		FileInputStream in;
		try {
			in = new FileInputStream(path);
			DataInputStream din = new DataInputStream(in);

			// readInt is big-endian, so this compares the first four bytes of the standard PNG
			// signature.
			int flag = din.readInt();

			din.close();
			in.close();

			Log.i(TAG, "flag = " + String.valueOf(flag));
			if (flag == 0x89504e47) { // PNG
				ret = true;
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Checks the JPEG start-of-image marker.
	 */
	private boolean isJpeg(String path) {
		boolean ret = false;
		FileInputStream fis;
		try {
			fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);
			byte[] b = new byte[2];
			dis.read(b, 0, 2);
			dis.close();
			fis.close();

			// The bytes FF D8, read little-endian, give 0xd8ff, the JPEG start-of-image marker.
			if (readLe16(b) == 0xd8ff)
				ret = true;
		} catch (Exception e) {
			Log.i(TAG, "Exception: " + e);
		}
		return ret;
	}

	/**
	 * Checks the BMP "BM" signature.
	 */
	private boolean isBmp(String path) {
		// Starts true and is cleared on a signature mismatch or on any exception.
		boolean ret = true;
		FileInputStream fis;
		try {
			fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);
			byte[] b = new byte[2];
			dis.read(b, 0, 2);
			dis.close();
			fis.close();

			// The ASCII "BM" bytes 0x42 0x4D, read little-endian, give 0x4D42.
			if (readLe16(b) != 0X4D42)
				ret = false;

			dis.close();
			fis.close();
		} catch (Exception e) {
			Log.i(TAG, "Exception: " + e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads width and height from the BMP info header.
	 */
	private int[] readBmpSize(String path) {
		byte[] b = null;
		int[] size = null;
		try {
			FileInputStream fis;
			fis = new FileInputStream(path);
			DataInputStream dis = new DataInputStream(fis);
			// Skips the 14-byte file header and the 4-byte info-header size field, leaving width
			// and height as 32-bit little-endian values.
			dis.skipBytes(BITMAP_FILEHEADER + 4);
			b = new byte[8];
			dis.read(b, 0, 8);
			dis.close();
			fis.close();
			size = new int[2];
			size[0] = b[0] & 0xFF;
			size[0] |= ((b[1] << 8) & 0xFF00);
			size[0] |= ((b[2] << 16) & 0xFF0000);
			size[0] |= ((b[3] << 24) & 0xFF000000);
			size[1] = b[4] & 0xFF;
			size[1] |= ((b[5] << 8) & 0xFF00);
			size[1] |= ((b[6] << 16) & 0xFF0000);
			size[1] |= ((b[7] << 24) & 0xFF000000);
			// A top-down BMP stores its height negative.
			size[1] = Math.abs(size[1]);
		} catch (Exception e) {

		}
		return size;
	}

	/**
	 * Reads width and height from the PNG IHDR chunk.
	 */
	private static int[] readPngSize(String path) {
		int size[] = null;
		try {
			size = new int[2];
			FileInputStream in = new FileInputStream(path);
			DataInputStream din = new DataInputStream(in);
			// Skips the 8-byte signature and the IHDR chunk's 4-byte length and 4-byte type; width
			// and height follow as big-endian ints.
			din.skipBytes(16);

			size[0] = din.readInt();
			size[1] = din.readInt();

			din.close();
			in.close();
		} catch (Exception e) {
			size = null;
		}
		return size;
	}

	/**
	 * Reads a little-endian 16-bit value.
	 */
	private static int readLe16(byte[] b) {
		return (b[0] & 0xFF) | ((b[1] << 8) & 0xFF00);
	}

	// converts ARGB pixels to NV21 (Y plane followed by interleaved V/U)
	private static void rgbToYuv420(byte[] yuv_dest, int[] argb, int width,
			int height) {
		final int frameSize = width * height;

		int yIndex = 0;
		int uvIndex = frameSize;
		int index = 0;
		int Y, U, V;

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int R = (argb[index] >> 16) & 0xff;
				int G = (argb[index] >> 8) & 0xff;
				int B = (argb[index] & 0xff);

				// Integer BT.601 studio-range formulas; white (255,255,255) gives Y =
				// ((220*255+128)>>8)+16 = 235 and U = V = 128.
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				yuv_dest[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255
						: Y));
				// index counts pixels over the whole image, but with an even width index%2 matches
				// the column parity, so each 2x2 block takes its chroma from its top-left pixel, V
				// before U as NV21 orders them.
				if (j % 2 == 0 && index % 2 == 0) {
					yuv_dest[uvIndex++] = (byte) ((V < 0) ? 0
							: ((V > 255) ? 255 : V));
					yuv_dest[uvIndex++] = (byte) ((U < 0) ? 0
							: ((U > 255) ? 255 : U));
				}

				index++;
			}
		}
	}

	/**
	 * Saves an NV21 buffer as a JPEG file.
	 */
	private boolean saveYuvAsJpeg(byte[] yuv, String name) {
		try {
			File dirFile = new File(name);
			// The old file is deleted first; the FileOutputStream below creates the file again in
			// either branch.
			if (dirFile.exists())
				dirFile.delete();
			else
				dirFile.createNewFile();

			FileOutputStream f = new FileOutputStream(dirFile);

			Rect rect = new Rect(0, 0, size[0], size[1]);
			YuvImage image = new YuvImage(yuv, ImageFormat.NV21, size[0],
					size[1], null);
			// Quality 100, with the rect covering the whole evened frame.
			image.compressToJpeg(rect, 100, f);

			f.close();
			return true;
		} catch (Exception e) {
			Log.i(TAG, "Exception: " + e);
		}
		return false;
	}
}
