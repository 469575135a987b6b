/*
 * Gates opening a URL behind a saved mode value, a VIP check and a local play counter. Long-term
 * VIPs, and any mode other than 1 or 2, go straight to openByMode. Modes 1 and 2 need the counter
 * below 10, a confirmed dialog and a stored reward count above zero. The counter is a single int
 * in a file; readPlayCount reads it, and each confirmed play rewrites it one higher while the
 * reward count drops by one.
 */
package app.play;

import app.util.ToastUtils;
import app.core.StringDecoder;
import app.ads.VipManager;
import app.dialog.PlayerLauncher;
import app.banner.AdLoader;
import app.main.file.FileOpener;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.hxad.RewardVideoActivity;
import com.cyrovia.md5.app.m3u8.live.LiveDownActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoPlayLauncher {

    /**
     * Read and write both use this path. A missing file reads as 0, so a new path starts the count
     * from zero.
     */
    public String countFilePath = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * The saved mode defaults to -1 when absent, which also skips counting.
     */
    public void onPlayClick(final Activity activity, final String url, final String title) {
        int value = (int) SPUtil.get(StringDecoder.decode(new byte[]{}, new byte[]{}), -1);
        VipManager vipManager = new VipManager();
        if (vipManager.isLongVip() || (value != 1 && value != 2)) {
            openByMode(activity, url, title, value);
            return;
        }


        if (!canPlay(activity)) {
            new PlayerLauncher(activity).showVipDialog(activity, true);
            return;
        }

        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The count is read once here and reused on confirm. The dialog shows the remaining plays:
        // a count of 3 gives 10 - 3 = 7.
        final int allowTime = readPlayCount();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setMessage(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}), 10 - allowTime))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), (dialog, which) -> onRewardConfirmed(activity, url, title, value, allowTime, dialog, which))
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null)
                .show();
    }

    /**
     * With no stored reward, the reward-video screen opens and nothing is counted. Otherwise the
     * play opens, allowTime + 1 is written and the reward count is decremented.
     */
    private void onRewardConfirmed(Activity activity, String url, String title, int value, int allowTime, DialogInterface dialog, int which) {
        if (AdLoader.getStoredCount() <= 0) {
            ToastUtils.showLong(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Intent intent = new Intent(activity, RewardVideoActivity.class);
            activity.startActivity(intent);
            return;
        }
        openByMode(activity, url, title, value);
        incrementPlayCount(allowTime);
        AdLoader.decrementCount();
    }

    /**
     * Overwrites the file with count + 1. An IOException is only printed, so the stored count
     * stays as it was. The return value is always 0.
     */
    public final int incrementPlayCount(int count) {
        File targetFile = new File(countFilePath);
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(targetFile));
            dos.writeInt(count + 1);
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Mode 1 starts the live-download screen with URL and title extras, mode 2 opens a one-item
     * list, and mode 3 copies the URL only for an active VIP. Other values do nothing.
     */
    public final void openByMode(Activity activity, String url, String title, int value) {
        if (value == 1) {
            Intent intent = new Intent(activity, LiveDownActivity.class);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), url);
            intent.putExtra(StringDecoder.decode(new byte[]{}, new byte[]{}), title);
            activity.startActivity(intent);
        } else if (value == 2) {
            ArrayList<String> strings = new ArrayList<>();
            strings.add(url);
            FileOpener.open(activity, "" + title, strings);
        } else if (value == 3) {
            if (new VipManager().isVipActive()) {
                copyToClipboard(url);
            } else {
                new PlayerLauncher(activity).showVipDialog(activity, false);
            }
        }
    }

    public final boolean canPlay(Activity activity) {
        int i = readPlayCount();
        // The limit of 10 matches the 10 - allowTime shown in the dialog.
        return i < 10;
    }

    public final void copyToClipboard(String url) {
        ClipboardManager clipboardManager = (ClipboardManager) APP.context.getSystemService(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The clip label is the URL's hash code as text.
        ClipData clip = ClipData.newPlainText("" + url.hashCode(), url);
        clipboardManager.setPrimaryClip(clip);
        ToastUtils.showShort(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }


    /**
     * A missing file or a read error yields 0. A file shorter than four bytes makes readInt throw
     * EOFException, an IOException, so it also yields 0.
     */
    public final int readPlayCount() {
        try {
            File f = new File(countFilePath);
            if (f.exists()) {
                DataInputStream dis = new DataInputStream(new FileInputStream(f));
                int playNum = dis.readInt();
                dis.close();
                return playNum;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
