package dk.alvelor.mymovies2forandroidlib.general;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake when filtered jumps in acceleration magnitude exceed 10 m/s², at most once per
 * second, and only after enable.
 */
public class ShakeDetector implements SensorEventListener {
	public interface OnShakeListener {
		public abstract void onShake();
	}

	// Low-cut filtered acceleration change
	private float filteredAcceleration = 0;
	// Current and previous acceleration values
	private float currentAcceleration = 0;
	private float previousAcceleration = 0;
	// Listener class reference
	private OnShakeListener listener = null;
	// Timestamp of the last shake
	private long lastShakeTime;
	// Enabled flag
	private boolean enabled = false;

	public ShakeDetector() {
		filteredAcceleration = 0;
		// Starting at gravity stops the first reading at rest from looking like a jump of 9.8.
		currentAcceleration = SensorManager.GRAVITY_EARTH;
		previousAcceleration = SensorManager.GRAVITY_EARTH;
	}

	public void setListener(OnShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Fetch the three values from the sensor event
		float[] gravity = event.values;
		float x = gravity[0];
		float y = gravity[1];
		float z = gravity[2];

		// Get the current time
		long now = System.currentTimeMillis();

		// Save the previous acceleration value
		previousAcceleration = currentAcceleration;
		// Calculate the new one
		currentAcceleration = (float)Math.sqrt((double) (x * x + y * y + z * z));
		/*
		 * Calculate the difference, i.e. how far apart the previous and current
		 * acceleration values are.
		 */
		float change = currentAcceleration - previousAcceleration;

		// Perform low-cut filter
		filteredAcceleration = (float)(filteredAcceleration * 0.9f + change);

		// Filtering decays by 0.9 per event, so a steady change c builds toward 10c; single noisy
		// readings rarely pass 10.
		if (filteredAcceleration > 10) {
			// Check if we're past the dead time gap
			if (enabled && listener != null && (now - lastShakeTime) > 1000) {
				listener.onShake();
				lastShakeTime = now; // Save the timestamp of this shake
			}
		}
	}

	public void enable() {
		enabled = true;
	}
}
