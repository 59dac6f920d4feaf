/*
 * Stand-in for Google Mobile Ads (the 20.x API the code calls is not served): an ad request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest(Builder builder) {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
