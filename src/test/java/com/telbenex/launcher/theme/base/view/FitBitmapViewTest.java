/*
 * Draws FitBitmapView into a 200x100 bitmap with native graphics, first with no bitmap set and
 * then with a 50x50 red one. It checks scaling and centring by sampling pixels.
 */
package com.telbenex.launcher.theme.base.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FitBitmapViewTest {

    @Test
    public void drawsWholeBitmapFittedAndCentred() {
        FitBitmapView view = new FitBitmapView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        Bitmap screen = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        view.draw(canvas);
        // With no bitmap the centre stays transparent, so the pixel value is 0.
        assertEquals(0, screen.getPixel(100, 50));

        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        view.setBitmap(bitmap);
        view.draw(canvas);
        view.draw(canvas);
        // 50x50 scaled by 2 to 100x100, centred at x 50..150; a second draw must not grow it.
        assertEquals(Color.RED, screen.getPixel(52, 2));
        assertEquals(Color.RED, screen.getPixel(147, 97));
        // Pixels just outside 50..150 stay transparent, so the bitmap was scaled to the height of
        // 100 and not stretched to the width of 200.
        assertEquals(0, screen.getPixel(47, 50));
        assertEquals(0, screen.getPixel(152, 50));
    }
}
