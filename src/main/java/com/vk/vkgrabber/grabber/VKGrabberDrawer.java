/*
 * Builds the navigation drawer fragment for the VKGrabber activity and routes its taps.
 * onCreateView inflates the layout, stores the host activity, sets click listeners, and fills the
 * pro-days and version labels. onClick then uses that stored activity to open screens, show
 * dialogs or log out. The logout branch stops the background services by broadcast before it
 * clears local data and returns to the login screen.
 */
package com.vk.vkgrabber.grabber;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anymy.reflection;
import com.vk.common.AccountUtils;
import com.vk.common.ErrorLogger;
import com.vk.vkgrabber.R;
import com.vk.vkgrabber.data.CacheCleaner;
import com.vk.vkgrabber.data.ScheduleLoader;
import com.vk.vkgrabber.dialogs.AccountAddDialog;
import com.vk.vkgrabber.dialogs.AppInfoDialog;
import com.vk.vkgrabber.dialogs.SupportHelper;
import com.vk.vkgrabber.help.Help;
import com.vk.vkgrabber.postCreate.PostCreate;
import com.vk.vkgrabber.services.ServiceGroupRequest;
import com.vk.vkgrabber.services.ServiceManagerPostponed;
import com.vk.vkgrabber.services.ServiceSuggestedNews;

public class VKGrabberDrawer extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onCreateView. onClick relies on it, which holds because clicks can
     * only come from views that onCreateView has already wired.
     */
    private VKGrabber grabberActivity;

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.ll_vkGrabberDrawerPostCreate:
                // Opens the post editor in create mode by passing the "@createPost" marker under
                // the post-create type key.
                startActivity(new Intent(grabberActivity, PostCreate.class).putExtra(GrabberConstants.postCreateTypeKey, "@createPost"));
                break;

            case R.id.ll_vkGrabberDrawerBuy:
                startActivity(new Intent(grabberActivity, ProBuy.class));
                break;

            case R.id.ll_vkGrabberDrawerAccountAdd:
                AccountAddDialog dialog = new AccountAddDialog();
                dialog.show(getFragmentManager(), AccountAddDialog.class.getName());
                break;

            case R.id.ll_vkGrabberDrawerApp:
                AppInfoDialog dialogApp = new AppInfoDialog();
                dialogApp.show(getFragmentManager(), AppInfoDialog.class.getName());
                break;

            case R.id.ll_vkGrabberDrawerHelp:
                intent = new Intent(grabberActivity,Help.class);
                // The default type value tells Help to list its sections without scrolling to any
                // one of them.
                startActivity(intent.putExtra(Help.typeExtraKey, Help.typeDefaultValue));
                break;

            case R.id.btn_vkGrabberDrawerSupport:
                SupportHelper.open(grabberActivity);
                break;

            case R.id.ll_vkGrabberDrawerLoginOut:
                // Logout order: the three abort broadcasts, each using its service's class name as
                // the action, go out first. Then the cache is cleared and scheduled work is
                // cancelled, and only after that is the account logged out and the login screen
                // started.
                grabberActivity.sendBroadcast(new Intent(ServiceSuggestedNews.class.getName())
                        .putExtra(ServiceSuggestedNews.actionKey, ServiceSuggestedNews.abortValue));
                grabberActivity.sendBroadcast(new Intent(ServiceGroupRequest.class.getName())
                        .putExtra(ServiceGroupRequest.actionExtra, ServiceGroupRequest.abortAction));
                grabberActivity.sendBroadcast(new Intent(ServiceManagerPostponed.class.getName())
                        .putExtra(ServiceManagerPostponed.actionExtra, ServiceManagerPostponed.abortAction));

                new CacheCleaner(grabberActivity).clear();
                (new ScheduleLoader(grabberActivity)).cancel(grabberActivity);
                AccountUtils.logout(grabberActivity);
                startActivity(new Intent(grabberActivity, LoginActivity.class));
                // Finishing the host takes the logged-out screen off the back stack, so Back from
                // the login screen does not return to it.
                grabberActivity.finish();
                break;

            case R.id.iv_vkGrabberDrawer:
                // This case is reachable only when onCreateView registered the image, which
                // happens when the app reports being over the limit.
                Uri address = Uri.parse("http://group.example/club");
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                grabberActivity.startActivity(openlink);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the fragment manager attaches the returned view itself.
        View row = inflater.inflate(R.layout.vk_grabber_drawer, null);

        // The cast requires the host to be a VKGrabber; any other host throws ClassCastException
        // here.
        grabberActivity =(VKGrabber)getActivity();

        if (grabberActivity.app.isOverLimit()) {
            row.findViewById(R.id.iv_vkGrabberDrawer).setOnClickListener(this);
        }
        row.findViewById(R.id.btn_vkGrabberDrawerSupport).setOnClickListener(this);
        row.findViewById(R.id.ll_vkGrabberDrawerBuy).setOnClickListener(this);
        row.findViewById(R.id.ll_vkGrabberDrawerAccountAdd).setOnClickListener(this);
        row.findViewById(R.id.ll_vkGrabberDrawerApp).setOnClickListener(this);
        row.findViewById(R.id.ll_vkGrabberDrawerHelp).setOnClickListener(this);
        row.findViewById(R.id.ll_vkGrabberDrawerLoginOut).setOnClickListener(this);

        if (grabberActivity.app.isProEnabled()) {
            long days = grabberActivity.app.getDaysRemaining();
            // A value of -1 leaves the pro-days label hidden; any other value makes it visible and
            // fills it.
            if (days != -1) {
                row.findViewById(R.id.tv_vkGrabberDrawerProDay).setVisibility(View.VISIBLE);

                //Color the remaining days by how few are left
                String textDay;
                // Thresholds: fewer than 6 days gets the first colour, 6 to 15 the second, and 16
                // or more the third. For example, 10 days fails days < 6, passes days < 16 and
                // gets the second colour. The font tag is closed right after the number, so only
                // the count is coloured.
                if (days < 6) {
                    textDay = "<font color=#990000>";
                } else if (days < 16) {
                    textDay = "<font color=#F0A00B>";
                } else {
                    textDay = "<font color=#009900>";
                }
                Spanned resultDay = Html.fromHtml(grabberActivity.getResources().getString(R.string.admGroupDrawerProDay) + textDay
                        + days + "</font>");
                ((TextView) row.findViewById(R.id.tv_vkGrabberDrawerProDay)).setText(resultDay);
            }
        }

        // If the package lookup fails, the error is logged and the version label keeps its layout
        // text.
        try {
            String version = reflection.getPackageInfo(grabberActivity.getPackageManager(), grabberActivity.getPackageName(), 0).versionName;
            ((TextView) row.findViewById(R.id.tv_vkGrabberDrawerVersion)).setText(getResources().getString(R.string.admGroupDrawerVersion)
                    + " " + version);
        } catch (PackageManager.NameNotFoundException ex) {
            ErrorLogger.log(ErrorLogger.tag, ex.toString(), "");
        }

        return row;
    }
}
