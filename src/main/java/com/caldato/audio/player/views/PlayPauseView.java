/*
 * Draws its icon from the playing flag alone. play() and pause() set the flag and call
 * invalidate(), so the next onDraw draws the other shape. A tap does not flip the flag by itself,
 * so the click listener that setClickable enables must call play() or pause().
 */
package com.caldato.audio.player.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A play/pause button: while playing it shows two bars (tap to pause), while paused a triangle
 * (tap to play).
 */
public class PlayPauseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        setClickable(true);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void pause() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every coordinate is a fraction of the current size, so the icon scales with the view; in
        // a 100x100 view the bars span x 25–42 and 58–75, and y 20–80.
        float w = getWidth(), h = getHeight();
        if (playing) {
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, paint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, paint);
        } else {
            // In a 100x100 view the triangle's points are (30,20), (80,50) and (30,80), pointing
            // right; a new Path is built on every draw.
            Path path = new Path();
            path.moveTo(w * 0.3f, h * 0.2f);
            path.lineTo(w * 0.8f, h * 0.5f);
            path.lineTo(w * 0.3f, h * 0.8f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
