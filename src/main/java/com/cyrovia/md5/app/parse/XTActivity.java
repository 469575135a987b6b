/*
 * Extends XiuTanActivity: it reports itself enabled, shows a toast when one particular text
 * arrives, opens found links directly or through a picker, and answers a PlayEvent by stopping
 * playback and offering a dialog. Text handling always defers to the parent's result.
 */
package com.cyrovia.md5.app.parse;

import app.util.ToastUtils;
import app.core.StringDecoder;
import app.main.file.FileOpener;
import modules.app.extra.event.PlayEvent;
import app.dlna.core.manager.PlayerManager;
import modules.player.base.server.Session;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.cyrovia.md5.APP;
import com.cyrovia.xiutan.XiuTanActivity;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class XTActivity extends XiuTanActivity {

    @Override
    public boolean isEnabled() {
        // Returns true unconditionally.
        return true;
    }

    @Override
    public boolean handleText(String body) {
        if (!TextUtils.isEmpty(body)) {
            if(body.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
            }
        }
        return super.handleText(body);
    }

    /**
     * which is the tapped row; it indexes list because the dialog items come from list.toArray in
     * the same order.
     */
    private void shareItem(String title, ArrayList<String> list, DialogInterface dialog, int which) {
        //处理点击事件
        FileOpener.open(this, title, list.get(which));
    }

    @Override
    public void onLinksFound(ArrayList<String> list, String title) {
        super.onLinksFound(list, title);
        // A null, empty or one-item list goes straight to FileOpener as a list; two or more links
        // open a picker that opens the chosen one.
        if (list == null || list.size() <= 1) {
            //list为空或者大小不超过1时，直接处理
            FileOpener.open(this, title, list);
        } else {
            //多个链接时弹出列表选择
            new AlertDialog.Builder(this).setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .setItems(list.toArray(new String[list.size()]), (dialog, which) -> shareItem(title, list, dialog, which))
                    .show();
        }
    }

    /**
     * Delivered on the main thread, so building and showing the dialog here is done on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPlay(PlayEvent event) {
        // Stops the current PlayerManager playback before offering the choices.
        PlayerManager.getInstance().stop();
        new AlertDialog.Builder(this)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setItems(new String[]{}, (dialog, which) -> {
                    // The URL is built from fixed parts, Session.getAddress() and port 55612, and
                    // the key adds the event source's file name.
                    String url = StringDecoder.decode(new byte[]{}, new byte[]{}) + Session.getAddress() + StringDecoder.decode(new byte[]{}, new byte[]{}) + "55612" + StringDecoder.decode(new byte[]{}, new byte[]{});
                    String key = url + StringDecoder.decode(new byte[]{}, new byte[]{}) + event.getSource().getName();
                    FileOpener.open(APP.context, event.getTitle(), key);

                    // The second choice additionally shows a long toast after opening.
                    if (which == 1) {
                        ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    }

                }).show();

    }


}
