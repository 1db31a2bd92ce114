/*
 * Draws a current gauge over a background drawable. When the current is positive, it adds a
 * colored arc whose length is proportional to current over maximum, plus a triangular needle at
 * the arc's end. Charging draws in green, clockwise from 185°; discharging draws in red,
 * counter-clockwise from 175°. Stroke width and offsets are picked by screen density on each draw.
 * The arc sits on a circle centered in the view and sized from the width only.
 */
package com.cylavik.app.telecohub.view.batt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cylavik.app.telecohub.R;

public class CurrentGaugeView extends View
{
    // Painters
    private Paint arcPaint;
    private Paint needlePaint;
    private DisplayMetrics metrics;
    private RectF arcBounds;
    private Path needlePath;
    // State variables
    private float currentAmpere;
    private float maxAmpere;
    private boolean charging;

    // Constructor
    public CurrentGaugeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    // initialization
    private void initialize()
    {
        // Setting background resource
        this.setBackgroundResource(R.drawable.battery_current_back);
        // Getting screen metrics
        this.metrics = getResources().getDisplayMetrics();
        // Setting gauge start parameters
        this.currentAmpere = 0;
        this.maxAmpere = 120;
        this.charging = false;
        // Initializing paints and bounds
        this.arcPaint = new Paint();
        this.needlePaint = new Paint();
        this.arcBounds = new RectF();
        this.needlePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Zero or negative current leaves just the background.
        if(this.currentAmpere > 0)
        {
            // Painting arc
            int strokeWidth, radiusOffset, arcOffset;
            // Painting needle
            int arcRadius, innerRadius, needleRadius, startDegrees, directionOffset;
            // Arc and needle colors
            int needleColor;

            // Screen metrics depending stroke width
            if(this.metrics.densityDpi >= 520)
            {
                strokeWidth = 77;
                radiusOffset = 10;
                arcOffset = strokeWidth / 2;
            }
            else if(this.metrics.densityDpi >= 480)
            {
                strokeWidth = 65;
                radiusOffset = 10;
                arcOffset = strokeWidth / 2;
            }
            else if(this.metrics.densityDpi >= 400)
            {
                strokeWidth = 60;
                radiusOffset = 7;
                arcOffset = strokeWidth / 2;
            }
            else
            {
                strokeWidth = 45;
                radiusOffset = 6;
                arcOffset = strokeWidth / 2;
            }

            // Arc ecursion algorithm
            float arcExtension;
            // Full-scale sweep: a current equal to maxAmpere gives 338°. With 60 of 120 while
            // charging, the arc runs 169° from 185° to 354°; while discharging it runs from 175°
            // back to 6°.
            float rotationAppspin = 338;

            if(this.charging)
            {
                // Sweep proportional to current over max ampere, clockwise from 185°
                arcExtension = (this.currentAmpere * rotationAppspin) / this.maxAmpere;
                startDegrees = 185;
                directionOffset = 1;
                needleColor = 0XFF00FF00;
            }
            else
            {
                // Sweep proportional to current over max ampere,
                // negative to draw counter-clockwise from 175°
                arcExtension = ((this.currentAmpere * rotationAppspin / this.maxAmpere)) * -1;
                startDegrees = 175;
                directionOffset = -1;
                needleColor = 0xFFFF0000;
            }

            // Area for oval circle line
            this.arcBounds.set((this.getWidth() / 2.0f) - (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset),
                    (this.getHeight() / 2.0f) - (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset),
                    (this.getWidth() / 2.0f) + (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset),
                    (this.getHeight() / 2.0f) + (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset));

            // Setting paint properties
            this.arcPaint.setColor(needleColor);
            this.arcPaint.setStrokeWidth(strokeWidth);
            this.arcPaint.setAntiAlias(true);
            this.arcPaint.setStyle(Paint.Style.STROKE);
            // Drawing arc from the start angle with signed sweep
            canvas.drawArc(this.arcBounds, startDegrees, arcExtension, false, this.arcPaint);

            // Drawing needle arrow
            arcRadius = ((this.getWidth() / 2) - (arcOffset)) - radiusOffset;
            innerRadius = ((this.getWidth() / 2) - (arcOffset)) - ((radiusOffset) + arcOffset);
            needleRadius = ((this.getWidth() / 2) - (arcOffset)) - ((radiusOffset) - arcOffset);

            // The tip and the inner point lie on the ray at the arc's end angle. The third point
            // sits 11.4° further along the sweep direction, on the arc's middle line, which makes
            // the triangle.
            float x = (float) (needleRadius * Math.cos(Math.toRadians(startDegrees + arcExtension)));
            float y = (float) (needleRadius * Math.sin(Math.toRadians(startDegrees + arcExtension)));

            float x1 = (float) (arcRadius * Math.cos(Math.toRadians(startDegrees + arcExtension +
                    (directionOffset * 11.4f)
            )));
            float y1 = (float) (arcRadius * Math.sin(Math.toRadians(startDegrees + arcExtension +
                    (directionOffset * 11.4f)
            )));

            float x2 = (float) (innerRadius * Math.cos(Math.toRadians(startDegrees + arcExtension)));
            float y2 = (float) (innerRadius * Math.sin(Math.toRadians(startDegrees + arcExtension)));

            this.needlePath.reset();
            this.needlePath.setFillType(Path.FillType.EVEN_ODD);
            this.needlePath.moveTo((float) this.arcBounds.centerX() + x, (float) this.arcBounds.centerY() + y);
            this.needlePath.lineTo((float) this.arcBounds.centerX() + x1, (float) this.arcBounds.centerY() + y1);
            this.needlePath.lineTo((float) this.arcBounds.centerX() + x2, (float) this.arcBounds.centerY() + y2);
            this.needlePath.close();

            this.needlePaint.setColor(needleColor);
            this.needlePaint.setAntiAlias(true);
            this.needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(this.needlePath,this.needlePaint);
        }
    }

    // Accessory
    public void setCharging(boolean charging){ this.charging = charging; }

    /**
     * onDraw reapplies every paint setting and rebuilds needlePath on each draw.
     * Neither setter invalidates the view.
     */
    public void setCurrentAmpere(float ampere)
    {
        this.currentAmpere = ampere;

        // Clearing material
        this.arcPaint.reset();
        this.needlePaint.reset();
        this.needlePath.reset();
    }
    public void setMaxAmpere(float maxAmpere){ this.maxAmpere = maxAmpere; }
}
