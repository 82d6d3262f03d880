package com.google.android.gms.measurement.a;

import android.os.Bundle;

import androidx.annotation.RecentlyNonNull;

import b.a.a.b.d.c.g0;

import com.google.android.gms.measurement.internal.x5;

/**
 * Forwards each call to the wrapped {@link g0}.
 */
public class a_2 {

	/**
	 * Listener type accepted by {@link #b(a_3)}.
	 */
	public interface a_3 extends x5 {
	}

	/** the wrapped instance */
	private final g0 a;

	/**
	 * Create an {@link a_2} instance.
	 * @param delegate the instance to forward calls to
	 */
	public a_2(g0 delegate) {
		this.a = delegate;
	}

	public void a(@RecentlyNonNull String name, @RecentlyNonNull String value, @RecentlyNonNull Bundle bundle) {
		this.a.v(name, value, bundle);
	}

	/**
	 * @param listener the {@link a_3} instance to be registered.
	 */
	public void b(@RecentlyNonNull a_3 listener) {
		this.a.u(listener);
	}

	/**
	 * @param isEnabled true to enable, false to disable.
	 */
	public final void c(boolean isEnabled) {
		this.a.e(isEnabled);
	}

}
