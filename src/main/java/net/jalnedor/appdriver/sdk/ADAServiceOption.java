/*
 * Plain option holder passed through showWithOptions; fields default to zero, null or false.
 */
package net.jalnedor.appdriver.sdk;

public class ADAServiceOption {
    public int count = 0;
    public String tag = null;
    public boolean enabled = false;
    public int style = 0;
}
