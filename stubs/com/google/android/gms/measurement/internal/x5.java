package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement service's event listener type, outside code that can't be had here.
 */
public interface x5 {
}
