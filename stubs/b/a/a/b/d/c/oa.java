package b.a.a.b.d.c;

/**
 * Stand-in for the measurement service's flag table, outside code that can't be had here. No flag
 * service is reachable, so the flag keeps its default value, 0.
 */
public final class oa {

	public static long c() {
		return 0L;
	}
}
