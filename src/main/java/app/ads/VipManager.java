/*
 * Tracks whether the user has VIP status and caps how often non-VIP users may run two kinds of
 * activity per day. VIP state comes from TokenCache, or from the Huawei build flag while
 * SettingsStore's flag is unset, and every usage method returns early for VIP users. Usage is kept
 * in a file as a small JSON object holding a date integer and two counters. recordUsageAsync
 * writes it on a background thread and isUsageReached reads it back, both keyed on getTodayDate,
 * so a new day starts the count again. The duration checks derive whole days from the VIP start
 * and end times.
 */
package app.ads;

import app.core.StringDecoder;
import app.dialog.TokenCache;
import app.util2.FileUtils;
import app.util2.SettingsStore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.pellarex.baselib.utils.SPUtil;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.buyvip.BuyVipActivity;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 会员状态与非会员每日使用次数
 */
public class VipManager {
    public static final String VIP_TAG = StringDecoder.decode(new byte[]{}, new byte[]{});
    /**
     * Daily cap shared by both activity types; the buy-VIP dialog message also shows it.
     */
    public static int dayLimit = 10;

    // 按天记录非会员的使用次数
    private void writeUsageRecord(int activityType) {
        int dateInt;
        // Rewrites the whole usage file on each call. A stored date other than today resets both
        // counters to 0 without counting this call. A matching date adds one to the counter for
        // type 1 or 2. A missing or empty file starts a new record with this type's counter at 1.
        // Other types change no counter. Any read, parse or write error is printed and swallowed.
        if (isVipActive()) {
            return;
        }
        File fileDir = new File(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // mkdirs also creates missing parent folders, so the usage file can be created below.
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File usageFile = new File(fileDir, StringDecoder.decode(new byte[]{}, new byte[]{}));
        try {
            JSONObject usageObj;
            if (usageFile.exists() && usageFile.length() > 0) {
                String usageJson = FileUtils.readFileToString(usageFile);
                usageObj = new JSONObject(usageJson);
                // Example: a file dated yesterday holding count 10 gets today's date with both
                // counts at 0, so the limit lifts on the first use of a new day.
                if (usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) != getTodayDate()) {
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), getTodayDate());
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 0);
                } else if (activityType == 1) {
                    dateInt = usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), dateInt + 1);
                } else if (activityType == 2) {
                    dateInt = usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), dateInt + 1);
                }
            } else {
                usageObj = new JSONObject();
                usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), getTodayDate());
                if (activityType == 1) {
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
                } else if (activityType == 2) {
                    usageObj.put(StringDecoder.decode(new byte[]{}, new byte[]{}), 1);
                }
            }
            // PrintStream truncates the file, so the JSON written replaces the old record instead
            // of being appended.
            PrintStream printStream = new PrintStream(usageFile);
            printStream.println(usageObj.toString());
            printStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new thread and returns at once, so the count lands later; isUsageReached
     * called right after may not see it yet.
     */
    public void recordUsageAsync(final int i) {
        new Thread(new Runnable() {
            public void run() {
                writeUsageRecord(i);
            }
        }).start();
    }

    /**
     * True only for a non-VIP user whose record is dated today and whose counter for this type is
     * at least dayLimit. With dayLimit 10, a count of 10 blocks and 9 does not. A missing file, an
     * older date, another type or any error counts as not reached.
     */
    public boolean isUsageReached(int activityType) {
        JSONObject usageObj;
        if (isVipActive()) {
            return false;
        }
        File usageFile = new File(new File(StringDecoder.decode(new byte[]{}, new byte[]{})), StringDecoder.decode(new byte[]{}, new byte[]{}));
        if (!usageFile.exists()) {
            return false;
        }
        try {
            String usageJson = FileUtils.readFileToString(usageFile);
            usageObj = new JSONObject(usageJson);
            if (getTodayDate() != usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return false;
            }
            if (activityType == 1) {
                return usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) >= dayLimit;
            }
            if (activityType == 2) {
                return usageObj.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) >= dayLimit;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getRemainingDays() {
        int i;
        try {
            if (isVipActive()) {
                long vipEndTime = getVipEndTime();
                if (vipEndTime > System.currentTimeMillis()) {
                    // Partial days round up: 1.5 days left gives 1 + 1 = 2, and even one
                    // millisecond left gives 1. No VIP, no end time after now, or an error gives
                    // 0.
                    i = (int) (((vipEndTime - System.currentTimeMillis()) / 86400000L) + 1);
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        i = 0;
        return i;
    }

    public long getVipEndTime() {
        // Returns 0 when TokenCache is off, which makes the day checks below fail.
        if (new TokenCache().isEnabled()) {
            return new TokenCache().getExpireTime();
        }
        return 0;
    }

    public final int getTodayDate() {
        try {
            long now = System.currentTimeMillis();
            // Formats the current time with a pattern from StringDecoder and parses the result as
            // an int. The usage file stores this value and compares it for equality. A parse
            // failure yields 0.
            SimpleDateFormat f = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
            return Integer.valueOf(f.format(new Date(now))).intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getVipStartTime() {
        // Falls back to now when TokenCache is off. The end time is then 0, so end minus start is
        // negative and the span checks fail.
        if (new TokenCache().isEnabled()) {
            return new TokenCache().getDefaultExpireTime();
        }
        return System.currentTimeMillis();
    }

    public boolean isLongVip() {
        // Huawei builds with the SettingsStore flag unset count as long VIP outright.
        if (APP.isHuawei && !SettingsStore.isFlagSet()) {
            return true;
        }
        if (isVipActive()) {
            long end = getVipEndTime();
            // Long means more than 94 days, counted as whole days plus one, either left from now
            // or across start to end. A 94-day span gives 95 and qualifies, while 93 days gives 94
            // and does not.
            if (end > System.currentTimeMillis() && (((end - System.currentTimeMillis()) / 86400000) + 1) > 94) {
                return true;
            }
            long start = getVipStartTime();
            if ((((end - start) / 86400000) + 1) > 94) {
                return true;
            }
        }
        return false;
    }

    public boolean isLifetimeVip() {
        // Uses the same two day counts as isLongVip with a threshold of 1000, but without the
        // Huawei shortcut. In that case TokenCache is off, the end time is 0 and both checks fail.
        if (isVipActive()) {
            long end = getVipEndTime();
            if (end > System.currentTimeMillis() && (((end - System.currentTimeMillis()) / 86400000) + 1) > 1000) {
                return true;
            }
            long start = getVipStartTime();
            if ((((end - start) / 86400000) + 1) > 1000) {
                return true;
            }
        }
        return false;
    }

    public boolean isVipActive() {
        return (APP.isHuawei && !SettingsStore.isFlagSet()) || new TokenCache().isEnabled();
    }

    // 保存VIP码
    public void saveVipCode(boolean isVip, String days) {
        // A true flag stores the given days string and false stores an empty string, each through
        // SPUtil under a key from StringDecoder.
        if (isVip) {
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), days);
        } else {
            SPUtil.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
        }
    }

    public void showBuyVipDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringDecoder.decode(new byte[]{}, new byte[]{}));
        // The message embeds the current dayLimit. The negative button has no listener, so it only
        // closes the dialog.
        builder.setMessage(StringDecoder.decode(new byte[]{}, new byte[]{}) + dayLimit + StringDecoder.decode(new byte[]{}, new byte[]{}))
                .setPositiveButton(StringDecoder.decode(new byte[]{}, new byte[]{}), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, BuyVipActivity.class));
                    }
                })
                .setNegativeButton(StringDecoder.decode(new byte[]{}, new byte[]{}), null);
        builder.show();
    }

    public String getVipLabel() {
        // Returns a fixed label whatever the VIP state.
        return "\uff08\u7ec8\u8eab\u4f1a\u5458\uff09";
    }
}
