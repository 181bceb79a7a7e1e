// Stand-in for android-maps-utils clustering: greedy grouping of items that lie close together in world pixels.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {

    // Items closer than this, in world pixels at the zoom asked for, share a cluster.
    private static final double MAX_DISTANCE = 100;

    private final List<T> items = new ArrayList<>();

    @Override
    public void addItem(T item) {
        items.add(item);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    // Each item not yet taken starts a cluster of all untaken items near it, at its own position.
    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double worldSize = 256.0 * Math.pow(2.0, zoom);
        int count = items.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            LatLng position = items.get(i).getPosition();
            x[i] = Projection.worldX(position, worldSize);
            y[i] = Projection.worldY(position, worldSize);
        }

        boolean[] taken = new boolean[count];
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            if (taken[i]) continue;
            taken[i] = true;
            GroupCluster<T> cluster = new GroupCluster<>(items.get(i).getPosition());
            cluster.items.add(items.get(i));
            for (int j = i + 1; j < count; j++) {
                if (taken[j]) continue;
                double dx = Math.abs(x[j] - x[i]);
                // Across the antimeridian the other way round is shorter.
                dx = Math.min(dx, worldSize - dx);
                double dy = y[j] - y[i];
                if (dx * dx + dy * dy <= MAX_DISTANCE * MAX_DISTANCE) {
                    taken[j] = true;
                    cluster.items.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static class GroupCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        GroupCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
