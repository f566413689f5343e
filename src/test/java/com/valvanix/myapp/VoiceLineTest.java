/*
 * Renders VoiceLine into real bitmaps in native graphics mode and finds, in pixel column 10, the
 * row where each line colour is most opaque. Attributes set the amplitude, the period and the two
 * colours. After 150 ms of main-looper time, a second frame must put the red line on a different
 * row.
 */
package com.valvanix.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.valvanix.myapp.view.VoiceLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceLineTest {

    // 第 10 列中该颜色最浓的行，没有则 -1
    private static int rowOf(Bitmap bitmap, int color) {
        // Only the RGB bits are compared, with alpha masked off, so anti-aliased pixels of the
        // same colour count; the strictly-greater test keeps the first row on ties.
        int best = -1;
        int bestAlpha = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int p = bitmap.getPixel(10, y);
            if ((p & 0xffffff) == (color & 0xffffff) && Color.alpha(p) > bestAlpha) {
                best = y;
                bestAlpha = Color.alpha(p);
            }
        }
        return best;
    }

    @Test
    public void drawsTwoLinesInTheAttributeColoursAndMovesThem() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.amplitudeBig, "80px")
                .addAttribute(R.attr.period, "200")
                .addAttribute(R.attr.waveColor, "#ff0000")
                .addAttribute(R.attr.lineColor2, "#0000ff").build();
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        VoiceLine line = new VoiceLine(activity, attrs);
        activity.setContentView(line);
        // An exact 400×100 measure and layout make the view match the bitmap it is drawn into.
        line.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        line.layout(0, 0, 400, 100);

        Bitmap first = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(first));
        // Red and blue are the waveColor and lineColor2 attribute values, so finding both rows
        // shows each line uses its attribute colour.
        int red = rowOf(first, Color.RED);
        int blue = rowOf(first, Color.BLUE);
        assertNotEquals(-1, red);
        assertNotEquals(-1, blue);

        // Main-looper time is advanced so the view's posted animation steps run before the second
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Bitmap next = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        line.draw(new Canvas(next));
        assertNotEquals(red, rowOf(next, Color.RED));
        // An unset colour, green, must not appear in column 10.
        assertEquals(-1, rowOf(next, Color.GREEN));
    }
}
