/*
 * Tests can read the public lists and flag directly; nothing ever removes an entry from either
 * list.
 */
package b.a.a.b.d.c;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.x5;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the measurement service's client, outside code that can't be had here. It sends
 * nothing anywhere: it keeps the events logged, the listeners registered and the collection switch
 * in memory.
 */
public class g0 {

	public final List<Object[]> events = new ArrayList<>();
	public final List<x5> listeners = new ArrayList<>();
	public boolean enabled = true;

	public void v(String name, String value, Bundle bundle) {
		events.add(new Object[] {name, value, bundle});
	}

	public void u(x5 listener) {
		listeners.add(listener);
	}

	public void e(boolean isEnabled) {
		enabled = isEnabled;
	}
}
