/*
 * Lays out StackedProgressBar at 400 x 10 px, draws it into a bitmap and samples one pixel inside
 * each of its three segments.
 */
package com.telmeno.naologger.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The quality-control progress bar (job: quality control) draws its segments at their percentages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackedProgressBarTest {

    @Test
    public void drawsDoneErrorAndRemainingSegmentsAtTheirShares() {
        StackedProgressBar bar = new StackedProgressBar(RuntimeEnvironment.getApplication(), null);
        // The values sum to 100, so on 400 px the segments span 0-200, 200-300 and 300-400; x = 5,
        // 210 and 395 fall one in each.
        bar.setProgressValues(Arrays.asList(50, 25, 25));
        // Measure and layout must come before draw, or the view has no 400 px width to split.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 10);
        Bitmap bitmap = Bitmap.createBitmap(400, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));

        assertEquals(Color.rgb(143, 196, 140), bitmap.getPixel(5, 1));
        assertEquals(Color.rgb(228, 88, 88), bitmap.getPixel(210, 1));
        assertEquals(Color.GRAY, bitmap.getPixel(395, 1));
    }
}
