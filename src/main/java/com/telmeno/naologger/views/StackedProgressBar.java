/*
 * Custom view that draws a horizontal bar of consecutive segments, each as wide as its percentage
 * of the view's width and painted with the colour at the same index. setProgressValues replaces
 * the list, and onDraw reads it from left to right. Segments other than the last show their
 * percentage when it is nonzero and the text fits. The default values 0, 0 and 100 draw a fully
 * gray bar.
 */
package com.telmeno.naologger.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class StackedProgressBar extends View {

    private final Paint paint;
    /**
     * Holds percentage values; there must be no more entries than segmentColors, because each
     * index looks up its colour there.
     */
    private List progressValues = null;

    private final List segmentColors;

    public StackedProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint();
        this.progressValues = Arrays.asList(0, 0, 100);
        this.segmentColors = Arrays.asList(Color.rgb(143, 196, 140), Color.rgb(228, 88, 88), Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        int left = 0;
        while (i < this.progressValues.size()) {
            this.paint.setColor(((Integer) this.segmentColors.get(i)).intValue());
            int currentIndex = i;
            // Example: a 600-pixel-wide view with a value of 25 gives a segment 150 pixels wide,
            // with fractions truncated toward zero.
            int currentWidth = (int) (((float) getWidth()) * (((float) ((Integer) this.progressValues.get(i)).intValue()) / 100.0f));
            int right = left + currentWidth;
            canvas.drawRect((float) left, 0.0f, (float) right, (float) getHeight(), this.paint);
            // the last segment is the remainder and gets no label
            if (!(currentIndex == 2 || ((Integer) this.progressValues.get(currentIndex)).intValue() == 0)) {
                Paint textPaint = new Paint();
                textPaint.setColor(-16777216);
                textPaint.setTextSize(28.0f);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
                textPaint.setTextAlign(Paint.Align.CENTER);
                String textString = ((Integer) this.progressValues.get(currentIndex)) + "%";
                // The label is drawn only if its measured width is smaller than the segment's
                // width.
                if (textPaint.measureText(textString) < ((float) currentWidth)) {
                    // Subtracting half of descent plus ascent centres the text vertically on the
                    // bar's middle.
                    canvas.drawText(textString, (float) (left + currentWidth / 2), ((float) (getHeight() / 2)) - ((textPaint.descent() + textPaint.ascent()) / 2.0f), textPaint);
                }
            }
            i=currentIndex+1;
            left = right;
        }
    }

    /**
     * The view is not invalidated here, so new values appear on the next draw.
     */
    public void setProgressValues(List<Integer> list) {
        this.progressValues = list;
    }
}
