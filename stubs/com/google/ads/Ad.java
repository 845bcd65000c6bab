package com.google.ads;

/**
 * Stand-in for the AdMob SDK's ad type, which the ad listener's callbacks are handed.
 */
public interface Ad {
}
