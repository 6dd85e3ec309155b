/*
 * Crops a bitmap Picasso hands over to its centred square, paints that square through a shader as
 * a filled circle on a new transparent ARGB bitmap, and returns the circle after recycling the
 * inputs.
 */
package com.lantavan.examendemanejo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Cuts the picture to the largest centred circle; the corners become transparent.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // For a 300×200 source, lado is 200 and the square starts at x 50, y 0.
        int lado = Math.min(source.getWidth(), source.getHeight());
        Bitmap cuadrado = Bitmap.createBitmap(source, (source.getWidth() - lado) / 2,
                (source.getHeight() - lado) / 2, lado, lado);
        Bitmap circulo = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cuadrado, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radio = lado / 2f;
        new Canvas(circulo).drawCircle(radio, radio, radio, paint);
        // createBitmap can return source itself when nothing is cut, so in that case it is
        // recycled only once, below.
        if (cuadrado != source) {
            cuadrado.recycle();
        }
        source.recycle();
        return circulo;
    }

    @Override
    public String key() {
        return "circle";
    }
}
