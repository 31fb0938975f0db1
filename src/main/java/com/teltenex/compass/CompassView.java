package com.teltenex.compass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compass dial: a disc with a red mark at its north, turned by updateDirection.
 */
public class CompassView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the dial to the given angle, in degrees clockwise.
     */
    public void updateDirection(float degrees) {
        setRotation(degrees);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(radius / 8);
        canvas.drawLine(cx, cy, cx, cy - radius, paint);
    }
}
