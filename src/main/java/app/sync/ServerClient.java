/*
 * Talks to the update server over HTTP with OkHttp and decodes JSON replies with
 * kotlinx.serialization. A shared client with basic credentials serves the fixed server endpoints,
 * which fetch machine tasks and post status updates. URLs supplied in install or download info
 * instead get a fresh client, whose authentication and certificate checking come from that info.
 * resolveUrl turns paths that start with a slash into https URLs on the configured host and port.
 * Every call treats status 300 or higher as an IOException and closes the response on both success
 * and failure.
 */
package app.sync;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.util.Base64;

import app.http.HttpClientFactory;

import updater.data.CanInstallResponse;
import updater.data.DownloadInfo;
import updater.data.InstallPreconditionInfo;
import updater.data.MachineTasksResponse;
import updater.data.StatusUpdateInfo;
import updater.data.StatusUpdateSetInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ServerClient {
  /**
   * Default security flag for HttpClientFactory; an explicit ignoreCertificateErrors value in
   * install or download info overrides it.
   */
  private final boolean secureByDefault;
  private final String hostname;
  private final int port;
  private final String machineGuid;
  /**
   * Sent Base64-encoded as the password of the basic credentials, with machineGuid as the user
   * name.
   */
  private final byte[] registrationToken;
  private final MediaType jsonMediaType;
  private final OkHttpClient httpClient;
  private final Json json;

  public ServerClient(
      boolean secureByDefault,
      String hostname,
      int port,
      String machineGuid,
      byte[] registrationToken
  ) {
    Intrinsics.checkNotNullParameter(hostname, "hostname");
    Intrinsics.checkNotNullParameter(machineGuid, "machineGuid");
    Intrinsics.checkNotNullParameter(registrationToken, "registrationToken");
    this.secureByDefault = secureByDefault;
    this.hostname = hostname;
    this.port = port;
    this.machineGuid = machineGuid;
    this.registrationToken = registrationToken;
    this.jsonMediaType = MediaType.get("application/json; charset=utf-8");
    // Shared client for the fixed server endpoints; it always carries credentials and uses the
    // default security flag.
    this.httpClient = HttpClientFactory.create(
        secureByDefault,
        Credentials.basic(machineGuid, Base64.encodeToString(this.registrationToken, Base64.DEFAULT))
    );
    // Built once and reused for every decode and encode in this class.
    this.json = JsonKt.Json(Json.Default, (Function1<JsonBuilder, Unit>) ServerClient::configureJson);
  }

  private final OkHttpClient createHttpClient(boolean authRequired, Boolean ignoreCertErrors) {
    // For example, ignoreCertErrors true gives secure false, false gives true, and null falls back
    // to secureByDefault.
    boolean secure = ignoreCertErrors != null ? !ignoreCertErrors : secureByDefault;

    OkHttpClient httpClient;
    // Credentials are attached only when required, so hosts other than the server do not receive
    // the machine token by default.
    if (authRequired) {
      httpClient = HttpClientFactory.create(
          secure,
          Credentials.basic(
              machineGuid,
              Base64.encodeToString(registrationToken, Base64.DEFAULT)
          )
      );
      Intrinsics.checkNotNullExpressionValue(httpClient, "create(...)");
    } else {
      httpClient = HttpClientFactory.create(secure);
      Intrinsics.checkNotNullExpressionValue(httpClient, "create(...)");
    }

    return httpClient;
  }

  private static final Unit configureJson(JsonBuilder builder) {
    Intrinsics.checkNotNullParameter(builder, "$this$Json");
    // Unknown keys in replies are ignored, so extra server fields do not break decoding; with
    // explicitNulls off, null properties are left out when encoding and missing nullable ones
    // decode as null.
    builder.setIgnoreUnknownKeys(true);
    builder.setExplicitNulls(false);

    return Unit.INSTANCE;
  }

  public final CanInstallResponse sendInstallInfo(InstallPreconditionInfo installInfo) throws IOException {
    Intrinsics.checkNotNullParameter(installInfo, "installInfo");

    Request r = (new Request.Builder())
        .url(this.resolveUrl(installInfo.getUrl()))
        .build();

    Boolean authenticationRequired = installInfo.getAuthenticationRequired();
    boolean authRequired = authenticationRequired != null
        ? authenticationRequired
        : Intrinsics.areEqual(r.url().host(), this.hostname);

    OkHttpClient client = this.createHttpClient(authRequired, installInfo.getIgnoreCertificateErrors());

    Response response = client.newCall(r).execute();

    CanInstallResponse unmarshalledResponse;
    try {
      // Codes of 300 and above, redirect codes included, are treated as failures.
      if (response.code() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      Json json = this.json;
      ResponseBody responseBody = response.body();
      Intrinsics.checkNotNull(responseBody);
      String bodyString = responseBody.string();

      unmarshalledResponse = json.decodeFromString(CanInstallResponse.Companion.serializer(), bodyString);
    } catch (Throwable e) {
      try {
        // Rethrows inside try/finally so that closeFinally closes the response and attaches any
        // close error as suppressed to e.
        throw e;
      } finally {
        CloseableKt.closeFinally(response, e);
      }
    }
    // On success the response is closed with no pending error.
    CloseableKt.closeFinally(response, null);

    return unmarshalledResponse;
  }

  public final void downloadFile(DownloadInfo download, File file) throws IOException {
    Intrinsics.checkNotNullParameter(download, "download");
    Intrinsics.checkNotNullParameter(file, "file");

    Request r = (new Request.Builder())
        .url(this.resolveUrl(download.getDownloadUrl()))
        .build();

    Boolean authenticationRequired = download.getAuthenticationRequired();
    boolean authRequired = authenticationRequired != null
        ? authenticationRequired
        : Intrinsics.areEqual(r.url().host(), this.hostname);

    OkHttpClient client = this.createHttpClient(authRequired, download.getIgnoreCertificateErrors());

    Response response = client.newCall(r).execute();

    try {
      if (response.code() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      ResponseBody body = response.body();
      Intrinsics.checkNotNull(body);
      InputStream bodyStream = body.byteStream();

      File parentFile = file.getParentFile();
      // A bare file name has no parent, so directories are created only when the path has one.
      if (parentFile != null) {
        parentFile.mkdirs();
      }

      // Overwrites any existing file at this path.
      OutputStream outputStream = new FileOutputStream(file);

      try {
        // Streams the body in 8192-byte chunks, so large downloads are never held whole in memory.
        ByteStreamsKt.copyTo(bodyStream, outputStream, 8192);
      } catch (Throwable e) {
        try {
          throw e;
        } finally {
          // The output file is closed before the outer handler closes the response.
          CloseableKt.closeFinally(outputStream, e);
        }
      }
      CloseableKt.closeFinally(outputStream, null);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        CloseableKt.closeFinally(response, e);
      }
    }
    CloseableKt.closeFinally(response, null);
  }

  public final MachineTasksResponse fetchMachineTasks() throws IOException {
    Request r = (new Request.Builder())
        .url(this.resolveUrl("/ClientUpdater/MachineTasks/Android"))
        .build();

    // Server endpoints always use the shared authenticated client rather than per-request
    // settings.
    OkHttpClient client = this.httpClient;

    Response response = client.newCall(r).execute();

    MachineTasksResponse unmarshalledResponse;
    try {
      if (response.code() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      Json json = this.json;
      ResponseBody responseBody = response.body();
      Intrinsics.checkNotNull(responseBody);
      String bodyString = responseBody.string();

      unmarshalledResponse = json.decodeFromString(MachineTasksResponse.Companion.serializer(), bodyString);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        CloseableKt.closeFinally(response, e);
      }
    }
    CloseableKt.closeFinally(response, null);

    return unmarshalledResponse;
  }

  public final String resolveUrl(String url) {
    Intrinsics.checkNotNullParameter(url, "url");
    // Relative paths are resolved against the configured server.
    if (StringsKt.startsWith(url, "/", false)) {
      url = String.format("https://%s:%s%s", this.hostname, this.port, url);
      Intrinsics.checkNotNullExpressionValue(url, "format(...)");
    }

    // Any URL not starting with "/" is returned unchanged.
    return url;
  }

  public final void sendStatusUpdates(List<StatusUpdateInfo> statusUpdates) throws IOException {
    Intrinsics.checkNotNullParameter(statusUpdates, "statusUpdates");

    Request.Builder builder = (new Request.Builder())
        .url(this.resolveUrl("/ClientUpdater/MachineStates/Products"));

        Json json = this.json;
    // The list is wrapped in one set object and posted as a single JSON body.
    StatusUpdateSetInfo statusUpdateSet = new StatusUpdateSetInfo(statusUpdates);
    String body = json.encodeToString(StatusUpdateSetInfo.Companion.serializer(), statusUpdateSet);
    Request r = builder
        .post(RequestBody.create(this.jsonMediaType, body))
        .build();

    OkHttpClient client = this.httpClient;

    Response response = client.newCall(r).execute();

    try {
      // Only the status code is checked; the response body is never read.
      if (response.code() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        CloseableKt.closeFinally(response, e);
      }
    }
    CloseableKt.closeFinally(response, null);
  }
}
