package com.vk.vkgrabber;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * The host's part: Robolectric installs the package with no signing certificate, where a device
 * always has one. This hands the package a test certificate before the app reads it.
 */
public class TestApp extends AppClass {
    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        byte[] certificate = new byte[1024];
        for (int i = 0; i < certificate.length; i++) {
            certificate[i] = (byte) (((i * 7) % 10) << 4 | ((i * 3 + 1) % 10));
        }
        info.signatures = new Signature[]{new Signature(certificate)};
        super.onCreate();
    }
}
