// Stand-in for Google ads' PublisherAdRequest: an empty ad request.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
