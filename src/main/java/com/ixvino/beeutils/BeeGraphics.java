/*
 * Decodes an image file into a downsampled Bitmap in two passes. The first pass reads only the
 * dimensions, and the second decodes pixels at a power-of-two sample size chosen from those
 * dimensions. An IOException while opening or reading the file yields null.
 */
package com.ixvino.beeutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BeeGraphics
{
    public static Bitmap decodeFile(String p_strPath)
    {
        try
        {
            File f = new File(p_strPath);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(f))
            {
                BitmapFactory.decodeStream(in, null, o);
            }

            final int REQUIRED_SIZE = 70;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Doubles scale while halving once more still leaves both sides at least 70. For a
            // 1000x800 image it stops at 8, since 1000/8/2 is 62, which gives about 125x100.
            while (true)
            {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE)
                {
                    break;
                }
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // The bounds pass consumed the first stream, so the file is opened again.
            try (FileInputStream in = new FileInputStream(f))
            {
                return BitmapFactory.decodeStream(in, null, o2);
            }
        }
        catch (IOException e)
        {
            BeeLog.e1("Exception decoding bitmap", e);
        }
        return null;
    }
}
