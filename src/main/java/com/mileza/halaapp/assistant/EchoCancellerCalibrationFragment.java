/*
 * Shows the echo cancellation state or runs the core's echo calibration. The mode is read only in
 * onResume, so setCalibrationMode must be called before the fragment resumes; if it is never
 * called, the mode is false. In calibration mode each resume starts a new calibration. Its
 * listener passes every reported status to showResult, which stores the outcome in
 * LinphonePreferences.
 */
package com.mileza.halaapp.assistant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mileza.halaapp.LinphoneManager;
import com.mileza.halaapp.LinphonePreferences;
import com.mileza.halaapp.R;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * Echo canceller set-up. In calibration mode it measures the echo through the core when shown and
 * turns echo cancellation on when there is echo, off when there is none; otherwise it only shows
 * whether echo cancellation is on.
 */
public class EchoCancellerCalibrationFragment extends Fragment {
	private boolean calibrationMode;
	private TextView statusText;

	public void setCalibrationMode(boolean calibrate) {
		calibrationMode = calibrate;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.echo_calibration, container, false);
		statusText = (TextView) view.findViewById(R.id.echo_status);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneCore core = LinphoneManager.getCoreIfAvailable();
		// Neither mode can work without a core, so the failure text is shown.
		if (core == null) {
			statusText.setText(R.string.echo_calibration_failed);
			return;
		}
		if (!calibrationMode) {
			statusText.setText(core.isEchoCancellationEnabled() ? R.string.echo_cancellation_on : R.string.echo_cancellation_off);
			return;
		}
		try {
			core.startEchoCalibration(new LinphoneCoreListenerBase() {
				@Override
				public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data) {
					// Every status the core reports goes through here, and showResult replaces the
					// text each time.
					showResult(status, delayMs);
				}
			});
		} catch (LinphoneCoreException e) {
			statusText.setText(R.string.echo_calibration_failed);
		}
	}

	private void showResult(LinphoneCore.EcCalibratorStatus status, int delayMs) {
		switch (status) {
			case InProgress:
				statusText.setText(R.string.echo_calibration_in_progress);
				break;
			case Done:
				LinphonePreferences.instance().setEchoCancellation(true);
				// The measured delay, in milliseconds, is formatted into the done text.
				statusText.setText(getString(R.string.echo_calibration_done, delayMs));
				break;
			case DoneNoEcho:
				LinphonePreferences.instance().setEchoCancellation(false);
				statusText.setText(R.string.echo_calibration_no_echo);
				break;
			// Any other status, such as a failed calibration, leaves the preference untouched and
			// shows the failure text.
			default:
				statusText.setText(R.string.echo_calibration_failed);
				break;
		}
	}
}
