/*
 * Loads a picture file as a bitmap and paints it into a shape's area, either stretched to the area
 * or repeated as a tile. loadBitmap turns the path into a bitmap and then trims it by the crop
 * fractions. WMF and EMF go through the metafile renderer, TIFF through the utility decoder, and
 * everything else through BitmapFactory with subsampling. The draw overloads save and clip the
 * canvas, then choose the tiled or stretched path by whether tile is set. Both paths reload the
 * bitmap under the object's lock, apply colour rewrites, and paint with a Paint whose alpha and
 * colour filter come from the fields.
 */
package com.quaviza.shape;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.quaviza.document.DocumentContext;
import com.quaviza.render.DrawCanvas;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlipFill extends FillBase {
    public String imagePath;
    public byte[] imageData;
    private InputStream inputStream;
    /**
     * Fractions of the target rect to leave empty on each side when stretching; null or all zeros
     * fills the whole rect.
     */
    public Margins stretch;
    /**
     * When non-null, drawing switches to tiling with its scale, tile modes and offset.
     */
    public ShaderParams tile;
    /**
     * Fractions trimmed from each edge of the decoded image, with right and bottom measured in
     * from the far edges; negative values pad with transparency instead.
     */
    public RectF cropRect;
    public boolean grayscale;
    public boolean duotoneEnabled;
    public int duotoneDark;
    public int duotoneLight;
    /**
     * Set only by setBrightnessContrast; the defaults 0 and 1 make buildColorFilter skip the
     * adjustment matrix.
     */
    private float brightnessOffset;
    private float contrastScale;
    public boolean colorChangeEnabled;
    public int colorChangeFrom;
    public int colorChangeTo;
    /**
     * Only values above zero trigger the threshold step, and only in the stretched path; the
     * default -1 leaves it off.
     */
    public int biLevelThreshold;
    /**
     * Opacity from 0 to 1, scaled to a 0 to 255 paint alpha.
     */
    public float alpha;
    public boolean flipVertical;
    protected DocumentContext renderContext;

    public BlipFill(DocumentContext context) {
        this.imagePath = null;
        this.imageData = null;
        this.inputStream = null;
        this.stretch = null;
        this.tile = null;
        this.cropRect = null;
        this.grayscale = false;
        this.duotoneEnabled = false;
        this.duotoneDark = 0;
        this.duotoneLight = 0;
        this.brightnessOffset = 0.0f;
        this.contrastScale = 1.0f;
        this.colorChangeEnabled = false;
        this.colorChangeFrom = 0;
        this.colorChangeTo = 0;
        this.biLevelThreshold = -1;
        this.alpha = 1.0f;
        this.flipVertical = false;
        this.renderContext = context;
    }

    /**
     * Returns null when there is no path; a decoder that yields nothing falls through to the next
     * one.
     */
    protected Bitmap loadBitmap(String imagePath, RectF rect, DrawCanvas canvas) throws IOException {
        Bitmap rasterBitmap = null;
        if (imagePath == null) {
            return null;
        }

        // The scales convert the rect from document units to canvas pixels, so bitmaps are decoded
        // near the size they will be shown.
        float widthScale = canvas.widthScale;

        float heightScale = canvas.heightScale;

        int extensionIndex = imagePath.lastIndexOf(".");
        boolean isTiff = false;

        if (extensionIndex >= 0) {
            String extension = imagePath.substring(extensionIndex + 1, imagePath.length());
            if (extension.equalsIgnoreCase("wmf")) {
                // Metafiles are rendered at a width chosen so the part left after cropping spans
                // the rect: a 200-unit rect at scale 2 with 0.1 cropped from each side asks for
                // 400 / 0.8 = 500 pixels.
                float cropFactor = 1.0f;
                if (cropRect != null) {
                    cropFactor = 1.0f - cropRect.right - cropRect.left;
                }
                int targetWidth = Math.round((rect.width() * widthScale) / cropFactor);
                try (FileInputStream fis = new FileInputStream(imagePath)) {
                    com.quaviza.image.metafile.MetafileRenderer wmfDecoder = new com.quaviza.image.metafile.MetafileRenderer(this.renderContext, fis, com.quaviza.image.metafile.MetafileRenderer.TYPE_WMF, targetWidth, 0);
                    rasterBitmap = wmfDecoder.getBitmap();
                }
            } else if (extension.equalsIgnoreCase("emf")) {
                float cropFactor = 1.0f;
                if (cropRect != null) {
                    cropFactor = 1.0f - cropRect.right - cropRect.left;
                }
                int targetWidth = Math.round((rect.width() * widthScale) / cropFactor);
                try (FileInputStream fis = new FileInputStream(imagePath)) {
                    com.quaviza.image.metafile.MetafileRenderer emfDecoder = new com.quaviza.image.metafile.MetafileRenderer(this.renderContext, fis, com.quaviza.image.metafile.MetafileRenderer.TYPE_EMF, targetWidth, 0);
                    rasterBitmap = emfDecoder.getBitmap();
                }
            } else if ((extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("tiff")) && canvas != null) {
                // Remembered so the fallback below does not run the same decoder again after it
                // already failed.
                isTiff = true;
                rasterBitmap = com.quaviza.util.BitmapDecoder.decode(this.renderContext.getApplicationContext(), imagePath);
            }
        }

        if (rasterBitmap == null) {
            // The first decodeFile call only fills in outWidth and outHeight, so the sample size
            // is chosen before any pixels are allocated.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, decodeOptions);
            decodeOptions.inJustDecodeBounds = false;
            int maxWidth = (int) (rect.width() * widthScale);
            int maxHeight = (int) (rect.height() * heightScale);

            // Subsampling is considered only when the image exceeds the target in both directions
            // and the target has a positive size.
            if (maxWidth > 0 && maxHeight > 0 && decodeOptions.outHeight > maxHeight && decodeOptions.outWidth > maxWidth) {
                decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, maxWidth, maxHeight);
            }

            rasterBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

            // BitmapFactory returns null for formats it cannot read; the utility decoder is then
            // tried, and any failure there leaves the result null.
            if (rasterBitmap == null && !isTiff) {
                try {
                    rasterBitmap = com.quaviza.util.BitmapDecoder.decode(this.renderContext.getApplicationContext(), imagePath);
                } catch (Throwable e) {
                    // Ignore
                }
            }
        }

        if (cropRect != null && rasterBitmap != null && rasterBitmap.getWidth() > 0 && rasterBitmap.getHeight() > 0) {
            int originalWidth = rasterBitmap.getWidth();
            int originalHeight = rasterBitmap.getHeight();
            // Fractions become pixel offsets: for a 1000-pixel-wide image with left 0.1 and right
            // 0.2, the crop starts at x 100 and is 700 wide.
            int cropLeft = (int) (cropRect.left * originalWidth);
            int cropTop = (int) (cropRect.top * originalHeight);
            int cropWidth = (int) ((1.0f - cropRect.right - cropRect.left) * originalWidth);
            int cropHeight = (int) ((1.0f - cropRect.bottom - cropRect.top) * originalHeight);

            Bitmap croppedBitmap;

            // A region inside the image is copied directly; otherwise, as with negative fractions,
            // the image is drawn shifted into a new transparent bitmap so the uncovered part stays
            // clear.
            if (originalWidth >= cropLeft + cropWidth && originalHeight >= cropTop + cropHeight && cropLeft >= 0 && cropTop >= 0) {
                croppedBitmap = Bitmap.createBitmap(rasterBitmap, cropLeft, cropTop, cropWidth, cropHeight);
            } else {
                croppedBitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                croppedBitmap.eraseColor(0);
                Canvas tempCanvas = new Canvas(croppedBitmap);
                Paint tempPaint = new Paint();
                tempPaint.setAntiAlias(true);
                tempPaint.setFilterBitmap(true);
                tempCanvas.drawBitmap(rasterBitmap, -cropLeft, -cropTop, tempPaint);
            }

            // createBitmap can hand back the source itself when the region is the whole image, so
            // the source is recycled only when a new bitmap replaced it.
            if (rasterBitmap != croppedBitmap) {
                rasterBitmap.recycle();
            }

            rasterBitmap = croppedBitmap;
        }

        return rasterBitmap;
    }

    /**
     * Chooses a power-of-two sample size. Images under 2000 pixels on both sides are never
     * reduced. Larger ones double the size while half the image still exceeds the request in both
     * directions. For 4000x3000 requested at 500x400, the halves are 2000x1500 and the loop gives
     * 2, then 4; it stops because 2000 / 4 = 500 is not above 500. A result of 2 on an image with
     * either side below 700 becomes 1: 2400x500 requested at 800x200 yields 2, returned as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;

        if (outHeight > reqHeight || outWidth > reqWidth) {
            if (options.outHeight < 2000 && options.outWidth < 2000) {
                return 1;
            }

            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize <<= 1;
            }
        }

        if (options.outHeight >= 700 && options.outWidth >= 700) {
            return inSampleSize;
        }

        return (inSampleSize < 3) ? 1 : inSampleSize;
    }

    /**
     * Returns the decoded and cropped bitmap with no colour steps applied. It returns null when
     * the path is empty or loading throws an IOException or MetafileException, and it takes the
     * same lock as the drawing paths.
     */
    public Bitmap getBitmap(RectF rect, DrawCanvas canvas) {
        Bitmap bitmap = null;

        try {
            synchronized (this) {
                if (!TextUtils.isEmpty(this.imagePath)) {
                    bitmap = loadBitmap(this.imagePath, rect, canvas);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (com.quaviza.image.metafile.MetafileException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    public final void draw(DrawCanvas canvas, RectF rect) {
        canvas.save();
        try {
            canvas.clipRect(rect);
            if (this.tile != null) {
                drawTiled(canvas, rect, 0);
            } else {
                drawStretched(canvas, rect, 0, null);
            }
        } catch (Exception e) {
        }
        canvas.restore();
    }

    @Override
    public final void draw(DrawCanvas canvas, RectF rect, Path path) {
        canvas.save();
        try {
            canvas.clipPath(path);
            if (this.tile != null) {
                drawTiled(canvas, rect, 0);
            } else {
                drawStretched(canvas, rect, 0, null);
            }
        } catch (Exception e) {
        }
        canvas.restore();
    }

    @Override
    public final void draw(DrawCanvas canvas, RectF rect, Path path, int blendMode) {
        canvas.save();
        try {
            canvas.clipPath(path);
            if (this.tile != null) {
                drawTiled(canvas, rect, blendMode);
            } else {
                drawStretched(canvas, rect, blendMode, null);
            }
        } catch (Exception e) {
        }
        canvas.restore();
    }

    private void drawTiled(DrawCanvas canvas, RectF rect, int blendMode) {
        drawTiledBitmap(canvas, rect, blendMode, null);
    }

    private void drawTiledBitmap(DrawCanvas canvas, RectF rect, int blendMode, Bitmap bitmap) {
        Bitmap srcBitmap = null;
        Paint paint = null;

        if (this.tile == null) {
            return;
        }
        try {
            synchronized (this) {
                if (!TextUtils.isEmpty(this.imagePath)) {
                    srcBitmap = loadBitmap(this.imagePath, rect, canvas);
                }
            }
            if (srcBitmap == null) {
                return;
            }
            // Colour replacement runs before duotone, so the duotone works on the replaced colour.
            if (this.colorChangeEnabled) {
                srcBitmap = replaceColor(srcBitmap, this.colorChangeFrom, this.colorChangeTo);
            }
            if (this.duotoneEnabled) {
                srcBitmap = duotone(srcBitmap, this.duotoneDark, this.duotoneLight);
            }
            if (srcBitmap == null) {
                return;
            }
            // Scaling the bitmap itself makes each repeat the scaled size: a 100x50 image with
            // scale 0.5 tiles at 50x25.
            if (this.tile.scaleX != 1.0f || this.tile.scaleY != 1.0f) {
                float originalW = srcBitmap.getWidth();
                float originalH = srcBitmap.getHeight();
                srcBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) (originalW * this.tile.scaleX), (int) (originalH * this.tile.scaleY), false);
            }
            Paint tilePaint = new Paint();
            tilePaint.setAntiAlias(true);
            tilePaint.setFilterBitmap(true);
            tilePaint.setShader(new BitmapShader(srcBitmap, this.tile.tileX, this.tile.tileY));
            // Caps the paint alpha at 255; an alpha of 0.5 gives 128.
            tilePaint.setAlpha(Math.min(255, Math.round(this.alpha * 255.0f)));
            Matrix matrix = new Matrix();
            // The offset moves the tile grid's origin, so the pattern starts shifted inside the
            // rect.
            matrix.postTranslate(this.tile.offsetX, this.tile.offsetY);
            tilePaint.getShader().setLocalMatrix(matrix);
            ColorFilter colorFilter = buildColorFilter(blendMode, null);
            if (colorFilter != null) {
                tilePaint.setColorFilter(colorFilter);
            }
            paint = tilePaint;
        } catch (Exception e) {
        } catch (OutOfMemoryError e2) {
        }
        // Any exception or out-of-memory error above leaves paint null, so nothing is drawn.
        if (paint == null) {
            return;
        }
        // The shader fills the whole rect; the caller's clip trims it to the shape.
        canvas.drawRect(rect, paint);
    }

    private void drawStretched(DrawCanvas canvas, RectF rect, int blendMode, RectF targetRect) {
        drawStretchedBitmap(canvas, rect, blendMode, targetRect, null);
    }

    /**
     * Loads the bitmap, then applies threshold, colour replacement and duotone in that order. It
     * then draws the result scaled into the margin-inset rect or into targetRect. Any failure,
     * including running out of memory, skips drawing.
     */
    private void drawStretchedBitmap(DrawCanvas canvas, RectF rect, int blendMode, RectF targetRect, Bitmap bitmap) {
        Bitmap srcBitmap = null;

        try {
            synchronized (this) {
                srcBitmap = loadBitmap(this.imagePath, rect, canvas);
            }
            if (srcBitmap == null) {
                return;
            }
            if (this.biLevelThreshold > 0) {
                srcBitmap = threshold(srcBitmap, this.biLevelThreshold);
            }
            if (this.colorChangeEnabled) {
                srcBitmap = replaceColor(srcBitmap, this.colorChangeFrom, this.colorChangeTo);
            }
            if (this.duotoneEnabled) {
                srcBitmap = duotone(srcBitmap, this.duotoneDark, this.duotoneLight);
            }
            if (srcBitmap == null) {
                return;
            }
        } catch (Exception e) {
            srcBitmap = null;
        } catch (OutOfMemoryError e2) {
            srcBitmap = null;
        }

        if (srcBitmap == null) {
            return;
        }

        float drawStartX = rect.left;
        float drawEndX = rect.right;
        float drawStartY = rect.top;
        float drawEndY = rect.bottom;

        // Margins are fractions of the rect: for a rect from x 0 to 200, left 0.1 and right 0.25
        // place the image from 20 to 150.
        if (this.stretch != null && (this.stretch.marginLeft != 0.0f || this.stretch.marginTop != 0.0f ||
                this.stretch.marginRight != 0.0f || this.stretch.marginBottom != 0.0f)) {
            drawStartX = rect.left + this.stretch.marginLeft * rect.width();
            drawEndX = rect.left + rect.width() * (1.0f - this.stretch.marginRight);
            drawStartY = rect.top + this.stretch.marginTop * rect.height();
            drawEndY = rect.top + rect.height() * (1.0f - this.stretch.marginBottom);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(Math.min(255, Math.round(this.alpha * 255.0f)));
        ColorFilter colorFilter = buildColorFilter(blendMode, null);
        if (colorFilter != null) {
            paint.setColorFilter(colorFilter);
        }

        // A target rect is used as given, with neither margins nor the vertical flip applied.
        if (targetRect == null) {
            // Mirrors vertically about the middle of the drawn area. The caller's restore undoes the
            // canvas change.
            if (this.flipVertical) {
                canvas.translate(0.0f, drawStartY + drawEndY);
                canvas.scale(1.0f, -1.0f);
            }
            canvas.drawBitmap(srcBitmap, (Rect) null, new RectF(drawStartX, drawStartY, drawEndX, drawEndY), paint);
        } else {
            canvas.drawBitmap(srcBitmap, (Rect) null, targetRect, paint);
        }
    }

    /**
     * Dividing by 100000 maps 100000 to a fraction of 1. Positive contrast divides: 50000 gives
     * 1.28 / (1.28 - 0.635) ≈ 1.98. Negative contrast multiplies down: -50000 gives 0.645 / 1.28 ≈
     * 0.50. Brightness 20000 becomes an offset of 51 on the 0 to 255 scale. Passing both as zero
     * returns early and keeps earlier settings.
     */
    public final void setBrightnessContrast(float contrast, float brightness) {
        if (contrast == 0.0f && brightness == 0.0f) {
            return;
        }

        if (contrast >= 0.0f) {
            this.contrastScale = 1.28f / (1.28f - ((contrast / 100000.0f) * 1.27f));
        } else {
            this.contrastScale = (((contrast / 100000.0f) * 1.27f) + 1.28f) / 1.28f;
        }
        this.brightnessOffset = (brightness / 100000.0f) * 255.0f;
    }

    @Override
    public final ColorFilter buildColorFilter(int blendMode, ColorMatrixColorFilter existingMatrix) {
        if (this.grayscale) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            if (existingMatrix != null) {
                // Halves each channel and lifts it by 128, washing the image out toward white
                colorMatrix.postConcat(new ColorMatrix(new float[]{
                        0.5f, 0.0f, 0.0f, 0.0f, 128.0f, 
                        0.0f, 0.5f, 0.0f, 0.0f, 128.0f, 
                        0.0f, 0.0f, 0.5f, 0.0f, 128.0f, 
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f
                }));
            }
            return new ColorMatrixColorFilter(colorMatrix);
        } else if (this.contrastScale != 1.0f || this.brightnessOffset != 0.0f) {
            // Each channel becomes v * c + ((1 + c) * b) / 2 + (1 - c) * 128, so contrast pivots
            // around 128. With c 2 and b 0, 128 stays 128, while 200 becomes 272 and is clipped at
            // 255. With c 1 the offset is just b.
            ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                    this.contrastScale, 0.0f, 0.0f, 0.0f, (((1.0f + this.contrastScale) * this.brightnessOffset) / 2.0f) + ((1.0f - this.contrastScale) * 128.0f), 
                    0.0f, this.contrastScale, 0.0f, 0.0f, (((1.0f + this.contrastScale) * this.brightnessOffset) / 2.0f) + ((1.0f - this.contrastScale) * 128.0f), 
                    0.0f, 0.0f, this.contrastScale, 0.0f, (((1.0f + this.contrastScale) * this.brightnessOffset) / 2.0f) + ((1.0f - this.contrastScale) * 128.0f), 
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            });

            if (existingMatrix != null) {
                // Same wash-out as the grayscale branch, applied after the contrast adjustment.
                colorMatrix.postConcat(new ColorMatrix(new float[]{
                        0.5f, 0.0f, 0.0f, 0.0f, 128.0f, 
                        0.0f, 0.5f, 0.0f, 0.0f, 128.0f, 
                        0.0f, 0.0f, 0.5f, 0.0f, 128.0f, 
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f
                }));
            }
            return new ColorMatrixColorFilter(colorMatrix);
        } else {
            return super.buildColorFilter(blendMode, existingMatrix);
        }
    }

    /**
     * Without a target rect this behaves like the rect overload. With one, no clip is set and the
     * stretched image goes exactly into targetRect, which may reach outside rect. Tiling ignores
     * targetRect.
     */
    public final void drawInRect(DrawCanvas canvas, RectF rect, RectF targetRect) {
        canvas.save();
        try {
            if (targetRect == null) {
                canvas.clipRect(rect);
            }
            if (this.tile != null) {
                drawTiled(canvas, rect, 0);
            } else {
                drawStretched(canvas, rect, 0, targetRect);
            }
        } catch (Exception e) {
        }
        canvas.restore();
    }
}
