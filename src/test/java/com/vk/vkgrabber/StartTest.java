package com.vk.vkgrabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.BillingStandInService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, as a device runs it: the launcher activity from the manifest, the host's part
 * played (a signing certificate via TestApp, storage permissions, the store's billing service,
 * the sign-in page's redirect from the VK stand-in), and a PNG of each screen under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    /** The store app's part: its billing service answers the BIND intent. */
    static void installStore(Application app) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()),
                Robolectric.setupService(BillingStandInService.class).onBind(bind));
    }

    static void screenshot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 1280);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void startsSignsInAndOpensTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installStore(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // No account yet: the sign-in dialog opens on VK's authorize page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        AuthDialog auth = (AuthDialog) login.getFragmentManager().findFragmentByTag(AuthDialog.class.getSimpleName());
        screenshot(dialog.getWindow().getDecorView(), "01-sign-in");

        // The browser's part: the page redirects to the app's redirect URI with the token.
        String redirect = VkHost.signInRedirect();
        assertTrue(auth.webViewClient.shouldOverrideUrlLoading(auth.webView, redirect));
        VkHost.settle();
        VkHost.settle();

        // The access check passed (no ban, no Pro): the main screen opens.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("the main screen was not opened", next);
        assertEquals(VKGrabber.class.getName(), next.getComponent().getClassName());
        VKGrabber main = Robolectric.buildActivity(VKGrabber.class, next).setup().get();
        VkHost.settle();
        VkHost.settle();

        JSONObject me = VkHost.api(app, "users.get", "fields=photo_100").getJSONArray("response").getJSONObject(0);
        TextView name = main.findViewById(R.id.tv_vkGrabberUserName);
        assertEquals(me.getString("first_name") + " " + me.getString("last_name"), name.getText().toString());
        assertNotNull(((ImageView) main.findViewById(R.id.iv_vkGrabberPhoto)).getDrawable());
        screenshot(main.getWindow().getDecorView(), "02-main-feeds");

        ViewPager tabs = main.findViewById(R.id.vp_vkGrabberTabs);
        main.findViewById(R.id.tv_vkGrabberTabMyGroupsAdmin).performClick();
        VkHost.settle();
        assertEquals(1, tabs.getCurrentItem());
        screenshot(main.getWindow().getDecorView(), "03-main-admin-groups");
    }
}
