/*
 * Orders a reading query can ask for, or none at all.
 */
package com.pririvex.radex.domain;

public enum MeasurementSort {
    NONE,
    VALUE_ASC,
    VALUE_DESC,
    DATE_ASC,
    DATE_DESC,
}
