package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad request; no ad server is asked.
 */
public class AdRequest {

    public enum ErrorCode {
        /**
         * The SDK has further codes.
         */
        NO_FILL, NETWORK_ERROR
    }
}
