package com.peltevex.hamsphere;

/**
 * Direct-form FIR filter that works in place on a frame of samples. The last inputs are kept
 * between calls, so consecutive frames join without a click at the frame edge.
 */
public class FIRFilter {
	private float[] history;

	public FIRFilter(int taps) {
		history = new float[taps];
	}

	/**
	 * Filters the first count samples with the given coefficients, which must number the taps
	 * given to the constructor.
	 */
	public void do_filter(float[] samples, int count, float[] coefficients) {
		int taps = history.length;
		for (int n = 0; n < count; n++) {
			// Shift the delay line and take the new input at its head.
			System.arraycopy(history, 0, history, 1, taps - 1);
			history[0] = samples[n];
			float acc = 0;
			for (int k = 0; k < taps; k++) {
				acc += coefficients[k] * history[k];
			}
			samples[n] = acc;
		}
	}
}
