/*
 * Draws the home-screen widget images as bitmaps from a MitoWidgetData snapshot. render sizes a
 * bitmap to the host's dp size and scales the canvas so each layout draws in fixed design units.
 * It then sends the layout to one drawing method per variant. All helpers share one Paint and set
 * the colour, style, shader, size and typeface they need before drawing, so the order of calls
 * never depends on state left by an earlier helper. Labels come from a locale switch in code, not
 * from Android string resources.
 */
package com.priledor.mitobreathe.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.priledor.mitobreathe.R;

import java.util.ArrayList;
import java.util.List;

final class MitoWidgetRenderer {
    private MitoWidgetRenderer() {
    }

    /**
     * SMALL_GOAL is drawn by drawSmallPractice and SMALL_DAY by drawSmallGoals, so the variant
     * names do not match the method names.
     */
    enum Variant { SMALL_STREAK, SMALL_GOAL, SMALL_DAY, MEDIUM_OVERVIEW, LARGE_STATS }

    /**
     * One concentric progress ring: value/max sets the swept fraction, which normalize clamps to
     * 0..1.
     */
    static final class Ring {
        final float value;
        final float max;
        final int color;
        final float strokeWidth;

        Ring(float value, float max, int color, float strokeWidth) {
            this.value = value;
            this.max = max;
            this.color = color;
            this.strokeWidth = strokeWidth;
        }
    }

    private static final int BACKGROUND = Color.parseColor("#050E1C");
    private static final int SURFACE = Color.parseColor("#111B2A");
    private static final int PRIMARY = Color.parseColor("#E7EDF8");
    private static final int SECONDARY = Color.parseColor("#97A6C2");
    private static final int YELLOW = Color.parseColor("#FFF7AE");
    private static final int LIGHT_BLUE = Color.parseColor("#A2D3FF");
    private static final int BLUE = Color.parseColor("#5477B9");
    private static final int ACTIVE_MUTED = Color.parseColor("#517799");
    private static final int TRACK = Color.parseColor("#FEFCE7");
    /**
     * Indexed by goal index in fourRings, so goal 0 gets the outermost ring and goal 3 the
     * innermost.
     */
    static final int[] GOAL_RING_COLORS = new int[] { BLUE, LIGHT_BLUE, TRACK, YELLOW };

