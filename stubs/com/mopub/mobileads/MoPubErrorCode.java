// Stand-in for the MoPub SDK's error codes (an ad service, not rebuilt here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
	/**
	 * NO_FILL is the only value here, while the SDK's enum has many error codes.
	 */
	NO_FILL
}
