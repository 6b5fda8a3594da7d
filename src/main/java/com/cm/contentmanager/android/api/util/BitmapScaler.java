/*
 * Reads the image bounds first, decodes at a power-of-two sample size chosen from them, then
 * resizes the sampled bitmap to exactly the requested width; either decode failing raises
 * IOException.
 */
package com.cm.contentmanager.android.api.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file scaled to a new width, its aspect ratio kept. A file much wider than the
 * new width is sampled down while decoding, so the full-size image is never held.
 */
public class BitmapScaler {

    private final Bitmap mScaled;

    public BitmapScaler(File pFile, int pNewWidth) throws IOException {
        String lPath = pFile.getAbsolutePath();
        BitmapFactory.Options lOptions = new BitmapFactory.Options();
        lOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(lPath, lOptions);
        // A bounds pass that can't read the file leaves the sizes non-positive, so it stops before
        // any pixels are decoded.
        if (lOptions.outWidth <= 0 || lOptions.outHeight <= 0) {
            throw new IOException("Cannot decode " + lPath);
        }

        int lSampleSize = 1;
        // Doubles the sample while the sampled width still reaches the target, so the decoded
        // image is never narrower than it: 1000 to 200 stops at 4, which is 250 wide.
        while (lOptions.outWidth / (lSampleSize * 2) >= pNewWidth) {
            lSampleSize *= 2;
        }
        // A fresh Options clears inJustDecodeBounds so this pass returns pixels.
        lOptions = new BitmapFactory.Options();
        lOptions.inSampleSize = lSampleSize;
        Bitmap lSampled = BitmapFactory.decodeFile(lPath, lOptions);
        if (lSampled == null) {
            throw new IOException("Cannot decode " + lPath);
        }

        // Keeps the aspect ratio and at least one pixel of height: 300x150 to width 60 gives 30.
        int lNewHeight = Math.max(1, Math.round((float) lSampled.getHeight() * pNewWidth / lSampled.getWidth()));
        mScaled = Bitmap.createScaledBitmap(lSampled, pNewWidth, lNewHeight, true);
    }

    public Bitmap getScaled() {
        return mScaled;
    }
}
