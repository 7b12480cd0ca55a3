/*
 * A checked exception for the USB layer. The UsbError constructors keep the code for getError and
 * use its text as the default message. The message-only constructor leaves getError returning
 * null, so callers that switch on the code must handle null.
 */
package telvezo.usb;

/**
 * An error of the USB camera layer. It carries a {@link UsbError} when the layer knows one.
 */
public class UsbException extends Exception {
    private UsbError error;

    public UsbException(UsbError error) {
        this(error, error.toString(), null);
    }

    public UsbException(UsbError error, String message) {
        this(error, message, null);
    }

    public UsbException(UsbError error, String message, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public UsbException(String message) {
        super(message);
    }

    public UsbError getError() {
        return error;
    }
}
