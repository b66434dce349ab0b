package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK: a featured app that came.
 */
public class TapjoyFeaturedAppObject {
}
