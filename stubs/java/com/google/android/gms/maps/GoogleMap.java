// Stand-in for Google Play services maps: the map behind a MapView; keeps camera, markers, listeners and info window.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    // Size used while the view is not laid out yet.
    private static final int DEFAULT_WIDTH_DP = 360;
    private static final int DEFAULT_HEIGHT_DP = 640;
    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();

    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;

    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean infoWindowFramed;

    GoogleMap(MapView view) {
        this.view = view;
    }

    // Camera

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        view.invalidate();
        // The camera settles after the call returns, as with the real asynchronous map.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    // No animation on the host: the camera jumps, then goes idle.
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        int width = view.getWidth();
        int height = view.getHeight();
        float density = view.getResources().getDisplayMetrics().density;
        if (width <= 0 || height <= 0) {
            width = Math.round(DEFAULT_WIDTH_DP * density);
            height = Math.round(DEFAULT_HEIGHT_DP * density);
        }
        return new Projection(target, zoom, width, height, density);
    }

    // Markers

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    // Called by Marker.remove.
    public void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            if (infoWindowMarker == marker) {
                hideInfoWindow();
            }
            view.invalidate();
        }
    }

    // Called by Marker.showInfoWindow: the adapter's window, else its contents in the default frame.
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker) || infoWindowAdapter == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        infoWindowFramed = window == null;
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        infoWindowMarker = marker;
        infoWindowView = window;
        view.invalidate();
    }

    // Closes the info window (used when its marker is removed).
    public void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
        view.invalidate();
    }

    // Settings and listeners

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // No location layer is drawn on the host.
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Host's part: what a user's touch does and what a test reads. The real map has no such API.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // A tap on the marker: the listener first; unless it consumed the tap, the info window opens.
    public void clickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            showInfoWindow(marker);
        }
    }

    // A tap on the my-location button; answers what the listener returned (false without one).
    public boolean clickMyLocationButton() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }

    // Whether the info window view came from getInfoContents and gets the default frame.
    boolean isInfoWindowFramed() {
        return infoWindowFramed;
    }
}
