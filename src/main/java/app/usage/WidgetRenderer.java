/*
 * Draws widget bitmaps by hand with Canvas and Paint. Static helpers convert dp to pixels and draw
 * scaled art, a check badge, a fitted label and ruled lines. renderMoreTile combines a dashed
 * rounded border, the "icon24" art and the widget_more string into a new ARGB_8888 bitmap. loadArt
 * caches decoded art under the INSTANCE lock, and the label font is loaded once into cachedFont.
 */
package app.usage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.nornebex.neo.R;

import java.io.InputStream;
import java.util.HashMap;

import kotlin.text.StringsKt;
import widget.WidgetHelper;

// 위젯에 올릴 비트맵을 캔버스에 직접 그린다.
public final class WidgetRenderer {
    /**
     * Single instance through which loadArt and renderMoreTile are reached; loadArt synchronizes
     * on it.
     */
    public static final WidgetRenderer INSTANCE = new WidgetRenderer();

    // 에셋 이름별로 디코딩된 아트 캐시.
    public static final HashMap<String, Bitmap> artCache = new HashMap<>();

    /**
     * Volatile so a font loaded on one thread is seen by others; after a failed load it holds the
     * bold fallback.
     */
    public static volatile Typeface cachedFont;

    // 라벨 접두어로 위젯 아트 이름을 고른다.
    public static String iconFor(String label) {
        // A null label falls back to the generic "icon24" art, the same art the more tile uses.
        if (label == null) {
            return "icon24";
        }
        // Checks run in order and the first matching prefix group wins: two prefixes give walk,
        // then squat, then stretch, then seven prefixes give write, and anything else gives timer.
        if (!label.startsWith("\uc0b0\ucc45") && !label.startsWith("\uac77")) {
            if (label.startsWith("\uc2a4\ucffc\ud2b8")) {
                return "squat";
            }
            if (label.startsWith("\uc2a4\ud2b8\ub808\uce6d")) {
                return "stretch";
            }
            if (!label.startsWith("\uacf5\ubd80") && !label.startsWith("\ub3c5\uc11c") && !label.startsWith("\uc77c")
                    && !label.startsWith("\uc5c5\ubb34") && !label.startsWith("\uae00") && !label.startsWith("\uc4f0\uae30")
                    && !label.startsWith("\uacfc\uc81c")) {
                return "timer";
            }
            return "write";
        }
        return "walk";
    }

    public static float dpToPx(Context context, float dp) {
        // For example, 12 dp at density 3.0 gives 36 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    // 비율을 유지한 채 영역 하단 중앙에 맞춰 그린다.
    public static void drawArt(Canvas canvas, Bitmap art, RectF bounds, boolean dimmed) {
        // The smaller of the two scale ratios fits both sides; a 100x100 art in 300x150 bounds
        // scales by 1.5 to 150x150.
        float min = Math.min(bounds.width() / art.getWidth(), bounds.height() / art.getHeight());
        float width = art.getWidth() * min;
        float height = art.getHeight() * min;
        // Despite its name, this is the left edge: half the drawn width to the left of the bounds'
        // center.
        float centerX = bounds.centerX() - (width / 2);
        float bottom = bounds.bottom - height;
        // Bitmap filtering gives smoother scaling; the dimmed alpha is 110 of 255.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (dimmed) {
            paint.setAlpha(110);
        }
        canvas.drawBitmap(art, new Rect(0, 0, art.getWidth(), art.getHeight()), new RectF(centerX, bottom, width + centerX, height + bottom), paint);
    }

    // 테두리 있는 원 안에 체크 표시를 그린다.
    public static void drawCheckBadge(Canvas canvas, Context context, float cx, float cy, float radiusDp) {
        // All check geometry is a fraction of this radius, so the badge scales with radiusDp.
        float radius = dpToPx(context, radiusDp);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(-8541606);
        canvas.drawCircle(cx, cy, radius, fill);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setColor(-11568586);
        Paint.Style style = Paint.Style.STROKE;
        ring.setStyle(style);
        ring.setStrokeWidth(dpToPx(context, 1.5f));
        canvas.drawCircle(cx, cy, radius, ring);
        Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
        check.setColor(Color.WHITE);
        check.setStyle(style);
        check.setStrokeWidth(dpToPx(context, 2.2f));
        check.setStrokeCap(Paint.Cap.ROUND);
        check.setStrokeJoin(Paint.Join.ROUND);
        // For radius 10 the check points are (cx-4.5, cy+0.2), (cx-1.2, cy+3.8) and (cx+5,
        // cy-3.5); y grows downward.
        Path path = new Path();
        path.moveTo(cx - 0.45f * radius, 0.02f * radius + cy);
        path.lineTo(cx - 0.12f * radius, 0.38f * radius + cy);
        path.lineTo(0.5f * radius + cx, cy - radius * 0.35f);
        canvas.drawPath(path, check);
    }

