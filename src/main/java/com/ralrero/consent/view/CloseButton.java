/*
 * Draws a round close button: a filled circle with an outline and a centered icon tinted with the
 * outline color. Sizes come from onSizeChanged, so an icon given before layout is kept unscaled
 * until the view is measured and is then scaled and tinted. onDraw draws nothing until an icon is
 * set.
 */
package com.ralrero.consent.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralrero.consent.manager.R;

public final class CloseButton extends View {
    private Bitmap scaledImage;
    private Bitmap image;

    /**
     * Used only until onSizeChanged sets it to half the width.
     */
    private float radius = 54;
    private int padding;
    private int imageSize;
    private int strokeColor;
    private int backgroundColor;

    public CloseButton(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        strokeColor = context.getResources().getColor(R.color.stack_consent_form_close_btn_main_color);
        backgroundColor = context.getResources().getColor(R.color.stack_consent_form_close_btn_background_color);
    }

    public void setImage(Bitmap image) {
        // Before the view has a size, the icon is stored as is, and onSizeChanged scales and tints
        // it later.
        if (image != null && imageSize > 0) {
            this.image = image;
            scaledImage = Bitmap.createScaledBitmap(image, imageSize, imageSize, true);
            applyColorFilter();
        } else {
            this.image = image;
            scaledImage = image;
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example at 100x100: radius 50 and padding 25, so the circle spans 25 to 75 with radius
        // 25. imageSize is (50-25)*1.414, truncated to 35, the side of a square that fits inside
        // that circle.
        radius = w / 2F;
        padding = Math.max(w, h) / 4;
        imageSize = (int) ((radius - padding) * Math.sqrt(2));

        if (image != null && imageSize > 0) {
            scaledImage = Bitmap.createScaledBitmap(image, imageSize, imageSize, true);
            applyColorFilter();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (scaledImage == null) return;

        RectF rect = new RectF(padding, padding, 2 * radius - padding, 2 * radius - padding);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(rect, 0, 360, false, paint);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5); //px
        canvas.drawArc(rect, 0, 360, false, paint);

        // imageSize / 2 is integer division: for 35 it gives 17, so the offset is 33 and the icon
        // covers 33 to 68 around the center at 50.
        int imageOffset = (int) (radius - imageSize / 2);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        canvas.drawBitmap(scaledImage, imageOffset, imageOffset, paint);
    }

    private void applyColorFilter() {
        // apply color filter
        Paint paint = new Paint();
        // LightingColorFilter multiplies each color channel by the stroke color's channel and adds
        // nothing, which tints the icon; drawing back onto scaledImage changes that bitmap in
        // place.
        paint.setColorFilter(new LightingColorFilter(strokeColor, 0x000000));
        Canvas canvas = new Canvas(scaledImage);
        canvas.drawBitmap(scaledImage, 0, 0, paint);
    }
}
