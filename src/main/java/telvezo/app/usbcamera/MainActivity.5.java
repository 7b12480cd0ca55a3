package telvezo.app.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import telvezo.app.usbcamera.dialog.AppDialogFragment;
import telvezo.app.usbcamera.dialog.DialogListener;
import telvezo.bigc.usbcamera.R;
import telvezo.owlift.OwliftTypes.DecodeType;
import telvezo.usb.UsbException;

import java.io.File;
import java.math.BigDecimal;

/**
 * 当アプリのメインActivityクラスです。
 *
 * カメラの表示、カメラ設定、カメラ操作などを行います。
 */
public class MainActivity extends Activity implements Handler.Callback,
		ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
		View.OnTouchListener, CameraActionListener, DialogListener {

	public static final int DEFAULT_TOAST_ID = 5;

	static final String BIGC_PACKAGE = "telvezo.bigc.usbcamera";
	static final String APP_PACKAGE = "telvezo.app.cellwatch";

	/**
	 * 画像表示のOpenGLビュー
	 */
	private GLView glView;

	/**
	 * OWLIFT設定画面のダイアログフラグメント
	 */
	private AppDialogFragment owliftDialog;

	/**
	 * マーカー設定画面のダイアログフラグメント
	 */
	private AppDialogFragment owliftMarkerDialog;

	/**
	 * このアプリ内の非同期イベント処理ハンドラです。
	 */
	private Handler handler;

	/**
	 * カメラコントローラのシングルトンインスタンス
	 */
	private CameraController camera = CameraController.getInstance();

	/**
	 * 「写真撮影」処理のためのメニューアイテム
	 */
	private MenuItem takePictureMenuItem = null;

	/**
	 * メニューの「準備OK」アイテム
	 */
	private MenuItem fourthMenuItem = null;

	/**
	 * 準備OKマークの状態（表示、非表示）を示します。
	 */
	private boolean enabled = true;


	/**
	 * 現在のアプリのモード
	 */
	private int currentMode = 0;

	/**
	 * 情報ダイアログを保持
	 */
	private MessageDialogFragment aboutDialog = null;

	private int colorUnit = 1;

	/**
	 * カメラ端末設定ダイアログ
	 */
	private AppDialogFragment camTermDialog = null;

	/**
	 * ログインするためのダイアログフラグメント
	 */
	private AppDialogFragment loginDialog = null;

	/**
	 * OWLIFT以外の設定
	 */
	private AppDialogFragment otherDialog = null;

	/**
	 * 「シャッタタイマー」メニューアイテム。
	 */
	private MenuItem delayMenuItem = null;

	/**
	 * 音量調節のダイアログフラグメント
	 */
	private AppDialogFragment volumeDialog = null;

	/**
	 * 録画の設定を行うダイアログフラグメント
	 */
	private AppDialogFragment recordDialog = null;

	/**
	 * ディレクトリを選択する「dirselect」ダイアログのインスタンスを保持します
	 */
	private AppDialogFragment dirSelectDialog = null;

	/**
	 * 現在のサブフォルダを保持します
	 */
	private String currentDir = null;

	/**
	 * ダイアログフラグメント。新しいディレクトリ
	 */
	private AppDialogFragment newDirDialog = null;

	/**
	 * RTSP機能に対応するダイアログフラグメント
	 */
	private AppDialogFragment rtspDialog = null;


	/**
	 * 英数字のみの入力を許可するフィルタクラスです。
	 */
	private static class AlphanumericFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Rejects the whole inserted chunk if any character is not an ASCII letter or digit,
			// so pasting "ab-c" inserts nothing. Deletions pass an empty source, which also yields
			// "" and so still delete.
			return !source.toString().matches("^[a-zA-Z0-9]+$") ? "" : source;
		}
	};

	/**
	 * USBカメラ端末を更新するラナブルクラスです。
	 */
	private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			startUsbDevice();
		}
	}

	/**
	 * 新しいサブフォルダを作成する
	 */
	private void createDirectory() {
		Dialog dialog = newDirDialog.getDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.new_dir);
		String newdir = edit.getText().toString();
		// With no current directory the method does nothing: no toast, and the selection dialog is
		// not reopened.
		if (currentDir != null) {
			// mkdir creates a single level only, so a name containing "/" under a missing parent
			// falls to fail_create_dir.
			File file = new File(currentDir + "/" + newdir);
			int id;
			if (newdir != null && newdir.length() > 0) {
				if (file.exists()) {
					id = R.string.exist_dir;
				} else if (!file.mkdir()) {
					id = R.string.fail_create_dir;
				} else {
					id = R.string.create_dir2;
				}
			} else {
				id = R.string.no_dir_name;
			}
			showToastById(id, 0);
			// The selection dialog is reopened after every outcome so its list reflects the new
			// folder.
			openDirSelectDialog();
		}
	}

	/**
	 * RTSP機能の設定を適用します。
	 */
	private void applyRtspSettings() {
		boolean restart = false;
		Dialog dlg = rtspDialog.getDialog();

		CheckBox cbSoundRTSP = (CheckBox) dlg
				.findViewById(R.id.check_sound_rtsp);
		boolean soundRTSP = cbSoundRTSP.isChecked();

		EditText bitrateRTSP = (EditText) dlg
				.findViewById(R.id.edit_rtsp_bitrate);
		String strBit = bitrateRTSP.getText().toString();
		// Text that is empty, non-numeric or beyond int range keeps this 2000000 default instead
		// of being clamped.
		int bitrate = 2000000;
		try {
			bitrate = Integer.parseInt(strBit);
		} catch (NumberFormatException e) {
		}
		// Clamped to 100000..5000000, so "9000000" becomes 5000000 and "5000" becomes 100000.
		if (bitrate > 5000000) {
			bitrate = 5000000;
		} else if (bitrate < 100000) {
			bitrate = 100000;
		}

		EditText editPort = (EditText) dlg.findViewById(R.id.edit_rtsp_port);
		String strPort = editPort.getText().toString();
		// Unparsable or out-of-int-range text keeps port 11039.
		int port = 11039;
		try {
			port = Integer.parseInt(strPort);
		} catch (NumberFormatException e) {
		}
		// Clamped to 1024..65535, so "80" becomes 1024 and "70000" becomes 65535.
		if (port > 65535) {
			port = 65535;
		} else if (port < 1024) {
			port = 1024;
		}

		// Compared against the current values before the setters below overwrite them. Moving the
		// setters first would make restart always false.
		if (bitrate != camera.getRtspBitrate() || port != camera.getRtspPort()
				|| camera.isRtspSoundEnabled() != soundRTSP) {
			restart = true;
		}
		camera.setRtspSoundEnabled(soundRTSP);
		camera.setRtspBitrate(bitrate);
		camera.setRtspPort(port);
		// The new values are stored before the restart so it picks them up. Nothing restarts when
		// all three are unchanged.
		if (restart) {
			camera.restartRtsp();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void onDialogButton(String tag, Bundle args, int index) {
		int viewId = args.getInt("view_id");
		// Dispatch is by the layout id stored under "view_id". Each branch also needs its dialog
		// field to be non-null, so events after a field is cleared are ignored.
		if (R.layout.login == viewId && loginDialog != null) {
			confirmLogin();
		} else if (R.layout.other == viewId && otherDialog != null) {
			applyOtherSettings();
		} else if (R.layout.record == viewId && recordDialog != null) {
			applyRecordSettings();
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null
				&& recordDialog != null) {
			// ディレクトリ選択画面で選択したディレクトリを記録のディレクトリに設定します。
			Dialog recordDlg = recordDialog.getDialog();
			TextView txt = (TextView) recordDlg
					.findViewById(R.id.text_rec_directory);
			txt.setText(currentDir);
		} else if (R.layout.newdir == viewId && newDirDialog != null) {
			createDirectory();
		} else if (R.layout.rtsp == viewId && rtspDialog != null) {
			applyRtspSettings();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void onDialogDismissed(String tag, Bundle args) {
		int viewId = args.getInt("view_id");
		if (R.layout.login == viewId && loginDialog != null) {
			showToastById(R.string.cancel_login, 0);
			// Clearing the field makes later events for this login dialog fall through the checks.
			loginDialog = null;
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null) {
			if (recordDialog != null) {
				// ディレクトリ選択に入ってからダイアログをキャンセルされた場合は元のディレクトリ設定に戻します
				Dialog recordDlg = recordDialog.getDialog();
				TextView txt = (TextView) recordDlg
						.findViewById(R.id.text_rec_dir_def);
				// Cancelling directory selection restores currentDir from the record dialog's
				// saved default text.
				currentDir = txt.getText().toString();
			}
			dirSelectDialog = null;
		} else if (R.layout.newdir == viewId && newDirDialog != null) {
			// 新しいディレクトリの作成をキャンセルした場合はディレクトリ選択画面に戻ります。
			openDirSelectDialog();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * このViewが出現したときのライフサイクルに介入します
	 */
	@Override
	public void onDialogViewReady(View root, int viewId) {
		// Only the two OWLIFT dialogs are moved to the left; alignWindowLeft ignores a null
		// window.
		if (R.layout.owlift == viewId) {
			if (owliftDialog != null) {
				alignWindowLeft(owliftDialog.getDialog().getWindow());
			}
		} else if (R.layout.owlift_marker == viewId) {
			if (owliftMarkerDialog != null) {
				alignWindowLeft(owliftMarkerDialog.getDialog().getWindow());
			}
		}
	}

	/**
	 * ダイアログのウィンドウを左に寄せます。
	 */
	private void alignWindowLeft(Window window) {
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.gravity = Gravity.LEFT;
			window.setAttributes(params);
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * このViewが作成されたときのライフサイクルに介入します
	 */
	@Override
	public void onDialogViewCreated(View root, int viewId) {
		if (R.layout.login == viewId && loginDialog != null) {
			EditText edit = (EditText) root.findViewById(R.id.login_id);
			// setFilters replaces every filter already on the field, including any length limit
			// set in the layout.
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new AlphanumericFilter();
			edit.setFilters(filters);
			edit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (R.layout.camterm == viewId && camTermDialog != null) {
			try {
				camera.setupCamTermView(root, true);
			} catch (UsbException e) {
				showUsbError(e);
			}

			Button close = (Button) root.findViewById(R.id.button_close);
			close.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the reference after dismissing stops later camterm view events from
					// being handled.
					camTermDialog.dismiss();
					camTermDialog = null;
				}
			});

			Button save = (Button) root.findViewById(R.id.button_save);
			save.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						camera.saveCamTerm();
					} catch (UsbException e) {
						showUsbError(e);
					}
					// The dialog closes even when saving failed; the error is only shown.
					camTermDialog.dismiss();
					camTermDialog = null;
				}
			});

			Button reset = (Button) root.findViewById(R.id.button_reset);
			reset.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						camera.resetCamTerm();
						// The reset values are written back into the open dialog's views without
						// closing it.
						Dialog dialog = camTermDialog.getDialog();
						View view = dialog.findViewById(R.id.camterm);
						camera.setupCamTermView(view, false);
					} catch (UsbException e) {
						showUsbError(e);
					}
				}
			});
		} else if (R.layout.volume == viewId && volumeDialog != null) {
			initSoundView(root);
		} else if (R.layout.record == viewId && recordDialog != null) {
			setupRecordFormat(root);
		} else if (R.layout.other == viewId && otherDialog != null) {
			bindSettingsView(root);
		} else if (R.layout.dirselect == viewId && dirSelectDialog != null) {
			populateDirList(root, currentDir);
		} else if (R.layout.owlift == viewId && owliftDialog != null) {
			setupSettingsView(root);
		} else if (R.layout.owlift_marker == viewId && owliftMarkerDialog != null) {
			setupEmissivityAndUnit(root);
		} else if (R.layout.rtsp == viewId && rtspDialog != null) {
			setupRtspSettings(root);
		}
	}

	/**
	 * OWLIFTから取得した最低温度を取得します
	 */
	private int getMinTemp() {
		// Subtracting 27315 turns hundredths of a kelvin into hundredths of a degree Celsius, e.g.
		// 29815 becomes 2500, meaning 25.00 C.
		return camera.getMinTempRaw() - 27315;
	}

	/**
	 * OWLIFTから取得した最大温度を取得します
	 */
	private int getMaxTemp() {
		return camera.getMaxTempRaw() - 27315;
	}

	/**
	 * 温度の単位に応じた温度に変換して返す
	 */
	private double convertTemp(int k100, int tempUnit) {
		double ret = 0;

		// Inputs of 200 or below skip conversion and return 0 in every unit, including Fahrenheit
		// and kelvin.
		if (k100 > 200) {
			if (tempUnit == 0) {
				// Unit 0 is Celsius: 29815 gives 298.15 - 273.15 = 25.0.
				ret = ((k100 / 100.0) - 273.15);
			} else if (tempUnit == 1) {
				// Unit 1 is Fahrenheit: 29815 gives 25.0 * 1.8 + 32 = 77.0.
				ret = (((k100 / 100.0) - 273.15) * 1.8) + 32;
			} else {
				// Any other unit returns kelvin, e.g. 29815 gives 298.15.
				ret = k100 / 100.0;
			}
		}
		return ret;
	}
	/**
	 * 温度の単位を付けて温度を文字列にします
	 */
	private String formatTemp(int k100, int tempUnit) {

		String tempUnitType = "C";

		if (tempUnit == 1) {
			tempUnitType = "F";
		} else if (tempUnit == 2) {
			tempUnitType = "K";
		}

		// The double's exact binary value is rounded half-up to one decimal, e.g. 29815 with unit
		// 0 becomes "25.0C". Units other than 1 and 2 are labelled C.
		BigDecimal bd = new BigDecimal(convertTemp(k100, tempUnit));

		return bd.setScale(1, BigDecimal.ROUND_HALF_UP).toString()
				+ tempUnitType;
	}

	/**
	 * OWLIFT設定画面の表示切り替え
	 */
	private void updateRangeControls(View dialogView,  boolean isAgcChecked) {
		TextView min = (TextView) dialogView
				.findViewById(R.id.textView_min);
		TextView max = (TextView) dialogView
				.findViewById(R.id.textView_max);
		TextView minRange = (TextView) dialogView
				.findViewById(R.id.textView_min_range);
		TextView maxRange = (TextView) dialogView
				.findViewById(R.id.textView_max_range);
		SeekBar inputMin = (SeekBar) dialogView
				.findViewById(R.id.seekBar_input_min);
		SeekBar inputMax = (SeekBar) dialogView
				.findViewById(R.id.seekBar_input_max);
		TextView rangeText = (TextView) dialogView
				.findViewById(R.id.textView_InputRange);
		LinearLayout owliftRangeMin = (LinearLayout) dialogView
				.findViewById(R.id.linearLayout_owliftRangeMin);
		LinearLayout owliftRangeMax = (LinearLayout) dialogView
				.findViewById(R.id.linearLayout_owliftRangeMax);
		RadioGroup agcRadioGroup = (RadioGroup) dialogView
				.findViewById(R.id.radioGroup_decodeType);

		// In AGC mode the manual min/max range is hidden and disabled and the decode-type group is
		// shown; otherwise the reverse.
		if (isAgcChecked) {
			owliftRangeMin.setVisibility(View.GONE);
			owliftRangeMax.setVisibility(View.GONE);
			rangeText.setVisibility(View.GONE);
			agcRadioGroup.setVisibility(View.VISIBLE);

			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		} else {
			owliftRangeMin.setVisibility(View.VISIBLE);
			owliftRangeMax.setVisibility(View.VISIBLE);
			rangeText.setVisibility(View.VISIBLE);
			agcRadioGroup.setVisibility(View.GONE);

			min.setEnabled(!isAgcChecked);
			max.setEnabled(!isAgcChecked);
			minRange.setEnabled(!isAgcChecked);
			maxRange.setEnabled(!isAgcChecked);
			inputMin.setEnabled(!isAgcChecked);
			inputMax.setEnabled(!isAgcChecked);
		}
	}

	private DecodeType getDecodeType(boolean isAgc, int colorId, int rbId2) {
		// Returned unchanged when colorId matches none of the three colour buttons.
		DecodeType dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
		// Any rbId2 other than the LAGC button selects the non-linear AGC variant.
		boolean lagc = rbId2 == R.id.radio_decodeType_LAGC ? true : false;

		if (colorId == R.id.radio_colorType_blue_orange) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
			}
		} else if (colorId == R.id.radio_colorType_rainbow) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_RAINBOW_16;
			}
		} else if (colorId == R.id.radio_colorType_gray) {
			if (isAgc) {
				if (lagc) {
					dt = DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16;
				} else {

					dt = DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
				}
			} else {

				dt = DecodeType.OWDECODETYPE_GRAY_16;
			}
		}
		return dt;
	}

}