    // 최대 폭을 넘으면 글자를 줄이고 말줄임표를 붙인다.
    public static void drawLabel(Canvas canvas, Context context, String text, float x, float y, float sizeDp, int color, float maxWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = cachedFont;
        // The first caller loads the asset font. Any failure falls back to the system bold face,
        // which is cached too, so loading is not retried.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "flutter_assets/assets/fonts/Gaegu-Bold.ttf");
            } catch (Throwable th) {
                Log.w("NEO", "widget font load failed — system bold", th);
                typeface = Typeface.DEFAULT_BOLD;
            }
            cachedFont = typeface;
        }
        paint.setTypeface(typeface);
        paint.setTextSize(dpToPx(context, sizeDp));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        String fitted = text;
        // Drops one trailing character at a time until the text fits or one character remains.
        while (fitted.length() > 1 && paint.measureText(fitted) > maxWidth) {
            fitted = StringsKt.dropLast(fitted, 1);
        }
        // When the text was trimmed, one more character is removed to make room for the ellipsis:
        // if "Stretching" fits only as "Stret", "Stre…" is drawn.
        canvas.drawText(!fitted.equals(text) ? StringsKt.dropLast(fitted, 1).concat("…") : fitted, x, y, paint);
    }

    // 공책 줄처럼 일정 간격의 가로선을 긋는다.
    public static void drawRuledLines(Canvas canvas, float width, float height, float spacing, float left, float rightInset) {
        Paint paint = new Paint();
        paint.setColor(-1053725);
        paint.setStrokeWidth(1.0f);
        // The first line sits one spacing below the top, and lines stop before height; for
        // example, height 100 with spacing 30 draws at 30, 60 and 90. spacing must be positive for
        // the loop to advance.
        for (float lineY = spacing; lineY < height; lineY += spacing) {
            canvas.drawLine(left, lineY, width - rightInset, lineY, paint);
        }
    }

    public final synchronized Bitmap loadArt(Context context, String name) {
        Bitmap cached = artCache.get(name);
        if (cached != null) {
            return cached;
        }
        String path = "flutter_assets/assets/capy/3.0x/" + name + ".png";
        try {
            InputStream stream = context.getAssets().open(path);
            Bitmap decoded;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes at a quarter of each dimension, so 400x400 becomes
                // 100x100, one sixteenth of the pixels.
                options.inSampleSize = 4;
                decoded = BitmapFactory.decodeStream(stream, null, options);
                // A null decode is not cached, so a later call tries the asset again.
                if (decoded != null) {
                    artCache.put(name, decoded);
                }
            } catch (Throwable th) {
                // On failure the stream is closed with the pending throwable, which is then
                // rethrown to the outer handler.
                WidgetHelper.closeFinally(stream, th);
                throw th;
            }
            WidgetHelper.closeFinally(stream, null);
            return decoded;
        } catch (Throwable th) {
            Log.w("NEO", "widget art load failed ".concat(path), th);
            return null;
        }
    }

    // 점선 테두리 안에 아트와 "더 보기" 라벨을 그린 타일.
    public final Bitmap renderMoreTile(Context context, float widthDp, float heightDp) {
        float width = dpToPx(context, widthDp);
        float height = dpToPx(context, heightDp);
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float corner = dpToPx(context, 12.0f);
        // A 1 dp inset keeps the stroked border inside the bitmap edges.
        float inset = dpToPx(context, 1.0f);
        RectF rectF = new RectF(inset, inset, width - inset, height - inset);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(-6522022);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(context, 1.2f));
        paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(context, 4.0f), dpToPx(context, 3.0f)}, 0.0f));
        canvas.drawRoundRect(rectF, corner, corner, paint);
        Bitmap art = loadArt(context, "icon24");
        if (art != null) {
            float left = dpToPx(context, 10.0f);
            float top = dpToPx(context, 7.0f);
            float right = width - dpToPx(context, 10.0f);
            // The art fills the top 60% of the height, with 10 dp side margins and 7 dp from the
            // top.
            drawArt(canvas, art, new RectF(left, top, right, height * 0.6f), false);
        }
        String label = context.getString(R.string.widget_more);
        // The label baseline sits at 88% of the height, centered horizontally, and may use the
        // full tile width.
        drawLabel(canvas, context, label, width / 2, height * 0.88f, 11.5f, -7706043, width);
        return bitmap;
    }
}
