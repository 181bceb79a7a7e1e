/*
 * Formats measurement values and dates for titles and screens.
 */
package com.pririvex.radex.ui;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MeasurementFormat {

    public static String formatValue(double value) {
        // The comma is replaced so decimals read with a dot in every locale.
        return new DecimalFormat("##0.####").format(value).replace(',', '.');
    }

    public static String formatDate(String template, long date) {
        return new SimpleDateFormat(template).format(new Date(date));
    }

    private MeasurementFormat() {
    }

}
