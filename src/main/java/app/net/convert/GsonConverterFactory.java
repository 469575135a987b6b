package app.net.convert;

import app.core.StringDecoder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pellarex.baselib.net.BaseHttpResult;
import com.pellarex.baselib.net.converter.GsonResponseDeserializer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 *
 * json转化的工厂类
 */
public class GsonConverterFactory extends Converter.Factory
{
    public static GsonConverterFactory createDefault()
    {
        return createWithBuilder(new GsonBuilder().registerTypeAdapter(BaseHttpResult.class, new GsonResponseDeserializer()));
    }

    public static GsonConverterFactory createWithBuilder(GsonBuilder builder){ return new GsonConverterFactory(builder.create()); }

    public final Gson gson;

    public GsonConverterFactory(Gson gson)
    { if (gson == null) { throw new NullPointerException(StringDecoder.decode(new byte[]{}, new byte[]{})); } else { this.gson = gson; } }


    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) { return new GsonRequestBodyConverter(this.gson, this.gson.getAdapter(TypeToken.get(type))); }


    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) { return new GsonResponseBodyConverter(this.gson, this.gson.getAdapter(TypeToken.get(type))); }
}
