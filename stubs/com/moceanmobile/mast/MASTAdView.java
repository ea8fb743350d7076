// Stand-in for the banner ad network SDK's ad view, with no network behind it: update() receives an
// ad for the zone once it has returned, and a tap on a received ad opens it outside the app.
package com.moceanmobile.mast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MASTAdView extends View {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private MASTAdViewDelegate.RequestListener requestListener;
	private MASTAdViewDelegate.ActivityListener activityListener;
	private int zone;
	private boolean received;

	private final Runnable receive = new Runnable() {
		@Override
		public void run() {
			received = true;
			if (requestListener != null) requestListener.onReceivedAd(MASTAdView.this);
		}
	};

	public MASTAdView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setZone(int zone) {
		this.zone = zone;
	}

	public void setRequestListener(MASTAdViewDelegate.RequestListener listener) {
		requestListener = listener;
	}

	public void setActivityListener(MASTAdViewDelegate.ActivityListener listener) {
		activityListener = listener;
	}

	public void update() {
		handler.post(receive);
	}

	public void reset() {
		handler.removeCallbacks(receive);
		received = false;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (!received || activityListener == null) return false;
		activityListener.onOpenUrl(this, "about:blank#zone=" + zone);
		activityListener.onLeavingApplication(this);
		return true;
	}
}
