package com.pellarex.baselib.net.converter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.pellarex.baselib.net.BaseHttpResult;
import com.pellarex.baselib.net.ServerException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 解析服务器返回的外层结构 {code, success, message, value}，失败时抛出 ServerException
 */
public class GsonResponseDeserializer implements JsonDeserializer<BaseHttpResult> {

    @Override
    public BaseHttpResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        BaseHttpResult<Object> result = new BaseHttpResult<>();
        result.setCode(object.has("code") && !object.get("code").isJsonNull() ? object.get("code").getAsString() : null);
        result.setSuccess(object.has("success") && object.get("success").getAsBoolean());
        result.setMessage(object.has("message") && !object.get("message").isJsonNull() ? object.get("message").getAsString() : null);
        if (!result.isSuccess()) {
            throw new JsonParseException(new ServerException(new IllegalStateException(result.getMessage()), 1006));
        }
        JsonElement value = object.get("value");
        if (value != null && !value.isJsonNull()) {
            Type valueType = typeOfT instanceof ParameterizedType
                    ? ((ParameterizedType) typeOfT).getActualTypeArguments()[0] : Object.class;
            result.setValue(context.deserialize(value, valueType));
        }
        return result;
    }
}
