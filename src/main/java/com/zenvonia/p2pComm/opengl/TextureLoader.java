/*
 * Static GL texture helpers that must be called on a thread with a current GL context.
 * createTexture makes an external-OES texture, and loadBitmapTexture decodes encoded image bytes
 * with BitmapFactory and uploads them to a 2D texture, recording the picture's size. checkGlError
 * here only logs and never throws.
 */
package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenvonia.p2pComm.tools.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class TextureLoader {
    /**
     * Size of the last image that loadBitmapTexture decoded; shared by all callers and overwritten
     * on each successful decode.
     */
    public static int imageWidth = 0;
    public static int imageHeight = 0;

    public static void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != 0) {
            LogUtil.logError("GLES", op + ": glError " + error);
        }
    }

    /**
     * Returns the new texture id, or 0 when glGenTextures gave none, in which case no parameters
     * are set.
     */
    public static int createTexture() {
        int[] hTex = new int[1];
        hTex[0] = 0;
        GLES20.glGenTextures(1, hTex, 0);
        if (hTex[0] != 0) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, hTex[0]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        checkGlError("H264_Make TextureID");
        return hTex[0];
    }

    /**
     * Returns null when the bytes cannot be decoded or decoding throws; inSampleSize 1 keeps full
     * resolution.
     */
    private static Bitmap decodeBitmap(byte[] image) {
        Bitmap mBitmap = null;
        InputStream stream = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inInputShareable = true;
            options.inPurgeable = true;
            stream = new ByteArrayInputStream(image);
            mBitmap = (new SoftReference<>(BitmapFactory.decodeStream(stream, null, options))).get();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (image != null) {
                mBitmap = null;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return mBitmap;
    }

    /**
     * textID 0 asks for a new texture, and any other value reuses that texture and replaces its
     * image. Returns -1 when decoding fails; otherwise returns the texture id, which is 0 if
     * generation produced none.
     */
    public static int loadBitmapTexture(byte[] image, int textID) {
        Bitmap mbmp = decodeBitmap(image);
        int tex_gen;
        if (mbmp == null) {
            tex_gen = -1;
        } else {
            imageWidth = mbmp.getWidth();
            imageHeight = mbmp.getHeight();
            int[] tex_ids = new int[]{0};
            tex_ids[0] = textID;
            if (tex_ids[0] == 0) {
                GLES20.glGenTextures(1, tex_ids, 0);
                checkGlError("glGenTextures Image");
            }

            if (tex_ids[0] != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex_ids[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mbmp, 0);
            }

            // texImage2D copies the pixels into GL, so the Bitmap can be recycled right after; it
            // is recycled whether or not a texture was available.
            mbmp.recycle();
            tex_gen = tex_ids[0];
        }

        return tex_gen;
    }
}
