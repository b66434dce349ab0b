package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK (an ad service that can't be had): told whether a featured app came.
 */
public interface TapjoyFeaturedAppNotifier {
	void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject);

	void getFeaturedAppResponseFailed(String errorMessage);
}
