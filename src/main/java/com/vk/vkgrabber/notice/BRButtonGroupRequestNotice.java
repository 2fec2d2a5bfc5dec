/*
 * Handles the approve button of a group-request notification. The receiver copies the account
 * name, owner id and request id from the tapped intent into an intent for its nested service,
 * starts that service for the approve action and dismisses the notification. The service builds an
 * approve call with the owner as group id, the request id as user id and the account's token,
 * sends it, records the approval, and shows a short toast before stopping itself.
 */
package com.vk.vkgrabber.notice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.vk.api.AccountUtils;
import com.vk.api.ApiRequest;
import com.vk.api.groups.ApproveRequest;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.requests.RequestApprovalRecorder;

import java.util.HashMap;

public class BRButtonGroupRequestNotice extends BroadcastReceiver
{
	public void JloLLIaPa() {}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String accountName = intent.getStringExtra(GroupRequestExtras.accountKey);
		String ownerId = intent.getStringExtra(GroupRequestExtras.ownerIdKey);
		String userId = intent.getStringExtra(GroupRequestExtras.requestIdKey);

		// ServiceButtonNotice here resolves to the nested class below, not to the same-named
		// service in the suggested-news receiver. The extras are copied before the action is
		// checked, so they travel with any action that starts the service.
		Intent serviceIntent = new Intent(context, ServiceButtonNotice.class);
		serviceIntent.putExtra(GroupRequestExtras.accountKey, accountName).
				putExtra(GroupRequestExtras.ownerIdKey, ownerId).
				putExtra(GroupRequestExtras.requestIdKey, userId);

		if (intent.getAction() != null)
		{
			switch (intent.getAction())
			{
				case "actionRequestApprove":

					serviceIntent.setAction("actionRequestApprove");
					context.startService(serviceIntent);
					break;
			}

			// Any non-null action dismisses the notification, even one the switch does not handle.
			// A missing id extra falls back to 0.
			NotificationManager manager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationId = intent.getIntExtra(GroupRequestExtras.notificationIdKey, 0);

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
			String accountName = intent.getStringExtra(GroupRequestExtras.accountKey);
			String ownerId = intent.getStringExtra(GroupRequestExtras.ownerIdKey);
			String userId = intent.getStringExtra(GroupRequestExtras.requestIdKey);

			String action = intent.getAction();

			if (action != null && action.equals("actionRequestApprove"))
			{
				HashMap<String, String> call = new HashMap<>();

				call.put(ApproveRequest.groupId, ownerId);
				call.put(ApproveRequest.userId, userId);
				call.put(ApiRequest.tokenKey, AccountUtils.getToken(this, accountName));

				new ApiRequest(this).send(ApproveRequest.method, call);

				new RequestApprovalRecorder(this).recordApproval(ownerId, userId);

				Toast.makeText(this, R.string.noticeUserRequestApprove, Toast.LENGTH_SHORT).show();
			}

			// The service stops after every command, whatever the action. START_NOT_STICKY keeps
			// the system from recreating it on its own after it is killed.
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
