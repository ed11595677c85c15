package app.http;

import com.lanraria.fenbevio.net.HttpClientHelper;

import okhttp3.OkHttpClient;

/**
 * OkHttp clients for the updater; secure means the server certificate is validated.
 */
public final class HttpClientFactory {
  public static OkHttpClient create(boolean secure) {
    return HttpClientHelper.Create(secure, null);
  }

  /**
   * Every request carries the given Authorization header value.
   */
  public static OkHttpClient create(boolean secure, String authorization) {
    return create(secure).newBuilder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("Authorization", authorization).build()))
        .build();
  }
}
