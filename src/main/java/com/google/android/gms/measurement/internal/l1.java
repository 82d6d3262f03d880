package com.google.android.gms.measurement.internal;

import b.a.a.b.d.c.oa;

/**
 * Singleton {@link b3} whose {@link #a()} returns {@link oa#c()}.
 */
final class l1 implements b3 {
	/**
	 * The singleton instance.
	 */
	static final b3 a = new l1();

	/**
	 * The private constructor keeps a as the only instance.
	 */
	private l1() {
	}

	@Override
	public final Object a() {
		d3<Long> setting = f3.c;
		return oa.c();
	}
}
