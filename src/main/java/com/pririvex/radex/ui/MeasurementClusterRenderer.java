/*
 * Draws measurement markers for the clustering library. A single item gets one of two fixed icons
 * picked by its my flag, and a group of two or more gets a labelled icon, in the mine style if any
 * member is mine. Four IconGenerators set up in the constructor make the icons lazily, and the
 * icons are cached: item icons in one field per style and cluster icons per size bucket, so
 * repeated renders reuse bitmaps. Item titles carry a formatted value and date, and cluster titles
 * carry the minimum, maximum, average and latest value.
 */
package com.pririvex.radex.ui;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.pririvex.radex.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class MeasurementClusterRenderer extends DefaultClusterRenderer<MeasurementMarker> {

    /**
     * Orders markers by the raw value field of their measurement; used to find a cluster's minimum
     * and maximum.
     */
    public static final Comparator<MeasurementMarker> VALUE_ASC_COMPARATOR = new Comparator<MeasurementMarker>() {
        @Override
        public int compare(MeasurementMarker a, MeasurementMarker b) {
            return (a.measurement.value < b.measurement.value) ? -1 : ((a.measurement.value == b.measurement.value) ? 0 : 1);
        }
    };

    /**
     * Orders by measurement date, so the maximum is the most recent reading.
     */
    public static final Comparator<MeasurementMarker> DATE_ASC_COMPARATOR = new Comparator<MeasurementMarker>() {
        @Override
        public int compare(MeasurementMarker a, MeasurementMarker b) {
            return (a.measurement.date < b.measurement.date) ? -1 : ((a.measurement.date == b.measurement.date) ? 0 : 1);
        }
    };

    private final Activity context;
    private final IconGenerator myItemIconGenerator;
    private final IconGenerator otherItemIconGenerator;
    private final IconGenerator myClusterIconGenerator;
    private final IconGenerator otherClusterIconGenerator;
    /**
     * Cluster icons keyed by the library's size bucket, with one cache per style because the two
     * layouts differ.
     */
    private final SparseArray<BitmapDescriptor> myClusterIconCache;
    private final SparseArray<BitmapDescriptor> otherClusterIconCache;

    /**
     * Created on first use and then shared by every single-item marker of that style.
     */
    private BitmapDescriptor myMarkerIcon;
    private BitmapDescriptor otherMarkerIcon;

    /**
     * Each generator is set up once here, item generators with a drawable and cluster generators
     * with a layout; both caches start empty.
     */
    public MeasurementClusterRenderer(Activity context, GoogleMap map, ClusterManager<MeasurementMarker> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        this.myItemIconGenerator = new IconGenerator(context);
        initItemIconGenerator(myItemIconGenerator, R.drawable.ic_marker_my);
        this.otherItemIconGenerator = new IconGenerator(context);
        initItemIconGenerator(otherItemIconGenerator, R.drawable.ic_marker_other);
        this.myClusterIconGenerator = new IconGenerator(context);
        initClusterIconGenerator(myClusterIconGenerator, R.layout.marker_measurement_cluster_my);
        this.otherClusterIconGenerator = new IconGenerator(context);
        initClusterIconGenerator(otherClusterIconGenerator, R.layout.marker_measurement_cluster_other);
        this.myClusterIconCache = new SparseArray<>();
        this.otherClusterIconCache = new SparseArray<>();
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MeasurementMarker> cluster) {
        // Two nearby measurements already form a cluster; only a lone measurement is drawn as an
        // individual marker.
        return cluster.getSize() > 1;
    }

    @Override
    protected void onBeforeClusterItemRendered(MeasurementMarker item, MarkerOptions markerOptions) {
        // The title combines the formatted value and the date through the shared date template.
        markerOptions.title(titleFor(item));
        markerOptions.icon(item.my ? iconMyFor(item) : iconOtherFor(item));
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MeasurementMarker> cluster, MarkerOptions markerOptions) {
        markerOptions.title(titleFor(cluster));
        // A cluster that holds even one of the user's measurements is drawn in the mine style.
        markerOptions.icon(myCluster(cluster) ? iconMyFor(cluster) : iconOtherFor(cluster));
    }

    private void initItemIconGenerator(IconGenerator iconGenerator, int drawableResourceId) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawableResourceId);
        iconGenerator.setContentView(image);
        iconGenerator.setBackground(transparentRect());
    }

    private void initClusterIconGenerator(IconGenerator iconGenerator, int layoutResourceId) {
        // Inflated without a parent because the generator holds the view; makeIcon(label) later
        // renders this layout with the label text.
        View layout = context.getLayoutInflater().inflate(layoutResourceId, null);
        iconGenerator.setContentView(layout);
        iconGenerator.setBackground(transparentRect());
    }

    private ShapeDrawable transparentRect() {
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        // 0xFFFFFF has a zero alpha byte, so this background is fully transparent and only the
        // content view shows.
        rect.getPaint().setColor(0xFFFFFF);
        return rect;
    }

    private String titleFor(MeasurementMarker item) {
        return context.getString(
                R.string.marker_title,
                MeasurementFormat.formatValue(item.measurement.doubleValue()),
                MeasurementFormat.formatDate(context.getString(R.string.measurement_date_template), item.measurement.date)
        );
    }

    /**
     * Builds the icon once and returns the same descriptor for every mine-style item.
     */
    private BitmapDescriptor iconMyFor(MeasurementMarker item) {
        if (myMarkerIcon == null) {
            myMarkerIcon = BitmapDescriptorFactory.fromBitmap(myItemIconGenerator.makeIcon());
        }
        return myMarkerIcon;
    }

    private BitmapDescriptor iconOtherFor(MeasurementMarker item) {
        if (otherMarkerIcon == null) {
            otherMarkerIcon = BitmapDescriptorFactory.fromBitmap(otherItemIconGenerator.makeIcon());
        }
        return otherMarkerIcon;
    }

    private boolean myCluster(Cluster<MeasurementMarker> cluster) {
        for (MeasurementMarker item: cluster.getItems()) {
            if (item.my) return true;
        }
        return false;
    }

    private BitmapDescriptor iconMyFor(Cluster<MeasurementMarker> cluster) {
        // Clusters in the same bucket share a label, so one bitmap per bucket is enough; two
        // clusters the library puts in the same bucket reuse the first one's icon.
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = myClusterIconCache.get(bucket);
        if (descriptor == null) {
            String label = getClusterText(bucket);
            descriptor = BitmapDescriptorFactory.fromBitmap(myClusterIconGenerator.makeIcon(label));
            myClusterIconCache.put(bucket, descriptor);
        }
        return descriptor;
    }

    private BitmapDescriptor iconOtherFor(Cluster<MeasurementMarker> cluster) {
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = otherClusterIconCache.get(bucket);
        if (descriptor == null) {
            String label = getClusterText(bucket);
            descriptor = BitmapDescriptorFactory.fromBitmap(otherClusterIconGenerator.makeIcon(label));
            otherClusterIconCache.put(bucket, descriptor);
        }
        return descriptor;
    }

    private String titleFor(Cluster<MeasurementMarker> cluster) {
        Collection<MeasurementMarker> items = cluster.getItems();
        // Collections.max and min need a non-empty collection, and clusters drawn here hold more
        // than one item under shouldRenderAsCluster. The last value comes from the reading with
        // the latest date.
        double max = Collections.max(items, VALUE_ASC_COMPARATOR).measurement.doubleValue();
        double min = Collections.min(items, VALUE_ASC_COMPARATOR).measurement.doubleValue();
        double avg = averageOf(items);
        double lst = Collections.max(items, DATE_ASC_COMPARATOR).measurement.doubleValue();

        return context.getString(
                R.string.cluster_marker_title,
                MeasurementFormat.formatValue(min),
                MeasurementFormat.formatValue(max),
                MeasurementFormat.formatValue(avg),
                MeasurementFormat.formatValue(lst)
        );
    }

    private double averageOf(Collection<MeasurementMarker> items) {
        double sum = 0.0;
        for (MeasurementMarker item : items) {
            sum += item.measurement.doubleValue();
        }
        double avg = sum / items.size();
        // Rounds the mean to two places, half up: readings 1.0, 2.0 and 2.0 sum to 5.0, giving
        // 1.666… and a title value of 1.67.
        return new BigDecimal(avg).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
