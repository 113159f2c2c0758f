package com.lormeRel.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * @ClassName :CircleTransform.java
 * @Description :Picasso transformation that crops the centre square of an image to a circle.
 */
public class CircleTransform implements Transformation {

    /**
     * @MethodName : transform.
     * @Description :Returns a new bitmap holding the largest centred circle of the source; the
     * source is recycled, as Picasso expects of a transformation that returns a new bitmap.
     */
    @Override
    public Bitmap transform(Bitmap foSource) {
        int liSize = Math.min(foSource.getWidth(), foSource.getHeight());
        int liX = (foSource.getWidth() - liSize) / 2;
        int liY = (foSource.getHeight() - liSize) / 2;

        Bitmap loSquared = Bitmap.createBitmap(foSource, liX, liY, liSize, liSize);
        if (loSquared != foSource) {
            foSource.recycle();
        }

        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap loResult = Bitmap.createBitmap(liSize, liSize, Bitmap.Config.ARGB_8888);
        Canvas loCanvas = new Canvas(loResult);
        Paint loPaint = new Paint();
        loPaint.setShader(new BitmapShader(loSquared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        loPaint.setAntiAlias(true);
        float lfRadius = liSize / 2f;
        loCanvas.drawCircle(lfRadius, lfRadius, lfRadius, loPaint);

        loSquared.recycle();
        return loResult;
    }

    /**
     * @MethodName : key.
     * @Description :Cache key of this transformation.
     */
    @Override
    public String key() {
        return "circle";
    }
}