    static Bitmap render(Context context, Variant variant, int appWidthDp, int appHeightDp, MitoWidgetData data) {
        // Density is clamped to 1..3, which caps the bitmap size on very dense screens.
        float density = Math.min(3F, Math.max(1F, context.getResources().getDisplayMetrics().density));
        boolean small = variant == Variant.SMALL_STREAK || variant == Variant.SMALL_GOAL || variant == Variant.SMALL_DAY;
        // Design sizes in layout units: 155x154 for small variants, 329x155 for medium, 329x345
        // for large.
        float sourceWidth = small ? 155F : 329F;
        float sourceHeight = variant == Variant.LARGE_STATS ? 345F : (variant == Variant.MEDIUM_OVERVIEW ? 155F : 154F);
        // Uniform fit scale keeps the aspect ratio. For example, a small variant at 110x110 dp
        // gives min(110/155, 110/154) ≈ 0.7097. At density 2.75 that yields a 303x301 pixel
        // bitmap.
        float scale = Math.min(appWidthDp / sourceWidth, appHeightDp / sourceHeight);
        // Math.max(1, …) keeps the bitmap at least 1x1, because Bitmap.createBitmap rejects zero
        // sizes when the host reports 0 dp.
        int width = Math.max(1, Math.round(sourceWidth * scale * density));
        int height = Math.max(1, Math.round(sourceHeight * scale * density));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // After this scale, every drawing call below works in design units, not pixels.
        canvas.scale(scale * density, scale * density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(BACKGROUND);
        canvas.drawRoundRect(new RectF(0, 0, sourceWidth, sourceHeight), 21, 21, paint);
        canvas.save();
        // The clip trims images placed past the design bounds. Examples are the small streak
        // flame, which reaches x=181 and y=173, and the large flame, which reaches 334x388.
        canvas.clipRect(0, 0, sourceWidth, sourceHeight);
        switch (variant) {
            case SMALL_STREAK: drawSmallStreak(context, canvas, paint, data); break;
            case SMALL_GOAL: drawSmallPractice(context, canvas, paint, data); break;
            case SMALL_DAY: drawSmallGoals(context, canvas, paint, data); break;
            case MEDIUM_OVERVIEW: drawMedium(context, canvas, paint, data); break;
            case LARGE_STATS: drawLarge(context, canvas, paint, data); break;
        }
        canvas.restore();
        return bitmap;
    }

    private static void drawSmallStreak(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        image(c, canvas, p, R.drawable.widget_flame_small, 91, 58, 90, 115);
        textTop(canvas, p, Integer.toString(data.streakDays), 15, 4, 38, PRIMARY, Paint.Align.LEFT, Typeface.BOLD);
        Labels l = labels(data);
        // Starts the label at size 15 and shrinks it to fit 132 units wide.
        textTopFitted(canvas, p, l.streak, 15, 49, 15, 132, PRIMARY, Typeface.NORMAL);
    }

    private static void drawSmallPractice(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        titleAndLogo(c, canvas, p, data);
        List<Ring> rings = new ArrayList<>();
        rings.add(new Ring(data.totalPractices, 300, LIGHT_BLUE, 10));
        rings.add(new Ring(data.todayPractices, 4, YELLOW, 10));
        // Outer diameter 62, gap 2, stroke 10. This gives radii 26 for total practices and 14 for
        // today.
        drawRings(canvas, p, 45, 94, 62, rings, 2, 10);
        Labels l = labels(data);
        stat(canvas, p, l.today, data.todayPractices, 87, 60, YELLOW);
        stat(canvas, p, l.total, data.totalPractices, 87, 98, LIGHT_BLUE);
    }

    private static void drawSmallGoals(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        titleAndLogo(c, canvas, p, data);
        // Stroke 6 with diameter 78 gives radii 36, 28, 20 and 12 for goal indices 0 to 3.
        drawRings(canvas, p, 52, 96, 78, fourRings(data, 6), 2, 6);
        int[] icons = {R.drawable.widget_morning, R.drawable.widget_day,
                R.drawable.widget_evening, R.drawable.widget_sleep};
        // Goal indices shown for the morning, day, evening and sleep rows
        int[] order = {3, 1, 2, 0};
        for (int row = 0; row < 4; row++) {
            int i = order[row];
            // Rows sit 24 units apart, at y = 51, 75, 99 and 123.
            float y = 51 + row * 24;
            // Right edge 121 leaves room for the 17-unit icon that starts at x=126.
            valueFractionRight(canvas, p, data.goalValues[i], data.goalMaximums[i], 121, y, 14);
            image(c, canvas, p, icons[row], 126, y, 17, 17);
        }
    }

    private static void titleAndLogo(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        Labels l = labels(data);
        textTop(canvas, p, l.goal, 48, 16, 16, PRIMARY, Paint.Align.LEFT, Typeface.BOLD);
        image(c, canvas, p, R.drawable.widget_flame_compact, 15, 11, 23, 30);
    }

    private static void drawMedium(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        p.setColor(SURFACE);
        // Left card behind the streak count. The rings and stats sit to its right.
        canvas.drawRoundRect(new RectF(12, 12, 104, 143), 14, 14, p);
        image(c, canvas, p, R.drawable.widget_flame_compact, 40, 28, 35, 44);
        textTop(canvas, p, Integer.toString(data.streakDays), 58, 79, 32, PRIMARY, Paint.Align.CENTER, Typeface.BOLD);
        Labels l = labels(data);
        textTop(canvas, p, l.streak, 58, 115, 10, PRIMARY, Paint.Align.CENTER, Typeface.NORMAL);

        List<Ring> rings = new ArrayList<>();
        rings.add(new Ring(data.totalPractices, 300, LIGHT_BLUE, 10));
        rings.add(new Ring(data.todayPractices, 4, YELLOW, 10));
        drawRings(canvas, p, 153, 78, 72, rings, 2, 10);
        stat(canvas, p, l.today, data.todayPractices, 199, 63, YELLOW);
        stat(canvas, p, l.total, data.totalPractices, 266, 63, LIGHT_BLUE);
    }

    /**
     * Four 146x71 tiles form a 2x2 grid with a 13-unit gap. The streak count and flame go below.
     * Only the day tile (goal 1) is drawn with the active gradient.
     */
    private static void drawLarge(Context c, Canvas canvas, Paint p, MitoWidgetData data) {
        Labels l = labels(data);
        goalTile(c, canvas, p, l.morning, data.goalValues[3], data.goalMaximums[3], R.drawable.widget_morning, 12, 12, false);
        goalTile(c, canvas, p, l.day, data.goalValues[1], data.goalMaximums[1], R.drawable.widget_day, 171, 12, true);
        goalTile(c, canvas, p, l.evening, data.goalValues[2], data.goalMaximums[2], R.drawable.widget_evening, 12, 95, false);
        goalTile(c, canvas, p, l.sleep, data.goalValues[0], data.goalMaximums[0], R.drawable.widget_sleep, 171, 95, false);
        textTop(canvas, p, Integer.toString(data.streakDays), 23, 193, 72, PRIMARY, Paint.Align.LEFT, Typeface.BOLD);
        textTop(canvas, p, l.streak, 23, 279, 18, PRIMARY, Paint.Align.LEFT, Typeface.NORMAL);
        image(c, canvas, p, R.drawable.widget_flame_large, 183, 195, 151, 193);
    }

    private static void goalTile(Context c, Canvas canvas, Paint p, String label, float value,
                                 float max, int icon, float x, float y, boolean active) {
        // An active tile fills with a diagonal gradient. Other tiles use the flat surface colour.
        if (active) {
            p.setShader(new LinearGradient(x, y, x + 146, y + 71, Color.parseColor("#B8DDFF"),
                    LIGHT_BLUE, Shader.TileMode.CLAMP));
        } else p.setColor(SURFACE);
        canvas.drawRoundRect(new RectF(x, y, x + 146, y + 71), 14, 14, p);
        // Clears the gradient so later fills with the shared Paint do not pick it up.
        p.setShader(null);
        // Active tiles use darker text colours, which keep contrast on the light gradient.
        textTop(canvas, p, label, x + 12, y + 13, 12, active ? ACTIVE_MUTED : SECONDARY, Paint.Align.LEFT, Typeface.NORMAL);
        valueFraction(canvas, p, value, max, x + 11, y + 32, 20, active);
        image(c, canvas, p, icon, x + 117, y + 12, 17, 17);
    }

    private static Labels labels(MitoWidgetData data) {
        // A null locale falls back to "ru". Any code not listed exactly, such as "en-US", also
        // hits the default branch.
        String locale = data.locale == null ? "ru" : data.locale;

        switch (locale) {
            case "en":
                return new Labels("Today", "Total", "Goal", "Day streak!",
                        "Morning", "Day", "Evening", "Bedtime");
            case "kk":
                return new Labels("Бүгін", "Барлығы", "Мақсат", "Күн қатарынан!",
                        "Таң", "Күн", "Кеш", "Ұйқы алдында");
            case "uz":
                return new Labels("Bugun", "Jami", "Maqsad", "Kun ketma-ket!",
                        "Ertalab", "Kunduz", "Kechqurun", "Uyqu");
            case "es":
                return new Labels("Hoy", "Total", "Meta", "Días seguidos!",
                        "Mañana", "Día", "Tarde", "Dormir");
            case "de":
                return new Labels("Heute", "Gesamt", "Ziel", "Tage in Folge!",
                        "Morgen", "Tag", "Abend", "Schlaf");
            case "fr":
                return new Labels("Aujourd'hui", "Total", "Objectif", "Jours de suite!",
                        "Matin", "Journée", "Soir", "Coucher");
            case "tr":
                return new Labels("Bugün", "Toplam", "Hedef", "Günlük seri!",
                        "Sabah", "Gündüz", "Akşam", "Uyku");
            case "pl":
                return new Labels("Dziś", "Łącznie", "Cel dnia", "Dni z rzędu!",
                        "Poranek", "Dzień", "Wieczór", "Do snu");
            case "it":
                return new Labels("Oggi", "Totale", "Obiettivo", "Giorni di fila!",
                        "Mattina", "Giorno", "Sera", "Sonno");
            case "ru":
            default:
                return new Labels("Сегодня", "Всего", "Цель дня", "Дней подряд!",
                        "Утро", "День", "Вечер", "Ко сну");
        }
    }

    /**
     * Localised strings for one render. A new instance is built each time labels is called.
     */
    private static final class Labels {
        final String today;
        final String total;
        final String goal;
        final String streak;
        final String morning;
        final String day;
        final String evening;
        final String sleep;

        Labels(String today, String total, String goal, String streak,
               String morning, String day, String evening, String sleep) {
            this.today = today;
            this.total = total;
            this.goal = goal;
            this.streak = streak;
            this.morning = morning;
            this.day = day;
            this.evening = evening;
            this.sleep = sleep;
        }
    }

    private static void stat(Canvas canvas, Paint p, String title, int value, float x, float y, int color) {
        p.setColor(color);
        // Draws a 4x20 coloured bar beside the title and value. Its colour links the stat to the
        // ring of the same colour.
        canvas.drawRoundRect(new RectF(x, y + 5, x + 4, y + 25), 2, 2, p);
        textTop(canvas, p, title, x + 10, y, 10, SECONDARY, Paint.Align.LEFT, Typeface.NORMAL);
        textTop(canvas, p, Integer.toString(value), x + 10, y + 10, 16, PRIMARY, Paint.Align.LEFT, Typeface.NORMAL);
    }

    private static void valueFraction(Canvas canvas, Paint p, float value, float max, float x, float baseline,
                                      float size, boolean invert) {
        // Values are rounded for display, so 2.6 shows as "3".
        String v = Integer.toString(Math.round(value));
        String m = "/" + Math.round(max);
        p.setTextSize(size);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // Measured with the same size and typeface textTop will use, so the "/max" part starts
        // exactly where the value ends.
        float vw = p.measureText(v);
        // When invert is set, the text is drawn dark for the light active tile.
        textTop(canvas, p, v, x, baseline, size, invert ? BACKGROUND : PRIMARY, Paint.Align.LEFT, Typeface.NORMAL);
        textTop(canvas, p, m, x + vw, baseline, size, invert ? ACTIVE_MUTED : SECONDARY, Paint.Align.LEFT, Typeface.NORMAL);
    }

    private static void valueFractionRight(Canvas canvas, Paint p, float value, float max, float right,
                                           float y, float size) {
        String v = Integer.toString(Math.round(value));
        String m = "/" + Math.round(max);
        p.setTextSize(size);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        float vw = p.measureText(v);
        float mw = p.measureText(m);
        // Right-aligns the whole "value/max" text by starting it at right minus both widths.
        float x = right - vw - mw;
        textTop(canvas, p, v, x, y, size, PRIMARY, Paint.Align.LEFT, Typeface.NORMAL);
        // The "/max" part turns primary once the goal is met. A max of 0 never counts as met.
        textTop(canvas, p, m, x + vw, y, size, (value >= max && max > 0) ? PRIMARY : SECONDARY, Paint.Align.LEFT, Typeface.NORMAL);
    }

    static void drawRings(Canvas canvas, Paint p, float cx, float cy, float outerDiameter,
                          List<Ring> rings, float gap, float defaultStroke) {
        // Returns before changing the paint style when the diameter is unusable, so nothing is
        // drawn.
        if (!Float.isFinite(outerDiameter) || outerDiameter <= 0) return;
        // A NaN or infinite gap becomes 0, and a negative gap is clamped to 0.
        float resolvedGap = Float.isFinite(gap) ? Math.max(0F, gap) : 0F;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        Float previousRadius = null;
        float previousStroke = 0F;
        for (Ring ring : rings) {
            // A non-finite ring stroke falls back to defaultStroke, and negative strokes become 0.
            float stroke = Math.max(0F, Float.isFinite(ring.strokeWidth) ? ring.strokeWidth : defaultStroke);
            // Each inner ring sits inside the previous one by half the previous stroke, then the
            // gap, then half its own stroke. The centre line of the stroke then lies on radius.
            float radius = previousRadius == null
                    ? outerDiameter / 2F
                    : previousRadius - previousStroke / 2F - resolvedGap;
            radius -= stroke / 2F;
            // The radius is recorded even for skipped rings, so rings after a skipped one keep
            // stepping inward.
            previousRadius = radius;
            if (radius <= 0 || stroke <= 0) {
                previousStroke = stroke;
                continue;
            }
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            p.setStrokeWidth(stroke);
            // Draws a faint full-circle track, about 20% alpha, under each ring's progress arc.
            p.setColor(Color.argb(51, Color.red(TRACK), Color.green(TRACK), Color.blue(TRACK)));
            canvas.drawArc(oval, -90, 360, false, p);
            float normalized = normalize(ring.value, ring.max);
            if (normalized > 0) {
                p.setColor(ring.color);
                // The arc starts at -90 degrees, the top of the circle, and sweeps clockwise by
                // the clamped fraction.
                canvas.drawArc(oval, -90, normalized * 360, false, p);
            }
            previousStroke = stroke;
        }
        // Restores FILL so later shape fills with the shared Paint are not drawn as outlines.
        p.setStyle(Paint.Style.FILL);
    }

    private static List<Ring> fourRings(MitoWidgetData data, float width) {
        List<Ring> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            out.add(new Ring(data.goalValues[i], data.goalMaximums[i], GOAL_RING_COLORS[i], width));
        }
        return out;
    }

