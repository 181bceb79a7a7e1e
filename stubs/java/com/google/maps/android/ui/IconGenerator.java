// Stand-in for android-maps-utils ui: draws a background and a content view into a marker bitmap.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconGenerator {

    private View contentView;
    /**
     * A plain white fill; the real generator's default background is a speech-bubble drawable.
     */
    private Drawable background = new ColorDrawable(0xFFFFFFFF);

    public IconGenerator(Context context) {
        setContentView(new TextView(context));
    }

    public void setContentView(View contentView) {
        // A view inflated without a parent has no layout params, which TextView.setText needs once laid out.
        if (contentView.getLayoutParams() == null) {
            contentView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        this.contentView = contentView;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public Bitmap makeIcon(String text) {
        if (contentView instanceof TextView) {
            ((TextView) contentView).setText(text);
        }
        return makeIcon();
    }

    public Bitmap makeIcon() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        int width = Math.max(1, contentView.getMeasuredWidth());
        int height = Math.max(1, contentView.getMeasuredHeight());
        // No rotation or content padding is applied here, unlike the real generator.
        contentView.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        contentView.draw(canvas);
        return bitmap;
    }
}
