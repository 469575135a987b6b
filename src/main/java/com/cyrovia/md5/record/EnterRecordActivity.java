/*
 * Shows a vertical list of nine labelled entries that each lead to another screen or to a notice
 * dialog, after first asking for permissions at most once. onCreate requests permissions, fills a
 * RecordAdapter with the labels and sends clicks to onRecordItemClick, which maps the clicked
 * position to a target. A boolean in the activity's own preferences records that the permission
 * prompt was answered, and requestPermissions reads it so the prompt is not repeated. Position 2
 * opens a dialog whose buttons start NiHongActivity, open a link or just close.
 */
package com.cyrovia.md5.record;

import app.core.StringDecoder;
import app.util.ToastUtils;
import app.util.IntentUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.cyrovia.md0.R;
import com.cyrovia.md5.adapter.RecordAdapter;
import com.cyrovia.md5.app.videoeditor.BaseActivity;
import com.cyrovia.md5.record.ks.KsListActivity;
import com.cyrovia.md5.record.template.NiHongActivity;

import java.util.ArrayList;
import java.util.List;

public class EnterRecordActivity extends BaseActivity {
    public RecyclerView recyclerView;

    /**
     * Positions follow the order in which onCreate adds the labels. Positions 3 and 4 both open
     * RecordVideoIntroActivity, and a position outside 0–8 does nothing.
     */
    private void onRecordItemClick(BaseQuickAdapter adapter, View view, int position) {
        switch (position) {
            case 0:
                IntentUtils.startActivity(this, view, DyParamActivity.class);
                break;
            case 1:
                IntentUtils.startActivity(this, view, KsListActivity.class);
                break;
            case 2:
                showNoticeDialog();
                break;
            case 3:
            case 4:
                IntentUtils.startActivity(this, view, RecordVideoIntroActivity.class);
                break;
            case 5:
                IntentUtils.startActivity(this, view, RecordAnimalSetActivity.class);
                break;
            case 6:
                IntentUtils.startActivity(this, view, RecordPicSetActivity.class);
                break;
            case 7:
                IntentUtils.startActivity(this, view, Record4Activity.class);
                break;
            case 8:
                IntentUtils.startActivity(this, view, RecordScreenActivity.class);
                break;
        }
    }

    /**
     * Runs once for each Permission emitted by requestEach. The toast appears only for a denied
     * result whose name matches the decoded name.
     */
    private void handleConsentResult(Permission consentResult) throws Exception {
        if (consentResult.name.equals(StringDecoder.decode(new byte[]{}, new byte[]{})) && !consentResult.granted) {
            ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        // Every result, granted or denied, sets the stored flag, so on later launches
        // requestPermissions skips the prompt. commit() writes synchronously before returning.
        getPreferences(0).edit().putBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), true).commit();
    }

    private void onNiHongClicked(DialogInterface dialog, int which) {
        startActivity(new Intent(this, NiHongActivity.class));
    }

    /**
     * 未授权且未记录过询问结果时请求权限
     */
    public final void requestPermissions() {
        RxPermissions permissionRequester = new RxPermissions(this);
        // Defaults to false, so if the permission is not held, the first launch asks.
        boolean consentAsked = getPreferences(0).getBoolean(StringDecoder.decode(new byte[]{}, new byte[]{}), false);
        // Both conditions must hold: the checked permission is missing and no earlier answer was
        // stored.
        if (!permissionRequester.isGranted(StringDecoder.decode(new byte[]{}, new byte[]{}))
            && !consentAsked) {
            // requestEach emits one Permission per requested name, and each one reaches
            // handleConsentResult separately.
            permissionRequester.requestEach(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .subscribe((Permission consentResult) -> {
                    handleConsentResult(consentResult);
                });
        }
    }

    /**
     * The positive button starts NiHongActivity, the neutral button opens a decoded URL through
     * IntentUtils, and the negative button has a null listener, so it only dismisses the dialog.
     */
    public final void showNoticeDialog() {
        new AlertDialog.Builder(this)
            .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}))
            .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                (dialog, which) -> onNiHongClicked(dialog, which))
            .setNeutralButton(StringDecoder.decode(new byte[]{}, new byte[]{}),
                (dialog, which) -> IntentUtils.openUrl(StringDecoder.decode(new byte[]{}, new byte[]{}), this))
            .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
            .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_record);

        // 请求权限
        requestPermissions();

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider, null));
        recyclerView.addItemDecoration(itemDecoration);

        // Compares the current epoch milliseconds with a fixed instant given in seconds, which is
        // why it multiplies by 1000. Past that instant, the first two entries use their alternate
        // labels.
        boolean isGoodPackage = System.currentTimeMillis() > 1683401018L * 1000;
        // The order of these nine entries sets the positions handled in onRecordItemClick. Adding
        // or reordering entries must be mirrored there.
        List<String> sets = new ArrayList<>();
        sets.add(isGoodPackage? StringDecoder.decode(new byte[]{}, new byte[]{}): StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(isGoodPackage? StringDecoder.decode(new byte[]{}, new byte[]{}): StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        sets.add(StringDecoder.decode(new byte[]{}, new byte[]{}));
        BaseQuickAdapter adapter = new RecordAdapter(R.layout.item_record_main, sets);
        recyclerView.setAdapter(adapter);
        // The lambda parameter is named adapter1 because a local variable already uses the name
        // adapter.
        adapter.setOnItemClickListener((adapter1, view, position) -> {
            onRecordItemClick(adapter1, view, position);
        });
    }
}
