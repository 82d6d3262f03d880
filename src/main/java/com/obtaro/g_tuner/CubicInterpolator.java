/*
 * Evaluates a float table at fractional positions using parabolas through three neighbouring
 * samples. In inner segments, the parabolas centred on the samples on either side are blended
 * linearly by the fraction; the first and last segments use a single parabola. Exact integer
 * positions return the stored sample. Coefficients are cached per integer index until setTable
 * replaces the table, and setTable must be called before interpolate.
 */
package com.obtaro.g_tuner;

final class CubicInterpolator {
	private float[] table;
	private int cachedIndex = -1;
	private float segBase, linCoef, quadCoef, segLinear, segQuad, pointValue;

	float interpolate(float at) {
		final int index = (int)Math.floor(at);
		if (index == at)
			return table[index];

		float val;
		// For at = 0.5 and table {0, 1, 4, 9}, the parabola centred on index 1 gives quadCoef 1,
		// linCoef 2 and pointValue 1, evaluated at -0.5: (1*-0.5+2)*-0.5+1 = 0.25.
		if (index-1 < 0) {
			if (index != cachedIndex) {
				float y0 = table[index];
				float y1 = table[index + 1];
				float y2 = table[index + 2];
				quadCoef = ((y0 + y2) - 2 * y1) / 2;
				linCoef = (y2 - y0) / 2;
				pointValue = y1;
				cachedIndex = index;
			}
			at = at - index - 1;
			val = quadCoef * at + linCoef;
			val *= at;
			val += pointValue;
		} else if (at + 1 > table.length - 1) {
			if (index != cachedIndex) {
				float y0 = table[index-1];
				float y1 = table[index];
				float y2 = table[index + 1];
				segQuad = ((y0 + y2) - 2 * y1) / 2;
				segLinear = (y2 - y0) / 2;
				segBase = y1;
				cachedIndex = index;
			}
			at -= index;
			val = segQuad * at + segLinear;
			val *= at;
			val += segBase;
		} else {
			if (index != cachedIndex) {
				float y0 = table[index-1];
				float y1 = table[index];
				float y2 = table[index + 1];
				float y3 = table[index + 2];
				segQuad = ((y0 + y2) - 2 * y1) / 2;
				segLinear = (y2 - y0) / 2;
				segBase = y1;
				quadCoef = ((y1 + y3) - 2 * y2) / 2;
				linCoef = (y3 - y1) / 2;
				pointValue = y2;
				cachedIndex = index;
			}
			float p1, p2;
			at -= index;
			final float frac = at;
			p1 = segQuad * at + segLinear;
			p1 *= at;
			p1 += segBase;
			at -= 1;
			p2 = quadCoef * at + linCoef;
			p2 *= at;
			p2 += pointValue;
			// blend the two parabolas by the fractional position
			val = p1 + (p2-p1) * frac;
		}
		return val;
	}

	void setTable(float[] floats) {
		table = floats;
		cachedIndex = -1;
	}
}
