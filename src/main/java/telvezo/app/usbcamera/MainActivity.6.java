package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import telvezo.app.usbcamera.db.DatabaseHelper;
import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.bigc.usbcamera.R;
import telvezo.owlift.decode.DecodeType;
import telvezo.usb.UsbDevice2;
import java.math.BigDecimal;

public class MainActivity extends Activity implements Handler.Callback, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, CameraActionListener, DialogListener {
	private GLView glView;

	private Handler handler;

	private CameraController camera = CameraController.getInstance();

	public static final int DEFAULT_TOAST_ID = 5;

	static final String CELLWATCH_PACKAGE = "telvezo.app.cellwatch";

	private static final boolean DEBUG_ENABLED = false;

	private MediaPlayer mediaPlayer;
	private AppDialogFragment owliftDialog;
	private AppDialogFragment owliftMarkerDialog;

	private AppDialogFragment camTermDialog = null;
	private AppDialogFragment loginDialog = null;

	private int frameCounter = 0;

	private DatabaseHelper database = new DatabaseHelper(this);

	/**
	 * Polls once a second and redraws the overlay only while the first device is running and
	 * preview is on. An interrupt ends the loop.
	 */
	class RedrawThread extends Thread {

		private boolean stopRequested = false;

		public RedrawThread() {
		}

		public void run() {
			while (stopRequested == false) {
				UsbDevice2 dev = null;
				UsbDevice2 devs[] = camera.getDevices();
				if (devs != null) {
					if (devs.length > 0) {
						dev = devs[0];
					}
				}
				if (dev != null) {
					if (dev.isRunning()) {
						if(previewing){
							// The view is invalidated through the UI handler because this loop
							// runs off the UI thread.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									overlayView.invalidate();
								}
							});
						}
					}
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private class RefreshRunnable implements Runnable {

		RefreshRunnable() {
		}

		public void run() {
			startUsbDevice();
		}
	}

	/**
	 * Fills the colour, AGC, range, indicator and date controls from the camera state, then
	 * attaches listeners that write each change straight back to the camera.
	 */
	private void setupSettingsView(final View view) {
		final TextView minRange = (TextView) view.findViewById(R.id.textView_min_range);
		minRange.setText(formatTemp(camera.getRangeMinTemp(), camera.getTempUnit()));

		final TextView maxRange = (TextView) view.findViewById(R.id.textView_max_range);
		maxRange.setText(formatTemp(camera.getRangeMaxTemp(), camera.getTempUnit()));

		final RadioGroup colorType = (RadioGroup) view.findViewById(R.id.radioGroup_colorType);
		final RadioGroup decodeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_decodeType);
		decodeGroup.check(R.id.radio_decodeType_LAGC);
		final CheckBox checkAGC = (CheckBox) view.findViewById(R.id.checkBox_AGC);
		checkAGC.setChecked(false);
		// アプリの状態から色の画面表示を設定（保存されたアプリ変数の状態を反映）
		switch (camera.getDecodeType()) {
			// Cases fall through. A non-linear AGC type also checks the AGC box and sets its
			// colour, and a linear AGC type checks AGC and sets the colour. The decode group then
			// keeps the linear choice preset above.
			case OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_BLUE_ORANGE_16:
				colorType.check(R.id.radio_colorType_blue_orange);
				break;
			case OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_RAINBOW_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_RAINBOW_16:
				colorType.check(R.id.radio_colorType_rainbow);
				break;
			case OWDECODETYPE_NON_LINEAR_AGC_GRAY_16:
				decodeGroup.check(R.id.radio_decodeType_NLAGC);
			case OWDECODETYPE_LINEAR_AGC_GRAY_16:
				checkAGC.setChecked(true);
			case OWDECODETYPE_GRAY_16:
				colorType.check(R.id.radio_colorType_gray);
				break;
			default:
				break;
		}

		updateRangeControls(view, checkAGC.isChecked());

