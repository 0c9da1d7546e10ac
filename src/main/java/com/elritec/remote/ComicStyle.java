/*
 * Comic-style visuals for the UI: a dotted dark backdrop, a cut-corner panel drawable for buttons,
 * and text styles for headings and section badges. All sizes are given in dp and turned into
 * pixels through the display density, so the shapes keep their physical size on every screen.
 * button() applies the panel through colors(), and section() builds on heading().
 */
package com.elritec.remote;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.TextView;

/** Comic-book dot backdrop, cut-corner panel buttons and heading styles. */
final class ComicStyle {
    static final int INK = 0xff101318;
    static final int PAPER = 0xfff1f1ef;
    static final int GOLD = 0xffdeba64;
    static final int RED = 0xff802c30;

    /**
     * Turns dp into whole pixels; at density 2.0, 22 dp becomes 44 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static Drawable backdrop(final Context context) {
        return new Drawable() {
            final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                // The dot colour is set on every draw, and the canvas is filled with INK first so
                // the drawable is fully opaque, as getOpacity reports.
                Rect b = getBounds(); canvas.drawColor(INK); dot.setColor(0xff292719);
                int spacing = dp(context, 22);
                // Every other row is shifted right by half the spacing, so the dots form a
                // staggered grid; with 44 px spacing, the row at y=44 starts at x=22.
                for (int y = b.top; y < b.bottom; y += spacing)
                    for (int x = b.left + ((y / spacing) % 2) * spacing / 2; x < b.right; x += spacing)
                        canvas.drawCircle(x, y, dp(context, 1), dot);
            }
            // Alpha and colour filters are ignored; the backdrop always draws the same colours.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }

    private static Drawable panel(final Context context, final int fill) {
        return new Drawable() {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path path = new Path();
            @Override public void draw(Canvas canvas) {
                // s is the inset for the 2 dp stroke, shadow is the 3 dp drop offset kept free on
                // the right and bottom, and cut is the length of the cut corners.
                Rect b = getBounds(); int s = dp(context, 2), shadow = dp(context, 3), cut = dp(context, 9);
                float l = b.left + s, t = b.top + s, r = b.right - shadow - s, bo = b.bottom - shadow - s;
                // The outline cuts off the top-left and bottom-right corners at 45 degrees.
                path.reset(); path.moveTo(l + cut, t); path.lineTo(r, t); path.lineTo(r, bo - cut);
                path.lineTo(r - cut, bo); path.lineTo(l, bo); path.lineTo(l, t + cut); path.close();
                // The shadow is the same path drawn offset by shadow pixels before the fill, so
                // the panel covers all of it except the lower-right edge.
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xff090a0d); canvas.save();
                canvas.translate(shadow, shadow); canvas.drawPath(path, paint); canvas.restore();
                paint.setColor(isEnabled() ? fill : 0xff343840); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(context, 2));
                paint.setColor(isEnabled() ? 0xff080a0c : 0xff62666d); canvas.drawPath(path, paint);
                // A thin light line near the top edge gives a highlight, fainter when the panel is
                // disabled.
                paint.setStyle(Paint.Style.FILL); paint.setColor(isEnabled() ? 0x44ffffff : 0x11666666);
                canvas.drawLine(l + cut + dp(context, 3), t + dp(context, 4), r - dp(context, 6),
                        t + dp(context, 4), paint);
            }
            // Enabled means android.R.attr.state_enabled appears in the current state set; any
            // other state is ignored.
            boolean isEnabled() { for (int state : getState()) if (state == android.R.attr.state_enabled) return true; return false; }
            // Every state change redraws, because the fill, stroke and highlight colours all
            // depend on the enabled state.
            @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
            @Override public boolean isStateful() { return true; }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        };
    }

    static void colors(Button button, int fill, int text) {
        // The tint is cleared, or a theme tint would recolour the custom panel.
        button.setBackgroundTintList(null);
        // The panel is the ripple's content, so touches get a translucent white ripple over the
        // cut-corner shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44ffffff),
                panel(button.getContext(), fill), null));
        // The disabled entry must come first: the empty state set matches every state, so placing
        // it first would hide the grey disabled colour.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xffbfc3c9, text}));
    }

    static void button(Button button) {
        button.setAllCaps(false); button.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // Both minimum heights are set, because TextView and View each keep their own minimum.
        button.setTextSize(16); button.setMinHeight(dp(button.getContext(), 56));
        button.setMinimumHeight(dp(button.getContext(), 56));
        button.setPadding(dp(button.getContext(), 14), dp(button.getContext(), 8),
                dp(button.getContext(), 14), dp(button.getContext(), 10)); colors(button, GOLD, INK);
    }

    /**
     * Bold italic condensed gold text with a 1 dp black shadow offset 2 dp, and vertical padding
     * only.
     */
    static void heading(TextView text) {
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC));
        text.setLetterSpacing(0.04f); text.setTextColor(GOLD);
        text.setShadowLayer(dp(text.getContext(), 1), dp(text.getContext(), 2),
                dp(text.getContext(), 2), 0xff000000);
        text.setPadding(0, dp(text.getContext(), 16), 0, dp(text.getContext(), 10));
    }

    static void section(TextView text) {
        // heading() runs first, and the padding set below then replaces its padding so the text
        // sits inside the gold-bordered badge.
        heading(text); GradientDrawable badge = new GradientDrawable(); badge.setColor(0xff1d2026);
        badge.setStroke(dp(text.getContext(), 2), GOLD); badge.setCornerRadius(dp(text.getContext(), 3));
        text.setBackground(badge); text.setPadding(dp(text.getContext(), 12), dp(text.getContext(), 10),
                dp(text.getContext(), 12), dp(text.getContext(), 10));
    }
}
