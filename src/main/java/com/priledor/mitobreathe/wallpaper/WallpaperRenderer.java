/*
 * Builds the wallpaper bitmap at the device's display size by painting layers in a fixed order,
 * each over the last: base colour, tinted photo, gradient shade, then text. drawPhoto loads the
 * image from the app assets through readAsset and does nothing when that fails. drawShade adds the
 * overlay, and drawTexts places the wordmark, caption and keyword using a unit derived from screen
 * height. Each call returns a new bitmap, and nothing is kept between calls.
 */
package com.priledor.mitobreathe.wallpaper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Draws one screen-sized wallpaper bitmap: a solid blue base, the day's photo center-cropped
 * over it with a light multiply tint, a top-to-bottom shade for legibility, the brand
 * wordmark, the centred keyword and a caption line. Coordinates scale from a fixed
 * design canvas height.
 */
final class WallpaperRenderer {

    private static final int BASE = Color.rgb(0x1C, 0x3B, 0x66);   // base blue
    private static final int PHOTO_TINT = Color.rgb(0x14, 0x5A, 0xC3);
    private static final int SHADE = Color.rgb(0x05, 0x12, 0x28);
    private static final int BRAND = Color.rgb(0xFE, 0xFC, 0xE7);   // brand colour
    // Strength of the multiply pull toward the photo tint.
    private static final float PHOTO_TINT_STRENGTH = 0.28f;
    // Reference canvas of the design; coordinates map proportionally.
    private static final float DESIGN_WIDTH = 1290f;
    private static final float DESIGN_HEIGHT = 2796f;

    private WallpaperRenderer() {
    }

