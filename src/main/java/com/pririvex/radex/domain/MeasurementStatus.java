/*
 * Whether a reading is stored; new bare readings start as `UNSAVED`.
 */
package com.pririvex.radex.domain;

public enum MeasurementStatus {

    UNSAVED, SAVED
}
