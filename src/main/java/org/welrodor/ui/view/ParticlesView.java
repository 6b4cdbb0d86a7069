/*
 * Draws a full-size animated background: flat fill, falling snow dots, falling rain streaks, or a
 * radial gradient whose hue drifts a little every frame. Attaching to a window sets running and
 * requests a draw. Each onDraw paints the current effect, moves particles in place, and posts the
 * next frame only while running, the effect is not FX_OFF and the view is shown. The particle list
 * is rebuilt whenever the effect or the view size changes, and one Paint is reconfigured for every
 * draw call.
 */
package org.welrodor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lightweight animated background view.
 *
 * Effects:
 *  - {@link #FX_OFF}: flat fill, no animation
 *  - {@link #FX_SNOW}: simple snowfall
 *  - {@link #FX_RAIN}: simple rain
 *  - {@link #FX_GRADIENT}: slow HSV-shifted radial gradient
 *
 * All particles are drawn with a single shared Paint. The next frame is only
 * scheduled while the view is attached, shown and an effect is active.
 */
public class ParticlesView extends View {

    public static final int FX_OFF = 0;
    public static final int FX_SNOW = 1;
    public static final int FX_RAIN = 2;
    public static final int FX_GRADIENT = 3;

    private int effect = FX_SNOW;
    private boolean light;
    /**
     * Set on attach and cleared on detach; it gates the redraws in the setters and the per-frame
     * rescheduling in onDraw.
     */
    private boolean running;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random rnd = new Random();
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Gradient hue in degrees, carried across frames and kept in [0, 360).
     */
    private float hue;

    public ParticlesView(Context c) { super(c); }
    public ParticlesView(Context c, AttributeSet a) { super(c, a); }

    /**
     * Before layout the width is 0, so initParticles leaves the list empty until onSizeChanged
     * reseeds it.
     */
    public void setEffect(int fx) {
        effect = fx;
        initParticles();
        if (running) invalidate();
    }

    /**
     * Returns this so calls can be chained.
     */
    public ParticlesView setLight(boolean isLight) {
        light = isLight;
        if (running) invalidate();
        return this;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        invalidate();
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onDraw stops rescheduling while the view is not shown, so becoming visible again must
        // restart the loop.
        if (visibility == VISIBLE && running) invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Positions are spread over the current width and height, so a resize reseeds every
        // particle.
        initParticles();
    }

    private void initParticles() {
        particles.clear();
        // Nothing is seeded for FX_OFF or before the view has a width.
        if (effect == FX_OFF || getWidth() == 0) return;
        int count = effect == FX_SNOW ? 200 : 150;
        for (int i = 0; i < count; i++) {
            Particle p = new Particle();
            p.x = rnd.nextFloat() * getWidth();
            p.y = rnd.nextFloat() * getHeight();
            // Snow gets a radius of 1–4 px, a fall of 0.5–1.5 px per frame and a sideways drift
            // within ±0.25 px; rain gets a stroke width of 1–3 px, a fall of 8–20 px per frame and
            // a streak length of 10–25 px.
            p.size = effect == FX_SNOW ? 1 + rnd.nextFloat() * 3 : 1 + rnd.nextFloat() * 2;
            p.speedY = effect == FX_SNOW ? 0.5f + rnd.nextFloat() * 1f : 8 + rnd.nextFloat() * 12;
            p.speedX = effect == FX_SNOW ? (rnd.nextFloat() - 0.5f) * 0.5f : 0;
            p.length = effect == FX_RAIN ? 10 + rnd.nextFloat() * 15 : 0;
            // Opacity in 0.2–0.8 is read only by the rain branch.
            p.opacity = 0.2f + rnd.nextFloat() * 0.6f;
            particles.add(p);
        }
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        // Returning here also skips rescheduling, so the loop pauses until something else
        // invalidates the view.
        if (w == 0 || h == 0) return;

        switch (effect) {
            case FX_SNOW:
                paint.setColor(light ? 0xFFFFFFFF : 0xFF080808);
                c.drawRect(0, 0, w, h, paint);
                paint.setColor(light ? 0x44000000 : 0xCCFFFFFF);
                for (Particle p : particles) {
                    c.drawCircle(p.x, p.y, p.size, paint);
                    // Movement is per frame, not per elapsed time, so apparent speed follows the
                    // frame rate.
                    p.y += p.speedY;
                    p.x += p.speedX;
                    // A flake past the bottom restarts just above the top at a random x.
                    if (p.y > h) { p.y = -10; p.x = rnd.nextFloat() * w; }
                }
                break;

            case FX_RAIN:
                paint.setColor(light ? 0xFFFFFFFF : 0xFF060708);
                c.drawRect(0, 0, w, h, paint);
                paint.setStrokeCap(Paint.Cap.ROUND);
                for (Particle p : particles) {
                    // Alpha scales with opacity; for example, opacity 0.5 gives alpha 127 when
                    // dark and 90 when light.
                    paint.setColor(light
                            ? Color.argb((int) (180 * p.opacity), 70, 80, 100)
                            : Color.argb((int) (255 * p.opacity), 174, 194, 224));
                    paint.setStrokeWidth(p.size);
                    c.drawLine(p.x, p.y, p.x, p.y + p.length, paint);
                    p.y += p.speedY;
                    // Restarting at minus the length lets the streak enter from fully above the
                    // top edge.
                    if (p.y > h) { p.y = -p.length; p.x = rnd.nextFloat() * w; }
                }
                break;

            case FX_GRADIENT:
                // At 0.15° per frame the hue wraps after 2400 frames; the second colour stays 80°
                // ahead.
                hue = (hue + 0.15f) % 360;
                int s1 = light ? 30 : 50;
                int v1 = light ? 96 : 10;
                int s2 = light ? 18 : 30;
                int v2 = light ? 93 : 3;
                // The colours change every frame, so a new shader is built each time. The radius
                // is the view's longer side, so the gradient spans the whole view.
                paint.setShader(new RadialGradient(
                        w * 0.5f, h * 0.3f, Math.max(w, h),
                        Color.HSVToColor(new float[]{hue, s1 / 100f, v1 / 100f}),
                        Color.HSVToColor(new float[]{(hue + 80) % 360, s2 / 100f, v2 / 100f}),
                        Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, paint);
                // Clearing the shader makes later solid fills use the plain colour again.
                paint.setShader(null);
                break;

            case FX_OFF:
            default:
                paint.setColor(light ? 0xFFFFFFFF : 0xFF080808);
                c.drawRect(0, 0, w, h, paint);
                break;
        }

        // Reschedule next frame only while running.
        if (running && effect != FX_OFF && isShown()) {
            // Asks for another onDraw on the next display frame, which keeps the animation going.
            postInvalidateOnAnimation();
        }
    }

    private static class Particle {
        float x, y, size, speedX, speedY, length, opacity;
    }
}
