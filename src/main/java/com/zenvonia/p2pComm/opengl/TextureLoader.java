package com.zenvonia.p2pComm.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.zenvonia.p2pComm.tools.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class TextureLoader {
    /**
     * Size of the last bitmap decoded by loadBitmapTexture. It is shared by all callers and left
     * unchanged when decoding fails.
     */
    public static int imageWidth = 0;
    public static int imageHeight = 0;

    /**
     * Only logs, so execution continues after a GL error.
     */
    public static void checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != 0) {
            LogUtil.logError("GLES", op + ": glError " + error);
        }
    }

    /**
     * Creates an external (OES) texture with linear filtering and clamp-to-edge wrap. Returns 0 if
     * no name was generated.
     */
    public static int createTexture() {
        int[] hTex = new int[1];
        hTex[0] = 0;
        GLES20.glGenTextures(1, hTex, 0);
        if (hTex[0] != 0) {
            GLES20.glBindTexture(36197, hTex[0]);
            GLES20.glTexParameteri(36197, 10241, 9729);
            GLES20.glTexParameteri(36197, 10240, 9729);
            GLES20.glTexParameterf(36197, 10242, 33071.0F);
            GLES20.glTexParameterf(36197, 10243, 33071.0F);
        }

        checkGlError("H264_Make TextureID");
        return hTex[0];
    }

    /**
     * Returns null when the bytes cannot be decoded or image is null.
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
     * Returns -1 if decoding fails, 0 if no texture name could be generated, and otherwise the
     * texture id. A textID of 0 asks for a new texture; any other value is rebound and its
     * contents replaced.
     */
    public static int loadBitmapTexture(byte[] image, int textID) {
        byte tex = -1;
        Bitmap mbmp = decodeBitmap(image);
        int tex_gen;
        if (mbmp == null) {
            tex_gen = tex;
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
                GLES20.glBindTexture(3553, tex_ids[0]);
                GLES20.glTexParameteri(3553, 10241, 9729);
                GLES20.glTexParameteri(3553, 10240, 9729);
                GLES20.glTexParameterf(3553, 10242, 33071.0F);
                GLES20.glTexParameterf(3553, 10243, 33071.0F);
                GLUtils.texImage2D(3553, 0, mbmp, 0);
            }

            // texImage2D has already copied the pixels into the texture, so the bitmap is freed.
            // This happens even when no texture was available.
            mbmp.recycle();
            tex_gen = tex_ids[0];
        }

        return tex_gen;
    }
}
