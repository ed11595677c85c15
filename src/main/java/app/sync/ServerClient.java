package app.sync;

import H1.l_2;

import I1.q_2;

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
import java.util.Arrays;
import java.util.List;

import o2.b_2;
import o2.e_2;
import o2.v_2;

import t2.A_2;
import t2.B_2;
import t2.C_2;
import t2.o_2;
import t2.w_2;
import t2.x_2;
import t2.z_2;

import v1.E_2;

public final class ServerClient {
  private final boolean secureByDefault;
  private final String hostname;
  private final int port;
  private final String machineGuid;
  private final byte[] registrationToken;
  private final w_2 jsonMediaType;
  private final x_2 httpClient;
  private final b_2 json;

  public ServerClient(
      boolean secureByDefault,
      String hostname,
      int port,
      String machineGuid,
      byte[] registrationToken
  ) {
    q_2.e(hostname, "hostname");
    q_2.e(machineGuid, "machineGuid");
    q_2.e(registrationToken, "registrationToken");
    this.secureByDefault = secureByDefault;
    this.hostname = hostname;
    this.port = port;
    this.machineGuid = machineGuid;
    this.registrationToken = registrationToken;
    this.jsonMediaType = w_2.e.a("application/json; charset=utf-8");
    this.httpClient = HttpClientFactory.create(
        secureByDefault,
        o_2.c(machineGuid, Base64.encodeToString(this.registrationToken, Base64.DEFAULT), null, 4, null)
    );
    this.json = v_2.b(null, (l_2<e_2, E_2>) ServerClient::configureJson, 1, null);
  }

  private final x_2 createHttpClient(boolean authRequired, Boolean ignoreCertErrors) {
    boolean secure = ignoreCertErrors != null ? !ignoreCertErrors : secureByDefault;

    x_2 httpClient;
    if (authRequired) {
      httpClient = HttpClientFactory.create(
          secure,
          o_2.c(
              machineGuid,
              Base64.encodeToString(registrationToken, Base64.DEFAULT),
              null,
              4,
              null
          )
      );
      q_2.d(httpClient, "create(...)");
    } else {
      httpClient = HttpClientFactory.create(secure);
      q_2.d(httpClient, "create(...)");
    }

    return httpClient;
  }

  private static final E_2 configureJson(e_2 builder) {
    q_2.e(builder, "$this$Json");
    builder.d(true);
    builder.c(false);

    return E_2.a;
  }

  public final CanInstallResponse sendInstallInfo(InstallPreconditionInfo installInfo) throws IOException {
    q_2.e(installInfo, "installInfo");

    z_2 r = (new z_2.a_2())
        .l(this.resolveUrl(installInfo.getUrl()))
        .b();

    Boolean authenticationRequired = installInfo.getAuthenticationRequired();
    boolean authRequired = authenticationRequired != null
        ? authenticationRequired
        : q_2.a(r.i().h(), this.hostname);

    x_2 client = this.createHttpClient(authRequired, installInfo.getIgnoreCertificateErrors());

    B_2 response = client.z(r).q();

    CanInstallResponse unmarshalledResponse;
    try {
      if (response.g() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      b_2 json = this.json;
      C_2 responseBody = response.a();
      q_2.b(responseBody);
      String bodyString = responseBody.k();

      json.d();
      unmarshalledResponse = (CanInstallResponse) json.a(CanInstallResponse.Companion.serializer(), bodyString);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        F1.c_2.a(response, e);
      }
    }
    F1.c_2.a(response, null);

    return unmarshalledResponse;
  }

  public final void downloadFile(DownloadInfo url, File file) throws IOException {
    q_2.e(url, "url");
    q_2.e(file, "file");

    z_2 r = (new z_2.a_2())
        .l(this.resolveUrl(url.getDownloadUrl()))
        .b();

    Boolean authenticationRequired = url.getAuthenticationRequired();
    boolean authRequired = authenticationRequired != null
        ? authenticationRequired
        : q_2.a(r.i().h(), this.hostname);

    x_2 client = this.createHttpClient(authRequired, url.getIgnoreCertificateErrors());

    B_2 response = client.z(r).q();

    try {
      if (response.g() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      C_2 body = response.a();
      q_2.b(body);
      InputStream bodyStream = body.a();

      File parentFile = file.getParentFile();
      if (parentFile != null) {
        parentFile.mkdirs();
      }

      OutputStream outputStream = new FileOutputStream(file);

      try {
        F1.b_2.b(bodyStream, outputStream, 0, 2, null);
      } catch (Throwable e) {
        try {
          throw e;
        } finally {
          F1.c_2.a(outputStream, e);
        }
      }
      F1.c_2.a(outputStream, null);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        F1.c_2.a(response, e);
      }
    }
    F1.c_2.a(response, null);
  }

  public final MachineTasksResponse fetchMachineTasks() throws IOException {
    z_2 r = (new z_2.a_2())
        .l(this.resolveUrl("/ClientUpdater/MachineTasks/Android"))
        .b();

    x_2 client = this.httpClient;

    B_2 response = client.z(r).q();

    MachineTasksResponse unmarshalledResponse;
    try {
      if (response.g() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      b_2 json = this.json;
      C_2 responseBody = response.a();
      q_2.b(responseBody);
      String bodyString = responseBody.k();

      json.d();
      unmarshalledResponse = (MachineTasksResponse) json.a(MachineTasksResponse.Companion.serializer(), bodyString);
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        F1.c_2.a(response, e);
      }
    }
    F1.c_2.a(response, null);

    return unmarshalledResponse;
  }

  public final String resolveUrl(String url) {
    q_2.e(url, "url");
    // Relative paths are resolved against the configured server.
    if (Q1.l_2.I(url, "/", false, 2, null)) {
      url = String.format("https://%s:%s%s", Arrays.copyOf(new Object[]{this.hostname, this.port, url}, 3));
      q_2.d(url, "format(...)");
    }

    return url;
  }

  public final void sendStatusUpdates(List<StatusUpdateInfo> statusUpdates) throws IOException {
    q_2.e(statusUpdates, "statusUpdates");

    z_2.a_2 url = (new z_2.a_2())
        .l(this.resolveUrl("/ClientUpdater/MachineStates/Products"));

    A_2.a_2 requestBodyFactory = A_2.a;
    b_2 json = this.json;
    StatusUpdateSetInfo statusUpdateSet = new StatusUpdateSetInfo(statusUpdates);
    json.d();
    String string = json.b(StatusUpdateSetInfo.Companion.serializer(), statusUpdateSet);
    z_2 r = url
        .j(requestBodyFactory.b(string, this.jsonMediaType))
        .b();

    x_2 client = this.httpClient;

    B_2 response = client.z(r).q();

    try {
      if (response.g() >= 300) {
        throw new IOException("Unexpected code " + response);
      }

      E_2 unit = E_2.a;
    } catch (Throwable e) {
      try {
        throw e;
      } finally {
        F1.c_2.a(response, e);
      }
    }
    F1.c_2.a(response, null);
  }
}
