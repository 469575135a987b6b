/*
 * Wraps OkHttp GET and POST calls, returning the response body as a string, or "" when the call
 * throws. fetch and fetchFull read through the shared DiskCache: with cachePriority set, a
 * non-empty cached value for the URL is returned without a request, and each non-empty GET
 * response is stored for one hour under its URL. The POST helpers never touch the cache.
 * redirectLocation uses HttpURLConnection with redirects turned off to read a decoded header field
 * from a 301, 302 or 303 response.
 */
package app.util;

import app.core.StringDecoder;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.pellarex.baselib.app.BaseApplication;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class HttpUtil
{
	public  static String fetch(String urlStr,boolean cachePriority)

	{
		DiskCache cache = DiskCache.
				getInstance(BaseApplication.mContext);
		// An expired entry comes back as null, because getAsString deletes it, and an empty value
		// also falls through to the network.
		if (cachePriority) {
			String data = cache.getAsString(urlStr);
			if (!TextUtils.isEmpty(data)) {
				return data;
			}
		}

		// Uses the shared ApiClient client; the request carries a decoded header whose value is
		// the request URL itself.
		OkHttpClient client = ApiClient.getInstance().getClient();
		Request request = new Request.Builder()
	            .url(urlStr)
				.header(StringDecoder.decode(new byte[]{}, new byte[]{}),urlStr)
	            .get()
	            .build();

		 try {
			// Body bytes are decoded with a charset named by a decoded string, and the status code
			// is not checked.
			byte[] data = client.newCall(request).execute().body().bytes();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));
			if (!TextUtils.isEmpty(result)) {
				// 1*60*60 is 3600 seconds, so the entry expires one hour after writing; it is
				// stored even when cachePriority is false, so later cache-first calls can use it.
				cache.putWithExpiry(urlStr, result, 1*60*60);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return "";
	}

	public static String fetchWithBody(String urlStr,boolean cachePriority,Headers config){
		// Passes multiRedirect as false, so the shared ApiClient client is used.
		return fetchFull(urlStr, cachePriority, config, false);
	}

	public static String fetchFull(String urlStr,boolean cachePriority,Headers config,boolean multiRedirect){

		DiskCache cache = DiskCache.
				getInstance(BaseApplication.mContext);
		if (cachePriority) {
			String data = cache.getAsString(urlStr);
			if (!TextUtils.isEmpty(data)) {
				return data;
			}
		}

		OkHttpClient client = ApiClient.getInstance().getClient();
		// When multiRedirect is true, a fresh default OkHttpClient replaces the shared one, so
		// settings on the shared client do not apply to this call.
		if(multiRedirect)
		   client = new OkHttpClient();

		Request request = new Request.Builder()
				.url(urlStr)
				.headers(config)
				.get()
				.build();

		try {
			byte[] data = client.newCall(request).execute().body().bytes();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));
			if (!TextUtils.isEmpty(result)) {
				cache.putWithExpiry(urlStr, result, 1*60*60);
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}


		return "";
	}

	public static String redirectLocation(String urlStr,String cookie){
		try {
			URL url  = new URL(urlStr);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty(StringDecoder.decode(new byte[]{}, new byte[]{}),
					StringDecoder.decode(new byte[]{}, new byte[]{}));
			// Redirects are not followed, so the 3xx response itself, with its header, can be
			// read.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestProperty( StringDecoder.decode(new byte[]{}, new byte[]{}),cookie);
			int responseCode = conn.getResponseCode();
			if(responseCode==302||responseCode==301||responseCode==303){
				String location =  conn.getHeaderField(StringDecoder.decode(new byte[]{}, new byte[]{}));
				return location;
			}
		}catch(Exception e){
			e.printStackTrace();;
		}

		// Any other status, or an exception, returns the input URL unchanged, so the caller always
		// receives a URL string.
		return urlStr;
	}

	public static String postJson(String urlStr,JsonObject json,Headers config){

		// Builds a new default client on each call; the JSON text is sent with a media type parsed
		// from a decoded string.
		OkHttpClient client = new OkHttpClient();
	    RequestBody requestBody = RequestBody.create(
				MediaType.parse(StringDecoder.decode(new byte[]{}, new byte[]{})), json.toString());
		Request request = new Request.Builder()
				.url(urlStr).headers(config).post(requestBody)
				.build();
		try {
			byte[] data = client.newCall(request).execute().body().bytes();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postForm(String urlStr,Map<String,String> formParams){
		OkHttpClient client = ApiClient.getInstance().getClient();
		FormBody.Builder b = new FormBody.Builder();
		// A null map yields an empty form body; otherwise each entry becomes one form field, in
		// the map's iteration order.
		if(formParams!=null){
			Set<String> keys = formParams.keySet();
			for(String k:keys){
				b.add(k,formParams.get(k));
			}
		}
		FormBody formBody = b.build();
		Request request = new Request.Builder()
				.url(urlStr)
				.post(formBody)
				.build();
		try {
			byte[] data = client.newCall(request).execute().body().bytes();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postFormBody(String urlStr,Map<String,String> formParams,Headers config){
		// Unlike postForm, this uses a new default client and applies the given headers.
		OkHttpClient client = new OkHttpClient();
		FormBody.Builder b = new FormBody.Builder();
		if(formParams!=null){
			Set<String> keys = formParams.keySet();
			for(String k:keys){
				b.add(k,formParams.get(k));
			}
		}
		FormBody formBody = b.build();
		Request request = new Request.Builder()
				.url(urlStr)
				.headers(config)
				.post(formBody)
				.build();
		try {
			byte[] data = client.newCall(request).execute().body().bytes();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
