package com.google.android.gms.measurement.internal;

/**
 * Stand-in for the measurement service's table of settings, outside code that can't be had here.
 */
public final class f3 {

	public static final d3<Long> c = new d3<>();
}
