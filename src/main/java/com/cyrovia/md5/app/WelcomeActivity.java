/*
 * Gates launch behind a privacy-policy dialog. A stored boolean, false by default, decides whether
 * the dialog is skipped and SplashActivity opens directly. Accepting stores true, calls APP.init
 * and moves on to SplashActivity; declining just closes the activity.
 */
package com.cyrovia.md5.app;

import app.core.StringDecoder;
import app.util2.Constants;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md0.R;
import com.cyrovia.md5.APP;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

public class WelcomeActivity extends RxAppCompatActivity {
    public static final String TAG = StringDecoder.decode(new byte[]{}, new byte[]{});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if ((Boolean) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), Boolean.FALSE)) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            showPrivacyDialog();
        }
    }

    public final void showPrivacyDialog() {
        // The policy link from Constants is placed inside the decoded text, and the result is
        // rendered as HTML.
        String msg = StringDecoder.decode(new byte[]{}, new byte[]{}) + Constants.policyLink + StringDecoder.decode(new byte[]{}, new byte[]{});
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(msg));
        builder.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        builder.setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, i) -> onPrivacyAccepted(dialogInterface, i));
        builder.setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialogInterface, i) -> onPrivacyDeclined(dialogInterface, i));
        AlertDialog alertDialog = builder.show();
        // Make the links in the message clickable
        ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        // The dialog cannot be dismissed by touching outside it or pressing back, so one of the
        // two buttons must be chosen.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
    }

    private void onPrivacyAccepted(DialogInterface dialog, int which) {
        // APP.init is called only after this acceptance is stored.
        SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), Boolean.TRUE);
        APP.init();
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private void onPrivacyDeclined(DialogInterface dialog, int which) {
        finish();
    }
}
