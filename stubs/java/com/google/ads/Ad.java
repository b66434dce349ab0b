package com.google.ads;

/**
 * Stand-in for the legacy AdMob SDK (an ad service that can't be had): what an ad is.
 */
public interface Ad {
}
