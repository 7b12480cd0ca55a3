package telvezo.app.usbcamera;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.bigc.usbcamera.R;
import telvezo.usb.UsbDevice2;
import telvezo.usb.UsbException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class MainActivity extends Activity implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener,
		View.OnClickListener, View.OnTouchListener, CameraActivityCallback, DialogListener {

	private static final String EXTRA_PICTURE_FILE_DIR = "PICTURE_FILE_DIR";
	private static final int MODE_FIRST = 0;
	public static final int DEFAULT_TOAST_ID = 5;
	static final String APP_PACKAGE_NAME = "telvezo.bigc.usbcamera";

	private static final int DIALOG_TYPE_INFO = 0;
	private static final boolean VERBOSE = false;
	private static final String TAG_DEB = "deb";
	private static final String TAG_FLO = "flo";

	private GLView glView;
	private MediaPlayer mediaPlayer;
	private CameraController camera = CameraController.getInstance();

	private MenuItem takePictureMenuItem = null;
	private AppDialogFragment otherDialog = null;
	/**
	 * Rejects the whole inserted chunk if any character is not a letter or digit. Empty input
	 * cannot match the pattern either, so "" is returned, which still lets deletions through.
	 */
	private static class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String regex = "^[a-zA-Z0-9]+$";
			if (!source.toString().matches(regex)){
				return "";
			}
			return source;
		}
	}

	private class DeferredAction implements Runnable {
		DeferredAction() {
		}

		@Override
		public void run() {
			performDeferredAction();
		}
	}

	class RedrawThread extends Thread
	{
		private boolean stopRequested;
		public RedrawThread()
		{
		}
		@Override
		public void run()
		{
			while(!stopRequested){
				UsbDevice2 device = null;
				UsbDevice2[] devices = camera.getDevices();
				if (devices != null && devices.length > 0) {
					device = devices[0];
				}
				// The overlay is only redrawn while the first listed device is connected and a
				// preview is running. Invalidation is posted to the UI handler because views may
				// only be touched on the UI thread.
				if (device != null && device.isConnected() && previewing) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							overlayView.invalidate();
						}
					});
				}
				// Polls once a second; an interrupt ends the thread.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
	}
	private void bindSettingsView(final View view) {

		final CheckBox cbFlipLR = (CheckBox) view.findViewById(R.id.check_flip_h);
		final CheckBox cbFlipUD = (CheckBox) view.findViewById(R.id.check_flip_v);
		cbFlipLR.setChecked(camera.isFlipHorizontal());
		cbFlipUD.setChecked(camera.isFlipVertical());

		final CheckBox cbDelay = (CheckBox) view.findViewById(R.id.check_delay);
		final SeekBar skDelay = (SeekBar) view.findViewById(R.id.seekBar_delay);
		final TextView tvDelay = (TextView) view.findViewById(R.id.textView_delay_value);

		cbDelay.setChecked(camera.isDelayEnabled());
		skDelay.setEnabled(camera.isDelayEnabled());
		{
			String sb = "("+camera.getDelaySeconds()+")";
			tvDelay.setText(sb);
		}
		// The seek bar runs 0..9 for a delay of 1..10 seconds, so progress is seconds minus one; 3
		// seconds gives progress 2.
		skDelay.setMax(9);
		skDelay.setProgress(camera.getDelaySeconds() - 1);
		skDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				tvDelay.setText("(" + (progress+1) + ")");
			}
		});
		cbDelay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				skDelay.setEnabled(isChecked);
			}
		});
		int checkedNetworkId = R.id.radio_network_none;
		if(camera.isVarcamNetwork() == true){
			checkedNetworkId = R.id.radio_network_varcam;
		}
		else{
			if(camera.isRtspNetwork() == true){
				// RTSP is only shown as selected from Jelly Bean on; on older versions the
				// selection falls back to none and the RTSP button is disabled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					checkedNetworkId = R.id.radio_network_rtsp;
				}
			}
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			RadioButton radioRTSP = (RadioButton)view.findViewById(R.id.radio_network_rtsp);
			if (radioRTSP != null) {
				radioRTSP.setEnabled(false);
			}
		}

		{
			RadioButton radioNetwork = (RadioButton)view.findViewById(checkedNetworkId);
			radioNetwork.setChecked(true);
		}
		EditText editFramerate = (EditText)view.findViewById(R.id.edit_framerate);
		{
			String txt = Integer.toString(camera.getFramerate());
			editFramerate.setText(txt);			
		}
		int checkedRadioId = R.id.radio_payload_mjpeg;
		// Payload type 1 selects uncompressed; every other value shows MJPEG.
		if(camera.getPayloadType() == 1){
			checkedRadioId = R.id.radio_payload_uncompress;
		}
		{
			RadioButton radioPayload = (RadioButton)view.findViewById(checkedRadioId);
			radioPayload.setChecked(true);
		}
		// Payload and frame rate cannot change while the camera is locked or a timer is running.
		if(camera.isLocked() == true || isTimerActive() == true){
			view.findViewById(R.id.radio_payload_mjpeg).setEnabled(false);
			view.findViewById(R.id.radio_payload_uncompress).setEnabled(false);
			editFramerate.setEnabled(false);
		}

		if(!camera.hasCameraSettings())
		{
			View fcbSettings = view.findViewById(R.id.fcb_camerasettings);
			fcbSettings.setVisibility(View.GONE);
		}else{
			int checkedScanRangeId = R.id.radio_scan_range_inf;
			// 1 selects the second option and 2 macro; any other value shows infinity.
			switch(camera.getScanRange()){
			case 1: checkedScanRangeId = R.id.radio_scan_range_ent; break;
			case 2: checkedScanRangeId = R.id.radio_scan_range_macro; break;
			}
			{
				RadioButton scanRangeButton = (RadioButton)view.findViewById(checkedScanRangeId);
				scanRangeButton.setChecked(true);
			}
			int checkedAdjacentScanId = R.id.radio_adjacent_scan_on;
			// 0 is off and 2 is auto; any other value shows on.
			switch(camera.getAdjacentScan()){
			case 0: checkedAdjacentScanId = R.id.radio_adjacent_scan_off; break;
			case 2: checkedAdjacentScanId = R.id.radio_adjacent_scan_auto; break;
			}
			{
				RadioButton adjacentButton = (RadioButton)view.findViewById(checkedAdjacentScanId);
				adjacentButton.setChecked(true);
			}

			//Checkbox for electronic image stabilization
			CheckBox stablizationCheckBox = (CheckBox)view.findViewById(R.id.check_stabilization);
			if(camera.isStabilizationOn() == true)
				stablizationCheckBox.setChecked(true);
			else
				stablizationCheckBox.setChecked(false);

			//Checkbox for face detection
			CheckBox faceDetectionCheckBox = (CheckBox)view.findViewById(R.id.check_face_detection);
			if(camera.isFaceDetectionOn() == true)
				faceDetectionCheckBox.setChecked(true);
			else
				faceDetectionCheckBox.setChecked(false);

		}
	}
	/**
	 * A null or unparseable value yields 44100.
	 */
	private int parseSampleRate(String value) {
		int rate = 44100;
		if (value == null) {
			rate = 44100;
		} else {
			try {
				rate = Integer.parseInt(value);
			} catch (Exception ex) {
			}
		}
		return rate;
	}
	private int sampleRateResId(int val) {
		int bid = R.id.ids_sample_rate_44100;
		switch (val) {
		case 44100: bid = R.id.ids_sample_rate_44100; break;
		case 48000: bid = R.id.ids_sample_rate_48000; break;
		case 32000: bid = R.id.ids_sample_rate_32000; break;
		case 24000: bid = R.id.ids_sample_rate_24000; break;
		case 22050: bid = R.id.ids_sample_rate_22050; break;
		case 16000: bid = R.id.ids_sample_rate_16000; break;
		case 11025: bid = R.id.ids_sample_rate_11025; break;
		case  8000: bid = R.id.ids_sample_rate_8000; break;
		}
		return bid;
	}

	/**
	 * An unknown rate gets the 44100 label.
	 */
	private String sampleRateLabel(int val) {
		int rid = R.string.sample_rate_44100;
		switch (val) {
		case 44100: rid = R.string.sample_rate_44100; break;
		case 48000: rid = R.string.sample_rate_48000; break;
		case 32000: rid = R.string.sample_rate_32000; break;
		case 24000: rid = R.string.sample_rate_24000; break;
		case 22050: rid = R.string.sample_rate_22050; break;
		case 16000: rid = R.string.sample_rate_16000; break;
		case 11025: rid = R.string.sample_rate_11025; break;
		case  8000: rid = R.string.sample_rate_8000; break;
		}
		CharSequence csq = getText(rid);
		return (csq == null) ? null : csq.toString();
	}

	/**
	 * Replaces the list's contents with the map's buttons in ascending key order. A null argument
	 * leaves everything untouched.
	 */
	private void sortButtonsByKey(SparseArray<RadioButton> map, ArrayList<RadioButton> array) {
		int i;
		if (map == null || array == null) {
			return;
		}
		int[] keyArray = new int[map.size()];
		for (i = 0; i < map.size(); i++) {
			keyArray[i] = map.keyAt(i);
		}
		array.clear();
		Arrays.sort(keyArray);
		for (i = 0; i < keyArray.length; i++) {
			array.add(map.get(keyArray[i]));
		}
	}

	private void bindSoundView(final View view) {

		final CheckBox recChkBox = (CheckBox) view.findViewById(R.id.check_sound_rec);
		final CheckBox noiseRedChkBox = (CheckBox)view.findViewById(R.id.check_sound_noise_reduction);
		final RadioGroup radioSampleRateGroup = (RadioGroup) view.findViewById(R.id.radio_sample_rate_group);
		final TextView textSampleRate = (TextView) view.findViewById(R.id.text_sample_rate);

		final ArrayList<RadioButton> sampleBtnList = new ArrayList<RadioButton>();
		final SparseArray<RadioButton> sampleBtnMap = new SparseArray<RadioButton>();
		// The buttons are spread over several RadioGroups, so no single group keeps them mutually
		// exclusive. This listener unchecks every other button itself, and an unmatched id falls
		// back to 44100.
		final View.OnClickListener sampleRateOnClikcListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int rate = 44100;
				int id = view.getId();
				int i;
				int size = sampleBtnList.size();
				for (i = 0; i < size; i++) {
					RadioButton rb = sampleBtnList.get(i);
					rb.setChecked(id == rb.getId());
				}
				if (id == R.id.ids_sample_rate_8000) {
					rate = 8000;
				} else 	if (id == R.id.ids_sample_rate_11025) {
					rate = 11025;
				} else 	if (id == R.id.ids_sample_rate_16000) {
					rate = 16000;
				} else 	if (id == R.id.ids_sample_rate_22050) {
					rate = 22050;
				} else 	if (id == R.id.ids_sample_rate_24000) {
					rate = 24000;
				} else 	if (id == R.id.ids_sample_rate_32000) {
					rate = 32000;
				} else 	if (id == R.id.ids_sample_rate_48000) {
					rate = 48000;
				}
				camera.setSampleRate(rate);
				camera.saveSettings();
			}
		};

		Set<String> sampleRateList = camera.getSampleRates();
		int curRate = camera.getSampleRate();

		RadioButton btn44100 = new RadioButton(this);
		btn44100.setText(R.string.sample_rate_44100);
		btn44100.setId(R.id.ids_sample_rate_44100);
		btn44100.setVisibility(View.VISIBLE);
		btn44100.setOnClickListener(sampleRateOnClikcListener);
		btn44100.setChecked(false);
		if (curRate == 44100) {
			btn44100.setChecked(true);
		}

		if (sampleRateList != null) {
			Iterator<String> ite = sampleRateList.iterator();
			while (ite.hasNext()) {
				RadioButton btn = new RadioButton(this);
				String val = ite.next();
				int intVal = parseSampleRate(val);
				String text = sampleRateLabel(intVal);
				if (text != null) {
					int bid = sampleRateResId(intVal);
					// Only rates with a known label and button id get a button. An unknown rate
					// falls back to the 44100 id and is skipped here, and 44100 is skipped too
					// because its button is always built separately above.
					if (bid != 0 && bid != R.id.ids_sample_rate_44100) {
						btn.setText(text);
						btn.setId(bid);
						btn.setVisibility(View.VISIBLE);
						btn.setOnClickListener(sampleRateOnClikcListener);
						if (intVal == curRate) {
							btn.setChecked(true);
						} else {
							btn.setChecked(false);
						}
						// Keyed by rate, so a rate listed twice yields a single button, the later
						// one replacing the earlier.
						sampleBtnMap.put(intVal, btn);
					}
				}
			}
		}
		sortButtonsByKey(sampleBtnMap, sampleBtnList);
		// 44100 always comes first, followed by the device's other rates in ascending order, e.g.
		// 44100, 8000, 16000, 48000.
		sampleBtnList.add(0, btn44100);
		boolean soundRecEnable = false;
		if (recChkBox != null) {
			// The box is set before its listener is attached, so loading the stored value does not
			// trigger a toggle or reopen the stream.
			recChkBox.setChecked(camera.isSoundRecording());
			if (camera.isSoundRecording()) {
				soundRecEnable = true;
			}
			// While the camera is locked the recording box is disabled, and every sound control
			// starts disabled even if recording is on.
			if (camera.isLocked() == true) {
				recChkBox.setEnabled(false);
				soundRecEnable = false;
			} else {
				recChkBox.setEnabled(true);
			}
			recChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					if (camera.isSoundRecording() != isChecked) {
						boolean changed = true;
						camera.setSoundRecording(isChecked);
						try {
							// If the stream cannot be opened or throws, the recording setting is
							// flipped back so it matches what was in effect before the click.
							boolean devOpen = ensureStreamReady();
							if (!devOpen) {
								changed = false;
								buttonView.setChecked(camera.isSoundRecording() ? false : true);
							}
						} catch (UsbException ue) {
							handleUsbException(ue);
							changed = false;
						}

						if (!changed) {
							camera.setSoundRecording(camera.isSoundRecording() ? false : true);
						}

						// The sample-rate and noise-reduction controls follow the final recording
						// setting, not the box the user clicked.
						final boolean recEnable = camera.isSoundRecording();
						textSampleRate.setEnabled(recEnable);
						noiseRedChkBox.setEnabled(recEnable);
						for (int i = 0; i < sampleBtnList.size(); i++) {
							sampleBtnList.get(i).setEnabled(recEnable);
						}
					}
				}
			});
		}

