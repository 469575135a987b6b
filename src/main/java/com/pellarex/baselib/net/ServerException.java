/*
 * Turns any failure from a network call into one exception type carrying a numeric code and a
 * display message. handleException tests the throwable against a chain of types, and the first
 * match wins: HTTP errors keep their status code and take the response error body as the message,
 * while transport, null, TLS, cast, parsing and illegal-state failures map to fixed codes 1001 to
 * 1006, and anything else maps to 1000. The original throwable is kept as the cause.
 */
package com.pellarex.baselib.net;

import app.core.StringDecoder;

import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.NotSerializableException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import retrofit2.HttpException;

public class ServerException extends Exception {
    private final int code;
    /**
     * Not final because handleException replaces the value that the constructor copies from the
     * cause.
     */
    private String message;

    public ServerException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
        // Copied from the cause as a default; this may be null when the cause has no message.
        this.message = throwable.getMessage();
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * 转换错误
     */
    public static ServerException handleException(Throwable e) {
        ServerException ex;
        if (e instanceof HttpException) {             //HTTP错误
            HttpException httpException = (HttpException) e;
            switch (httpException.code()) {
                default:
                    // The HTTP status becomes the code; for example, a 404 response yields code
                    // 404, with the error body text as the message.
                    ex = new ServerException(httpException, httpException.code());
                    try {
                        ex.message = httpException.response().errorBody().string();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        ex.message = e1.getMessage();
                    }
                    break;
            }
            return ex;

        } else if (e instanceof SocketTimeoutException) {     //均视为网络错误
            // Socket timeout, refused connection, connect timeout and unknown host all share code
            // 1001, so callers cannot tell them apart by code alone.
            ex = new ServerException(e, 1001);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof ConnectException) {    //系统连接异常
            ex = new ServerException(e, 1001);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof ConnectTimeoutException) {  //连接超时
            ex = new ServerException(e, 1001);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof UnknownHostException) {  //找不到服务器
            ex = new ServerException(e, 1001);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof NullPointerException) {
            ex = new ServerException(e, 1002);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof SSLHandshakeException) {  //https 证书错误
            ex = new ServerException(e, 1003);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof ClassCastException) {
            ex = new ServerException(e, 1004);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof JsonSerializer
                || e instanceof NotSerializableException
                || e instanceof ParseException) {
            ex = new ServerException(e, 1005);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        } else if (e instanceof IllegalStateException) {
            ex = new ServerException(e, 1006);
            // Unlike the other fixed-code branches, this one keeps the cause's own message.
            ex.message = e.getMessage();
            return ex;
        } else {
            // Any throwable not matched above, such as a plain RuntimeException, falls through to
            // code 1000.
            ex = new ServerException(e, 1000);
            ex.message = StringDecoder.decode(new byte[]{}, new byte[]{});
            return ex;
        }
    }
}
