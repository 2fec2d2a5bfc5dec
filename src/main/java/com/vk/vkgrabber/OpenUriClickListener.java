package com.vk.vkgrabber;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Dialog button that opens an address, e.g. the store page of an app to install.
 */
final class OpenUriClickListener implements DialogInterface.OnClickListener {

    private Context context;
    private Uri uri;

    OpenUriClickListener(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