    /**
     * Returns a new ARGB_8888 bitmap. The layer calls must stay in this order: the shade has to
     * come after the photo to darken it, and before the text so the text is not dimmed.
     */
    static Bitmap render(Context context, WallpaperCatalog item, String caption) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // createBitmap rejects zero or negative sizes, so each dimension is floored at 1.
        int width = Math.max(1, metrics.widthPixels);
        int height = Math.max(1, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Solid base first — any strip the scaled photo leaves uncovered (or a missing
        // photo) shows the app's own colour instead of raw black.
        canvas.drawColor(BASE);

        drawPhoto(context, canvas, item.image, width, height);
        drawShade(canvas, width, height);
        // The unit height / DESIGN_HEIGHT scales every design value by screen height alone; on a
        // 2400 px tall screen one design unit is about 0.86 px.
        drawTexts(canvas, item.text, caption, width, height, height / DESIGN_HEIGHT);

        return bitmap;
    }

    /** Aspect-fill center crop (no letterbox) with a light multiply tint on the photo. */
    private static void drawPhoto(Context context, Canvas canvas, String image, int width, int height) {
        Bitmap photo = readAsset(context, image);
        if (photo == null) {
            return; // the solid base already painted stands in
        }
        // Taking the larger ratio makes the photo cover both axes. Example: a 1080x2400 screen and
        // a 1000x1000 photo give scale 2.4, a visible source of 450x1000 and the source rect (275,
        // 0, 725, 1000), which trims the sides.
        float scale = Math.max((float) width / photo.getWidth(), (float) height / photo.getHeight());
        float visibleWidth = width / scale;
        float visibleHeight = height / scale;
        Rect source = new Rect(
                Math.round((photo.getWidth() - visibleWidth) / 2f),
                Math.round((photo.getHeight() - visibleHeight) / 2f),
                Math.round((photo.getWidth() + visibleWidth) / 2f),
                Math.round((photo.getHeight() + visibleHeight) / 2f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Multiplying by a near-white colour darkens each channel only slightly.
        paint.setColorFilter(new PorterDuffColorFilter(tintMultiplier(), PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(photo, source, new RectF(0f, 0f, width, height), paint);
        // The decoded photo is a local used only for this draw, so it is recycled right away.
        photo.recycle();
    }

    /** Multiply colour pulling the photo toward the tint by a fixed fraction. */
    private static int tintMultiplier() {
        return Color.rgb(
                channel(Color.red(PHOTO_TINT)),
                channel(Color.green(PHOTO_TINT)),
                channel(Color.blue(PHOTO_TINT)));
    }

    private static int channel(int value) {
        // Moves a channel 28 % of the way from white toward the tint: 0 becomes 184 and 255 stays
        // 255.
        float towardTint = 1f - (1f - value / 255f) * PHOTO_TINT_STRENGTH;
        return Math.round(towardTint * 255f);
    }

    private static Bitmap readAsset(Context context, String image) {
        if (image == null || image.isEmpty()) {
            return null;
        }
        // Paths resolve under "public/" in the assets with one leading slash removed, so
        // "/a/b.jpg" and "a/b.jpg" both open "public/a/b.jpg".
        String assetPath = "public/" + (image.startsWith("/") ? image.substring(1) : image);
        AssetManager assets = context.getAssets();
        try (InputStream stream = assets.open(assetPath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeStream returns null for data it cannot decode, which drawPhoto treats like a
            // missing asset.
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            // A missing asset is not an error; the base colour shows instead.
            return null;
        }
    }

    /** Top-to-bottom dark overlay (20/38/58 % alpha). */
    private static void drawShade(Canvas canvas, int width, int height) {
        Paint paint = new Paint();
        // The three stops sit at the top, the middle and the bottom of the screen.
        paint.setShader(new LinearGradient(0, 0, 0, height,
                new int[]{
                        withAlpha(SHADE, 0.20f),
                        withAlpha(SHADE, 0.38f),
                        withAlpha(SHADE, 0.58f)},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
    }

    /** Brand wordmark, centred keyword and caption line. */
    private static void drawTexts(Canvas canvas, String text, String caption,
                                  int width, int height, float unit) {
        // Brand wordmark at the design's baseline y 402.
        float brandBaseline = 402f * unit;
        // Every size and offset is multiplied by unit, so the layout keeps its proportions across
        // screen heights.
        TextPaint brandPaint = textPaint(BRAND, 42f * unit);
        brandPaint.setLetterSpacing(0.3809524f);
        float brandX = centeredStart(brandPaint, "MITO LONGEVITY", width);
        canvas.drawText("MITO LONGEVITY", brandX, brandBaseline, brandPaint);

        float captionSize = 38f * unit;
        TextPaint captionPaint = textPaint(withAlpha(Color.WHITE, 0.92f), captionSize);
        // The caption baseline sits 420 design units above the bottom edge.
        float captionBaseline = height - 420f * unit;
        // The start x is half the leftover width; text wider than the screen gets a negative start
        // and is clipped on both ends.
        canvas.drawText(caption, centeredStart(captionPaint, caption, width), captionBaseline, captionPaint);

        TextPaint bodyPaint = textPaint(Color.WHITE, 66f * unit);
        bodyPaint.setShadowLayer(24f * unit, 0f, 0f, withAlpha(Color.BLACK, 0.35f));
        // The keyword wraps within the width minus 150 design units on each side; Math.max(1, ...)
        // in the builder covers screens too narrow for that margin.
        int contentWidth = Math.round(width - 300f * unit);
        StaticLayout layout = StaticLayout.Builder
                .obtain(text, 0, text.length(), bodyPaint, Math.max(1, contentWidth))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(24f * unit, 1f)
                .setIncludePad(false)
                .build();

        // Vertically center the keyword in the free gap between the brand and the
        // caption line, then clamp below the brand for tall keywords.
        float freeTop = brandBaseline;
        // The caption's top is approximated as its baseline minus its text size.
        float freeBottom = captionBaseline - captionSize;
        // Example on a 2796 px screen (unit 1): freeTop is 402 and freeBottom is 2376 - 38 = 2338,
        // so a 200 px tall layout gives bodyTop 402 + (1936 - 200) / 2 = 1270.
        float bodyTop = freeTop + (freeBottom - freeTop - layout.getHeight()) / 2f;
        // save and restore undo the translate, so nothing drawn on this canvas afterwards is
        // shifted.
        canvas.save();
        // When the layout is taller than the gap, bodyTop falls above the brand baseline and is
        // raised to it, and the keyword grows downward from there.
        canvas.translate((width - contentWidth) / 2f, Math.max(brandBaseline, bodyTop));
        layout.draw(canvas);
        canvas.restore();
    }

    private static TextPaint textPaint(int color, float textSize) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        return paint;
    }

    private static float centeredStart(Paint paint, String text, int width) {
        return (width - paint.measureText(text)) / 2f;
    }

    private static int withAlpha(int color, float alpha) {
        // Converts the alpha fraction to 0 to 255: 0.92 gives 235 and 0.35 gives 89.
        return Color.argb(Math.round(alpha * 255f), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
