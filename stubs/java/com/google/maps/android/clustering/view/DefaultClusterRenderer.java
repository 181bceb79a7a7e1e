// Stand-in for android-maps-utils clustering: puts one marker per cluster, or one per item for small clusters.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    // Cluster sizes from 10 on are shown rounded down to one of these steps.
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};
    private static final int MIN_CLUSTER_SIZE = 5;

    private final GoogleMap map;
    private final List<Marker> markers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is removed and rebuilt on each call, while the real renderer reuses
        // markers, animates between zoom levels and works off the main thread.
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markers.add(map.addMarker(options));
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markers.add(map.addMarker(options));
                }
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // Only the title is copied, while the real renderer also sets the item's snippet.
        if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        }
    }

    // Without an icon the map draws its plain marker; the title carries the count.
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.title(getClusterText(getBucket(cluster)));
    }

    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size < BUCKETS[0]) {
            return size;
        }
        for (int i = BUCKETS.length - 1; i > 0; i--) {
            if (size >= BUCKETS[i]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[0];
    }

    protected String getClusterText(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }
}
