package com.google.android.gms.measurement.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import b.a.a.b.d.c.g0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class a_2Test {

	@Test
	public void forwardsEachCallToItsDelegate() {
		g0 delegate = new g0();
		a_2 wrapper = new a_2(delegate);
		Bundle bundle = new Bundle();
		a_2.a_3 listener = new a_2.a_3() {
		};

		wrapper.a("origin", "event", bundle);
		wrapper.b(listener);
		wrapper.c(false);

		assertEquals(1, delegate.events.size());
		assertArrayEquals(new Object[] {"origin", "event", bundle}, delegate.events.get(0));
		assertEquals(listener, delegate.listeners.get(0));
		assertFalse(delegate.enabled);
	}
}
