// Stand-in for the AppDriver SDK's checked exception: an ad that can't be requested or shown.
package net.jalnedor.appdriver.sdk.compress;

public class AdException extends Exception {
    public AdException(String message) {
        super(message);
    }
}
