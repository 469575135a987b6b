package app.util;

import app.core.StringDecoder;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.pellarex.baselib.app.BaseApplication;

import e.a0;
import e.q;
import e.s;
import e.v;
import e.x;
import e.z;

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
		if (cachePriority) {
			String data = cache.getAsString(urlStr);
			if (!TextUtils.isEmpty(data)) {
				return data;
			}
		}

		x client = ApiClient.getInstance().getClient();
		z request = new z.a_2()
	            .l(urlStr)
				.f(StringDecoder.decode(new byte[]{}, new byte[]{}),urlStr)
	            .d()
	            .b();

		 try {
			byte[] data = client.a(request).execute().c().d();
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

	public static String fetchWithBody(String urlStr,boolean cachePriority,s config){
		return fetchFull(urlStr, cachePriority, config, false);
	}

	public static String fetchFull(String urlStr,boolean cachePriority,s config,boolean multiRedirect){

		DiskCache cache = DiskCache.
				getInstance(BaseApplication.mContext);
		if (cachePriority) {
			String data = cache.getAsString(urlStr);
			if (!TextUtils.isEmpty(data)) {
				return data;
			}
		}

		x client = ApiClient.getInstance().getClient();
		if(multiRedirect)
		   client = new x();

		z request = new z.a_2()
				.l(urlStr)
				.g(config)
				.d()
				.b();

		try {
			byte[] data = client.a(request).execute().c().d();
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

		return urlStr;
	}

	public static String postJson(String urlStr,JsonObject json,s config){

		x client = new x();
	    a0 requestBody = a0.c(
				v.c(StringDecoder.decode(new byte[]{}, new byte[]{})), json.toString());
		z request = new z.a_2()
				.l(urlStr).g(config).i(requestBody)
				.b();
		try {
			byte[] data = client.a(request).execute().c().d();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postForm(String urlStr,Map<String,String> formParams){
		x client = ApiClient.getInstance().getClient();
		q.a_2 b = new q.a_2();
		if(formParams!=null){
			Set<String> keys = formParams.keySet();
			for(String k:keys){
				b.a(k,formParams.get(k));
			}
		}
		q formBody = b.c();
		z request = new z.a_2()
				.l(urlStr)
				.i(formBody)
				.b();
		try {
			byte[] data = client.a(request).execute().c().d();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String postFormBody(String urlStr,Map<String,String> formParams,s config){
		x client = new x();
		q.a_2 b = new q.a_2();
		if(formParams!=null){
			Set<String> keys = formParams.keySet();
			for(String k:keys){
				b.a(k,formParams.get(k));
			}
		}
		q formBody = b.c();
		z request = new z.a_2()
				.l(urlStr)
				.g(config)
				.i(formBody)
				.b();
		try {
			byte[] data = client.a(request).execute().c().d();
			String result = new String(data, StringDecoder.decode(new byte[]{}, new byte[]{}));

			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
