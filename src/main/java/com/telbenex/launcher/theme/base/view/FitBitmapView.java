/*
 * Draws an optional bitmap scaled uniformly to fit inside the view and centered, redrawing
 * whenever a new bitmap is set.
 */
package com.telbenex.launcher.theme.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class FitBitmapView extends View {

    private Matrix matrix = new Matrix();
    private Paint paint;
    private Bitmap bitmap;

    public FitBitmapView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setBitmap(final Bitmap bm) {
        bitmap = bm;
        invalidate();// schedules onDraw()
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null == bitmap) {
            return;
        }
        // The matrix is a reused field, so it must be cleared before each draw or the scales would
        // compound.
        matrix.reset();
        canvas.save();
        final int bitmapW = bitmap.getWidth();
        final int bitmapH = bitmap.getHeight();

        final float widthScale = getWidth() * 1.0f / bitmapW;
        final float heightScale = getHeight() * 1.0f / bitmapH;
        // Taking the smaller ratio keeps the aspect ratio and keeps the whole bitmap visible.
        final float scale = Math.min(widthScale, heightScale);

        matrix.postScale(scale, scale);
        // Centers the leftover space: a 50x50 bitmap in a 200x100 view gets scale 2 and is drawn
        // 100x100 at offset (50, 0).
        matrix.postTranslate((getWidth() - scale * bitmapW) / 2, (getHeight() - scale * bitmapH) / 2);

        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

}
