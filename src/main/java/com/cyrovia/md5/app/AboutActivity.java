/*
 * Builds an about screen that shows the app version and the site link from Constants.siteUrl.
 * onCreate appends the PackageUtil version name to the version label, puts the link text in its
 * label, and routes taps on the copy icon to copyLink and on the link label to openLink. Both
 * handlers read the same constant, so changing it changes the shown, opened and copied link
 * together.
 */
package com.cyrovia.md5.app;

import app.util.PackageUtil;
import app.core.StringDecoder;
import app.util2.Constants;
import app.util2.SettingsStore;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.videoeditor.BaseActivity;

public class AboutActivity extends BaseActivity {

    public final void openLink(View v) {
        // The intent action comes from StringDecoder and the site URL is its data; startActivity
        // throws ActivityNotFoundException if no activity handles it.
        Intent i = new Intent(StringDecoder.decode(new byte[]{}, new byte[]{}));
        i.setData(Uri.parse(Constants.siteUrl));
        startActivity(i);
    }

    public final void copyLink(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        ClipData clip = ClipData.newPlainText(StringDecoder.decode(new byte[]{}, new byte[]{}), Constants.siteUrl);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(APP.context, StringDecoder.decode(new byte[]{}, new byte[]{}), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView tvVersion = (TextView) this.findViewById(R.id.versionTv);
        TextView tvLink = (TextView) this.findViewById(R.id.linkTv);
        tvVersion.append(PackageUtil.getVersionName(this));
        tvLink.setText(Constants.siteUrl);
        findViewById(R.id.copyIv).setOnClickListener(v -> copyLink(v));
        findViewById(R.id.linkTv).setOnClickListener(v -> openLink(v));
        // When the APP device flag is set and the SettingsStore flag is not, the siteLl block is
        // hidden and homeSiteTv gets replacement text.
        if (APP.isHuawei && ! SettingsStore.isFlagSet()) {
            ((TextView) findViewById(R.id.homeSiteTv)).setText(StringDecoder.decode(new byte[]{}, new byte[]{}));
            findViewById(R.id.siteLl).setVisibility(View.GONE);
        }
    }

}
