/*
 * Drives one UVC video-control interface through UsbJNI. It parses units, controls and stream
 * formats from buffers filled natively, runs streaming and still capture, and exposes camera
 * controls, face detection and a conversion gain. Streaming circulates exactly fifoSize Frame
 * buffers between freeFrames and readyFrames. CaptureThread, or DecodeThread plus DecoderCallback
 * for decoded H.264, fills free frames and queues them as ready, and DeliveryThread passes each
 * one to the listener and writer and then frees it. startStreaming and stopStreaming share one
 * lock, while the workers poll the streaming flag. loadUnits must run before control lookups, and
 * a first stream must start before still capture.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class provides the function of operating UVC device.
 * A variety of internal setting parameters can refer.
 */
public final class UvcFunc extends VideoInterfaceBase
{
    /** Camera/Processing Unit ID */
    public enum UnitType
    {
        /**
         * fromCode maps the type byte that VideoUnit reads onto these constants. The codes are not
         * contiguous, so a lookup by ordinal would give the wrong type.
         */
        InputTerminal   (2),
        ProcessingUnit  (5),
        ExtensionUnit   (6),
        ;

        private int code;

        private UnitType(int code)
        {
            this.code = code;
        }

        private int getCode()
        {
            return this.code;
        }

        /**
         * Returns null for an unlisted code, so callers must handle a null type.
         */
        private static UnitType fromCode(int code)
        {
            for (UnitType t : UnitType.values())
            {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    /** Control ID */
    public interface ControlId
    {
        /**
         * Redeclaring toString lets Control.describe print any id. Enum ids print their constant
         * name, and UnitId prints its number.
         */
        @Override
        String toString();
    }

    /** Input Terminal Id：Camera Unit **/
    public enum CameraControl implements ControlId
    {
        /**
         * Each code is matched against the id byte of an input-terminal control by createUnitId.
         * Adding a constant here makes findControl able to return controls with that code.
         */
        SCANNING_MODE           (1),
        /** Auto-Exsposure Mode */
        AUTO_EXPOSURE_MODE      (2),
        /** Auto-Exsposure Priority */
        AUTO_EXPOSURE_PRIORITY  (3),
        EXPOSURE_TIME_ABSOLUTE  (4),
        EXPOSURE_TIME_RELATIVE  (5),
        FOCUS_ABSOLUTE          (6),
        FOCUS_RELATIVE          (7),
        FOCUS_AUTO              (8),
        IRIS_ABSOLUTE           (9),
        IRIS_RELATIVE           (10),
        ZOOM_ABSOLUTE           (11),
        ZOOM_RELATIVE           (12),
        PAN_TILT_ABSOLUTE       (13),
        PAN_TILT_RELATIVE       (14),
        ROLL_ABSOLUTE           (15),
        ROLL_RELATIVE           (16),
        PRIVACY                 (17),
        ;

        private int code;

        private CameraControl(int code)
        {
            this.code = code;
        }

        private int getCode()
        {
            return this.code;
        }

        private static CameraControl fromCode(int code)
        {
            for (CameraControl item : CameraControl.values()) {
                if (item.code == code)  return item;
            }
            return null;
        }
    }

    /** Processing Unit Id */
    public enum ProcessingControl implements ControlId
    {
        /**
         * Matched against the id byte of processing-unit controls. A code missing here gives that
         * control a null id.
         */
        BACKLIGHT_COMPENSATION              (1),
        BRIGHTNESS                          (2),
        CONTRAST                            (3),
        GAIN                                (4),
        POWER_LINE_FREQUENCY                (5),
        HUE                                 (6),
        SATURATION                          (7),
        SHARPNESS                           (8),
        GAMMA                               (9),
        WHITE_BALANCE_TEMPERATURE           (10),
        WHITE_BALANCE_TEMPERATURE_AUTO      (11),
        WHITE_BALANCE_COMPONENT             (12),
        WHITE_BALANCE_COMPONENT_AUTO        (13),
        DIGITAL_MULTIPLIER                  (14),
        DIGITAL_MULTIPLIER_LIMIT            (15),
        HUE_AUTO                            (16),
        ;

        private int code;

        private ProcessingControl(int code)
        {
            this.code = code;
        }

        private int getCode()
        {
            return this.code;
        }

        private static ProcessingControl fromCode(int code)
        {
            for (ProcessingControl item : ProcessingControl.values()) {
                if (item.code == code)  return item;
            }
            return null;
        }
    }

    /** Stream payload type */
    public enum PayloadType
    {
        /**
         * getCode goes to the native stream and still setup calls. fromCode maps the first byte of
         * each parsed StreamFormat, and an unlisted code leaves payloadType null, which
         * startStreaming rejects.
         */
        UNCOMPRESSED    (1),
        MJPEG           (2),
        H264            (3);      // H.264

        private int code;

        private PayloadType(int code)
        {
            this.code = code;
        }

        int getCode()
        {
            return this.code;
        }

        static PayloadType fromCode(int code)
        {
            for (PayloadType item : PayloadType.values())
            {
                if (item.code == code)
                    return item;
            }
            return null;
        }
    }

    public enum PixelFormat
    {
        /**
         * UNKNOWN is also what the public StreamFormat constructors default to. An unlisted code
         * gives null, which startStreaming rejects and getPixelFormat does not cache.
         */
        UNKNOWN     (0),
        YUY2        (1),
        UYVY        (2),
        RGB565      (3),
        GRAY8       (4),
        GRAY10      (5),
        I420        (6),
        USER_UE     (100);      // user define uncompressed pixel format

        private int code;

        private PixelFormat(int code)
        {
            this.code = code;
        }

        int getCode()
        {
            return this.code;
        }

        static PixelFormat fromCode(int code)
        {
            for (PixelFormat item : PixelFormat.values())
            {
                if (item.code == code)
                    return item;
            }
            return null;
        }
    }

    /**
     * This interface is a callback that signals the video frame capture completed.
     */
    public interface FrameListener
    {
        /**
         * Runs on DeliveryThread for stream frames and on StillCaptureThread for stills, never on
         * the caller's thread. An exception thrown here ends that worker's loop and is passed to
         * onError while streaming lasts.
         */
        void onFrame(Frame buf) throws UsbException;
        /**
         * Also receives failures from the reader and decoder threads, but never an
         * InterruptedException, and never once streaming is false.
         */
        void onError(Throwable ex);
    }

    /** Frame buffer */
    public final class Frame
    {
        /**
         * Allocated once in the constructor and reused for every frame that passes through this
         * buffer. length, not data.length, tells how many bytes are valid.
         */
        private byte[] data;
        private int length;
        // true -> streaming, false -> still capturing
        private boolean forStream;
        /**
         * Stays -1 unless timestamps are enabled and the capture thread sets it.
         */
        private long timestamp = -1;

        private Frame(boolean forStream, int txw, int txh, UsbConfig.ConvertFormat format)
        {
            int sz = 0; // calculated by convert format

            if (null != format)
            {
                switch (format)
                {
                    case BMP24:
                        {
                            // Each row is padded to a multiple of 4 bytes, and txw % 4 gives
                            // exactly that padding for 3-byte pixels. For example, txw = 641 gives
                            // 1923 + 1 = 1924 bytes per row.
                            int linesz = (txw * 3) + (txw % 4);
                            // The buffer holds the padded rows plus a 54-byte file header. For
                            // example, 640x480 gives 1920 * 480 + 54 = 921654 bytes.
                            sz = (linesz * txh) + 54;   // 54: file header size
                        }
                        break;
                }
            }

            // For formats without a dedicated size rule, and for a null format, the size falls
            // back to 2 bytes per pixel of the texture size.
            if (0 == sz)
                sz = frameBytes(txw, txh);

            this.data = new byte[sz];
            this.forStream = forStream;
        }

        /**
         * Used when decoding is off, so the buffer holds raw payload of the stream's own width and
         * height. Every payload case gets the same size, for example 1280x720 gives 1843200 bytes.
         */
        private Frame(boolean forStream, StreamFormat format)
        {
            int sz = 0;
            // The payload type is non-null here: startStreaming rejects a null one, and
            // captureStill copies it from the running format.
            switch (format.payloadType)
            {
                case UNCOMPRESSED:
                    {
                        sz = frameBytes(format.width, format.height);
                    }
                    break;
                case MJPEG:
                    {
                        // Compressed payloads get the same 2-bytes-per-pixel bound as uncompressed
                        // frames.
                        sz = frameBytes(format.width, format.height);
                    }
                    break;
                case H264:
                    {
                        sz = frameBytes(format.width, format.height);
                    }
                    break;
            }
            this.data = new byte[sz];
            this.forStream = forStream;
        }

        /**
         * captureStill uses this for decoded stills, sized from the still texture.
         */
        private Frame(boolean forStream, int txw, int txh)
        {
            this(forStream, txw, txh, null);
        }

        /**
         * Set by CaptureThread from the native read, capped to capacity by DecoderCallback, or set
         * by StillCaptureThread. It is 0 before the first fill.
         */
        public int getLength()
        {
            return this.length;
        }

        /**
         * Returns the pooled array itself, so its contents change once the frame is reused.
         */
        public byte[] getData()
        {
            return this.data;
        }

        /**
         * Convert internal format to specified format.
         */
        private void convertInternal(UsbConfig.ConvertFormat destFmt, byte[] dest, int destSz, long addr) throws UsbException
        {
            // Requires a stream format and the decoding mode that matches this frame's use. The
            // source data is always treated as RGB565.
            if (null == UvcFunc.this.format) {
                // format is set by startStreaming and kept after stopStreaming, so this fails only
                // before the first stream.
                throw new IllegalStateException();
            }
            if (null == destFmt || (null == dest && 0 == addr)) {
                throw new IllegalArgumentException();
            }

            int frw, frh, txw;
            // streaming ?
            if (this.forStream) {
                if (!UvcFunc.this.decoding) {
                    throw new IllegalStateException();
                }
                // Stream frames use the stream size and texture width, while still frames use the
                // still size and still texture width.
                frw = UvcFunc.this.format.width;
                frh = UvcFunc.this.format.height;
                txw = UvcFunc.this.txWidth;
            } else {    // still capture
                if (!UvcFunc.this.stillDecoding) {
                    throw new IllegalStateException();
                }
                frw = UvcFunc.this.stillWidth;
                frh = UvcFunc.this.stillHeight;
                txw = UvcFunc.this.stillTxWidth;
            }

            // RGB565 -> dest_format
            UsbConfig.ConvertPlan plan = UsbConfig.ConvertPlan.find(UsbConfig.ConvertFormat.RGB565, destFmt);
            if (null == plan) {
                throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
            }
            // The result goes to a Java array when one is given, and otherwise to the native
            // address with destSz.
            if (null != dest) {
                // The destination stride equals the frame width, so dest must hold frw x frh
                // pixels in destFmt. For example, YUV420P at 640x480 needs 460800 bytes.
                UsbConfig.convert(plan, frw, frh, txw, this.data, frw, dest);
            } else {
                UsbConfig.convert(plan, frw, frh, txw, this.data, frw, destSz, addr);
            }
        }

        /**
         * Convert internal format to specified format.
         * <p>Conversion result is written to destination memory buffer.
         */
        public void convertTo(UsbConfig.ConvertFormat destFmt, byte[] dest) throws UsbException
        {
            // A zero size and address select the array path, so a null dest fails with
            // IllegalArgumentException.
            convertInternal(destFmt, dest, 0, 0);
        }

        /**
         * Convert internal format to specified format.
         * <p>Conversion result is written to destination memory buffer(native address).
         */
        public void convertToNative(UsbConfig.ConvertFormat destFmt, int destSz, long addr) throws UsbException
        {
            // A zero addr is rejected as an argument error before any conversion runs.
            convertInternal(destFmt, null, destSz, addr);
        }

        /**
         * Called from CaptureThread right after the frame read, so the value belongs to the data
         * now in this buffer.
         */
        private void setTimestamp(long tstamp)
        {
            this.timestamp = tstamp;
        }

        /**
         * Get timestamp
         * <p>If timestamp is disabled, value is -1.
         */
        public long getTimestamp()
        {
            return this.timestamp;
        }
    }

    /**
     * One unit parsed from the loadUnits buffer, together with the controls it owns. Each Control
     * keeps a back reference to it, for unitId in native calls and for looking up sibling
     * controls.
     */
    public final class VideoUnit
    {
        private UnitType type;
        private byte[] guid;
        /**
         * An 8-byte value read by readHandle and passed as the unit argument of every native
         * Control call. reset sets it to 0.
         */
        private long unitId;
        private List<Control> controls;

        private VideoUnit(StreamIo io)
        {
            byte[] _guid = new byte[16];

            // Wire layout: an 8-byte handle, a 1-byte type, a 16-byte GUID, a 2-byte control
            // count, then the controls. For example, a unit with no controls takes 27 bytes.
            this.unitId = io.readHandle();
            this.type = UnitType.fromCode(io.readByte());

            // All 16 GUID bytes are always read to keep the stream position. Only extension units
            // keep them, so other units report a null GUID.
            io.readBytes(_guid);
            // extension unit only set GUID.
            if (this.type == UnitType.ExtensionUnit) {
                this.guid = _guid;
            }

            // A short count of controls follows, each parsed in order from the same stream.
            int ctrlsize = io.readShort();
            // The count is a signed short. A value above 32767 reads negative, and the ArrayList
            // constructor then throws IllegalArgumentException.
            this.controls = new ArrayList<Control>(ctrlsize);
            for (int i = 0; i < ctrlsize; i++) {
                this.controls.add(new Control(this, io));
            }
        }

        private void reset()
        {
            // clearState calls this for every unit before it drops the list, so a Control kept by
            // a caller afterwards sends 0 as its unit.
            unitId = 0;
            // Empties the list in place, so any reference returned by getControls sees it empty.
            controls.removeAll(controls);
        }

        public UnitType getType()
        {
            return this.type;
        }

        /**
         * Null for every type except ExtensionUnit. findGainControl compares it with
         * Arrays.equals, which never matches null against a non-null array.
         */
        public byte[] getGuid()
        {
            return this.guid;
        }

        public List<Control> getControls()
        {
            return this.controls;
        }

        /**
         * Linear search in load order. The first control whose id equals ctype wins, so duplicate
         * ids resolve to the earliest one. Controls with a null id are never returned, because
         * neither the enums nor UnitId equal null.
         */
        public Control findControl(ControlId ctype)
        {
            if (null == ctype) {
                return null;
            }

            for (Control c : this.controls)
            {
                if (ctype.equals(c.id)) {
                    return c;
                }
            }
            return null;
        }

        public String describe()
        {
            // Builds the type, with ":" and the hex GUID for extension units, followed by one
            // parenthesised describe() per control. For example: ProcessingUnit(BRIGHTNESS 2H 3H
            // 80H).
            StringBuilder builder = new StringBuilder(1024);
            if (null == this.guid) {
                builder.append(this.type.toString());
            }
            else {
                builder.append(this.type.toString());
                builder.append(":");
                builder.append(UsbConfig.toHexString(this.guid));
            }
            for (Control c : this.controls)
            {
                builder.append("(");
                builder.append(c.describe());
                builder.append(")");
            }
            return builder.toString();
        }
    }

    /**
     * Extension-unit codes have no enum constants, so this wraps the raw code. equals and hashCode
     * depend only on it, so two instances made from the same code are interchangeable, also as map
     * keys.
     */
    public static final class UnitId implements ControlId
    {
        private int id;

        private UnitId(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return this.id;
        }

        @Override
        public boolean equals(Object o)
        {
            // Ids read again, such as a control's targets, name the same control by its code.
            return (o instanceof UnitId) && ((UnitId) o).id == this.id;
        }

        @Override
        public int hashCode()
        {
            return this.id;
        }

        @Override
        public String toString()
        {
            // Prints the raw numeric control code.
            return Integer.toString(this.id);
        }
    }

    /** Represents UVC Control */
    public final class Control
    {
        private VideoUnit unit;
        /**
         * Read as an 8-byte handle and passed together with unit.unitId to every native read and
         * write of this control.
         */
        private long selector;
        private ControlId id;
        /**
         * Starts as the loaded bits and is replaced by refreshCapabilities. Each is* method tests
         * a single bit.
         */
        private int capabilities;
        private int length;
        private long minimum;
        private long maximum;
        private long step;
        private long defaultValue;
        /**
         * Null when the control has no dependents, so setValue skips the refresh loop.
         */
        private ControlId[] targetIds;
        /**
         * 0 until the first successful readValue or setValue.
         */
        private long lastValue;

        private Control(VideoUnit unit, StreamIo io)
        {
            this.unit = unit;
            this.selector = io.readHandle();
            // The field order is fixed by the native layout: handle, id, length, capabilities,
            // four longs, one skipped byte, then two target codes. Reordering the reads misparses
            // every later control.
            this.id = createUnitId(unit, io.readByte());
            // readByte is signed, so a length or capability byte above 127 is stored as a negative
            // int.
            this.length = io.readByte();
            this.capabilities = io.readByte();
            this.minimum = io.readLong();
            this.maximum = io.readLong();
            this.step = io.readLong();
            this.defaultValue = io.readLong();

            // skipped field
            io.readByte();

            // controls whose capabilities follow this control
            int target1 = io.readByte();
            int target2 = io.readByte();
            // Up to two dependent controls are recorded. A target code of 0 or less means none,
            // and the second is ignored unless the first is set.
            if (target1 > 0)
            {
                int cnt = 1;
                if (target2 > 0)
                    cnt++;
                this.targetIds = new ControlId[cnt];
                this.targetIds[0] = createUnitId(unit, target1);
                if (target2 > 0)
                    this.targetIds[1] = createUnitId(unit, target2);
            }
        }

        public ControlId getId()
        {
            return this.id;
        }

        public boolean isAutoUpdatable()
        {
            return (0 != (this.capabilities & CONTROL_FLAG_AUTO_UPDATE));
        }

        public boolean isWritable()
        {
            return (0 != (this.capabilities & CONTROL_FLAG_WRITABLE));
        }

        /**
         * Bit 0x01 marks GET support and 0x02 marks SET support. isControlAvailable requires both.
         */
        public boolean isGetSupported()
        {
            return (0 != (this.capabilities & 0x01));
        }

        public boolean isSetSupported()
        {
            return (0 != (this.capabilities & 0x02));
        }

        public boolean isAsyncSupported()
        {
            return (0 != (this.capabilities & CONTROL_FLAG_ASYNC));
        }

        public ControlId[] getTargetIds()
        {
            return this.targetIds;
        }

        public void setValue(long value) throws UsbException
        {
            // The native write runs first. If it throws, neither the targets nor lastValue change.
            UsbJNI.a(getNativeHandle(), this.unit.unitId, this.selector, value);

            // sync target capabilities
            if (null != this.targetIds)
            {
                // After a write, dependent controls re-read their capability bits, because these
                // can change with this control's value.
                for (ControlId ctid : this.targetIds)
                {
                    // Targets are looked up in this control's own unit only, and a target that is
                    // absent is skipped.
                    Control ctrl = this.unit.findControl(ctid);
                    if (null != ctrl) {
                        // If a refresh throws, setValue fails after the native write has already
                        // returned, and lastValue keeps its old value.
                        ctrl.refreshCapabilities();
                    }
                }
            }
            this.lastValue = value;
        }

        /**
         * Set byte data.
         * @param data data to send.
         * @param size Size
         * @exception UsbException
         */
        public void setBytes(byte[] data, int size) throws UsbException
        {
            // Unlike setValue, a byte write neither refreshes targets nor changes lastValue.
            UsbJNI.a(getNativeHandle(), this.unit.unitId, this.selector, data, size);
        }

        /** Update capabilities */
        private void refreshCapabilities() throws UsbException
        {
            int[] caps = new int[1];
            // caps[0] is read back after the call. It starts at 0, so that is what is stored if
            // nothing is written into it.
            UsbJNI.a(getNativeHandle(), this.unit.unitId, this.selector, caps);
            // Only the capability bits are refreshed. Range and default are kept from load time.
            this.capabilities = caps[0];
        }

        /**
         * Get value of control.
         */
        public long readValue() throws UsbException
        {
            long[] tmpValue = new long[1];
            // Java picks the UsbJNI.a overload by argument types, long[] here and int[] in
            // refreshCapabilities, so the array type selects the native call.
            UsbJNI.a(getNativeHandle(), this.unit.unitId, this.selector, tmpValue);
            // lastValue mirrors the most recent successful read or write.
            this.lastValue = tmpValue[0];
            return this.lastValue;
        }

        /**
         * Transfer byte data of control.
         * @param data data buffer.
         * @param size Size
         * @exception UsbException
         */
        public void readBytes(byte[] data, int size) throws UsbException
        {
            // Byte reads go through UsbJNI.b rather than an a overload, and they leave lastValue
            // as is.
            UsbJNI.b(getNativeHandle(), this.unit.unitId, this.selector, data, size);
        }

        public long getLastValue()
        {
            return this.lastValue;
        }

        /**
         * The range, step and default come from the load buffer and are never refreshed. setValue
         * passes its value on as given, so callers check it against these.
         */
        public long getMinimum()
        {
            return this.minimum;
        }

        public long getMaximum()
        {
            return this.maximum;
        }

        public long getStep()
        {
            return this.step;
        }

        public long getDefaultValue()
        {
            return this.defaultValue;
        }

        public int getLength()
        {
            return this.length;
        }

        public String describe()
        {
            StringBuilder builder = new StringBuilder(512);
            // %X prints the values in uppercase hex. A negative length, capability or default
            // prints in two's complement, for example a length of -1 as FFFFFFFF.
            builder.append(String.format("%s %XH %XH %XH",
                    String.valueOf(this.id), this.length, this.capabilities, this.defaultValue));
            return builder.toString();
        }
    }

    /** Represents the stream format of this UVC. */
    public static final class StreamFormat
    {
        /**
         * Null when the code read is not in PayloadType.
         */
        private PayloadType payloadType;
        private PixelFormat pixelFormat = PixelFormat.UNKNOWN;
        private int width;
        private int height;
        private int interval;   // 100-nano sec
        private short profile = 0;     // H.264profile （only H.264）
        private int minBitrate; // min BitRate （only H.264）
        private int maxBitrate; // max BitRate （only H.264）

        private byte bitFlags;
        private byte bitFlags2;

        /**
         * The field order depends on the version. For H.264 at H264_FORMAT_VERSION, two flag bytes
         * come before the size, and the profile and bitrates come after it. Otherwise the size is
         * followed directly by the interval.
         */
        private StreamFormat(StreamIo io, int ver)
        {
            // A plain format takes 10 bytes: 1 + 1 + 2 + 2 + 4. An H.264 format at
            // H264_FORMAT_VERSION takes 22, adding 2 flag bytes, a 2-byte profile and two 4-byte
            // bitrates.
            this.payloadType = PayloadType.fromCode(io.readByte());
            this.pixelFormat = PixelFormat.fromCode(io.readByte());
            if (this.payloadType == PayloadType.H264
                && ver == H264_FORMAT_VERSION)   // H264 Extension
            {
                this.bitFlags = io.readByte();   // bit Flags
                this.bitFlags2 = io.readByte();  // bit Flags2
            }

            // Signed shorts, so a size above 32767 reads negative.
            this.width = io.readShort();
            this.height = io.readShort();

            if (this.payloadType == PayloadType.H264
                && ver == H264_FORMAT_VERSION)   // H264 Extension
            {
                this.profile = io.readShort();       // profile

                this.minBitrate = io.readInt();           // min BitRate
                this.maxBitrate = io.readInt();           // max BitRate
            }

            this.interval = io.readInt();
        }

        public StreamFormat(PayloadType payloadType, PixelFormat pxlFmt, int width, int height, int interval,
                short profile, int minBitrate, int maxBitrate)
        {
            this.payloadType = payloadType;
            this.pixelFormat = pxlFmt;
            this.width = width;
            this.height = height;
            this.interval = interval;
            this.profile = profile;             // H.264 profile
            this.minBitrate = minBitrate;       // H.264 MinBitRate
            this.maxBitrate = maxBitrate;       // H.264 MaxBitRate
        }

        private StreamFormat copyFormat()
        {
            return new StreamFormat(
                    this.payloadType, this.pixelFormat, this.width, this.height, this.interval, this.profile, this.minBitrate, this.maxBitrate);
        }

        public StreamFormat(PayloadType payloadType, int width, int height, int interval)
        {
            this(payloadType, PixelFormat.UNKNOWN, width, height, interval);
        }

        public StreamFormat(PayloadType payloadType, PixelFormat format, int width, int height, int interval)
        {
            this(payloadType, format, width, height, interval, (short)0, 0, 0);
        }

        public PayloadType getPayloadType()
        {
            return this.payloadType;
        }

        public PixelFormat getPixelFormat()
        {
            return this.pixelFormat;
        }

        public int getWidth()
        {
            return this.width;
        }

        public int getHeight()
        {
            return this.height;
        }

        public int getInterval()
        {
            return this.interval;
        }

        public short getProfile()
        {
            // A non-H.264 format always reports profile 0.
            return this.payloadType != PayloadType.H264 ? 0 : this.profile;
        }

        public int getMinBitrate()
        {
            return this.minBitrate;
        }

        public int getMaxBitrate()
        {
            return this.maxBitrate;
        }

        @Override
        public boolean equals(Object other)
        {
            // Anything that is not a StreamFormat falls back to Object.equals, which is identity
            // and so false here.
            if (!(other instanceof StreamFormat)) {
                return super.equals(other);
            }
            StreamFormat target = (StreamFormat)other;
            // Compares payload, pixel format, size and interval only. Profile and bitrates do not
            // affect equality.
            return target.payloadType == this.payloadType
                    && target.pixelFormat == this.pixelFormat
                    && target.width == this.width
                    && target.height == this.height
                    && target.interval == this.interval;
        }

        @Override
        public String toString()
        {
            // Prints only the payload and size, for example MJPEG/1280x720, so formats that differ
            // in pixel format or interval print alike.
            StringBuilder builder = new StringBuilder();
            builder.append(this.payloadType);
            builder.append("/");
            builder.append(this.width);
            builder.append("x");
            builder.append(this.height);
            return builder.toString();
        }
    }

    /**
     * A result holder filled by FaceDetection.readFaces. It has only getters, so callers cannot
     * set coordinates, and clear resets every field to 0.
     */
    public class FaceRect {
        private int left;
        private int top;
        private int right;
        private int bottom;
        private int score;

        public void clear() {
            this.left = 0;
            this.top = 0;
            this.right = 0;
            this.bottom = 0;
            this.score = 0;
        }

        public int getLeft(){
            return this.left;
        }

        public int getTop() {
            return this.top;
        }

        public int getRight() {
            return this.right;
        }

        public int getScore() {
            return this.score;
        }

        public int getBottom() {
            return this.bottom;
        }
    }

    /**
     * Created by loadUnits only when UsbJNI.i returns true. Every call goes through the owner's
     * native handle, and the public wrappers check hasFaceDetection first.
     */
    private class FaceDetection {

        UvcFunc owner = null;

        private FaceDetection(UvcFunc owner) {
            this.owner = owner;
        }

        private boolean setScanRange(int hScanRange, int vScanRange) {

            int ret;

            // Any nonzero result is reported as false, and the code itself is dropped.
            ret = UsbJNI.a(owner.getNativeHandle(), hScanRange, vScanRange);
            if ( ret != 0 ) {
                // Error
                return false;
            }
            return true;
        }

        private boolean runDetection(boolean withWait) {
            // The boolean result is passed through unchanged, as it is in haltDetection.
            return UsbJNI.e(owner.getNativeHandle(), withWait);
        }

        private boolean haltDetection(boolean withWait) {
            return UsbJNI.f(owner.getNativeHandle(), withWait);
        }

        private int getFaceCount() throws UsbException {
            // The result is whatever is left in faceCount[0] after the call, and it stays 0 if
            // nothing is written there.
            int[] faceCount = new int[1];
            UsbJNI.c(owner.getNativeHandle(), faceCount);

            return faceCount[0];
        }

        private void readFaces(FaceRect[] faceRect) throws UsbException {
            // The native layer fills 6 ints per face. Slots 1 to 5 are left, top, right, bottom
            // and score, and slot 0 is not read here. For example, face 2 uses indices 13 to 17.
            int[] ret = new int[faceRect.length * 6];

            // faceRect.length goes along with ret, whose length is six times as large.
            UsbJNI.a(owner.getNativeHandle(), faceRect.length, ret);
            for ( int i = 0; i < faceRect.length; i++ ) {
                faceRect[i].left = ret[(i * 6) + 1];
                faceRect[i].top = ret[(i * 6) + 2];
                faceRect[i].right = ret[(i * 6) + 3];
                faceRect[i].bottom = ret[(i * 6) + 4];
                faceRect[i].score = ret[(i * 6) + 5];
            }
        }

        private void setFaceDisplay(boolean isDispFDTWnd) throws UsbException {
            // Passes FACE_DISPLAY_FLAG when enabled and 0 otherwise.
            int optional = isDispFDTWnd ? FACE_DISPLAY_FLAG : 0;

            UsbJNI.g(owner.getNativeHandle(), optional);
        }

    }

    /**
     * Reads and writes the conversion gain through one extension-unit control. loadUnits creates
     * it only for one device pair. Both methods report failure as false or NONE instead of
     * throwing.
     */
    private class GainControl {

        private UvcFunc owner = null;

        private GainControl(UvcFunc owner) {
            this.owner = owner;
        }

        private boolean applyConversionGain(ConversionGain gain) {
            boolean result = false;

            if ( null == owner ) {
                return false;
            }

            // do/while(false) works as a block that any break can leave. result stays false unless
            // a path sets it.
            do {
                // for ConversionGain.CONVERSIONGAIN_NONE
                if ( gain == ConversionGain.CONVERSIONGAIN_NONE ) {
                     result = true;
                    break;
                }

                // gainControl is this object, so the check is true while it exists. It turns false
                // once clearState has run.
                if ( false == owner.hasGainControl() ) {
                    break;
                }

                Control ctrl = findGainControl();
                if ( null == ctrl ) {
                    break;
                }

                try {
                    // Only LOW (0) or HIGH (1) reach this point. setValue also refreshes the
                    // control's targets.
                    ctrl.setValue(gain.getValue());
                    result = true;
                } catch (UsbException ex) {
                    // A device error is printed and becomes a false result.
                    ex.printStackTrace();
                }
            } while(false);

            return result;
        }

        private ConversionGain getConversionGain(){
            ConversionGain result = ConversionGain.CONVERSIONGAIN_NONE;

            do {
                if ( null == owner ) {
                    break;
                }

                if ( false == owner.hasGainControl() ) {
                    break;
                }

                Control ctrl = findGainControl();
                if ( null == ctrl ) {
                    break;
                }

                try {
                    // A value other than LOW or HIGH, or a failed read, reports NONE.
                    int value = (int)ctrl.readValue();
                    if ( value == ConversionGain.CONVERSIONGAIN_LOW.getValue() ) {
                        result = ConversionGain.CONVERSIONGAIN_LOW;
                    } else if ( value == ConversionGain.CONVERSIONGAIN_HIGH.getValue() ) {
                        result = ConversionGain.CONVERSIONGAIN_HIGH;
                    }
                } catch (UsbException ex) {
                }

            } while (false);

            return result;
        }

        /**
         * Walks getUnits, which is null before loadUnits and after clearState. hasGainControl is
         * false in both cases, so callers return before reaching this.
         */
        private Control findGainControl() {
            if ( null == owner ) {
                return null;
            }

            VideoUnit unit = null;
            List<VideoUnit> units = owner.getUnits();
            UnitType targetType = UnitType.ExtensionUnit;

            for ( VideoUnit temp : units ) {
                if ( temp.getType() != targetType ) {
                    continue;
                }

                byte[] guid = temp.getGuid();

                // The unit is matched by GUID. Only extension units keep a GUID, so other unit
                // types are skipped above.
                if ( Arrays.equals(guid, EXTENSION_GUID) ) {
                    unit = temp;
                    break;
                }
            }
            if ( null == unit ) {
                return null;
            }

            Control ctrl = null;

            List<Control> ctrls = unit.getControls();

            // Looks for the control whose raw code is CONVERSION_GAIN_SELECTOR. findControl then
            // returns the first control with an equal UnitId, which is that one unless an earlier
            // duplicate exists.
            for ( int i = 0; i < ctrls.size(); i++ ) {
                // Controls of an extension unit carry UnitId ids from createUnitId, so this cast
                // holds for the unit found above.
                UnitId id = (UnitId) ctrls.get(i).getId();

                if ( id.getId() ==  CONVERSION_GAIN_SELECTOR ) {
                    ctrl = unit.findControl(ctrls.get(i).getId());
                    break;
                }
            }

            if ( null == ctrl ) {
                return null;
            }

            return ctrl;
        }

    }

    /**
     * setFifoSize rejects anything below this. The value takes effect at the next startStreaming.
     */
    private static final int MIN_FIFO_SIZE = 2;

    private static final int FORMAT_INDEX_BASE = 1;

    /** Default fifo size */
    private static final int DEFAULT_FIFO_SIZE = 2;

    /**
     * Capability bits from the device, tested by the Control is* methods.
     */
    private static final int CONTROL_FLAG_WRITABLE = 0x04;
    private static final int CONTROL_FLAG_AUTO_UPDATE = 0x08;
    private static final int CONTROL_FLAG_ASYNC = 0x10;

    private static final int FACE_DISPLAY_FLAG = 0x08;

    /**
     * The raw extension-unit control code that findGainControl looks for.
     */
    private static final int CONVERSION_GAIN_SELECTOR = 11;

    private static final int GAIN_VENDOR_ID = 0x2588;
    private static final int GAIN_PRODUCT_ID = 0xf111;

    private static final int DEFAULT_QUEUE_CAPACITY = 256;

    private static final int EXTRA_BUFFER_SIZE = 272;

    /**
     * Compared with getUvcVersion to decide whether H.264 extension fields are present and whether
     * H.264 is decoded.
     */
    private static final int H264_FORMAT_VERSION = 336;

    /**
     * findGainControl compares it byte for byte with each extension unit's GUID. It is static, so
     * all instances share one array.
     */
    private static byte[] EXTENSION_GUID = {
            0x0a, 0x3e, 0x18, 0x74, (byte)0x82, 0x54, 0x1a, 0x48,
            (byte)0xb4, 0x02, 0x48, (byte)0xb8, (byte)0xb8, (byte)0xc4, (byte)0x9c, (byte)0xc8 };

    /** Lock for streaming start/stop */
    private Object lock = new Object();
    /**
     * Written under lock by startStreaming and stopStreaming, and read without the lock by every
     * worker thread and by DecoderCallback as their loop condition.
     */
    private boolean streaming;
    /**
     * DeliveryThread checks it for every frame, so it can be switched while streaming.
     */
    private boolean callbackEnabled = true;
    /**
     * Set by startStreaming. It picks how frames are sized, which reader thread runs and whether
     * the recorder paths run.
     */
    private boolean decoding = true;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;
    private int fifoSize = DEFAULT_FIFO_SIZE;
    /**
     * freeFrames holds empty buffers for the reader, and readyFrames holds filled ones for
     * DeliveryThread. At any moment each frame is in one queue or held by one thread.
     */
    private ArrayBlockingQueue<Frame> freeFrames;
    private ArrayBlockingQueue<Frame> readyFrames;
    private StreamFormat format;
    /**
     * May exceed the requested texture width once an H.264 decoder reports a larger stride.
     */
    private int txWidth;
    private int txHeight;
    private FrameListener callback;
    /**
     * Set by FrameRecorder.start and stop, and cleared by stopStreaming. deliverFrame casts it to
     * FrameRecorder.
     */
    private Streamable frameWriter;
    /**
     * Defaults to true. Unless setDeviceProcessing(false) is called, CaptureThread or
     * DecoderCallback writes to the recorder, and the preview size follows the stream rather than
     * setPreviewSize.
     */
    private boolean deviceProcessing = true;
    /**
     * Caches of findUnit that clearState resets together with processingUnit.
     */
    private VideoUnit inputTerminal;
    private VideoUnit processingUnit;
    /**
     * Null until loadUnits runs and again after clearState. Every method that walks it needs
     * loadUnits first.
     */
    private List<VideoUnit> units;
    private int uvcVersion;
    // Still image
    private int stillWidth;
    private int stillHeight;
    private int stillTxWidth;
    private int stillTxHeight;
    /**
     * Set by prepareStillCapture and forced to false for H.264, so those stills are copied from
     * decoder output.
     */
    private boolean stillDecoding;
    /**
     * Non-null from captureStill until StillCaptureThread ends. DecoderCallback copies into it
     * only while stillLock is set and stillReady is false.
     */
    private Frame stillFrame;
    // Thread
    private Thread readerThread;
    private Thread deliveryThread;
    private Thread stillThread;
    // Decoder
    private AvcDecoder decoder;
    private byte[] decodeBuffer;
    private int frameRateDivider = 1;
    /**
     * One cache per payload type, filled lazily by isControlSupported and isControlEnabled and
     * never cleared.
     */
    private Map<PayloadType, ControlCache> controlCaches = new HashMap<PayloadType, ControlCache>(2);
    private FrameListener stillCallback;
    /**
     * 0 leaves the decoder's own choice. Any other value has passed the check in setColorFormat.
     */
    private int colorFormat = 0;
    /**
     * Copied into DecoderCallback and AvcDecoder at startStreaming, and read directly by the
     * recorder checks in DecoderCallback and DeliveryThread.
     */
    private boolean convertToRgb = true;
    /**
     * Null by default, and then decoded frames are sized at 2 bytes per texture pixel.
     */
    private UsbConfig.ConvertFormat colorConvert;
    private FaceDetection faceDetection = null;
    private GainControl gainControl = null;

    /**
     * Set by setPreviewSize outside camera-direct mode. getPreviewWidth uses it only while
     * deviceProcessing is false and the value is positive; 0 falls back to the stream width.
     */
    int previewWidth = 0;

    int previewHeight = 0;

    int previewDisplayWidth = 0;

    /**
     * Created by StillCaptureThread only for H.264 decoding, and nulled when that thread ends.
     */
    private Object stillLock = null;
    private boolean stillReady = false;

    /**
     * CaptureThread checks it for every frame. Decoded H.264 frames never get timestamps.
     */
    private boolean timestamped = false;

    /**
     * CameraDevice.claim creates one of these per video-control interface and then calls open with
     * the connection's file descriptor.
     */
    UvcFunc(CameraDevice parent, int vcIfNum)
    {
        super(parent, vcIfNum);
    }

    private static int frameBytes(int txWidth, int txHeight)
    {
        // Allows 2 bytes per pixel, for example 640x480 gives 614400 bytes. The same size is used
        // for compressed payloads as an upper bound on one frame.
        return (txWidth * txHeight * 2);
    }

    @Override
    public UsbClass getUsbClass()
    {
        return UsbClass.VIDEO;
    }

    @Override
    void clearState()
    {
        // Streaming is stopped before the units and native handle are released, so no worker
        // thread uses them afterwards.
        this.stopStreaming();
        if (null != this.units)
        {
            for (int i = 0; i < this.units.size(); ++i) {
                VideoUnit unit = this.units.get(i);
                unit.reset();
            }
            // Units are reset and the list is dropped. getUnits returns null until loadUnits runs
            // again.
            this.units.removeAll(this.units);
            this.units = null;
        }

        if ( null != faceDetection ) {
            faceDetection = null;
        }
        // The next loadUnits finds its own units again.
        this.inputTerminal = null;
        this.processingUnit = null;

        if ( null != gainControl ) {
            gainControl = null;
        }

        // Comes last, so the native handle stays valid for every call above that uses it,
        // including those in stopStreaming.
        this.closeHandle();
    }

    /**
     * Opens a control interface.
     */
    @Override
    protected void openControl(long[] handle, long fd, int index) throws UsbException
    {
        UsbJNI.a(handle, fd, index);
    }

    @Override
    protected void closeNative(long handle)
    {
        UsbJNI.d(handle);
    }

    public boolean isStreaming()
    {
        // A plain read of the flag that stopStreaming clears first.
        return this.streaming;
    }

    public boolean isCallbackEnabled()
    {
        return this.callbackEnabled;
    }

    public void setCallbackEnabled(boolean flag)
    {
        this.callbackEnabled = flag;
    }

    /**
     * Enable/Disable device processing.
     */
    void setDeviceProcessing(boolean enabled)
    {
        // The native layer is told only in camera-direct mode. The flag is stored in both cases
        // and decides which thread writes frames to the recorder.
        if (UsbConfig.isCameraDirect()) {    // camera-direct
            UsbJNI.b(getNativeHandle(), enabled);
        }

        this.deviceProcessing = enabled;
    }

    public List<VideoUnit> getUnits()
    {
        // Returns the live list. clearState empties it in place and then drops it.
        return this.units;
    }

    void setFrameWriter(Streamable writer){
        // Each frame path reads frameWriter afresh, so a new writer is picked up with the next
        // frame.
        this.frameWriter = writer;
    }

    /** start streaming */
    public void startStreaming(
            StreamFormat format, int txWidth, int txHeight, boolean decoding, FrameListener callback) throws UsbException
    {
        synchronized (this.lock)
        {
            // A second start while streaming is refused, so threads and queues are never built
            // twice.
            if (this.streaming) {
                throw new UsbException(UsbError.STREAMING_STARTED);
            }

            // The pixel format must be non-null even for compressed payloads. The public
            // constructors default it to UNKNOWN.
            if (null == callback || null == format
                    || null == format.payloadType || null == format.pixelFormat) {
                throw new IllegalArgumentException();
            }

            // The texture must be at least the frame size in each dimension. An equal size is
            // accepted.
            if (txWidth < format.width || txHeight < format.height) {
                throw new IllegalArgumentException();
            }

            // prepare frame buffer
            this.freeFrames = new ArrayBlockingQueue<Frame>(this.fifoSize);
            // Both queues are bounded by fifoSize. Because exactly fifoSize frames exist, add
            // never exceeds their capacity.
            this.readyFrames = new ArrayBlockingQueue<Frame>(this.fifoSize);

            // Set decoding mode
            this.decoding = decoding;

            // H.264 stream is not decoded by the native layer
            UsbJNI.a(getNativeHandle(), format.payloadType.getCode(), format.pixelFormat.getCode(),
                    format.width, format.height, txWidth, txHeight, format.interval, !isH264Format(format) ? decoding : false);

            // The requested texture size. With H.264 decoding it may grow once the decoder's
            // stride and slice height are known.
            this.txWidth = txWidth;
            this.txHeight = txHeight;
            // Stores a copy, so later changes to the caller's format object do not affect the
            // running stream.
            this.format = format.copyFormat();
            // Set before streaming becomes true, so no worker sees streaming with a null callback.
            this.callback = callback;
            this.streaming = true;

            // start threads
            // decoder? decoding in a separate thread
            if (isH264Format(format) && this.decoding) {
                // H.264 with decoding reads compressed data into decodeBuffer and feeds
                // AvcDecoder. Every other case reads frames directly into Frame buffers.
                this.readerThread = new DecodeThread();

                // allocate decode buffer
                int sz = frameBytes(format.width, format.height) / 5;
                // A fifth of the decoded frame size. For example, 1920x1080 gives 4147200 / 5 =
                // 829440 bytes for one compressed read.
                this.decodeBuffer = new byte[sz];
                DecoderCallback cb = new DecoderCallback(
                        format.width, format.height, this.txWidth, this.txHeight, this.convertToRgb);
                // cb is the decoder's FrameCallback. Its onFrame puts decoded frames into the same
                // queues that CaptureThread uses for other streams.
                this.decoder = new AvcDecoder(this, cb, this.convertToRgb);
                try {
                    if (0 != this.colorFormat) {
                        // Only a format that passed setColorFormat is applied here; 0 skips the
                        // call.
                        this.decoder.setDecoderColorFormat(this.colorFormat);
                    }
                    this.decoder.start();

                    // calculate output buffer size
                    final int stride = this.decoder.getStride();
                    // The decoder may report a stride or slice height larger than the requested
                    // texture. The texture size grows to fit it, so frames allocated below are
                    // large enough for decoder output.
                    final int sliceHeight = this.decoder.getSliceHeight();
                    if (stride > this.txWidth) {
                        this.txWidth = stride;
                    }
                    // For example, a 1920x1080 request with a decoder slice height of 1088 raises
                    // txHeight to 1088.
                    if (sliceHeight > this.txHeight) {
                        this.txHeight = sliceHeight;
                    }
                    // Resizes the callback's conversion buffer to the grown texture. This runs
                    // before any frame is allocated.
                    cb.updateTextureSize(this.txWidth, this.txHeight);
                }catch(IOException ex){
                    // A decoder that does not start leaves nothing streaming.
                    this.stopStreaming();
                    throw new UsbException(UsbError.ERROR_DECODE, "Decoder start error.", ex);
                }catch(UsbException ex){
                    // stopStreaming takes this.lock again, which Java monitors allow for the same
                    // thread. It releases the native stream and decoder before the error is
                    // rethrown.
                    this.stopStreaming();
                    throw ex;
                }
            } else {
                // Used for every stream that is not decoded, and for decoded streams that do not
                // count as H.264 by isH264Format.
                this.readerThread = new CaptureThread();
            }

            // Frames are allocated only after the decoder has started, so they use the final
            // txWidth and txHeight. The free queue starts full with fifoSize frames, and both
            // queues hold at most fifoSize.
            for (int i = 0; i < fifoSize; ++i)
            {
                if (this.decoding) {
                    // With decoding, frames are sized from the texture and the color conversion
                    // format. Without decoding, they are sized from the stream format's own width
                    // and height.
                    this.freeFrames.add(new Frame(true, this.txWidth, this.txHeight, this.colorConvert));
                } else {
                    // Uses the caller's format, which matches the stored copy in payload and size.
                    this.freeFrames.add(new Frame(true, format));
                }
            }

            // The reader thread starts before the delivery thread. Both loop only while streaming
            // is true, so streaming must already be set at this point.
            this.readerThread.start();

            // Consumes readyFrames and is the only thread that returns frames to freeFrames.
            this.deliveryThread = new DeliveryThread();
            this.deliveryThread.start();
        }
    }

    /**
     * Start video stream with specified hooks.
     * @param format stream format
     * @param txWidth texture width
     * @param txHeight texture height
     * @param decoding decoding flag
     * @param callback callback interface
     * @param decLib decode library module handle
     * @param uncompDecProc uncompressed frame decode procedure
     */
    public void startStreamingWithHooks(StreamFormat format, int txWidth, int txHeight,
                                        boolean decoding, FrameListener callback, long decLib, long uncompDecProc) throws UsbException
    {
        // setting hooks.
        if (0 != uncompDecProc)
        {
            // The user decoder is installed only for UNKNOWN or USER_UE pixel formats. For other
            // formats the procedure is ignored.
            PixelFormat pxlFmt = format.getPixelFormat();
            if (pxlFmt == PixelFormat.UNKNOWN || pxlFmt == PixelFormat.USER_UE)
            {
                // set user-define decode procedure.
                this.setUncompressedDecoder(uncompDecProc);
            }
        }

        // set library module.
        if (0 != decLib) {
            // The library handle is passed only when nonzero, and it must be set before
            // startStreaming configures the stream.
            UsbJNI.b(getNativeHandle(), decLib);
        }

        // start streaming
        this.startStreaming(format, txWidth, txHeight, decoding, callback);
    }

    /** stop streaming */
    public void stopStreaming()
    {
        synchronized (this.lock)
        {
            // Clearing the flag first makes every worker loop and DecoderCallback.onFrame exit
            // within one 100 ms poll. It also stops error callbacks from being raised while
            // shutting down.
            this.streaming = false;
            // Once this is null no frame path calls into the recorder, whatever the recorder's own
            // state.
            this.frameWriter = null;

            // stop camera
            if ( 0 != getNativeHandle() ) {
                // The native stream is stopped before the reader thread is joined.
                UsbJNI.h(getNativeHandle());
            }

            if (null != this.readerThread)
            {
                // An InterruptedException during join is ignored and the reference is still
                // dropped, so stopStreaming always runs to the end.
                this.readerThread.interrupt();
                try {
                    // interrupt wakes a reader blocked in poll. join then waits for it to see
                    // streaming false and return.
                    this.readerThread.join();
                } catch (InterruptedException ex) {
                    ;
                }
                this.readerThread = null;
            }

            // delete decoder
            if ( null != this.decoder )
            {
                // The decoder is stopped only after the reader thread has ended, so feedInput is
                // no longer being called on it.
                this.decoder.stop();
                this.decoder = null;
                this.decodeBuffer = null;
            }

            // stop camera
            if ( 0 != getNativeHandle() ) {
                UsbJNI.e(getNativeHandle());
            }

            // The delivery thread is joined after the reader and decoder have stopped, so no new
            // frames reach readyFrames while it is draining.
            if (null != this.deliveryThread)
            {
                this.deliveryThread.interrupt();
                try {
                    this.deliveryThread.join();
                } catch (InterruptedException ex) {
                    ;
                }
                this.deliveryThread = null;
            }

            if (null != this.stillThread)
            {
                // Interrupting ends an H.264 still wait early, and the thread then reports
                // DECODING_DISABLED unless a frame had already been copied.
                this.stillThread.interrupt();
                try {
                    this.stillThread.join();
                } catch (InterruptedException ex) {
                    ;
                }
                this.stillThread = null;
            }

            // The queues are released here, and the next startStreaming creates new ones sized by
            // the current fifoSize.
            if (null != this.freeFrames)
            {
                // clear fifo
                for (Frame buf : this.freeFrames) {
                    // ArrayBlockingQueue iterators are weakly consistent, so removing during
                    // iteration throws no ConcurrentModificationException, and the queue ends
                    // empty before it is dropped.
                    this.freeFrames.remove(buf);
                }
                this.freeFrames = null;
            }

            if (null != this.readyFrames)
            {
                // clear fifo
                for (Frame buf : this.readyFrames) {
                    this.readyFrames.remove(buf);
                }
                this.readyFrames = null;
            }

            // The next stream reads its own pixel format again.
            this.pixelFormat = null;
            // Cleared last, because worker threads call callback.onError until they have been
            // joined.
            this.callback = null;
        }
    }

    /**
     * Cache for getPixelFormat. It stays null until a stream asks for it, and stopStreaming resets
     * it.
     */
    private PixelFormat pixelFormat;

    public PixelFormat getPixelFormat()
    {
        // Reports UNKNOWN when not streaming. The first non-null native answer while streaming is
        // cached in pixelFormat.
        return this.streaming ? (
                null != this.pixelFormat ? this.pixelFormat
                        : (this.pixelFormat = PixelFormat.fromCode(UsbJNI.f(getNativeHandle()))))
                : PixelFormat.UNKNOWN;
    }

    /**
     * Set uncompressed frame decoder.
     * @param decProc decode procedure
     */
    public void setUncompressedDecoder(long decProc)
    {
        UsbJNI.a(getNativeHandle(), decProc);
    }

    /** Create control id for the unit type */
    private ControlId createUnitId(VideoUnit unit, int controlId)
    {
        ControlId ctid;
        // Camera and processing codes not listed in their enums give a null id, and findControl
        // can never match such a control. Extension units keep the raw code as a UnitId.
        switch (unit.type)
        {
            case ProcessingUnit:
                ctid = ProcessingControl.fromCode(controlId);
                break;
            case InputTerminal:
                ctid = CameraControl.fromCode(controlId);
                break;
            case ExtensionUnit:
                ctid = new UnitId(controlId);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return ctid;
    }

    /**
     * Load all units.
     */
    @Override
    protected void loadUnits() throws UsbException
    {
        // Load units
        StreamIo io = new StreamIo(10000);
        // The native layer fills a 10000-byte buffer. It starts with a one-byte unit count
        // followed by the units back to back.
        UsbJNI.b(getNativeHandle(), io.getBuffer());
        // readByte is signed, so a count above 127 reads negative, and the ArrayList constructor
        // then throws IllegalArgumentException.
        int count = io.readByte();
        this.units = new ArrayList<VideoUnit>(count);

        // Load each unit
        for (int i = 0; i < count; ++i) {
            // Each VideoUnit moves the shared cursor past itself and all its controls, so a
            // misread unit shifts every unit after it.
            this.units.add(new VideoUnit(io));
        }

        // query face detection
        if (UsbJNI.i(getNativeHandle())) {
            faceDetection = new FaceDetection(this);
        }

        // Gain control is created only for this exact vendor and product ID pair. For any other
        // device, hasGainControl returns false.
        if ( (getDevice().getProductId() == GAIN_PRODUCT_ID) &&
             (getDevice().getVendorId() == GAIN_VENDOR_ID) ){
            // Like faceDetection, this is set only here and cleared only by clearState.
            gainControl = new GainControl(this);
        }
    }

    /**
     * UVC protocol version.
     */
    public int getUvcVersion()
    {
        // The version is fetched once. A native result of 0 is queried again on the next call.
        if (0 == this.uvcVersion) {
            this.uvcVersion = UsbJNI.g(getNativeHandle());
        }
        return this.uvcVersion;
    }

    /**
     * Get all available streaming format.
     */
    public List<StreamFormat> getAvailableFormats() throws UsbException
    {
        // This buffer holds a 2-byte count followed by that many StreamFormat records, without the
        // interface index sections that getAllFormats reads.
        StreamIo io = new StreamIo(1000);
        UsbJNI.c(getNativeHandle(), io.getBuffer());

        int fmtcnt = io.readShort();
        List<StreamFormat> formats = new ArrayList<StreamFormat>(fmtcnt);
        // getAllFormats makes its own native call. Each candidate is kept after a
        // StreamFormat.equals match, which ignores profile and bitrates.
        List<StreamFormat> all = this.getAllFormats();
        for (int i = 0; i < fmtcnt; ++i)
        {
            // A format reported here is kept only if it also appears in getAllFormats.
            StreamFormat fmt = new StreamFormat(io, this.getUvcVersion());
            boolean exists = false;
            for (int m = 0; m < all.size(); ++m)
            {
                if (fmt.equals(all.get(m))) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                formats.add(fmt);
            }
        }
        return formats;
    }

    /**
     * Get all formats for each stream interface.
     */
    public List<StreamFormat> getAllFormats() throws UsbException
    {
        List<StreamFormat> results = new ArrayList<StreamFormat>();
        // Sections repeat as an index byte, a 2-byte count and the records, until an index of 0.
        // All of it must fit in 4000 bytes, and reading past the end throws
        // BufferUnderflowException.
        StreamIo io = new StreamIo(4000);

        UsbJNI.f(getNativeHandle(), io.getBuffer());

        // Fetched once, so every record is parsed with the same version.
        int uvcVer = getUvcVersion();

        // Multiple stream interfaces, a loop is required.
        while(true)
        {
            // Each stream interface section starts with a nonzero index. An index of 0 ends the
            // list.
            int sifidx = io.readIndex();    // Interface index
            if (0 == sifidx) break;

            int fmtcnt = io.readShort();
            for (int i = 0; i < fmtcnt; i++) {
                results.add(new StreamFormat(io, uvcVer));
            }
        }

        return results;
    }

    /**
     * Get formats for each stream interface.
     */
    public List<StreamFormat> getDeviceFormats() throws UsbException
    {
        // Same section layout as getAllFormats but filled by a different native call.
        // getUvcVersion is called per record and is cached after its first nonzero result.
        List<StreamFormat> results = new ArrayList<StreamFormat>();
        StreamIo io = new StreamIo(4000);

        UsbJNI.g(getNativeHandle(), io.getBuffer());

        // Multiple stream interfaces, a loop is required.
        while(true)
        {
            int sifidx = io.readIndex();    // Interface index
            if (0 == sifidx) break;

            int fmtcnt = io.readShort();
            for (int i = 0; i < fmtcnt; i++) {
                results.add(new StreamFormat(io, getUvcVersion()));
            }
        }

        return results;
    }

    public int getFifoSize()
    {
        return this.fifoSize;
    }

    /**
     * Set fifo size.
     */
    public void setFifoSize(int fifoSize)
    {
        if (fifoSize < MIN_FIFO_SIZE) {
            throw new IllegalArgumentException();
        }
        this.fifoSize = fifoSize;
    }

    //------------------------------------------------------
    // Still Image
    //------------------------------------------------------

    /**
     * Prepare capture still image.
     * This method is callable during streaming.
     */
    public void prepareStillCapture(int stillWidth, int stillHeight, int txWidth, int txHeight,
                                    boolean decoding, FrameListener callback) throws UsbException
    {
        // Needs the format stored by startStreaming. Calling this before streaming has ever
        // started fails.
        if (null == this.format) {
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        }

        // Capture via camera?
        final boolean captureViaSti = this.isControlEnabled(this.format.payloadType);

        // Without the camera's still-capture control, the still image is taken from the stream.
        // Its size must then equal the stream's frame size.
        if (!captureViaSti)
        {
            // resolution must be equal
            if (this.format.width != stillWidth || this.format.height != stillHeight) {
                // For example, a 1280x720 stream rejects a 1920x1080 still unless the
                // still-capture control is enabled for its payload.
                throw new UsbException(UsbError.INVALID_VALUE);
            }
        }

        // H.264 stills are never decoded by the native layer. They are copied from AvcDecoder
        // output instead.
        if (isH264Format(format)) {
            decoding = false;
        }

        UsbJNI.a(getNativeHandle(),
                this.format.payloadType.getCode(), stillWidth, stillHeight, txWidth, txHeight, decoding, captureViaSti);

        // Stored only after the native call returns, so a failed prepare keeps the previous still
        // settings.
        this.stillWidth = stillWidth;
        this.stillHeight = stillHeight;
        this.stillTxWidth = txWidth;
        this.stillTxHeight = txHeight;
        this.stillCallback = callback;
        // Stores the value after the H.264 override, so convertInternal and captureStill see false
        // for H.264.
        this.stillDecoding = decoding;
    }

    /**
     * Uses Boolean rather than boolean, so that null can mean not yet known.
     */
    private final class ControlCache
    {
        Boolean supportedCache;
        Boolean enabledCache;
    }

    private ControlCache getControlCache(PayloadType payloadType)
    {
        // Creates the entry on first use, so every payload type gets its own pair of caches.
        ControlCache cache = this.controlCaches.get(payloadType);
        if (null == cache)
        {
            cache = new ControlCache();
            this.controlCaches.put(payloadType, cache);
        }
        return cache;
    }

    /**
     * Check if single frame capture control is supported.
     */
    public boolean isControlSupported(PayloadType payloadType)
    {
        ControlCache cache = this.getControlCache(payloadType);
        // The native query runs once per payload type. Later calls return the cached result until
        // the object is discarded.
        if (null == cache.supportedCache) {
            cache.supportedCache = UsbJNI.c(getNativeHandle(), payloadType.getCode());
        }
        return cache.supportedCache.booleanValue();
    }

    /**
     * Disable/Enable single frame capture via camera control.
     */
    public void setControlEnabled(PayloadType payloadType, boolean enabled) throws UsbException
    {
        // Disabling is always allowed; only enabling checks support.
        if (enabled && !this.isControlSupported(payloadType)) {
            // capture control is not supported.
            throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        }

        // Changing the mode while a still frame is pending is rejected.
        if (null != this.stillFrame) {
            // already capturing.
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        }

        ControlCache cache = this.getControlCache(payloadType);
        // Once this is set, isControlEnabled returns it instead of the support default.
        cache.enabledCache = enabled;
        // stillFrame is already null here, because of the check above.
        this.stillFrame = null;
    }

    /**
     * Check if single frame capture control is enabled.
     */
    public boolean isControlEnabled(PayloadType payloadType)
    {
        ControlCache cache = this.getControlCache(payloadType);
        if (null == cache.enabledCache) {
            // When not set explicitly, the control counts as enabled whenever the device supports
            // it.
            cache.enabledCache = this.isControlSupported(payloadType);
        }
        return cache.enabledCache.booleanValue();
    }

    /**
     * Capture still image.
     */
    public void captureStill() throws UsbException
    {
        // Still capture needs a running stream and a prior prepareStillCapture. Only one capture
        // runs at a time.
        if (!streaming) {
            throw new UsbException(UsbError.STREAMING_NOT_STARTED);
        }
        if (null != stillThread) {
            throw new UsbException(UsbError.CAPTURING_STARTED);
        }
        if (0 == this.stillWidth || 0 == this.stillHeight
                || null == this.stillCallback) {
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        }

        // capturing image with specified size
        if (this.stillDecoding)
        {
            // With still decoding, the buffer is sized from the still texture. Otherwise it is
            // sized from the still frame size, with 2 bytes per pixel for any payload type.
            this.stillFrame = new Frame(false, this.stillTxWidth, this.stillTxHeight);
        }
        else
        {
            // Interval 0 and an UNKNOWN pixel format, because only the payload and size decide the
            // buffer size.
            StreamFormat stillFormat = new StreamFormat(
                    this.format.payloadType, this.stillWidth, this.stillHeight, 0);
            this.stillFrame = new Frame(false, stillFormat);
        }

        // Supported check
        if (this.isControlEnabled(this.format.payloadType) &&
            !this.isControlSupported(this.format.payloadType)) {
            throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
        }

        // stillThread is set before the thread starts, so a second captureStill is refused until
        // that thread's finally clears it.
        this.stillThread = new StillCaptureThread();
        this.stillThread.start();
    }

    boolean isDecoding()
    {
        return this.decoding;
    }

    //------------------------------------------------------
    // Control access
    //------------------------------------------------------

    /**
     * Find unit by type
     */
    private VideoUnit findUnit(UnitType type)
    {
        // Requires loadUnits to have run, since units is null before that and after clearState.
        for (VideoUnit unit : this.units)
        {
            if (unit.getType() == type) return unit;
        }
        return null;
    }

    /** Find control from unit */
    private Control getControl(VideoUnit unit, ControlId ctrlId)
    {
        // A null unit covers a device without that unit type, since getInputTerminal and
        // getProcessingUnit return null then.
        return (null == unit || null == ctrlId) ? null : unit.findControl(ctrlId);
    }

    /** Does control exist ? */
    private boolean isControlAvailable(VideoUnit unit, ControlId ctrlId)
    {
        Control c = getControl(unit, ctrlId);
        // A missing control, or one that lacks GET or SET, counts as unavailable.
        return null != c && (c.isGetSupported() && c.isSetSupported());
    }

    /** Get single flag contorl from unit */
    private boolean readControlFlag(VideoUnit unit, ControlId ctrlId) throws UsbException
    {
        Control c = getControl(unit, ctrlId);
        if (null != c)
        {
            // Any nonzero value counts as true.
            return c.readValue() != 0;
        }
        else
        {
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
        }
    }

    /** write single flag control to unit */
    private void writeControlFlag(VideoUnit unit, ControlId ctrlId, boolean flag) throws UsbException
    {
        Control c = getControl(unit, ctrlId);
        if (null != c)
        {
            // Flags are written as 1 or 0.
            c.setValue(flag ? 1 : 0);
        }
        else
        {
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
        }
    }

    //------------------------------------------------------
    // Capabilities
    //------------------------------------------------------

    protected int getPreviewWidth()
    {
        // When device processing is on, or no preview width has been set, the stream's frame width
        // is used.
        return (deviceProcessing || previewWidth <= 0) ? getFormatWidth() : previewWidth;
    }

    private int getFormatWidth()
    {
        // 0 before the first startStreaming.
        return (null == this.format) ? 0 : this.format.getWidth();
    }

    protected int getOutputWidth()
    {
        // The display width is used only when device processing is off and a positive value was
        // set. Otherwise the texture width is used.
        if ( !deviceProcessing && 0 < previewDisplayWidth ) {
            return previewDisplayWidth;
        }

        return this.txWidth;
    }

    protected int getOutputHeight()
    {
        // Always the texture height, including any growth from the decoder's slice height.
        return this.txHeight;
    }

    private int getFormatHeight()
    {
        return (null == this.format) ? 0 : this.format.getHeight();
    }

    protected int getPreviewHeight()
    {
        return (deviceProcessing || previewHeight <= 0 )? getFormatHeight() : previewHeight;
    }

    /**
     * Get frame rate (frames per second) from the frame interval.
     */
    protected int getFrameRate()
    {
        if (null != this.format)
        {
            int interval = this.format.getInterval();
            // The interval is in 100 ns units, so 10000000 / interval gives frames per second. For
            // example, 333333 gives 30. An interval of 0, or no format at all, yields 10.
            return (interval != 0) ? (10000000 / interval) : 10;
        }
        return 10;
    }

    /** Get H.264 profile */
    protected short getProfile(){
        // 0 without a format, and also for non-H.264 formats through StreamFormat.getProfile.
        return (null == this.format) ? 0 : this.format.getProfile();
    }

    /** Get minimum BitRate */
    protected int getMinBitrate(){
        return (null == this.format) ? 0 : this.format.getMinBitrate();
    }

    /** Get maximum BitRate */
    protected int getMaxBitrate(){
        return (null == this.format) ? 0 : this.format.getMaxBitrate();
    }
    /** Get format interval. (100-nano sec) */
    protected int getFormatInterval()
    {
        return (null == this.format) ? 0 : this.format.getInterval();
    }

    public VideoUnit getInputTerminal()
    {
        // 関数内 setter
        if (null == this.inputTerminal) {
            this.inputTerminal = findUnit(UnitType.InputTerminal);
        }
        // Found lazily and cached. It stays null when the device has no such unit and is looked up
        // again on the next call.
        return this.inputTerminal;
    }

    public VideoUnit getProcessingUnit()
    {
        if (null == this.processingUnit) {
            this.processingUnit = findUnit(UnitType.ProcessingUnit);
        }
        return this.processingUnit;
    }

    /** Check if auto-focus control is available.  */
    public boolean hasAutoFocus()
    {
        // Needs both GET and SET support. A read-only auto-focus control reports false here, while
        // readAutoFocus can still read it.
        return this.isControlAvailable(getInputTerminal(), CameraControl.FOCUS_AUTO);
    }

    /** Get value of Auto-Focus control. (op=GET)  */
    public boolean readAutoFocus() throws UsbException
    {
        return this.readControlFlag(getInputTerminal(), CameraControl.FOCUS_AUTO);
    }

    /** Set value of Auto-Focus control. (op=SET) */
    public void setAutoFocus(boolean enable) throws UsbException
    {
        this.writeControlFlag(getInputTerminal(), CameraControl.FOCUS_AUTO, enable);
    }

    public int getFrameRateDivider()
    {
        return frameRateDivider;
    }

    /**
     * Set frame-rate divider. ( 1 - 30 )
     * @param value frame-rate divider.
     */
    public void setFrameRateDivider(int value)
    {
        // Accepts 1 to 30. The native layer receives the value zero-based, for example 1 becomes
        // 0; the divider itself is what is stored.
        if (value <= 0 || value >= 31) {
            throw new IllegalArgumentException();
        }
        UsbJNI.d(this.getNativeHandle(), value - 1);
        this.frameRateDivider = value;
    }

    /**
     * Is flip horizontal flag enabled ?
     */
    public boolean isFlipHorizontal()
    {
        return this.flipHorizontal;
    }

    /**
     * Flip horizontal flag enable / disable.
     */
    public void setFlipHorizontal(boolean flipHorizontal)
    {
        // The native call comes first, and the stored flag changes only if it returns normally.
        // setFlipVertical works the same way.
        UsbJNI.c(this.getNativeHandle(), flipHorizontal);
        this.flipHorizontal = flipHorizontal;
    }

    /**
     * Is flip vertical flag enabled ?
     */
    public boolean isFlipVertical()
    {
        return this.flipVertical;
    }

    /**
     * Flip vertical flag enable / disable.
     */
    public void setFlipVertical(boolean flipVertical)
    {
        UsbJNI.d(this.getNativeHandle(), flipVertical);
        this.flipVertical = flipVertical;
    }

    /**
     * Set JPEG error check
     */
    void setJpegErrorCheck(int[] jpegCheckErr)
    {
        UsbJNI.b(this.getNativeHandle(), jpegCheckErr);
    }

    /**
     * Set divide number
     */
    void setDivideNumber(int divideNumber)
    {
        UsbJNI.e(this.getNativeHandle(), divideNumber);
    }

    /**
     * Set queue size
     */
    void setQueueSize(int queueSize)
    {
        UsbJNI.h(this.getNativeHandle(), queueSize);
    }

    /**
     * Set reload count
     */
    public void setReloadCount(int reloadCount)
    {
        UsbJNI.f(this.getNativeHandle(), reloadCount);
    }

    /**
     * Set preview size
     * @param previewWidth preview width
     * @param previewHeight preview height
     * @param previewDisplayWidth preview display width
     */
    public void setPreviewSize(int previewWidth, int previewHeight, int previewDisplayWidth)
    {
        // A negative width or height is ignored with no error. A negative display width is
        // accepted.
        if (0 > previewWidth || 0 > previewHeight)
        {
            return;
        }

        // In camera-direct mode the native layer takes the preview size and the fields here stay
        // unchanged. Otherwise only the fields are set.
        if (UsbConfig.isCameraDirect()) {

            UsbJNI.a(this.getNativeHandle(), previewWidth, previewHeight, previewDisplayWidth);

        } else {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.previewDisplayWidth = previewDisplayWidth;
        }
    }

    public boolean hasFaceDetection(){
        return faceDetection == null ? false : true;
    }

    public boolean setFaceScanRange(int hScanRange, int vScanRange) {

        // Each scan range must be 0, 1 or 2. Out-of-range values and devices without face
        // detection return false without calling the native layer.
        if ( ( hasFaceDetection() == false ) ||
             ( hScanRange >= 3 ) || ( hScanRange < 0 ) ||
             ( vScanRange >= 3 ) || ( vScanRange < 0 ) ) {
            return false;
        }

        return faceDetection.setScanRange(hScanRange, vScanRange);
    }

    public boolean startFaceDetection(boolean withWait) {

        if ( false == hasFaceDetection() ) {
            return false;
        }

        return faceDetection.runDetection(withWait);
    }

    public boolean stopFaceDetection(boolean withWait) {
        if ( false == hasFaceDetection() ) {
            return false;
        }

        return faceDetection.haltDetection(withWait);
    }

    public int getFaceCount() throws UsbException {

        if ( false == hasFaceDetection() ) {
            return 0;
        }

        return faceDetection.getFaceCount();
    }

    public FaceRect[] getFaceRects() throws UsbException {

        if ( hasFaceDetection() == false ) {
            return null;
        }

        // Returns null both when face detection is absent and when no face is found, never an
        // empty array.
        FaceRect[] results = null;
        int faceCount = getFaceCount();

        if ( faceCount > 0 ) {
            // Each slot needs its own object, because readFaces writes into the FaceRect objects
            // rather than replacing them.
            results = new FaceRect[faceCount];

            for ( int i = 0; i < faceCount; i++ ) {
                results[i] = new FaceRect();
            }

            // The count is read once, and readFaces asks for exactly that many entries.
            faceDetection.readFaces(results);
        }

        return results;
    }

    public void setFaceDisplay(boolean isDispFDTWnd) throws UsbException {
        if ( false == hasFaceDetection() ) {
            return;
        }

        faceDetection.setFaceDisplay(isDispFDTWnd);
    }

    /**
     * Conversion of preview-size frame.
     * @param colorConvert
     */
    public void setColorConversion(UsbConfig.ConvertFormat colorConvert) throws UsbException
    {
        // Null disables conversion by sending id 0. This format also decides the size of frames
        // allocated in startStreaming.
        int cnvId = (null != colorConvert) ? colorConvert.getId() : 0;

        UsbJNI.i(this.getNativeHandle(), cnvId);
        this.colorConvert = colorConvert;
    }

    public boolean hasGainControl(){
        return (null == gainControl) ? false : true;
    }

    /**
     * Get conversion gain state.
     */
    public ConversionGain getConversionGain(){

        if ( !hasGainControl() ) {
            return ConversionGain.CONVERSIONGAIN_NONE;
        }

        return gainControl.getConversionGain();
    }

    /**
     * Set conversion gain.
     */
    public boolean setConversionGain(ConversionGain gain) {

        if ( !hasGainControl() ) {
            return false;
        }

        // NONE returns true without touching the device.
        return gainControl.applyConversionGain(gain);
    }

    /**
     * Set color format.
     * <p>Must be done before startStreaming() we suggest.</p>
     *
     * @param colorFormat decoder color format
     */
    @SuppressLint("NewApi")
    public void setColorFormat(int colorFormat)
            throws UsbException
    {
        // Color formats can be chosen only on API 21 and later. The value must be one the AVC
        // decoder lists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Not supported under Android 5.0
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION, "The Android version is low.");
        }

        // check if format is supported.
        boolean matched = false;
        // Compared by exact value against colorFormats, the list of color formats that MediaCodec
        // capabilities expose.
        MediaCodecInfo.CodecCapabilities caps = AvcDecoder.getAvcCapabilities();
        for (int i = 0; i < caps.colorFormats.length; ++i) {
            int colorIdx = caps.colorFormats[i];
            if (colorIdx == colorFormat) {
                matched = true;
                break;
            }
        }

        if (!matched) {
            throw new UsbException(UsbError.INVALID_VALUE, "The color format is not supported.");
        }

        // Only stored here. It reaches the decoder at the next startStreaming.
        this.colorFormat = colorFormat;
    }

    /**
     * Set convert to rgb or not.
     * <p>Must be done before startStreaming(), we suggest</p>
     * @param convertToRGB
     */
    public void setConvertToRgb(boolean convertToRGB){
        // DecoderCallback and AvcDecoder take their copy at startStreaming, so for conversion a
        // change applies to the next stream.
        this.convertToRgb = convertToRGB;
    }

    public boolean isConvertToRgb(){
        return this.convertToRgb;
    }

    /**
     * Is H.264 decoding ?
     */
    public boolean isH264Decoding() throws UsbException
    {
        // Throws rather than returning false when idle, so StillCaptureThread fails through
        // onError if streaming has stopped.
        if (!this.streaming || null == this.format) {
            throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
        }
        return isH264Format(this.format);
    }

    private boolean isH264Format(StreamFormat format)
    {
        // A payload counts as H.264 only if the device's UVC version also equals
        // H264_FORMAT_VERSION. Otherwise the H.264 payload goes through the non-decoder path.
        return (format.getPayloadType() == PayloadType.H264)
            && (this.getUvcVersion() == H264_FORMAT_VERSION);
    }

    /**
     * Get decoder color format.
     * If not started decoding, returns default color format.
     */
    public AvcDecoder.YuvFormat getDecoderColorFormat()
    {
        // Before a decoder exists, reports the mapping of the configured color format.
        return null != this.decoder ? this.decoder.getYuvFormat() : AvcDecoder.mapColorFormat(this.colorFormat);
    }

    /**
     * Set timestamp flag of stream header.
     * @param enabled
     */
    public void setTimestamped(boolean enabled)
    {
        // The flag here decides whether CaptureThread reads timestamps.
        this.timestamped = enabled;
        UsbJNI.g(getNativeHandle(), enabled);
    }

    public int getDecoderStride()
    {
        // 0 when no H.264 decoder is running, as for getDecoderSliceHeight.
        return (null == this.decoder) ? 0 : this.decoder.getStride();
    }

    public int getDecoderSliceHeight()
    {
        return (null == this.decoder) ? 0 : this.decoder.getSliceHeight();
    }

    /**
     * Does for decoded H.264 what CaptureThread does for other streams. It takes a free frame,
     * fills it from the decoder output, hands it to the recorder or a waiting still capture if one
     * applies, and queues it as ready.
     */
    private class DecoderCallback implements AvcDecoder.FrameCallback
    {
        private int frameWidth = 0;
        private int frameHeight = 0;
        private int textureWidth = 0;
        private int textureHeight = 0;
        /**
         * Allocated only when decoded output is converted from YUV. With convertToRGB the output
         * is copied straight into the frame.
         */
        private byte[] convBuffer = null;
        /**
         * 0 until the first converted frame picks a ConvertFormat id.
         */
        private int convFormat = 0;
        private boolean convertToRGB;

        private DecoderCallback(
                int frameWidth, int frameHeight, int textureWidth, int textureHeight, boolean convertToRGB)
        {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.convertToRGB = convertToRGB;
            if (!convertToRGB) {
                // The YUV 4:2:0 intermediate needs 1.5 bytes per pixel. For example, 1920x1088
                // gives 3133440 bytes.
                this.convBuffer = new byte[(this.textureWidth * this.textureHeight * 3 / 2)];
            }
        }

        private void updateTextureSize(int textureWidth, int textureHeight)
        {
            if (!this.convertToRGB) {
                // The buffer is only reallocated when the texture grows, never when it shrinks.
                if (textureWidth > this.textureWidth || textureHeight > this.textureHeight) {
                    // For example, growing from 1280x720 to 1280x736 reallocates 1280 * 736 * 3 /
                    // 2 = 1413120 bytes.
                    this.convBuffer = new byte[(textureWidth * textureHeight * 3 / 2)];
                }
            }
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        @Override
        public void onFrame(ByteBuffer buf, int size)
        {
            // Output that arrives after stop, or a null buffer, is dropped before a frame is
            // taken.
            if (!UvcFunc.this.streaming || null == buf) {
                return;
            }

            // Waits in 100 ms steps for a free frame until one arrives or streaming stops. When
            // streaming has stopped, the decoded output is dropped.
            while (UvcFunc.this.streaming)
            {
                try {
                    // While all frames are in use, this holds up whoever called onFrame until
                    // DeliveryThread recycles one.
                    Frame f = UvcFunc.this.freeFrames.poll(
                            100, TimeUnit.MILLISECONDS);
                    if (f != null)
                    {
                        // The copy length is capped at the frame's capacity, so output larger than
                        // the buffer is truncated rather than overrunning it.
                        f.length = (size > f.data.length) ? f.data.length : size;
                        if (this.convertToRGB)
                        {
                            // ByteBuffer.get copies from the current position and advances it by
                            // f.length.
                            buf.get(f.data, 0, f.length);
                        }
                        else
                        {
                            // The YUV layout is chosen once, from the first decoded frame. I420
                            // maps to YUV420P and every other decoder format maps to YUV420SP.
                            if (0 == this.convFormat) {
                                AvcDecoder.YuvFormat fmt = UvcFunc.this.decoder.getYuvFormat();
                                if (fmt == AvcDecoder.YuvFormat.I420)
                                    this.convFormat = UsbConfig.ConvertFormat.YUV420P.getId();
                                else if(fmt == AvcDecoder.YuvFormat.NV21)
                                    this.convFormat = UsbConfig.ConvertFormat.YUV420SP.getId();
                                else
                                    this.convFormat = UsbConfig.ConvertFormat.YUV420SP.getId();
                            }

                            // Stride and slice height come from the decoder on every frame so the
                            // converter reads the real plane layout. The output is written into
                            // the frame at texture size.
                            int stride = UvcFunc.this.decoder.getStride();
                            int sliceHeight = UvcFunc.this.decoder.getSliceHeight();

                            buf.get(this.convBuffer, 0, f.length);
                            UsbJNI.a(this.convFormat,
                                    this.frameWidth, this.frameHeight, stride, sliceHeight, this.convBuffer,
                                    this.textureWidth, this.textureHeight, f.data);
                        }

                        // A frame goes either to the recorder or to a pending still capture, never
                        // both.
                        if (UvcFunc.this.frameWriter != null &&
                            !UsbConfig.isCameraDirect() && UvcFunc.this.deviceProcessing &&
                            UvcFunc.this.decoding && UvcFunc.this.frameWriter.isReady()
                            && UvcFunc.this.convertToRgb) {
                            UvcFunc.this.deliverFrame(f);
                        }
                        else if (null != UvcFunc.this.stillFrame && null != UvcFunc.this.stillLock
                        && !UvcFunc.this.stillReady) {
                            // still frame read
                            synchronized (UvcFunc.this.stillLock) {
                                // Copies into stillFrame under stillLock and sets stillReady, then
                                // notifies the waiting StillCaptureThread.
                                ByteBuffer stillBuf = ByteBuffer.wrap(f.data);
                                stillBuf.get(UvcFunc.this.stillFrame.data, 0, f.length);
                                UvcFunc.this.stillFrame.length = f.length;
                                UvcFunc.this.stillReady = true;
                                UvcFunc.this.stillLock.notifyAll();
                            }
                        }

                        // Every frame obtained from freeFrames goes to readyFrames, whichever
                        // branch ran above. This keeps the total number of frames in circulation
                        // equal to fifoSize.
                        UvcFunc.this.readyFrames.add(f);
                        break;
                    }
                } catch (Throwable ex) {
                    // Interrupts and errors raised after stopStreaming are not reported to the
                    // listener.
                    if (UvcFunc.this.streaming && !(ex instanceof InterruptedException)) {
                        UvcFunc.this.callback.onError(ex);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Runs one still capture, reading the stillFrame and stillCallback that captureStill and
     * prepareStillCapture set before it starts.
     */
    private class StillCaptureThread extends Thread
    {
        @Override
        public void run()
        {
            try {

                // データ取得してからコールバックする
                if (!UvcFunc.this.isH264Decoding()) {
                    // Non-H.264 path: the value returned by UsbJNI.e becomes the still's length
                    // before the callback.
                    int dataBytes = UsbJNI.e(getNativeHandle(), UvcFunc.this.stillFrame.data);
                    UvcFunc.this.stillFrame.length = dataBytes;
                    UvcFunc.this.stillCallback.onFrame(UvcFunc.this.stillFrame);
                } else {
                    // wait for frame
                    UvcFunc.this.stillLock = new Object();
                    // With H.264 decoding, this thread waits up to 10 seconds for DecoderCallback
                    // to copy a decoded frame into stillFrame. When it times out,
                    // DECODING_DISABLED is sent to onError.
                    synchronized (stillLock) {
                        // Reset while holding the lock. DecoderCallback sets it under the same
                        // lock, so it cannot mark a frame ready between this reset and the wait.
                        UvcFunc.this.stillReady = false;
                        try {
                            // wait releases stillLock, which lets DecoderCallback enter its
                            // synchronized block and copy a frame.
                            UvcFunc.this.stillLock.wait(10000);  // timeout:10sec
                        } catch (InterruptedException  ex) {
                            // ignore
                        }
                        // stillReady is checked under the lock. A wakeup without a copied frame
                        // counts as a timeout.
                        if (UvcFunc.this.stillReady) {
                            UvcFunc.this.stillCallback.onFrame(UvcFunc.this.stillFrame);
                        } else {
                            // timeout
                            UvcFunc.this.stillCallback.onError(new UsbException(UsbError.DECODING_DISABLED));
                        }
                    }
                }
            } catch (Throwable ex) {
                // Also catches isH264Decoding throwing after stop and exceptions from onFrame, so
                // every capture ends with at least one callback.
                UvcFunc.this.stillCallback.onError(ex);
            } finally {
                // State is cleared in every outcome, so captureStill can be called again and
                // DecoderCallback stops copying into a still frame.
                UvcFunc.this.stillThread = null;
                UvcFunc.this.stillFrame = null;
                UvcFunc.this.stillLock = null;
            }
        }
    }

    /** Deliver queued frames to the application and the frame writer */
    private class DeliveryThread extends Thread
    {
        @Override
        public void run(){
            try {

                Streamable wr;
                while (UvcFunc.this.streaming) {
                    Frame f = UvcFunc.this.readyFrames.poll(
                            100, TimeUnit.MILLISECONDS);
                    if (f == null) continue;
                    // The listener is skipped when callbacks are disabled, but the frame is still
                    // written and recycled.
                    if (UvcFunc.this.callbackEnabled) {
                        // An exception from the listener leaves the loop, which ends delivery for
                        // the rest of the stream. It is reported to onError while streaming lasts.
                        UvcFunc.this.callback.onFrame(f);
                    }

                    // Write frame
                    wr = UvcFunc.this.frameWriter;

                    // This path writes frames when deviceProcessing is off. The reader and decoder
                    // paths handle the case where it is on, so each frame is written at most once.
                    if (UvcFunc.this.streaming && null != wr &&
                            UvcFunc.this.decoding && !UvcFunc.this.deviceProcessing && wr.isReady()) {
                        // Camera Direct
                        if (UsbConfig.isCameraDirect()) {
                            UsbJNI.d(getNativeHandle(), f.data);
                        }
                        // デコーダからのデータ
                        else if (!UvcFunc.this.isH264Decoding() || UvcFunc.this.convertToRgb) {
                            // For H.264 without RGB conversion, this path writes nothing.
                            deliverFrame(f);
                        }
                    }

                    // The frame returns to the free queue after the listener and the writer have
                    // finished with it. A listener must not keep the Frame, because a later frame
                    // overwrites its data.
                    UvcFunc.this.freeFrames.add(f);
                }
            }catch(Throwable ex){
                if (UvcFunc.this.streaming && !(ex instanceof InterruptedException))
                    UvcFunc.this.callback.onError(ex);
            }
        }

    }

    private void deliverFrame(Frame f) throws UsbException
    {
        // frameWriter must be a FrameRecorder here, or the cast throws ClassCastException. A codec
        // IllegalStateException is reported to the listener as CANNOT_USE_CODEC instead of being
        // thrown.
        FrameRecorder rec = (FrameRecorder)frameWriter;
        try {
            // flush runs only when writeFrame returns true, that is when the recorder was running
            // and encodeFrame reported success.
            if (rec.writeFrame(f.getData(), f.getLength())) {
                rec.flush();
            }
        } catch(IllegalStateException ex){
            this.callback.onError(new UsbException(UsbError.CANNOT_USE_CODEC));
        }
    }

    /** Capture video stream via USB transport layer. */
    private class CaptureThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                Frame f;
                while (UvcFunc.this.streaming) {
                    f = UvcFunc.this.freeFrames.poll(
                            100, TimeUnit.MILLISECONDS);
                    // A timeout only rechecks streaming. A frame is read only when a free buffer
                    // exists, so the pool size limits how far reading can run ahead of delivery.
                    if (f == null) continue;

                    // read frame
                    f.length = UsbJNI.a(getNativeHandle(), f.data);

                    // get frame timestamp (if enabled)
                    if ( timestamped )
                    {
                        // The timestamp is fetched right after the frame read, so it belongs to
                        // the same frame. When timestamps are off, the frame keeps its previous
                        // value, which starts at -1.
                        long tstamp = UsbJNI.j(getNativeHandle());
                        f.setTimestamp(tstamp);
                    }

                    // Write frame
                    if ( UvcFunc.this.frameWriter != null &&
                         ( !UsbConfig.isCameraDirect() & UvcFunc.this.deviceProcessing )
                         && UvcFunc.this.decoding && UvcFunc.this.frameWriter.isReady()) {
                        // The recorder gets the frame here before the listener does, because
                        // DeliveryThread sees it only after it has been queued.
                        deliverFrame(f);
                    }

                    // Queued even after deliverFrame, so the listener still sees every frame.
                    UvcFunc.this.readyFrames.add(f);
                }
            }catch(Throwable ex){
                if (UvcFunc.this.streaming && !(ex instanceof InterruptedException))
                    UvcFunc.this.callback.onError(ex);
            }
        }

    }

    /**
     * Never touches freeFrames or readyFrames. Frame buffers are taken only by DecoderCallback,
     * and a failed read or feed ends the loop.
     */
    private class DecodeThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                // Reads compressed data and queues it for decoding. Decoded frames come back
                // through DecoderCallback.onFrame, not through this thread.
                while (UvcFunc.this.streaming) {
                    // read stream data to decoder buffer
                    int readSize = UsbJNI.a(getNativeHandle(), UvcFunc.this.decodeBuffer);

                    // Queued decode
                    UvcFunc.this.decoder.feedInput(UvcFunc.this.decodeBuffer, readSize);
                }
            }catch(Throwable ex){
                if (UvcFunc.this.streaming && !(ex instanceof InterruptedException))
                    UvcFunc.this.callback.onError(ex);
            }
        }
    }

    public enum ConversionGain
    {
        /**
         * These values are written to and compared with the gain control. NONE is never written to
         * the device.
         */
        CONVERSIONGAIN_LOW(0), CONVERSIONGAIN_HIGH(1), CONVERSIONGAIN_NONE(2);

        private int value;

        ConversionGain(int value) {
            this.value = value;
        }

        /**
         * Package-private. GainControl compares the int read back from the device with LOW and
         * HIGH.
         */
        int getValue() {
            return value;
        }
    }

}
