package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Загрузка аватаров через Picasso. Круглую форму даёт сам RoundedImageView.
 */
public class PicassoCrutch {

    private static final int BLUR_RADIUS = 6;

    public static void loadRoundedImage(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(url).into(imageView);
    }

    /** То же, но размытое: гость, которого бесплатная версия не раскрывает. */
    public static void loadRoundedBlurImage(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(url).transform(new BlurTransformation()).into(imageView);
    }

    /** Размытие средним по квадрату со стороной 2 * BLUR_RADIUS + 1. */
    private static class BlurTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            int w = source.getWidth();
            int h = source.getHeight();
            int[] pixels = new int[w * h];
            int[] blurred = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int yy = Math.max(0, y - BLUR_RADIUS); yy <= Math.min(h - 1, y + BLUR_RADIUS); yy++) {
                        for (int xx = Math.max(0, x - BLUR_RADIUS); xx <= Math.min(w - 1, x + BLUR_RADIUS); xx++) {
                            int c = pixels[yy * w + xx];
                            a += c >>> 24;
                            r += (c >> 16) & 0xff;
                            g += (c >> 8) & 0xff;
                            b += c & 0xff;
                            n++;
                        }
                    }
                    blurred[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
            Bitmap result = Bitmap.createBitmap(blurred, w, h, Bitmap.Config.ARGB_8888);
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "blur" + BLUR_RADIUS;
        }
    }
}
