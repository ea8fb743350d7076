// Stand-in for the banner ad network SDK's listener interfaces, with the methods the project overrides.
package com.moceanmobile.mast;

import java.util.Map;

public interface MASTAdViewDelegate {

	interface ActivityListener {
		boolean onOpenUrl(MASTAdView adView, String url);
		void onLeavingApplication(MASTAdView adView);
		boolean onCloseButtonClick(MASTAdView adView);
	}

	interface RequestListener {
		void onFailedToReceiveAd(MASTAdView adView, Exception ex);
		void onReceivedAd(MASTAdView adView);
		void onReceivedThirdPartyRequest(MASTAdView adView, Map<String, String> properties, Map<String, String> parameters);
	}
}
