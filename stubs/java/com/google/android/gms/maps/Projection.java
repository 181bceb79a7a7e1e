// Stand-in for Google Play services maps: Web Mercator projection between positions and view pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final LatLng target;
    private final int width;
    private final int height;
    // World width in view pixels: 256 dp tiles, 2^zoom of them.
    private final double worldSize;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.target = target;
        this.width = width;
        this.height = height;
        this.worldSize = 256.0 * Math.pow(2.0, zoom) * density;
    }

    public Point toScreenLocation(LatLng position) {
        double dx = worldX(position, worldSize) - worldX(target, worldSize);
        // Take the copy of the world nearest to the camera.
        if (dx >= worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = worldY(position, worldSize) - worldY(target, worldSize);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target, worldSize) + point.x - width / 2.0;
        double y = worldY(target, worldSize) + point.y - height / 2.0;
        double longitude = (x / worldSize - 0.5) * 360.0;
        double latitude = 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y / worldSize - 0.5) * 2.0 * Math.PI)));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= worldSize) {
            // The whole width of the world is in view.
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    // Web Mercator world coordinates for a world worldSize wide; shared with the clustering stand-in.
    public static double worldX(LatLng position, double worldSize) {
        return (position.longitude / 360.0 + 0.5) * worldSize;
    }

    public static double worldY(LatLng position, double worldSize) {
        double sin = Math.sin(Math.toRadians(position.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
