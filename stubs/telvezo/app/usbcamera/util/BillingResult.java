/*
 * Stand-in for the app store's billing service: the response of a billing request, 0 for success.
 */
package telvezo.app.usbcamera.util;

public class BillingResult {
    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
