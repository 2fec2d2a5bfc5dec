/*
 * Side-drawer fragment of VKGrabber offering support, purchase, post creation, adding an account,
 * app promo, help and logout. Its host is cast to VKGrabber, so it must be attached to that
 * activity. When its view is created it shows the app version and, for a session with a known
 * count, the remaining days colored by urgency. Logout tells three services to abort, drops the
 * stored groups and tasks, clears the session and returns to LoginActivity.
 */
package com.vk.vkgrabber;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.api.AccountPrefs;

public class VKGrabberDrawer extends Fragment implements View.OnClickListener {

    private VKGrabber grabber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vk_grabber_drawer, null);

        // grabber is set here and used by every case in onClick. Click listeners are attached only
        // in this method, so onClick never runs before it.
        grabber = (VKGrabber) getActivity();
        view.findViewById(R.id.btn_vkGrabberDrawerSupport).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerBuy).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerPostCreate).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerAccountAdd).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerApp).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerHelp).setOnClickListener(this);
        view.findViewById(R.id.ll_vkGrabberDrawerLoginOut).setOnClickListener(this);

        // The session is read through the static field that VKGrabber.onCreate assigns.
        if (android.support.a.a.a.hasSession()) {
            long days = android.support.a.a.a.getDaysLeft();
            // A count of -1 skips the days line entirely.
            if (days != -1) {
                view.findViewById(R.id.tv_vkGrabberDrawerProDay).setVisibility(View.VISIBLE);
                // There are three bands, each with its own font color: below 6 days, 6 to 15, and
                // 16 or more. For example, 10 days falls in the middle band.
                String dayColorTag = days < 6? "<font color=#990000>" : days < 16? "<font color=#F0A00B>" : "<font color=#009900>";
                // The font tag closes right after the number, so only the count is colored and the
                // label keeps its normal color.
                Spanned proDayText = Html.fromHtml(grabber.getResources().getString(R.string.admGroupDrawerProDay) + dayColorTag + days + "</font>");
                TextView proDayTextView = (TextView) view.findViewById(R.id.tv_vkGrabberDrawerProDay);
                proDayTextView.setText(proDayText);
            }
        }

        // The version is looked up for the app's own package. If that lookup fails, the exception
        // is ignored and the version view keeps its layout text.
        try {
            String version = grabber.getPackageManager().getPackageInfo(grabber.getPackageName(), 0).versionName;
            TextView versionText = (TextView) view.findViewById(R.id.tv_vkGrabberDrawerVersion);
            versionText.setText(getResources().getString(R.string.admGroupDrawerVersion) + " " + version);
        } catch (PackageManager.NameNotFoundException ignored) { }

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_vkGrabberDrawerSupport:
                SupportHelper.showSupportDialog(grabber);
                break;
            case R.id.ll_vkGrabberDrawerBuy:
                startActivity(new Intent(grabber, ProBuy.class));
                break;
            case R.id.ll_vkGrabberDrawerPostCreate:
                startActivity(new Intent(grabber, PostCreate.class).putExtra(FeedsFragment.feedsNameKey, "@createPost"));
                break;
            case R.id.ll_vkGrabberDrawerAccountAdd:
                new AccountAddDialog().show(getFragmentManager(), AccountAddDialog.class.getName());
                break;
            case R.id.ll_vkGrabberDrawerApp:
                new AppPromoDialog().show(getFragmentManager(), AppPromoDialog.class.getName());
                break;
            case R.id.ll_vkGrabberDrawerHelp:
                startActivity(new Intent(grabber, Help.class).putExtra(Help.typeExtra, Help.defaultTypeExtra));
                break;
            case R.id.ll_vkGrabberDrawerLoginOut:
                // Logout runs in this order: the three services are told to abort, stored groups
                // and tasks are dropped, and the session is cleared. Only then is LoginActivity
                // started and this activity finished.
                grabber.sendBroadcast(new Intent(ServiceSuggestedNews.class.getName()).putExtra(ServiceSuggestedNews.actionKey, ServiceSuggestedNews.abortKey));
                grabber.sendBroadcast(new Intent(ServiceGroupRequest.class.getName()).putExtra(ServiceGroupRequest.groupActionExtra, ServiceGroupRequest.groupAbortExtra));
                grabber.sendBroadcast(new Intent(ServiceManagerPostponed.class.getName()).putExtra(ServiceManagerPostponed.managerActionExtra, ServiceManagerPostponed.managerAbortExtra));
                new AccountStore(grabber).dropAllGroups();
                new TaskDatabase(grabber).disableAllTasks(grabber);
                AccountPrefs.clearAllSession(grabber);
                startActivity(new Intent(grabber, LoginActivity.class));
                grabber.finish();
                break;
        }
    }
}
