/*
 * Handles the three buttons of a suggested-post notification. The receiver reads the account name,
 * owner id and post id from the tapped intent. The view action opens the post's wall address
 * directly in an activity, while publish and remove are passed on, with the same action, to the
 * nested service. The service sends a wall post or wall delete call for the group, signed with the
 * account's token, then shows a toast and stops itself. Every non-null action also dismisses the
 * notification.
 */
package com.vk.vkgrabber.notice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.wall.DeleteRequest;
import com.vk.api.wall.PostRequest;
import com.vk.vkgrabber.R;

import java.util.HashMap;

public class BRButtonSuggestedNews extends BroadcastReceiver
{
	public void JloLLIaPa() {}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String accountName = intent.getStringExtra(SuggestedNewsExtras.accountKey);
		String ownerId = intent.getStringExtra(SuggestedNewsExtras.ownerIdKey);
		String postId = intent.getStringExtra(SuggestedNewsExtras.postIdKey);

		Intent serviceIntent = new Intent(context, ServiceButtonNotice.class);
		serviceIntent.putExtra(SuggestedNewsExtras.accountKey, accountName).
				putExtra(SuggestedNewsExtras.ownerIdKey, ownerId).
				putExtra(SuggestedNewsExtras.postIdKey, postId);

		if (intent.getAction() != null)
		{
			switch (intent.getAction())
			{
				case "actionSuggestedNotice":

					// The address joins the unsigned group id, after a minus prefix, and the post
					// id. Owner 42 and post 7 give a path of wall-42_7.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://vk.com/wall-" + ownerId + "_" + postId));
					// The receiver's context is not an activity, so the new-task flag is needed to
					// start an activity from it.
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(browserIntent);
					break;

				case "actionSuggestedPublish":

					serviceIntent.setAction("actionSuggestedPublish");
					context.startService(serviceIntent);
					break;

				case "actionSuggestedRemove":

					serviceIntent.setAction("actionSuggestedRemove");
					context.startService(serviceIntent);
					break;
			}

			NotificationManager manager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationId = intent.getIntExtra(SuggestedNewsExtras.notificationIdKey, 0);

			if (manager != null)
				manager.cancel(notificationId);
		}
	}

	public static class ServiceButtonNotice extends Service
	{
		public void JloLLIaPa() {}

		@Override
		public void onCreate()
		{
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			String accountName = intent.getStringExtra(SuggestedNewsExtras.accountKey);
			String ownerId = intent.getStringExtra(SuggestedNewsExtras.ownerIdKey);
			String postId = intent.getStringExtra(SuggestedNewsExtras.postIdKey);

			String action = intent.getAction();

			if (action != null && action.equals(
					"actionSuggestedPublish"))
			{
				HashMap<String, String> call = new HashMap<>();

				// group walls are addressed by a negative owner id
				call.put(PostRequest.ownerId, "-" + ownerId);
				// The suggested post is published by its existing post id rather than with new
				// content, and signed is sent as 0.
				call.put(PostRequest.signed, "0");
				call.put(PostRequest.postId, postId);
				call.put(ApiRequest.tokenKey, AccountUtils.getToken(this, accountName));

				new ApiRequest(this).send(PostRequest.method, call);

				Toast.makeText(this, R.string.noticeSuggestedPublish, Toast.LENGTH_SHORT).show();
			}

			if (action != null && action.equals(
					"actionSuggestedRemove"))
			{
				HashMap<String, String> call = new HashMap<>();

				// The removal uses the same negative group owner id and account token as
				// publishing.
				call.put(DeleteRequest.ownerId, "-" + ownerId);
				call.put(DeleteRequest.postId, postId);
				call.put(ApiRequest.tokenKey, AccountUtils.getToken(this, accountName));

				new ApiRequest(this).send(DeleteRequest.method, call);

				Toast.makeText(this, R.string.noticeSuggestedRemove, Toast.LENGTH_SHORT).show();
			}

			// Both action checks run independently of each other, and the service stops after each
			// command. START_NOT_STICKY means the system does not recreate it on its own after it
			// is killed.
			stopSelf();

			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
	}
}