//存在しない場合のnullPointerExceptionを防ぐ
		if(noiseRedChkBox != null) {
			noiseRedChkBox.setEnabled(soundRecEnable);
			// Set before the listener is attached; the listener only saves when the value actually
			// differs, so redundant saves are avoided.
			noiseRedChkBox.setChecked(camera.isNoiseReduction());
			noiseRedChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (camera.isNoiseReduction() != isChecked) {
							camera.setNoiseReduction(isChecked);
							camera.saveSettings();
                    }
				}
			});
		}

		textSampleRate.setEnabled(soundRecEnable);
		radioSampleRateGroup.setEnabled(soundRecEnable);
		RadioGroup rg = new RadioGroup(this);
		rg.setEnabled(soundRecEnable);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		radioSampleRateGroup.addView(rg);
		// Buttons are laid out four per horizontal row; for example, six buttons give rows of 4
		// and 2.
		for (int i = 0; i < sampleBtnList.size(); i++) {
			if (i % 4 == 0) {
				rg = new RadioGroup(this);
				rg.setEnabled(soundRecEnable);
				rg.setOrientation(RadioGroup.HORIZONTAL);
				radioSampleRateGroup.addView(rg);
			}
			RadioButton btn = sampleBtnList.get(i);
			btn.setEnabled(soundRecEnable);
			rg.addView(btn);
		}
	}

	private void initSoundView(final View view) {
		bindSoundView(view);
	}

}
