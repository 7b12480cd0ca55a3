/*
 * Turns raw thermal-camera frames into magnified colour images, optionally stamped with
 * temperature markers and the date. attachDevice opens a DeviceSession and configures a lazily
 * created ThermalDecoder with its handle, streaming flag and temperature range. renderFrame then
 * fills a temperature table from the decoder and magnifies the frame into a reused buffer. When
 * any marker or the date is enabled, it copies that buffer into an RGB_565 bitmap, draws on it and
 * returns the bitmap bytes. Setters only store state that rendering reads; range changes reach the
 * decoder only while a session is open.
 */
package telvezo.app.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import telvezo.owlift.DecodeUtil;
import telvezo.owlift.DecodeUtil.DecodeType;
import telvezo.owlift.DeviceSession;
import telvezo.owlift.ImageMagnifier;
import telvezo.owlift.TempTable;
import telvezo.owlift.ThermalDecoder;
import telvezo.usb.CameraDevice;
import telvezo.usb.UvcFunc;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThermalCameraRenderer {
	public final static int PID_9608 = 9608;
	public final static int PID_8960 = 8960;
	public final static int PID_8961 = 8961;
	public final static int PID_8962 = 8962;
	public final static int PID_8992 = 8992;

	// マップ温度
	static final int DEFAULT_MIN_TEMP_RAW = 28914;
	static final int DEFAULT_MAX_TEMP_RAW = 32114;
	static final int ZERO_CELSIUS_RAW = 27315;
	static final int EIGHTY_CELSIUS_RAW = 35315;
	
	// 温度単位
	static final int UNIT_CELSIUS = 0; // 摂氏
	static final int UNIT_FAHRENHEIT = 1; // 華氏
	static final int UNIT_KELVIN = 2; // 絶対温度
	
	// 温度マーカー種別
	static final int MARKER_HIGHEST = 0;
	static final int MARKER_LOWEST = 1;
	static final int MARKER_CENTER = 2;

	// 画像拡大率
	public static final int MAGNIFY_FACTOR = 3;	// 画像の拡大処理率
	public static final int VIEW_WIDTH = 80;
	public static final int VIEW_HEIGHT = 80;
	public static final int TEXTURE_WIDTH = 64;
	public static final int TEXTURE_HEIGHT = 60;

	private static final int LABEL_SIZE = 50;
	
	// 日時スタンプ
	private static final int DATE_MARGIN = 5;
	
	private DeviceSession camera = null;

	/**
	 * Coordinates in source-texture pixels, not magnified ones; drawTemperatureLabel multiplies
	 * them by MAGNIFY_FACTOR.
	 */
	private int pointX;
	private int pointY;
	private TempTable thermalTable;
	private boolean dateEnabled;
	/**
	 * Zero means the scale has not been read yet; getTempScale refills it from the session.
	 */
	private int cachedScale;
	private ThermalDecoder decoder = null;
	private long decodeFlags = 0L;
	private long deviceHandle = 0L;
	
	private int minTemp = DEFAULT_MIN_TEMP_RAW;
	private int maxTemp = DEFAULT_MAX_TEMP_RAW;
	private int tempUnit = UNIT_CELSIUS;
	private DecodeType decodeType = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;

	private byte[] pixelBuffer = null;

	/**
	 * Kept consistent with emissivity only through setEmissivity, so the two initial values must
	 * agree.
	 */
	private double emissivityFactor = TempTable.toEmissivityFactor(0.95);
	private double emissivity = 0.95;
	private boolean showHighest = false;
	private boolean showLowest = false;
	private boolean showCenter = false;

	// 画像オーバレイ用データ
	private Canvas canvas = null;
	private Bitmap bitmap = null;
	private Paint textPaint;
	private Paint labelBgPaint;
	private Paint highPaint;
	private Paint centerPaint;
	private Paint lowPaint;
	private Paint dateTextPaint;
	private Paint dateBgPaint;
	private int textHeight;
	private RectF dateRect;
	
	public ThermalCameraRenderer() {
		decodeFlags = DecodeUtil.flagsOf(decodeType);
 		int paintColor;
 		textPaint = new Paint();
 		textPaint.setAntiAlias(true);
 		textPaint.setColor(Color.BLACK);
      	textPaint.setTextSize(15);
   
      	// The same translucent colour backs both the temperature labels and the date stamp.
      	paintColor = Color.argb(0x80, 240, 240, 240);
      	labelBgPaint = new Paint();
      	labelBgPaint.setColor(paintColor);
      	labelBgPaint.setAntiAlias(true);

      	// 高温用マーカ色
      	highPaint = new Paint();
      	highPaint.setColor(Color.argb(0xFF, 0xFF, 0x62, 0x32));

      	// 中心点のマーカ色
      	centerPaint = new Paint();
      	centerPaint.setColor(Color.WHITE);

      	// 低温用マーカ色
      	lowPaint = new Paint();
      	lowPaint.setColor(Color.argb(0xFF, 0xA7, 0x6B, 0xDF));

      	dateTextPaint = new Paint();
	   	dateTextPaint.setColor(Color.BLACK);
	   	dateTextPaint.setTextSize(12);
	   	dateTextPaint.setAntiAlias(true);

	   	dateBgPaint = new Paint();
	   	dateBgPaint.setColor(paintColor);
	   	dateBgPaint.setAntiAlias(true);

       	// 日時矩形
   		textHeight = (int)(dateTextPaint.getFontMetrics().descent - dateTextPaint.getFontMetrics().ascent);
   		int dateTxtHeightSize = (int)(dateTextPaint.getFontMetrics().bottom - dateTextPaint.getFontMetrics().top);
   		String sample = "MM/dd yyyy";
   		float[] widths = new float[sample.length()];
   		int count;
   		int strWdSz = 0;
		count = dateTextPaint.getTextWidths(sample, widths);
		for(int i=0; i < count; i++ ){
		  strWdSz += widths[i];
		}
   		// Sized for one line of the sample width and two lines of height, offset by DATE_MARGIN,
   		// with two extra pixels on the right and bottom.
   		dateRect = new RectF(DATE_MARGIN, DATE_MARGIN, strWdSz + DATE_MARGIN + 2, dateTxtHeightSize * 2 + DATE_MARGIN + 2);
	}

	private ThermalDecoder ensureDecoder() {
		if (this.decoder == null) {
			this.decoder = new ThermalDecoder();
		}
		return this.decoder;
	}

	/**
	 * Callable only after ensureDecoder or attachDevice has created a decoder; otherwise it
	 * throws.
	 */
	void resetDecoder() {
		if (this.decoder == null) {
			throw new IllegalStateException();
		}
		decoder.reset();
	}

	int getMinTemp() {
		return minTemp;
	}

	void setMinTemp(final int _min) {
		if (_min != minTemp) {
			// Keeps min strictly below max: with max 32114, asking for 40000 stores 32113.
			minTemp = _min >= maxTemp ? maxTemp - 1 : _min;
			if (this.camera != null) {
				ensureDecoder().setRange(minTemp, getMaxTemp());
			}
		}
	}

	int getMaxTemp() {
		return maxTemp;
	}

	void setMaxTemp(final int _max) {
		if (_max != maxTemp) {
			// Keeps max strictly above min: with min 28914, asking for 20000 stores 28915.
			maxTemp = _max <= minTemp ? minTemp + 1 : _max;
			if (this.camera != null) {
				ensureDecoder().setRange(getMinTemp(), maxTemp);
			}
		}
	}

	int getTempUnit() {
		return tempUnit;
	}

	void setTempUnit(int tempUnit) {
		this.tempUnit = tempUnit;
	}

	DecodeType getDecodeType() {
		return decodeType;
	}

	void setDecodeType(final int _type) {
		final DecodeType decode = DecodeType.fromValue(_type);
		applyDecodeType(decode, null);
	}

	void applyDecodeType(final DecodeType decode, final UvcFunc device) {
		// Reselecting the current type returns early, so the device flags are not pushed again.
		if (decode == decodeType) return;
        decodeType = decode;
        decodeFlags = DecodeUtil.flagsOf(decode);
        // With a null device, as from setDecodeType, only the stored flags change.
        if (device != null) {
        	device.setFlags(decodeFlags);
        }
	}

	boolean isOverlayEnabled(int type) {
		boolean ret = false;
		// An unknown marker type reads as disabled.
		switch(type){
		case MARKER_HIGHEST:
			ret = showHighest;
	        break;
		case MARKER_LOWEST:
			ret = showLowest;
	        break;
		case MARKER_CENTER:
			ret = showCenter;
	        break;
        default:
	}
		return ret;
	}
	
	void setOverlayEnabled(int type, boolean enable) {
		// An unknown marker type is ignored.
		switch(type){
		case MARKER_HIGHEST:
			showHighest = enable;
	        break;
		case MARKER_LOWEST:
			showLowest = enable;
	        break;
		case MARKER_CENTER:
			showCenter = enable;
	        break;
        default:
		}
	}

	void setPointCoords(final int _x, final int _y) {
		this.pointX = _x;
		this.pointY = _y;
	}

	boolean isDateEnabled() {
		return dateEnabled;
	}

	void setDateEnabled(boolean enabled) {
		this.dateEnabled = enabled;
	}

	void setEmissivity(final double emissivity) {
		this.emissivity = emissivity;
		emissivityFactor = TempTable.toEmissivityFactor(emissivity);
	}

	double getEmissivity() {
		return emissivity;
	}

	void attachDevice(final CameraDevice device) {
		if (device != null) {
			// A nonzero handle means a session is already open; it is closed before being
			// replaced.
			if (deviceHandle != 0L) {
				camera.close();
			}
			camera = new DeviceSession();
			camera.open(device);
			// For this product id only, the decoder's automatic range is turned off before the
			// handle is bound.
			if(camera.getProductId() == PID_8961){
				ensureDecoder().setAutoRange(false);
			}
			deviceHandle = camera.getHandle();
			ensureDecoder().bindHandle(deviceHandle);
			ensureDecoder().setStreaming(true);
			// Pushes the stored range, so limits set while no session existed take effect now.
			ensureDecoder().setRange(minTemp, maxTemp);
			// Forces the temperature scale and table to be read again from the new session.
			cachedScale = 0;
			thermalTable = null;
		}
	}

	void releaseDevice() {
		if (this.deviceHandle != 0L && this.camera != null) {
			this.camera.close();
			this.deviceHandle = 0L;
		}
		// The handle passed here is the value left after the close step above.
		if (this.decoder != null) {
			this.decoder.bindHandle(deviceHandle);
		}
		this.decoder = null;
		this.camera = null;
		this.thermalTable = null;
		this.cachedScale = 0;
	}

	void onDeviceAttached(final CameraDevice device) {
		if (device != null) {
			attachDevice(device);
		}
	}

	int getDeviceMode() {
		// Zero stands for the mode when no session is open.
		return camera == null ? 0 : camera.getDeviceMode();
	}

	String getSerialNumber() {
		String result = null;
		if (this.camera != null) {
			final int[] serialNumbers = camera.getSerialNumbers();
			if (serialNumbers != null && serialNumbers.length > 0) {
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < serialNumbers.length; i++) {
					if (i != 0) sb.append("-");
					// Each part becomes at least four lowercase hex digits joined by dashes, so
					// {0x12, 0xab} gives "0012-00ab". A null or empty array yields null.
					sb.append(String.format(Locale.JAPAN, "%04x", serialNumbers[i]));
				}
				result = sb.toString();
			}
		}
		return result;
	}
	
	byte[] renderFrame(byte[] frameData, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
		int ret;
		// If the table cannot be filled, the input frame is returned unmagnified.
		TempTable table = buildThermalTable(ensureDecoder(), srcWidth, srcHeight);
		if(table != null){
			// 画素変更
			if (pixelBuffer == null) {
				// Allocated once with the first destination size and reused on later calls.
				pixelBuffer = new byte[dstWidth * dstHeight * 2 * 3];
			}
			ret = ImageMagnifier.magnify(srcWidth, srcHeight, dstWidth, dstHeight, frameData, pixelBuffer);
			if(ret != 0){
				// On a nonzero magnify result the method returns null.
				CameraController.reportError("invalid magnify");
				frameData = null;
			}else{
				frameData = pixelBuffer;

				// Overlays are drawn on a copy in the bitmap; without any overlay the shared
				// pixelBuffer itself is returned.
				if(showHighest || showLowest || showCenter || dateEnabled){
					Canvas tmpCanvas = loadFrameToCanvas(frameData, dstWidth, dstHeight);
					drawTemperatureMarkers(table, srcWidth, srcHeight, tmpCanvas);
					drawDateStamp(tmpCanvas);
					// The copy holds two bytes per pixel, matching the RGB_565 bitmap.
					byte[] tmp = copyBitmapBytes(dstWidth, dstHeight);
					if(tmp != null){
						frameData = tmp;
					}
				}
			}
		}
		return frameData;
	}

	/**
	 * The table is created with the texture size and the session current at that time, and again
	 * after releaseDevice or attachDevice. A nonzero fillTable result yields null.
	 */
	private TempTable buildThermalTable(final ThermalDecoder decoder, final int textureWidth, final int textureHeight) {
		TempTable ret = null;
		if (decoder != null) {
			if (thermalTable == null) {
				thermalTable = new TempTable(textureWidth, textureHeight);
				thermalTable.attachSession(camera);
			}
			final int err = decoder.fillTable(thermalTable);
			ret = err == 0 ? thermalTable : null;
		}
		return ret;
	}

	private void drawTemperatureMarkers(TempTable temptTable, int textureWidth, int textureHeight, Canvas tmpCanvas) {
		if (temptTable == null) return;
		// Neither marker scan nor label runs unless at least one marker is enabled.
		if (!(showHighest || showLowest || showCenter)) return;
		if (tmpCanvas != null){
			double high = 0.0; // Highest Temp
			// Start values a real reading must beat: a table whose values never exceed 0.0 leaves
			// hw at -1, and drawTemperatureLabel then draws no high label.
			double low = 1000.0; // Lowest Temp
			double temp; // Center Temp

			int hw = -1, hh = -1, lw = -1, lh = -1;

			if (showHighest || showLowest) {
				for (int h = 0; h < textureHeight; h++) {
					for (int w = 0; w < textureWidth; w++) {
						temp = temptTable.getTemperature(w, h, emissivityFactor);
						if (showHighest) {
							// Strict comparisons keep the first pixel in row-major order when
							// several share the extreme.
							if (high < temp) {
								high = temp;
								hw = w;
								hh = h;
							}
						}
						if (showLowest) {
							if (low > temp) {
								low = temp;
								lw = w;
								lh = h;
							}
						}
					}
				}
			}

			if (showHighest) {
				drawTemperatureLabel(tmpCanvas, textureWidth, textureHeight,
						MAGNIFY_FACTOR, hw, hh, high, highPaint);
			}

			if (showLowest) {
				drawTemperatureLabel(tmpCanvas, textureWidth, textureHeight,
						MAGNIFY_FACTOR, lw, lh, low, lowPaint);
			}

			if (showCenter) {
				// The centre marker reads the single point set by setPointCoords rather than
				// scanning the table.
				temp = temptTable.getTemperature(pointX, pointY, emissivityFactor);

				drawTemperatureLabel(tmpCanvas, textureWidth, textureHeight,
						MAGNIFY_FACTOR, pointX, pointY, temp, centerPaint);
			}
		}
	}

	private byte[] copyBitmapBytes(final int dstWx, final int dstWy) {
		byte[] ret;
		if(bitmap == null){
			ret = null;
		}else{
			// Sized at two bytes per pixel for RGB_565 output.
			ByteBuffer dstBuf = ByteBuffer.allocate(dstWx * dstWy * 2);
			bitmap.copyPixelsToBuffer(dstBuf);
			ret = dstBuf.array();
		}
		return ret;
	}
	
	private Canvas loadFrameToCanvas(final byte[] pixels, int dstWx, int dstWy) {
		if(this.canvas == null){
			// The bitmap and canvas are created once with the first size and reused later.
			this.bitmap = Bitmap.createBitmap(dstWx, dstWy, Bitmap.Config.RGB_565);
			canvas = new Canvas(bitmap);
		}
		ByteBuffer byteBuf = ByteBuffer.wrap(pixels);
		// The buffer must supply at least the bitmap's byte count, or the copy fails.
		bitmap.copyPixelsFromBuffer(byteBuf);
		canvas.drawBitmap(bitmap, new Rect(0, 0, dstWx, dstWy), new Rect(0, 0, dstWx, dstWy), null);
		return canvas;
	}

	// 日付を印字
	private void drawDateStamp(Canvas tmpCanvas) {
		if(tmpCanvas != null && dateEnabled == true){
			Date d = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

			// 日付のスタンプ用背景
			tmpCanvas.drawRoundRect(dateRect, 8, 8, dateBgPaint);
			// Date and time go on separate lines at a fixed x of 7, one textHeight apart.
			tmpCanvas.drawText(dateFormat.format(d), 7, textHeight + DATE_MARGIN, dateTextPaint);
			tmpCanvas.drawText(timeFormat.format(d), 7, textHeight * 2 + DATE_MARGIN, dateTextPaint);
		}
	}
	
	// 指定座標に温度ラベルとポイントマークを描画
	private void drawTemperatureLabel(final Canvas tmpCanvas, final int textureWidth, final int textureHeight,
			final int magnifyFactor, final int coordX, final int coordY, final double temp
			, final Paint pointPaint) {
		// A negative coordinate marks a marker with no found pixel, so nothing is drawn.
		if (coordX < 0 || coordY < 0) return;

		String vstr = null;
		// Reads the scale from the session, so a session must be open when a label is drawn.
		final int tempRes = getTempScale();
		// Above a scale-specific limit a fixed over-range text replaces the number, so a very hot
		// reading shows as ">382C" in Celsius on scale 100.
		if(tempRes == 100 && temp > 655.15){
			switch(tempUnit){
			case UNIT_CELSIUS: vstr = ">382C"; break;
			case UNIT_FAHRENHEIT: vstr = ">720F"; break;
			case UNIT_KELVIN: vstr = ">655K"; break;
			}
		}else if(tempRes == 10 && temp > 710.1){
			switch(tempUnit){
			case UNIT_CELSIUS: vstr = ">437C"; break;
			case UNIT_FAHRENHEIT: vstr = ">818F"; break;
			case UNIT_KELVIN: vstr = ">710K"; break;
			}
		}else if(temp > 0.0){
			switch(tempUnit){
			// Worked example: 300.0 K gives 26.85, which "%3.0f" rounds to " 27°C". A value of 0 or
			// below, or an unknown unit, leaves vstr null and nothing is drawn.
			case UNIT_CELSIUS: vstr = String.format(Locale.ENGLISH, "%3.0f", temp - 273.15) + "\u00B0C"; break;
			case UNIT_FAHRENHEIT: vstr = String.format(Locale.ENGLISH, "%3.0f", ((temp - 273.15) * 1.8) + 32) + "F"; break;
			case UNIT_KELVIN: vstr = String.format(Locale.ENGLISH, "%3.0f", temp) + "K"; break;
			}
		}
	  
	    if(vstr != null){
	    	// Label centre in canvas pixels: texture point (2, 5) at factor 3 lands at (6, 15).
	    	int wx = coordX * magnifyFactor;
	    	int wy = coordY * magnifyFactor;
	    	
	      // ラベル背景の矩形
	      int tmpLeft = wx - LABEL_SIZE/2;
	      int tmpTop = wy - LABEL_SIZE/2;
	      int tmpRight = wx + LABEL_SIZE/2;
	      int tmpBottom = wy + LABEL_SIZE/2;

	      // 画像からはみ出てしまう場合の調整処理
	      final int wd = textureWidth * magnifyFactor;
	      final int ht = textureHeight * magnifyFactor;
	      
	      // Shifts the 50-pixel box back inside the image without shrinking it: at wx 6 the box
	      // from -19 to 31 becomes 0 to 50.
	      if(tmpLeft < 0) {
	    	  tmpRight = tmpRight - tmpLeft;
	    	  tmpLeft = 0;
	      }else if(wd < tmpRight){
	    	  tmpLeft = tmpLeft - (tmpRight - wd);
	    	  tmpRight = wd;
	      }
	      if(tmpTop < 0){
	    	  tmpBottom = tmpBottom - tmpTop;
	    	  tmpTop = 0;
	      }else if(ht < tmpBottom){
	    	  tmpTop = tmpTop - (tmpBottom - ht);
	    	  tmpBottom = ht;
	      }
	      
	      RectF recTemp = new RectF(tmpLeft, tmpTop, tmpRight, tmpBottom);
	      tmpCanvas.drawRoundRect(recTemp, 10, 10, labelBgPaint);
			
	      // 文字サイズを取得する
		  float widths[] = new float[vstr.length()];
		  int strWdSz = 0;
	      textPaint.getTextWidths(vstr, widths);
	      for(int i=0; i < vstr.length(); i++ ){
	    	  // Each width is scaled by 100 and truncated before summing, so fractional widths
	    	  // survive to two decimals instead of being dropped per character.
	    	  strWdSz += widths[i] * 100;
    	  }
	      strWdSz /= 100;

	      // Text is centred on the point horizontally and sits 4 pixels above it.
	      int txtW = wx - strWdSz/2;
	      int strHtSz = (int)(textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
	      int txtH = wy - 4;

		  // Text running past the right edge is pulled left to end at the edge; text starting left
		  // of zero starts at zero.
		  if(wx + strWdSz > wd){
			  txtW = wd - strWdSz;
		  }else if(txtW < 0){
			  txtW = 0;
		  }
		  // If the text would rise above the top, it moves below the point instead.
		  if(txtH - strHtSz < 0){
			  txtH = wy + strHtSz;
		  }

		  // ポイントマーク
	      int pl = wx - 2;
	      if(pl <= 0){
	    	  pl = 2;
	      }else if(wx + 2 > wd){
	    	  pl = wx - 4;
	      }

	      int pt = wy - 2;
	      if(pt <= 0){
	    	  pt = 2;
	      }else if(wy + 2 > ht){
	    	  pt = ht - 4;
	      }

	      Rect r = new Rect(pl, pt, pl + 4, pt + 4);

	      tmpCanvas.drawText(vstr, txtW, txtH, textPaint);
	      tmpCanvas.drawRect(r, pointPaint);
	    }
	}

	private int getTempScale() {
		// A zero read is not cached, so it is read again on the next call.
		return cachedScale != 0
			? cachedScale
			: (cachedScale = camera.readTempScale());
	}
	
	long getDeviceHandle() {
		return deviceHandle;
	}
	
	long getDecodeFlags(){
		return decodeFlags;
	}
}
