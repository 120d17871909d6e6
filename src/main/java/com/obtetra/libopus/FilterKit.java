package com.obtetra.libopus;

/**
 * Helpers for a windowed-sinc resampling filter. The filter tables are indexed in steps of 4096
 * per zero crossing, or in steps of dhb.
 */
public class FilterKit {

	private static final double IzeroEPSILON = 1E-21;

	/**
	 * Create a Low Pass filter impulse response
	 * @param imp array to hold result
	 * @param Nwing size of result
	 * @param Fc cutoff frequency (relative to sampling freq)
	 * @param Beta Window parameter
	 * @param Num_wings Number of 0 crossings
	 */
	public static void lrsLpFilter(double[] imp, int Nwing, double Fc, double Beta, int Num_wings) {
		int i;
		double IBeta, temp, temp1, inm1;

		/* Calculate filter coeffs: */
		imp[0] = Fc * 2;
		for (i = 1; i < Nwing; i++) {
			temp = Math.PI * i / Num_wings;
			imp[i] = Math.sin(2 * temp * Fc) / temp;
		}

		IBeta = 1 / Izero(Beta);
		inm1 = 1.0 / (Nwing - 1);

		/* Calculate and Apply Kaiser window to filter coeffs */
		for (i = 1; i < Nwing; i++) {
			// The window argument is 1 - (i/(Nwing-1))^2; for Nwing 5 and i 2 it is 0.75. The
			// clamp catches rounding below zero before the square root.
			temp = 1 - (i * inm1) * (i * inm1);
			if (temp < 0)
				temp = 0;
			/* Make sure NaN can't happen! */
			temp1 = Math.sqrt(temp) * Beta;
			imp[i] *= Izero(temp1) * IBeta;
		}
	}

	public static float lrsFilterUp(float[] Imp, float[] ImpD, int Nwing, boolean Interp, float[] Xp, int Xp_offset, double Ph,
			int Inc) {
		float v = 0;
		/* Filter table holds 4096 entries per zero crossing */
		double Ho = Ph * 4096.0;
		int Hi = (int) Ho;

		/* Fractional part of the phase, used for interpolation */
		double t = Interp ? Ho - Math.floor(Ho) : 0.0;

		if (Inc == 1) { // If LP side
			// On this side the last entry is excluded. At phase 0 the centre tap is skipped,
			// because the other side already adds it.
			Nwing--;
			if (Ho == 0.0)
				Hi += 4096;
		}

		if (Interp) {
			while (Hi < Nwing) {
				float a = (float) (Imp[Hi] + ImpD[Hi] * t);
				v += a * Xp[Xp_offset];
				Hi += 4096;
				Xp_offset += Inc;
			}
		} else {
			while (Hi < Nwing) {
				v += Imp[Hi] * Xp[Xp_offset];
				Hi += 4096;
				Xp_offset += Inc;
			}
		}
		return v;
	}

	public static float lrsFilterUD(float[] Imp, float[] ImpD, int Nwing, boolean Interp, float[] Xp, int Xp_offset, double Ph,
			int Inc, double dhb) {
		float a = 0;
		// This is the same walk as lrsFilterUp, but with a step of dhb instead of 4096, so the
		// fraction has to be taken afresh at every tap.
		double Ho = Ph * dhb;

		if (Inc == 1) { // If LP side
			Nwing--;
			if (Ph == 0.0)
				Ho += dhb;
		}

		// filter for Nx inputs (phase interpolation)
		if (Interp) {
			while ((int) Ho < Nwing) {
				int Hi = (int) Ho;
				float frac = (float) (Ho - Math.floor(Ho));

				a += (Imp[Hi] + ImpD[Hi] * frac) * Xp[Xp_offset];
				Ho += dhb;
				Xp_offset += Inc;
			}
		} else {
			while ((int) Ho < Nwing) {
				a += Imp[(int) Ho] * Xp[Xp_offset];
				Ho += dhb;
				Xp_offset += Inc;
			}
		}

		return a;
	}

	private static double Izero(double x) {
		double sum, u, halfx, temp;
		int n;

		// This sums the series of ((x/2)^n / n!)^2 until a term falls below 1e-21 of the running
		// sum. For x = 0 the first term is 0 and the result is 1.
		sum = u = n = 1;
		halfx = x / 2.0;
		do {
			temp = halfx / (double) n;
			n += 1;
			temp *= temp;
			u *= temp;
			sum += u;
		} while (u >= IzeroEPSILON * sum);
		return (sum);
	}

}
