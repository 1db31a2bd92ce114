/*
 * Draws a state-of-charge gauge as a half-circle arc over a background drawable. The arc grows
 * clockwise from the left end and reaches a full half at 100. Its color is red below 20, yellow
 * below 50 and green otherwise, and stroke sizes follow the screen density.
 */
package com.cylavik.app.telecohub.view.batt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.cylavik.app.telecohub.R;

public class SocGaugeView extends View
{
    // Painters
    private Paint arcPaint;
    private DisplayMetrics metrics;
    private RectF arcBounds;
    // State variables
    private int stateOfCharge;

    // Constructor
    public SocGaugeView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize();
    }

    // initialization
    private void initialize()
    {
        // Setting background resource
        this.setBackgroundResource(R.drawable.battery_status_back);
        // Getting screen metrics
        this.metrics = getResources().getDisplayMetrics();
        // Setting gauge start parameters
        this.stateOfCharge = 0;
        // Initializing paints and bounds
        this.arcPaint = new Paint();
        this.arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Painting arc
        int strokeWidth, radiusOffset, arcOffset, bottomOffset;

        // Screen metrics depending stroke width
        if (this.metrics.densityDpi >= 520)
        {
            strokeWidth = 77;
            radiusOffset = 11;
            arcOffset = strokeWidth / 2;
            bottomOffset = 9;
        }
        else if (this.metrics.densityDpi >= 480)
        {
            strokeWidth = 65;
            radiusOffset = 10;
            arcOffset = strokeWidth / 2;
            bottomOffset = 8;
        }
        else if (this.metrics.densityDpi >= 400)
        {
            strokeWidth = 60;
            radiusOffset = 7;
            arcOffset = strokeWidth / 2;
            bottomOffset = 6;
        }
        else
        {
            strokeWidth = 45;
            radiusOffset = 6;
            arcOffset = strokeWidth / 2;
            bottomOffset = 5;
        }

        // Area for oval circle line
        this.arcBounds.set((this.getWidth() / 2.0f) - (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset),
                (float) (this.getHeight() - (bottomOffset + ((this.getWidth() / 2) - (arcOffset + radiusOffset)))),
                (this.getWidth() / 2.0f) + (float) ((this.getWidth() / 2) - (arcOffset) - radiusOffset),
                (float) (this.getHeight() - (bottomOffset - ((this.getWidth() / 2) - (arcOffset + radiusOffset)))));

        // Setting paint properties
        this.arcPaint.setStrokeWidth(strokeWidth);
        this.arcPaint.setAntiAlias(true);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setColor(this.stateOfCharge < 20 ? (int)0xFFFF0000 :
                (this.stateOfCharge < 50 ? (int)0xFFFFFF00 : 0xFF00FF00)
        );
        // Drawing arc, start is 180°, sweep at positive 180° max
        canvas.drawArc(this.arcBounds, 180, 180 * this.stateOfCharge / 100, false, this.arcPaint);
    }

    // Accessory
    public void setCurrentSoC(int soc)
    {
        // onDraw sets up the reset paint fully again. The view is not invalidated here.
        this.stateOfCharge = soc;
        // Clearing material
        this.arcPaint.reset();
    }
}
