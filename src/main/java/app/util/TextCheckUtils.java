/*
 * String helpers: a relative-time label for a timestamp, and checks for phone numbers and links
 * built from decoded prefixes, regexes and substrings. isValidHost first rejects two substrings,
 * then accepts whatever isLinkLike accepts. Otherwise it requires a decoded prefix plus one of
 * many markers, some tested through endsWithOrContains.
 */
package app.util;

import app.core.StringDecoder;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TextCheckUtils {

    /**
     * 发布的时间转换
     * */
    public static String formatRelativeTime(long publishTime){
        // Formats now and the publish time with one decoded pattern, then parses them back, so the
        // difference is at the pattern's precision. The first 10 characters of each string are
        // compared against yesterday and the day before to pick those labels first. The pattern
        // must produce at least 10 characters for substring to work.
        SimpleDateFormat format = new SimpleDateFormat(StringDecoder.decode(new byte[]{}, new byte[]{}));
        String time1 = format.format(new Date()).toString();
        String time2 = format.format(publishTime);

        //  昨天时间
        Calendar calendar = Calendar.getInstance();
        // The calendar is moved back one day here and one more below.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String date1 = format.format(calendar.getTime()).toString();
        //  前天时间
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String date2 = format.format(calendar.getTime()).toString();
        String result;
        try{
            Date d1 = format.parse(time2);
            Date d2 = format.parse(time1);
            // Whole minutes. Example: 90 minutes fails the under-60 branch and passes the 60 to
            // 1440 branch, giving 90/60 = 1 plus a decoded suffix. Integer division already
            // truncates, so Math.round changes nothing.
            long diff = (d2.getTime() - d1.getTime()) / (1000 * 60);//这样得到的差值是分钟级别
            if (time2.substring(0,10).equals(date1.substring(0,10))) {
                result = StringDecoder.decode(new byte[]{}, new byte[]{});
            } else {
                if (time2.substring(0,10).equals(date2.substring(0,10)))
                    result = StringDecoder.decode(new byte[]{}, new byte[]{});
                else if (diff <= 0) {
                    // Zero or negative minutes, meaning the same instant or a future time, gets a
                    // fixed label.
                    result = StringDecoder.decode(new byte[]{}, new byte[]{});
                } else if (diff < 60 && diff > 0) {
                    // Example: 45 minutes gives "45" followed by a decoded suffix.
                    result = Math.round(diff) + StringDecoder.decode(new byte[]{}, new byte[]{});
                } else if (diff >= 60 && diff < 1440) {
                    result = Math.round(diff / 60) + StringDecoder.decode(new byte[]{}, new byte[]{});
                } else {
                    // 1440 minutes or more falls back to the first 10 characters of the formatted
                    // publish time.
                    result = time2.substring(0,10);
                }
            }
        }catch (ParseException e) {
            // A parse failure yields an empty string rather than null.
            result="";
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * Null or empty input gives false. The input must start with a decoded prefix and then match
     * either of two regexes over the whole string.
     */
    public static boolean isMobileNumber(String str){
        if(TextUtils.isEmpty(str)){
            return false;
        }
        if(!str.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))){
            return false;
        }
        return str.matches(StringDecoder.decode(new byte[]{}, new byte[]{})) || str.matches(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public static boolean isLinkLike(String link) {
        // Requires non-empty input with a decoded prefix. It is then tested against two
        // whole-string regexes and three substrings in order, and the first hit returns true.
        if (!TextUtils.isEmpty(link) && link.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            if (link.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            if (link.matches(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return true;
            }
            return link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
        }
        return false;
    }

    public static boolean isValidHost(String link) {
        // Called directly on link, so link must be non-null.
        if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return false;
        }
        if (link.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            return false;
        }
        if (isLinkLike(link)) {
            return true;
        }
        if (link.startsWith(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            // Some markers count only after position 0 (index > 0), others anywhere (index >= 0).
            if (link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    endsWithOrContains(link, StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    endsWithOrContains(link, StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    endsWithOrContains(link, StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    endsWithOrContains(link, StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    endsWithOrContains(link, StringDecoder.decode(new byte[]{}, new byte[]{})) ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) >= 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) >= 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) >= 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0 ||
                    link.indexOf(StringDecoder.decode(new byte[]{}, new byte[]{})) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean endsWithOrContains(String str, String text) {
        // True when the first occurrence of text ends exactly at the end of str, or when text
        // followed by a decoded suffix appears after position 0. Example: str "abcx" and text "x"
        // gives indexOf 3 == 4 - 1, so true.
        if (str.indexOf(text) == str.length() - text.length() || str.indexOf(text + StringDecoder.decode(new byte[]{}, new byte[]{})) > 0) {
            return true;
        }
        return false;
    }
}
