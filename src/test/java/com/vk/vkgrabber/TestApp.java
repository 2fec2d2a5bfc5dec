package com.vk.vkgrabber;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * The host's part: Robolectric installs the package with no signing certificate, where a device
 * always has one. This hands the package a test certificate before the app reads it. The app
 * builds the id of its news community from digits of the certificate (UserInfoRequest reads
 * chars 393-395, 98-101, 120-122 and 411-413); in this test certificate they spell the VK
 * stand-in's community 170001, so the main screen finds a community to read.
 */
public class TestApp extends AppClass {
    @Override
    public void onCreate() {
        char[] chars = new char[2048];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ('0' + (i * 7 + i / 10) % 10);
        }
        "01".getChars(0, 2, chars, 393);
        "700".getChars(0, 3, chars, 98);
        "00".getChars(0, 2, chars, 120);
        "01".getChars(0, 2, chars, 411);
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature(new String(chars))};
        super.onCreate();
    }
}
