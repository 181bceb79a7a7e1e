// Stand-in for Google Play services maps: a marker icon, wrapping its Bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Host's part: the real descriptor does not expose its bitmap.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
