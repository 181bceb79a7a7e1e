// Stand-in for android-maps-utils clustering: groups items with an algorithm and hands the clusters to a renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap map;
    private Algorithm<T> algorithm;
    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.algorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void clearItems() {
        algorithm.clearItems();
    }

    public void cluster() {
        // Clustering and rendering run at once on the calling thread, while the real manager
        // clusters on a background task.
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    // False lets the map show the marker's info window.
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Always false here; the real manager passes the click on to its marker collections.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
