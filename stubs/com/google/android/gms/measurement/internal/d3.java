package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement service's typed setting, outside code that can't be had here.
 */
public class d3<T> {
}
