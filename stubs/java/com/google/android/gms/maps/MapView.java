// Stand-in for Google Play services maps: a view that draws a plain background, the markers and the open info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE8EAED;
    private static final int MARKER_COLOR = 0xFFE53935;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * These lifecycle calls do nothing in this stub, unlike the Maps SDK's MapView, whose owner
     * must forward them so it can create, resume, pause and release the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    /**
     * Unlike the real map, no tiles are drawn here: only a flat background, each marker's icon or
     * a red circle, and the open info window.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        float density = getResources().getDisplayMetrics().density;
        Projection projection = map.getProjection();
        Marker shown = map.getInfoWindowMarker();
        int shownTop = 0;
        for (Marker marker : map.getMarkers()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            // The icon's bottom centre sits on the position.
            int top;
            if (icon != null) {
                top = point.y - icon.getHeight();
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, top, null);
            } else {
                float radius = 8 * density;
                top = Math.round(point.y - 2 * radius);
                paint.setColor(MARKER_COLOR);
                canvas.drawCircle(point.x, point.y - radius, radius, paint);
            }
            if (marker == shown) {
                shownTop = top;
            }
        }
        View window = map.getInfoWindowView();
        if (shown != null && window != null) {
            Point point = projection.toScreenLocation(shown.getPosition());
            float left = point.x - window.getWidth() / 2f;
            float top = shownTop - window.getHeight() - 4 * density;
            if (map.isInfoWindowFramed()) {
                // The default frame: a white box around the contents.
                float pad = 6 * density;
                top -= pad;
                paint.setColor(Color.WHITE);
                canvas.drawRect(left - pad, top - pad, left + window.getWidth() + pad, top + window.getHeight() + pad, paint);
            }
            canvas.save();
            canvas.translate(left, top);
            window.draw(canvas);
            canvas.restore();
        }
    }
}
