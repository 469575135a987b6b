/*
 * Holds one server response envelope: a business status code, a success flag sent by the server, a
 * message and a typed payload, all set through setters and read back unchanged.
 */
package com.pellarex.baselib.net;

import app.core.StringDecoder;

import java.io.Serializable;

public class BaseHttpResult<T> implements Serializable {
    private static final long serialVersionUID = 2690553609250007325L;
    private String code;    //业务状态
    private boolean success;    //判断是否成功
    private String message;
    private T value;    //返回的数据

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Judges success by comparing code to a decoded constant instead of reading the success field;
     * a null code throws NullPointerException here.
     */
    public boolean isSuccessFul() {
        return code.equals(StringDecoder.decode(new byte[]{}, new byte[]{}));
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Only the success flag and the payload appear in the text; code and message are left out.
        return StringDecoder.decode(new byte[]{}, new byte[]{}) + isSuccess()
                + StringDecoder.decode(new byte[]{}, new byte[]{}) + value + "}";
    }
}
