package com.vk.vkgrabber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the news service when it receives an intent whose action extra equals abortKey.
 */
final class StopServiceReceiver extends BroadcastReceiver {

	private ServiceSuggestedNews news;

	StopServiceReceiver(ServiceSuggestedNews service) {
		super();
		news = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra(ServiceSuggestedNews.actionKey);
		// An intent without the extra gives null, and this line would throw.
		if (action.equals(ServiceSuggestedNews.abortKey)) {
			news.stopSelf();
		}

	}
}
