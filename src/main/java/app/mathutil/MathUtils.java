package app.mathutil;

import java.util.Arrays;

/**
 * ピーク補間、対数計算、配列操作を補助するメソッド群。
 */
public final class MathUtils {

	/**
	 * <code>log(x)</code> から <code>log2(x)</code> に変換するための定数。
	 */
	public static final double LOG2 = Math.log(2);

	/**
	 * 配列から対象と等しい値を含んでいるかを調べる。
	 * @param array 配列
	 * @param key 対象
	 * @return 含んでいれば真
	 */
	public static <T> boolean contains(T[] array,  T key) {
		return indexOf(array, key) >= 0;
	}
	
	/**
	 * 参照する箇所を中心に三点の値が表す極値を折れ線グラフとして表わしたとき，その頂点を二次曲線で近似により求める。
	 * @param i 参照する配列のインデックス。この位置が三点の中間位置にあたる
	 * @param s0 参照する配列のインデックス {@code i - 1}に位置する要素
	 * @param s1 参照する配列のインデックス {@code i}に位置する要素
	 * @param s2 参照する配列のインデックス {@code i + 1}に位置する要素
	 * @param peak 出力先。インデックスが0にビンインデックス（相対）、1に値（振幅）が入る（配列の長さは2以上でなければならない）。
	 * @param constrains ビンインデックス（相対）が -1 より大きく 1 未満の時のみ有効とする場合は true
	 * @return 値の算出が可能であったならば true、不可能であれば形式が崩れているため false
	 */
	public static boolean interpolatePeak(int i,
			float s0, float s1, float s2,
			float[] peak,
			boolean constrains) {

		// 三点を通る放物線の頂点を求める
		final float diff = s0 - s2;
		final float dd = s0 + s2 - 2f * s1;
		// dd == 0 means the three points lie on a straight line, so there is no vertex to find.
		if (dd == 0) return false;
		// The vertex offset from i is (s0 - s2) / (2 * dd). For example, s0 = 1, s1 = 3, s2 = 2
		// gives dd = -3 and ip = 1/6.
		final float ip = diff / (dd * 2f);
		if(constrains && (ip <= -1f || 1f <= ip)) return false;

		// This is the parabola's value at ip. With the numbers above it is about 3.042, a little
		// above s1 = 3.
		final float s = ((dd * ip - diff) * ip / 2f) + s1;

		peak[0] = i + ip;
		peak[1] = s;
		return true;
	}

	/**
	 * 指定したインデックスを中心に三点の値が表す極値を折れ線グラフとして表わしたとき，その頂点を二次曲線で近似により求める。<br>
	 * インデックスに0以下, または {@code s.length - 1} 以上を指定するとこのメソッドは失敗する（=算出失敗として false を返す）
	 * @param index 参照する配列のインデックス。interpolatePeak関数に代入する
	 * @param s 参照する配列
	 * @param peak 出力先。長さは2以上でなければならない。interpolatePeak関数に代入する
	 * @param constrains ビンインデックス（相対）が -1 より大きく 1 未満の時のみ有効とする場合は true。interpolatePeak関数に代入する
	 * @return 値の算出が可能であったならば true、不可能であれば形式が崩れているため false
	 */
	public static boolean interpolatePeakAt(final int index, float[] s, float[] peak, boolean constrains) {
		// Valid indices are 1 to s.length - 2, so both neighbours exist. Out-of-range indices
		// return false instead of throwing.
		if (index < 1 || s.length - 1 <= index) return false;
		return interpolatePeak(
				index, s[index - 1], s[index], s[index + 1],
				peak, constrains);
	}

	/**
	 * This returns the power of two, not the exponent. For example, x = 5 gives log2 ≈ 2.32, which
	 * rounds up to 3 and returns 8.
	 */
	public static int ceilPowerOfTwo(double x) { return powerOfTwo((int)Math.ceil(log2(x))); }

	public static <T> boolean equalsNullSafe(T a, T b) {
		if (a == null) {
			if (b == null) { return true; } else return false;
		} else if (b == null) { return false; }

		// Any non-null array argument throws, and so does contains, indexOf or remove when a
		// non-null element is compared with an array.
		if (a.getClass().isArray() || b.getClass().isArray()) {
			// 配列には対応しない
			throw new AssertionError();
		} else { return a.equals(b); }
	}

	public static <T> int indexOf(T[] array, T key) {
		int i = 0;
		while (i < array.length) {
			if (equalsNullSafe(array[i], key)) { return i; } else i++;
		}
		return -1;
	}

	public static double log2(double x) { return Math.log(x) / LOG2; }

	public static int floorMod(int x, int y) {
		int m = x % y;
		// The result takes the sign of y. For example, floorMod(-7, 3) has m = -1, so it returns
		// 2. A y of 0 throws ArithmeticException.
		return (y > 0 ? m<0 : m>0) ? m+y : m;
	}

	/**
	 * Java shifts use exponent mod 32, so only 0 to 30 give a positive power.
	 */
	public static int powerOfTwo(int exponent) { return 1 << exponent; }

	public static <T> T[] remove(T[] array, T value) {
		int i = indexOf(array, value);
		// Only the first match is removed. If there is no match, the same array instance is
		// returned.
		if(i < 0) return array;

		T[] a = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, i + 1, a, i, a.length - i);

		return a;
	}
}
