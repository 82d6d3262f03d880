/*
 * Launch activity whose behaviour all comes from TunerActivity.
 */
package com.obtaro.g_tuner;

public final class MainActivity extends TunerActivity {
}