		// Listeners are attached only after the initial check and setChecked calls, so filling the
		// dialog from saved state never writes a decode type back to the camera.
		colorType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// Controls are looked up in owliftDialog's dialog, not in the view
							// passed in, so this view must belong to that dialog.
							Dialog owliftSettings = owliftDialog.getDialog();
							CheckBox agc = (CheckBox) owliftSettings.findViewById(R.id.checkBox_AGC);
							RadioGroup groupDecodeType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_decodeType);
							int checkedAGCId = groupDecodeType.getCheckedRadioButtonId();
							boolean isAgc = agc.isChecked();
							DecodeType decodeType = getDecodeType(isAgc, checkedId, checkedAGCId);
							camera.setDecodeType(decodeType);
						}
					}
			);


		decodeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Dialog owliftSettings = owliftDialog.getDialog();
						CheckBox agc = (CheckBox) owliftSettings.findViewById(R.id.checkBox_AGC);
						RadioGroup colorType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_colorType);
						int checkedColorId = colorType.getCheckedRadioButtonId();
						boolean isAgc = agc.isChecked();
						// Without AGC the linear or non-linear choice has no effect on the decode
						// type, so nothing is sent.
						if(isAgc) {
							DecodeType decodeType = getDecodeType(isAgc, checkedColorId, checkedId);
							camera.setDecodeType(decodeType);
						}
					}
				}
		);

		checkAGC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Dialog owliftSettings = owliftDialog.getDialog();
				RadioGroup colorType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_colorType);
				int checkedId = colorType.getCheckedRadioButtonId();
				RadioGroup groupDecodeType = (RadioGroup) owliftSettings.findViewById(R.id.radioGroup_decodeType);
				int checkedAGCId = groupDecodeType.getCheckedRadioButtonId();
				DecodeType decodeType = getDecodeType(isChecked, checkedId, checkedAGCId);
				camera.setDecodeType(decodeType);

				updateRangeControls(owliftSettings.findViewById(R.id.owlift_scrollview), isChecked);
			}
		});

		// The bars span 8000 hundredths of a degree, which is 0 to 80 degrees Celsius. Example:
		// progress 2500 gives 29815, which is 25.00 degrees Celsius.
		final int DEFAULT_TEMP_RANGE  = 8000;
		final SeekBar inputMin = (SeekBar) view.findViewById(R.id.seekBar_input_min);
		inputMin.setMax(DEFAULT_TEMP_RANGE);
		inputMin.setProgress(getMinTemp());
		inputMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Temperatures are kept in 1/100 K; progress 0 is 0 degrees Celsius
				final int minTempFrom0K = 27315;
				int minTemp = progress  + minTempFrom0K;

				int maxTemp = camera.getRangeMaxTemp();
				// Clamping to the max calls setProgress, which calls this listener again with the
				// clamped value. On that second call min equals max, so no further setProgress
				// happens and the loop ends.
				if (maxTemp < minTemp) {
					minTemp = maxTemp;
					seekBar.setProgress(minTemp - minTempFrom0K);
				}

				camera.setRangeMinTemp(minTemp);
				minRange.setText(formatTemp(camera.getRangeMinTemp(), camera.getTempUnit()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		final SeekBar inputMax = (SeekBar) view.findViewById(R.id.seekBar_input_max);
		inputMax.setMax(DEFAULT_TEMP_RANGE);
		inputMax.setProgress(getMaxTemp());
		inputMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				final int minTempFrom0K = 27315;
				int maxTemp = progress  + minTempFrom0K;
				int minTemp = camera.getRangeMinTemp();
				// Mirrors the min bar: the max is raised to the current min, and the re-entrant
				// call stops once the two are equal.
				if (minTemp > maxTemp) {
					maxTemp = minTemp;
					seekBar.setProgress(maxTemp - minTempFrom0K);
				}

				camera.setRangeMaxTemp(maxTemp);
				maxRange.setText(formatTemp(camera.getRangeMaxTemp(), camera.getTempUnit()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});


		Switch highSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_high);
		// Indicator index 0 is high, 1 is low and 2 is point, matching the switches.
		highSwitch.setChecked(camera.isTempIndicatorEnabled(0));
		highSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(0, isChecked);
			}
		});

		Switch lowSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_low);
		lowSwitch.setChecked(camera.isTempIndicatorEnabled(1));
		lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(1, isChecked);
			}
		});

		Switch pointSwitch = (Switch) view.findViewById(R.id.switch_temp_indicator_point);
		pointSwitch.setChecked(camera.isTempIndicatorEnabled(2));
		pointSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setTempIndicatorEnabled(2, isChecked);
			}
		});

		Switch dispDate = (Switch) view.findViewById(R.id.switch_display_date);
		dispDate.setChecked(camera.isDateDisplayed());
		dispDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				camera.setDateDisplayed(isChecked);
			}
		});

	}

	/**
	 * At 1.00 both fractional digits are zero. Moving one away from zero would give more than 1,
	 * so the integer digit drops to 0 instead. Example: 1.00 with tenths set to 5 becomes 0.50.
	 * This runs before applyEmissivity, so the applied value stays at or below 1.
	 */
	private void clampIntegerPicker(int oldVal, int newVal) {
		// A fractional digit leaving zero means the value can no longer be 1.xx
		if (oldVal == 0 && newVal != 0) {
			if (owliftMarkerDialog == null) return;
			Dialog dlg = owliftMarkerDialog.getDialog();
			NumberPicker npi = (NumberPicker) dlg.findViewById(R.id.numberPicker_integer);
			if (npi.getValue() == npi.getMaxValue()) npi.setValue(0);
		}
	}

	private void applyEmissivity(AppDialogFragment dialog) {
		if (dialog != null) {
			Dialog dlg = dialog.getDialog();
			NumberPicker npi = (NumberPicker) dlg.findViewById(R.id.numberPicker_integer);
			NumberPicker npo = (NumberPicker) dlg.findViewById(R.id.numberPicker_one);
			NumberPicker npt = (NumberPicker) dlg.findViewById(R.id.numberPicker_two);

			// The digits are combined as a whole number of hundredths and then divided by 100.
			// Example: 0, 7, 5 gives 0 + 70 + 5 = 75, which becomes 0.750. Division of an integer
			// by 100 is exact at two places, so ROUND_UP at scale 3 never changes the result.
			BigDecimal emi1 = new BigDecimal(Double.toString(npi.getValue())).multiply(new BigDecimal(100));
			BigDecimal emi2 = new BigDecimal(Double.toString(npo.getValue())).multiply(new BigDecimal(10));
			BigDecimal emi3 = new BigDecimal(Double.toString(npt.getValue()));
			BigDecimal calc = emi1.add(emi2).add(emi3).divide(new BigDecimal(100), 3, BigDecimal.ROUND_UP);
			double emissivity = calc.doubleValue();
			// Only values in (0, 1] are applied
			if (!(emissivity > 1.0) && !(emissivity <= 0)) {
				camera.setEmissivity(emissivity);
			}
		}
	}

	private void setupEmissivityAndUnit(final View view) {
		NumberPicker npi = (NumberPicker) view.findViewById(R.id.numberPicker_integer);
		NumberPicker npo = (NumberPicker) view.findViewById(R.id.numberPicker_one);
		NumberPicker npt = (NumberPicker) view.findViewById(R.id.numberPicker_two);

		npi.setMaxValue(1);
		npi.setMinValue(0);
		npo.setMaxValue(9);
		npo.setMinValue(0);
		npt.setMaxValue(9);
		npt.setMinValue(0);

		double emissivity = camera.getEmissivity();
		// The saved value is split into three digits. Example: 0.5 gives integer 0, tenths 5,
		// hundredths 0.
		npi.setValue((int) emissivity);
		npo.setValue((int) (10 * emissivity) % 10);
		npt.setValue((int) (100 * emissivity) % 10);

		npi.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				// At 1.00 both fractional digits are reset to zero
				if (newVal == picker.getMaxValue()) {
					Dialog dlg = owliftMarkerDialog.getDialog();
					NumberPicker npo = (NumberPicker) dlg.findViewById(R.id.numberPicker_one);
					NumberPicker npt = (NumberPicker) dlg.findViewById(R.id.numberPicker_two);
					npo.setValue(0);
					npt.setValue(0);
					applyEmissivity(owliftMarkerDialog);
				}
			}
		});

		npo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				clampIntegerPicker(oldVal, newVal);
				applyEmissivity(owliftMarkerDialog);
			}
		});

		npt.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				clampIntegerPicker(oldVal, newVal);
				applyEmissivity(owliftMarkerDialog);
			}
		});

		RadioGroup tempUnit = (RadioGroup) view.findViewById(R.id.radioGroup_tempUnit);

		switch (camera.getTempUnit()) {
			case 0:
				tempUnit.check(R.id.radio_tempUnit_celsius);
				break;
			case 1:
				tempUnit.check(R.id.radio_tempUnit_fahrenheit);
				break;
			case 2:
				tempUnit.check(R.id.radio_tempUnit_kelvin);
				break;
		}

		tempUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Any unrecognised id falls back to 0, the Celsius unit.
						camera.setTempUnit((checkedId == R.id.radio_tempUnit_celsius) ? 0 : (checkedId == R.id.radio_tempUnit_fahrenheit) ? 1 : (checkedId == R.id.radio_tempUnit_kelvin) ? 2 : 0);
					}
				}
		);
	}
	
}
