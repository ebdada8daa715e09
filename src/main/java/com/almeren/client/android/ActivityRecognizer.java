package com.almeren.client.android;

import android.hardware.SensorManager;

import edu.emory.mathcs.jtransforms.fft.FloatFFT_1D;

import java.util.ArrayList;
import java.util.List;

/**
 * Classifies sensor readings into activity types.
 * Activity codes: 0 walking, 1 stationary, 2 unknown.
 */
class ActivityRecognizer {
	/**
	 * Returns 0, 1 or 2 as listed above; every path also logs an "activity" event with the
	 * matching name.
	 */
	public static int classify(final List<SensorReading> sensorReadings) {
		final List<SensorReading> accelReadings = new ArrayList<>();
		if (sensorReadings != null && !sensorReadings.isEmpty()) {
			for (final SensorReading sensorReading : sensorReadings) {
				// Only readings of low, medium or high accuracy are kept; unreliable ones are
				// discarded before any test.
				if (sensorReading.getAccuracy() >= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
					accelReadings.add(sensorReading);
				}
			}
		}

		// At least two readings are needed to get a nonzero time span for the frequency
		// calculation.
		if (accelReadings.size() < 2) {
			AgentLog.info("ActivityRecognizer", "Activity: unknown less than 2 data points");
			EventLogger.logEvent("activity", "unknown");
			return 2;
		}

		// The span in seconds, with its fraction; 2999 ms gives 2.999.
		final float duration = (accelReadings.get(accelReadings.size() - 1).getTime() - accelReadings.get(0).getTime()) / 1000f;
		AgentLog.info("ActivityRecognizer", "# total accelerometer readings: ", accelReadings.size());
		// If accelerometer readings are less than minSamples times the duration then activity is unknown.
		if (accelReadings.size() < (ClientConfig.minSamples * duration)) {
			AgentLog.info("ActivityRecognizer", "Activity: unknown, frequency less than ", ClientConfig.minSamples + "Hz in "
					+ accelReadings.size() + " readings");
			EventLogger.logEvent("activity", "unknown");
			return 2;
		}

		AgentLog.info("ActivityRecognizer", "duration (sec): ", duration);
		final float[] accelMagnitude = new float[accelReadings.size()];
		for (int i = 0; i < accelMagnitude.length; i++) {
			// Magnitude of the three-axis vector, so device orientation does not matter.
			accelMagnitude[i] = (float) Math.sqrt(accelReadings.get(i).getValues()[0] * accelReadings.get(i).getValues()[0]
					+ accelReadings.get(i).getValues()[1] * accelReadings.get(i).getValues()[1]
					+ accelReadings.get(i).getValues()[2] * accelReadings.get(i).getValues()[2]);
		}

		final float[] fftResult = computeSpectrum(accelMagnitude);
		// Find the highest item fundamental freqIndex excluding zero freq..
		int fundamentalIndex = 0;
		float fundamentalMagnitude = 0;
		for (int i = 0; i < fftResult.length; i++) {
			// Bin 0 is skipped so the constant offset, such as gravity, is never picked; if every
			// other bin is zero the index stays 0.
			if (fftResult[i] > fundamentalMagnitude && i > 0) {
				fundamentalIndex = i;
				fundamentalMagnitude = fftResult[i];
			}
		}

		// Bin i over a span of d seconds is i/d Hz; bin 6 over 5 s is 1.2 Hz.
		final float fundamentalFreq = fundamentalIndex / duration;
		final int activity = resolveActivity(fundamentalFreq, fundamentalMagnitude);
		AgentLog.info("ActivityRecognizer", "Activity: ", activity);
		EventLogger.logEvent("activity", activityName(activity));
		return activity;
	}

	/**
	 * From the readings in the current burst determine the activity.
	 *
	 * @param fundamentalFreq the frequency bin that contains the highest power for the FFT
	 * @param fundamentalMag  the power for the fundamentalFreq
	 * @return activity code
	 */
	private static int resolveActivity(final float fundamentalFreq, final float fundamentalMag) {
		AgentLog.info("ActivityRecognizer", "fundamental freq: ", fundamentalFreq);
		AgentLog.info("ActivityRecognizer", "magnitude: ", fundamentalMag);

		// Walking needs a strong peak between 0.8 and 2.0 Hz, both bounds exclusive.
		if (fundamentalMag > 5.0 && fundamentalFreq < 2.0 && fundamentalFreq > 0.8) {
			return 0;
		} else if (fundamentalMag < 15.0) {
			return 1;
		}
		return 2;
	}

	/**
	 * Compute the FFT spectrum
	 */
	private static float[] computeSpectrum(final float[] data) {
		final FloatFFT_1D floatFFT = new FloatFFT_1D(data.length);
		// realForward works in place, so the input is cloned to keep the magnitudes intact.
		final float[] fftResult = data.clone();
		floatFFT.realForward(fftResult);

		// Only the first n/2 bins are kept; for bins 1 onward the real and imaginary parts sit at
		// 2i and 2i+1 in the packed output.
		final float[] spectrumResult = new float[data.length / 2];
		for (int i = 0; i < spectrumResult.length; i++) {
			if (i == 0) {
				// Bin 0 is real only and is stored as is, so it can be negative.
				spectrumResult[i] = fftResult[0];
			} else {
				spectrumResult[i] = (float) Math
						.sqrt(fftResult[i * 2] * fftResult[i * 2] + fftResult[i * 2 + 1] * fftResult[i * 2 + 1]);
			}
		}
		return spectrumResult;
	}

	private static String activityName(final int activityType) {
		switch (activityType) {
			case 0:
				return "walking";
			case 1:
				return "stationary";
			case 2:
				return "unknown";
			default:
				// Any code other than 0, 1 or 2 yields null.
				return null;
		}
	}
}
