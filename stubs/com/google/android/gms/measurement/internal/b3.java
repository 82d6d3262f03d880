package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement service's value supplier type, outside code that can't be had here.
 */
public interface b3 {

	Object a();
}