    private static float normalize(float value, float max) {
        // A non-finite input or a max of 0 or less gives 0, so no progress arc is drawn. A value
        // of 450 with max 300 clamps to 1, a full circle.
        if (!Float.isFinite(value) || !Float.isFinite(max) || max <= 0) return 0F;
        return Math.min(1F, Math.max(0F, value / max));
    }

    private static void image(Context context, Canvas canvas, Paint p, int id,
                              float x, float y, float width, float height) {
        // The resource is decoded on every call. A null result from a failed decode is skipped.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmap != null)
            canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), p);
    }

    private static void textTop(Canvas canvas, Paint p, String value, float x, float top,
                                float size, int color, Paint.Align align, int style) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(color);
        p.setTextAlign(align);
        p.setTextSize(size);
        p.setTypeface(Typeface.create("sans-serif", style));
        // ascent() is negative, so top - ascent moves the baseline down and the text's top edge
        // lands at top.
        canvas.drawText(value, x, top - p.ascent(), p);
    }

    private static void textTopFitted(Canvas canvas, Paint p, String value, float x, float top,
                                      float starting, float maxWidth, int color, int style) {
        p.setTypeface(Typeface.create("sans-serif", style));
        p.setTextSize(starting);
        float width = p.measureText(value);
        // Scales the size linearly with measured width. For example, width 165 against maxWidth
        // 132 at size 15 gives size 12.
        float size = width > maxWidth ? starting * maxWidth / width : starting;
        textTop(canvas, p, value, x, top, size, color, Paint.Align.LEFT, style);
    }
}
