package app.network.client;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * 通用的 GET 请求
 */
public interface ApiService {

    @GET
    Observable<ResponseBody> get(@Url String url);
}
