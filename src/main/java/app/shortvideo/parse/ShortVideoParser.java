/*
 * Turns a short-video share link into a playable video URL or a list of picture URLs by calling
 * remote parsing services and reading their JSON replies into an SvInfo, whose statusCode is set
 * to 0 only after a recognised success. parseToUrl is the main entry: it runs parseAuto, which
 * picks parseViaApiV2 and then parseViaFallback by bits of a numeric config value, and if that
 * gives no success it falls back to observeParse, whose emitter calls subscribeParse to choose the
 * signed or form-based fill method. The other parse methods each call one service and fill an
 * SvInfo in the same way. Requests are signed with an MD5 digest, an HMAC over cached tokens, or
 * AES over a formatted string. shortenUrl updates the shared token field before buildClient reads
 * it into a header, so that order of calls matters.
 */
package app.shortvideo.parse;

import app.util.ApiClient;
import app.util.DeviceUtil;
import app.util.DiskCache;
import app.util.HttpUtil;
import app.core.StringDecoder;
import app.dialog.PlayerLauncher;
import app.calc.JsonRecordStore;
import app.util2.AesEncryptor;
import app.util2.JsonPrefs;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import com.google.gson.JsonObject;
import com.cyrovia.md5.APP;
import com.cyrovia.md5.app.home.ui.notifications.MeFragment;
import com.cyrovia.md5.app.parse.shortvideo.plat.SvInfo;
import com.cyrovia.md5.model.AliNative;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortVideoParser {

    /**
     * Decoded once when the class loads and shared by all instances, like the two static fields
     * below.
     */
    public static String parseBaseUrl = StringDecoder.decode(new byte[]{}, new byte[]{});


    public static String shareBaseUrl = StringDecoder.decode(new byte[]{}, new byte[]{});

    public static String signKey = StringDecoder.decode(new byte[]{}, new byte[]{});

    /**
     * Bit values tested against the numeric config value in isVideoEnabled and isPicEnabled: for a
     * config value of 3 both tests pass, for 2 only the picture test passes.
     */
    public int videoFlag = 1;

    public int picFlag = 2;

    /**
     * Per-instance default token; shortenUrl replaces it with a config value, using the current
     * one as fallback, before buildClient copies it into a header, so the field keeps the last
     * refreshed value across calls.
     */
    public String token = StringDecoder.decode(new byte[]{}, new byte[]{});
    
    /**
     * Runs inside observeParse's emitter and fills one SvInfo with whichever API the config
     * selects. An exception thrown here, for example from the config lookup, leaves before onNext
     * and is handed by RxJava to the subscriber's onError.
     */
    private void subscribeParse(String shareUrl, ObservableEmitter emitter) throws Exception {
        SvInfo svInfo = new SvInfo();
        // Use the sign-based API if configured, otherwise fall back to the form-based API
        String apiVersion = JsonPrefs.getConfigValue(
                StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}));
        // Only an exact match of the config value selects the signed API; every other value goes
        // to the form API.
        if (apiVersion.equals(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
            fillFromSignedApi(shareUrl, svInfo);
        } else {
            fillFromFormApi(shareUrl, svInfo);
        }

        // Emits even when the fill failed, because both fill methods catch their own exceptions;
        // subscribers have to check statusCode or the filled fields.
        emitter.onNext(svInfo);
        emitter.onComplete();
    }

    // ==================== Sign-Based API ====================

    public final void fillFromSignedApi(String orgurl, SvInfo svInfo) {
        // Results are written into the caller's svInfo. Any exception, such as a missing data
        // object, is printed and leaves svInfo filled only as far as it got.
        try {
            String time = "" + System.currentTimeMillis();
            // The signature is the lowercased MD5 of the share URL, the current millisecond time
            // and a decoded key, and it is sent beside that same time; a time of 12345 gives
            // md5(url + "12345" + key).
            String sources = DeviceUtil.md5(orgurl + time + StringDecoder.decode(new byte[]{}, new byte[]{})).toLowerCase();
            Headers config = new Headers.Builder()
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), sources)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), time)
                    .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).build();

            // The share URL is appended to a decoded endpoint as is, without URL encoding.
            String result = HttpUtil.fetchWithBody(StringDecoder.decode(new byte[]{}, new byte[]{}) + orgurl, true, config);
            JSONObject jsonObject = new JSONObject(result);

            // Gives up only when all four checks fail: neither code field holds its success value
            // (0 and 200) and neither message field contains its marker. Any one match lets
            // parsing go on.
            if (jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) != 0
                    && jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{})) != 200
                    && !jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    && !jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                return;
            }

            JSONObject data = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The type falls back to a decoded default when it is missing; a case-insensitive
            // match with the picture marker selects the picture branch.
            String type = data.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            boolean isPic = StringDecoder.decode(new byte[]{}, new byte[]{}).equalsIgnoreCase(type);
            JSONObject parses = data.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String title = parses.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // A title that carries any isErrorResponse marker is treated as a failed reply, and
            // svInfo is left untouched.
            if (isErrorResponse(title)) return;

            svInfo.setTitle("" + title);
            svInfo.setPic(isPic);
            if (isPic) {
                JSONArray jsonArray = parses.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                ArrayList<String> pics = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    pics.add(jsonArray.getString(i));
                }
                svInfo.setPicList(pics);
            } else {
                svInfo.setVideoUrl(parses.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
            // Set last, so a reply rejected above or an exception on the way leaves statusCode
            // unchanged.
            svInfo.setStatusCode(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== Form-Based API ====================

    public final void fillFromFormApi(String orgurl, SvInfo svInfo) {
        // Form-based variant: posts the share URL as a single form field with one fixed header and
        // no signature. A reply counts as a success when the code is 0 or the message contains a
        // decoded marker.
        try {
            Headers config = new Headers.Builder()
                    .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    StringDecoder.decode(new byte[]{}, new byte[]{})).build();
            HashMap<String, String> params = new HashMap<>();
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), orgurl);
            String result = HttpUtil.postFormBody(StringDecoder.decode(new byte[]{}, new byte[]{}), params, config);
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

            if (code != 0 && !jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}))
                    .contains(StringDecoder.decode(new byte[]{}, new byte[]{})))
                return;

            JSONObject result1 = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
            String title = result1.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            if (isErrorResponse(title)) return;

            svInfo.setTitle(title);
            JSONArray manyImg = result1.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
            // A non-empty image array decides the picture case, whatever the video field holds. An
            // array of 3 URLs gives a three-item picture list, while a missing or empty array
            // falls through to the video URL.
            boolean isV = manyImg != null && manyImg.length() > 0;

            if (isV) {
                svInfo.setPic(true);
                ArrayList<String> pics = new ArrayList<>();
                for (int i = 0; i < manyImg.length(); i++) {
                    pics.add(manyImg.getString(i));
                }
                svInfo.setPicList(pics);
            } else {
                svInfo.setVideoUrl(result1.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
            svInfo.setStatusCode(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh header set on each call; set replaces any earlier value for a name, so each
     * name carries one value. The token header reads the instance field at call time, so it
     * reflects the last shortenUrl refresh.
     */
    public final Headers buildClient() {
        return new Headers.Builder()
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}),
                StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), token)
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .build();

    }

    /**
     * Substring test against six decoded markers: returns true if any one appears anywhere in the
     * text. It is applied both to whole reply bodies and to single titles, and a null argument
     * throws NullPointerException.
     */
    public final boolean isErrorResponse(String result) {
        return result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    /**
     * Reads the numeric config value on every call and tests the video bit; Integer.valueOf throws
     * NumberFormatException for a non-numeric value, and nothing here catches it. A value of 1 or
     * 3 returns true, 2 returns false.
     */
    public boolean isVideoEnabled() {
        int opt_value = Integer.valueOf(JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})));
        return (opt_value & videoFlag) == videoFlag;
    }

    /**
     * Same config value, picture bit: 2 or 3 returns true, 1 returns false.
     */
    public boolean isPicEnabled() {
        int opt_value = Integer.valueOf(JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})));
        return (opt_value & picFlag) == picFlag;
    }

    /**
     * Signed GET with the share URL URL-encoded; the signature is md5(url + time + key) exactly as
     * DeviceUtil.md5 returns it, without the lowercasing that fillFromSignedApi applies. Returns a
     * new SvInfo in every case, with statusCode 0 only when the code is 200 or the message
     * contains its marker.
     */
    public SvInfo parseViaApiV2(String orgurl) {
        SvInfo svInfo = new SvInfo();
        try {
            String time = "" + System.currentTimeMillis();
            String sources = DeviceUtil.md5(orgurl + time + StringDecoder.decode(new byte[]{}, new byte[]{}));

            Headers config = new Headers.Builder()
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + sources)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), time)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})).build();
            // URLEncoder.encode with a named charset can throw UnsupportedEncodingException, which
            // the catch turns into an unfilled result.
            String result = HttpUtil.fetchWithBody(StringDecoder.decode(new byte[]{}, new byte[]{}) + URLEncoder.encode(orgurl, StringDecoder.decode(new byte[]{}, new byte[]{})), true, config);

            // The raw body is screened before parsing, so a marker anywhere in the text ends the
            // call with an unfilled result.
            if (isErrorResponse(result)) {
                return svInfo;
            }

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

            if (code == 200 || jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "").contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                svInfo.setStatusCode(0);
                // The media fields sit two objects deep in the reply.
                JSONObject dataObj = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                JSONArray imgs = dataObj.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String video = dataObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // A video string under 10 characters counts as absent. With video "" and 4 images,
                // the result is a four-picture list, while a video of 10 or more characters wins
                // even when images exist.
                if (video != null && video.length() < 10 && imgs != null && imgs.length() > 0) {
                    svInfo.setPic(true);
                    ArrayList<String> pics = new ArrayList<>();
                    for (int i = 0; i < imgs.length(); i++) {
                        pics.add(imgs.optString(i));
                    }
                    svInfo.setPicList(pics);
                } else {
                    svInfo.setVideoUrl(video);
                }
                svInfo.setTitle(dataObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return svInfo;
    }

    /**
     * Fallback signed POST that needs a public and a secret token, read from the app's disk cache
     * or fetched from a token endpoint. The secret keys an HMAC over a decoded prefix plus the
     * current second, and the request carries that timestamp and the public token joined to the
     * signature.
     */
    public SvInfo parseViaFallback(String orgurl) {
        SvInfo svInfo = new SvInfo();
        try {
            DiskCache noticeCache = DiskCache.getInstance(APP.context);
            String token_public = noticeCache.getAsString(StringDecoder.decode(new byte[]{91, 1, 89, 7, 73, 17, 113, 7, 67}, new byte[]{}));
            String token_secret = noticeCache.getAsString(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Headers.Builder client = new Headers.Builder()
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Both tokens are fetched again when either one is missing.
            if (TextUtils.isEmpty(token_public) || TextUtils.isEmpty(token_secret)) {
                HashMap<String, String> params = new HashMap<>();
                params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                String result = HttpUtil.postFormBody(StringDecoder.decode(new byte[]{}, new byte[]{}), params, client.build());
                JSONObject jsonObject = new JSONObject(result);
                JSONObject syncResult = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                // Missing fields fall back to decoded defaults; if the reply has no result object,
                // syncResult is null and the call ends in the catch with an unfilled result.
                token_public = syncResult.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                token_secret = syncResult.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
                // Both tokens get the same expiry of 7200 in putWithExpiry's unit, so they lapse
                // and are fetched together.
                noticeCache.putWithExpiry(StringDecoder.decode(new byte[]{}, new byte[]{}), token_public, 7200);
                noticeCache.putWithExpiry(StringDecoder.decode(new byte[]{}, new byte[]{}), token_secret, 7200);
            }

            // Seconds, not milliseconds: 12,345 ms gives 12. The same value is signed and sent in
            // a header, so both must come from this one variable.
            long timestamp = System.currentTimeMillis() / 1000;
            SecretKeySpec secretKey = new SecretKeySpec(token_secret.getBytes(StringDecoder.decode(new byte[]{}, new byte[]{})), StringDecoder.decode(new byte[]{}, new byte[]{}));
            Mac mac = Mac.getInstance(StringDecoder.decode(new byte[]{}, new byte[]{}));
            mac.init(secretKey);
            // The three flags swap '+' and '/' for '-' and '_', drop trailing '=' padding and keep
            // the value on one line, so it fits in a header.
            String sign = Base64.encodeToString(mac.doFinal((StringDecoder.decode(new byte[]{}, new byte[]{}) + timestamp).getBytes(StringDecoder.decode(new byte[]{}, new byte[]{}))), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            HashMap<String, String> params = new HashMap<>();
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + orgurl);
            params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}));
            // The same builder is reused, so the header added above is sent again
            Headers config = client
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}), "" + timestamp)
                    .add(StringDecoder.decode(new byte[]{}, new byte[]{}),
                            token_public + StringDecoder.decode(new byte[]{}, new byte[]{}) + sign).build();
            String result = HttpUtil.postFormBody(StringDecoder.decode(new byte[]{}, new byte[]{}), params, config);

            if (isErrorResponse(result)) {
                return svInfo;
            }

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

            // Success here is code 0, not 200 as in parseViaApiV2, or a marker in the message.
            // This path always stores an empty title.
            if (code == 0 || jsonObject.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "").contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                svInfo.setStatusCode(0);
                JSONObject dataObj = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                JSONArray imgs = dataObj.optJSONArray(StringDecoder.decode(new byte[]{}, new byte[]{}));

                // Any non-empty image array makes a picture result; otherwise the video field is
                // used.
                if (imgs != null && imgs.length() > 0) {
                    svInfo.setPic(true);
                    ArrayList<String> pics = new ArrayList<>();
                    for (int i = 0; i < imgs.length(); i++) {
                        pics.add(imgs.optString(i));
                    }
                    svInfo.setPicList(pics);
                } else {
                    svInfo.setVideoUrl(dataObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{})));
                }
                svInfo.setTitle("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return svInfo;
    }

    /**
     * Chooses services by bits of the numeric config value. Bit 1 runs parseViaApiV2, and bit 2
     * runs parseViaFallback only while statusCode is not 0. A value of 3 tries V2 and, if that
     * fails, the fallback; a value of 0 returns a fresh, unfilled SvInfo.
     */
    public SvInfo parseAuto(String orgurl) {
        SvInfo svInfo = new SvInfo();
        int opt_value = Integer.valueOf(JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{})));
        if ((opt_value & 1) == 1) {
            svInfo = parseViaApiV2(orgurl);
        }
        if (svInfo == null || svInfo.getStatusCode() != 0) {
            if ((opt_value & 2) == 2) {
                svInfo = parseViaFallback(orgurl);
            }
        }
        return svInfo;
    }

    /**
     * Returns one string: the video URL, or the picture URLs joined by a decoded separator. If
     * parseAuto reports no success it uses observeParse; with no scheduler set, Observable.create
     * runs subscribeParse on this thread during subscribe, so parsed is filled before it is read
     * below. Any exception yields an empty string.
     */
    public String parseToUrl(String orgurl) {
        try {
            SvInfo svInfo = parseAuto(orgurl);
            if (svInfo != null && svInfo.getStatusCode() == 0) {
                String title = svInfo.getTitle();
                if (!svInfo.isPic()) {
                    // URLDecoder turns %-escapes back into characters, for example %2F into '/',
                    // and also turns '+' into a space.
                    return URLDecoder.decode(svInfo.getVideoUrl(), StringDecoder.decode(new byte[]{}, new byte[]{}));
                } else {
                    StringBuilder sb = new StringBuilder();
                    ArrayList<String> list = svInfo.getPicList();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // The separator goes only between items, so URLs a, b, c give a,
                            // separator, b, separator, c with no trailing separator; a null or
                            // empty list returns an empty string.
                            if (sb.length() == 0) {
                                sb.append(list.get(i));
                            } else {
                                sb.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
                                sb.append(list.get(i));
                            }
                        }
                    }
                    return sb.toString();
                }
            }

            Observable<SvInfo> observable = observeParse(orgurl);

            SvInfo parsed = new SvInfo();
            observable.subscribe(info -> {
                // 提取视频地址
                parsed.setVideoUrl(info.getVideoUrl());

                // 处理图片类型
                if (info.isPic()) {
                    parsed.setPic(true);
                    parsed.setPicList(info.getPicList());
                }
            });

            // 获取所有图片URL
            if (parsed.isPic()) {
                ArrayList<String> list = parsed.getPicList();
                // A picture result with a null list falls through to the video URL below.
                if (list != null) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : list) {
                        if (sb.length() == 0) {
                            sb.append(s);
                        } else {
                            sb.append(StringDecoder.decode(new byte[]{}, new byte[]{}));
                            sb.append(s);
                        }
                    }
                    return sb.toString();
                }
            }
            // A video URL from this path is returned as received, without the URL decoding used on
            // the parseAuto path.
            return parsed.getVideoUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts the given URL as a single form field, with a fixed set of headers (two of them
     * explicitly empty), to the endpoint that getPostUrl returns, and returns the reply body from
     * HttpUtil.postFormBody.
     */
    @NonNull
    public String requestPostUrl(String url) {
        HashMap<String, String> params = new HashMap<>();
        params.put(StringDecoder.decode(new byte[]{}, new byte[]{}), url);

        Headers config = new Headers.Builder()
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), "")
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}))
                .build();
        return HttpUtil.postFormBody(new AliNative().getPostUrl(), params, config);
    }

    /**
     * Shortens a URL with a per-URL disk cache; a cached non-empty value is returned without any
     * request. Otherwise it signs the request, posts it as JSON with buildClient headers, maps
     * replies that contain any of three markers to a decoded fallback string, and caches any other
     * reply for 1200 in putWithExpiry's unit.
     */
    public String shortenUrl(String orgurl) {
        DiskCache noticeCache = DiskCache.getNamedInstance(MeFragment.appContext, StringDecoder.decode(new byte[]{}, new byte[]{}));
        String ioCache = noticeCache.getAsString(orgurl);
        if (!TextUtils.isEmpty(ioCache)) {
            return ioCache;
        }
        JsonObject param = new JsonObject();
        try {
            long timestamp = System.currentTimeMillis() / 1000;
            // Refreshes the shared token field from config, keeping the current value as default;
            // this has to run before buildClient below reads the field.
            token = JsonPrefs.getConfigValue(StringDecoder.decode(new byte[]{}, new byte[]{}), token);
            // AES over a formatted string of the URL, timestamp, token and the constant 4203, in
            // format order. The same timestamp and 4203 are also sent as plain fields, so they
            // must stay in step with the signed text.
            String sign = AesEncryptor.encrypt(String.format(StringDecoder.decode(new byte[]{}, new byte[]{}),
                    orgurl, "" + timestamp, token, 4203));

            int type = 1;

            param.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), orgurl);
            param.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), Integer.valueOf(4203));
            param.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), timestamp);
            param.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), type);
            param.addProperty(StringDecoder.decode(new byte[]{}, new byte[]{}), sign);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Headers config = buildClient();
        AliNative aliNative = new AliNative();
        String result = postJson(aliNative.shortUrl("", "") + StringDecoder.decode(new byte[]{}, new byte[]{}), param, config);

        // A null result skips the marker check; postJson itself returns an empty string rather
        // than null when it fails.
        if (result != null && (result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{}))
                || result.contains(StringDecoder.decode(new byte[]{}, new byte[]{})))) {
            return StringDecoder.decode(new byte[]{}, new byte[]{});
        }

        noticeCache.putWithExpiry(orgurl, result, 1200);

        return result;
    }

    /**
     * Fetches the prefixed share URL and, on code 200, reads the video URL and title from the data
     * object. It never sets the picture flag or list.
     */
    public SvInfo parseDirect(String orgurl) {
        SvInfo svInfo = new SvInfo();
        try {
            String result = HttpUtil.fetch(PlayerLauncher.withPrefixOnly(orgurl), true);
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

            if (code == 200) {
                JSONObject dataObj = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String video = dataObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String title = dataObj.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                svInfo.setStatusCode(0);
                svInfo.setTitle(title);
                svInfo.setVideoUrl(video);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return svInfo;
    }

    /**
     * GET to a decoded endpoint with the share URL appended as is, one fixed header, and the extra
     * flags of HttpUtil.fetchFull. Success is code 101 or a message marker, after which the media
     * URL and title are read from a nested object.
     */
    public SvInfo parseLegacy(String orgurl) {
        SvInfo svInfo = new SvInfo();
        try {
            Headers config = new Headers.Builder()
                    .set(StringDecoder.decode(new byte[]{}, new byte[]{}), StringDecoder.decode(new byte[]{}, new byte[]{}
                    )).build();

            String result = HttpUtil.fetchFull(StringDecoder.decode(new byte[]{}, new byte[]{}) + orgurl, false, config, true);
            JSONObject result1 = new JSONObject(result);
            int code = result1.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));

            if (code == 101 || result1.optString(StringDecoder.decode(new byte[]{}, new byte[]{})).contains(StringDecoder.decode(new byte[]{}, new byte[]{}))) {
                String mediaUrl = result1.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                String title = result1.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optString(StringDecoder.decode(new byte[]{}, new byte[]{}));

                svInfo.setStatusCode(0);
                svInfo.setTitle(title);
                svInfo.setVideoUrl(mediaUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return svInfo;
    }

    /**
     * Work is deferred until subscription, and each subscribe runs subscribeParse again, so every
     * subscriber triggers its own network calls.
     */
    public Observable<SvInfo> observeParse(final String share_url) {
        return Observable.create(emitter -> subscribeParse(share_url, emitter));
    }

    /**
     * Resolves the share link's redirect target and pulls an id from it with a decoded pattern
     * (group 1). Only when JsonRecordStore reports the feature enabled does it fetch details for
     * that id. On code 0 it reads a nested info object, takes one query parameter from that
     * object's URL field, prefixes it and follows one more redirect to reach the final video URL.
     */
    public SvInfo parseByRegex(String fullUrl) {
        SvInfo svInfo = new SvInfo();
        try {
            // 获取重定向地址
            String redirectUrl = HttpUtil.redirectLocation(fullUrl, ApiClient.baseUrl);

            Pattern compile = Pattern.compile(StringDecoder.decode(new byte[]{}, new byte[]{}));
            Matcher matcher = compile.matcher(redirectUrl);
            // find() runs before the feature check, so a URL with no match never consults
            // JsonRecordStore and returns an unfilled result.
            if (matcher.find() && JsonRecordStore.isFeatureEnabled()) {
                String oss = matcher.group(1);

                String ret = HttpUtil.fetch(PlayerLauncher.withPrefix(oss), true);

                JSONObject jsonObject = new JSONObject(ret);
                int code = jsonObject.optInt(StringDecoder.decode(new byte[]{}, new byte[]{}));
                if (code == 0) {
                    JSONObject navInfo = jsonObject.optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{})).optJSONObject(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    String mid = navInfo.optString(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // getQueryParameter returns the decoded value of the first parameter with that
                    // name.
                    String realUrl = Uri.parse(mid).getQueryParameter(StringDecoder.decode(new byte[]{}, new byte[]{}));
                    // This second redirect lookup passes null, where the first one passes
                    // ApiClient.baseUrl.
                    realUrl = HttpUtil.redirectLocation(StringDecoder.decode(new byte[]{}, new byte[]{}) + realUrl, null);
                    String title = navInfo.optString(StringDecoder.decode(new byte[]{}, new byte[]{}), "");
                    svInfo.setStatusCode(0);
                    svInfo.setTitle(title);
                    svInfo.setVideoUrl(realUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return svInfo;
    }

    /**
     * Posts a JSON body synchronously on the calling thread, with a new OkHttpClient for each
     * call; a null header set is replaced by an empty one. Any failure, including a network error
     * or a missing body, is printed and yields an empty string, never null.
     */
    public static String postJson(String url, JsonObject param, Headers config) {
        if (config == null) {
            config = new Headers.Builder().build();
        }

        String result = "";
        OkHttpClient instance = new OkHttpClient();

        // The media type comes from a decoded string; param.toString() writes the Gson object out
        // as compact JSON.
        RequestBody requestBody = RequestBody.create(MediaType.parse(StringDecoder.decode(new byte[]{}, new byte[]{})), param.toString());

        Request request = new Request.Builder()
                .headers(config)
                .url(url)
                .post(requestBody).build();
        try {
            // execute blocks until the reply arrives, and the body bytes are decoded with a named
            // charset rather than the charset the reply declares.
            result = new String(instance.newCall(request).execute().body().bytes(), StringDecoder.decode(new byte[]{}, new byte[]{}));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
