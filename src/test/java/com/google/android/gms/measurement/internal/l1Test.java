package com.google.android.gms.measurement.internal;

import static org.junit.Assert.assertEquals;

import b.a.a.b.d.c.oa;

import org.junit.Test;

public class l1Test {

	@Test
	public void suppliesTheFlagValue() {
		assertEquals(oa.c(), l1.a.a());
	}
}
