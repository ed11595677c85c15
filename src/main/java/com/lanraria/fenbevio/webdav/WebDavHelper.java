/*
 * Tracks the settings a WebDAV file sync client needs and builds that client from them. The
 * constructor publishes a generated peer id to the blackboard and loads the allowed download
 * window. It then asks the configuration asynchronously for the team root URL and subscribes to
 * blackboard keys for both values, so later changes reach registered listeners through
 * onDownloadTimeChanged and onHttpDownloadRootUrlChanged. DownloadTimeInfo is a snapshot of the
 * window, in seconds of the day; it decides whether a download may start now and when that answer
 * next changes. CreateWebDavClient combines the current root URL with the machine GUID and peer id
 * as credentials, and close unregisters the blackboard handlers.
 */
package com.lanraria.fenbevio.webdav;

import strings.StringUtils;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.lanraria.configuration.Configurations;
import com.lanraria.configuration.data.Settings;
import com.lanraria.fenbevio.SslUtilities;
import com.lanraria.fenbevio.blackboard.BlackboardChangeType;
import com.lanraria.fenbevio.blackboard.BlackboardException;
import com.lanraria.fenbevio.blackboard.BlackboardInterface;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.blackboard.Ref;
import com.lanraria.fenbevio.diagnostic.ILogger;
import com.lanraria.fenbevio.diagnostic.LoggerFactory;
import com.lanraria.fenbevio.net.HttpClientHelper;
import com.lanraria.fenbevio.net.security.NetworkCredential;

import license.DeviceIdentity;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import webdav.WebDavClient;

import webdav.WebDavClientImpl;

import okhttp3.OkHttpClient;

public class WebDavHelper {

    private static final ILogger Log = LoggerFactory.RemoteClient.Create("RemoteClient.WebDavHelper");
    public static final String WEBDAV_USER_AGENT = "file-sync";

    /**
     * Reads the clock once at construction, so repeated calls on one instance agree with each
     * other; create a new instance to re-evaluate against the current time.
     */
    public static class DownloadTimeInfo
    {
        /**
         * Windows or pauses shorter than this are treated as if they were absent.
         */
        private static final int smallInterval = 15*60; //15 minutes
        /**
         * 86400 minus 900 gives 85500 seconds; a window longer than this leaves a pause under 15
         * minutes.
         */
        private static final int largeInterval = (int)Duration.standardHours(24).getStandardSeconds() -smallInterval;
        public DownloadTimeInfo(int downloadFromSec, int downloadToSec) {
            this.downloadFromSec = downloadFromSec;
            this.downloadToSec = downloadToSec;
            now = DateTime.now();
        }

        private final DateTime now;
        private final int downloadFromSec;
        private final int downloadToSec;

        /**
         * Order matters. A window under 15 minutes always blocks, and this is checked before the
         * no-pause and tiny-pause cases, which always allow. Only then is now compared to the
         * window. Example: from 79200 (22:00), to 21600 (06:00), now 82800 (23:00) is a wrapping
         * window, and 79200 <= 82800 gives true.
         */
        public boolean canStartDownload()
        {
            int nowSec = now.getSecondOfDay();
            if (hasSmallDownloadTime())
                return false;
            if (!hasDownloadPause() || hasSmallDownloadPause())
                return true;
            // the download window wraps around midnight
            if(downloadFromSec > downloadToSec)
                return downloadFromSec<=nowSec || nowSec < downloadToSec;

            return downloadToSec >nowSec && nowSec>=downloadFromSec;
        }

        /**
         * Picks the window end if a download is allowed now, otherwise the window start, counted
         * from today's local midnight. It moves that time a day ahead in the two cases where it
         * already lies behind now. The result is never shorter than 5 minutes, which also covers
         * targets that are still past, as when from equals to. Example: from 22:00, to 06:00, now
         * 23:00: downloading is allowed, the target is 06:00 plus one day, so the result is 7
         * hours.
         */
        public Duration getNextModeChangeTimeOffset()
        {
            boolean canStartDownload = canStartDownload();
            DateTime maxTime = now.plusMinutes(5);
            DateTime potentialChangeTime = new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(),0,0).plusSeconds(canStartDownload ? downloadToSec : downloadFromSec);
            if (canStartDownload && (downloadToSec < downloadFromSec && now.getSecondOfDay() >= downloadFromSec) || !canStartDownload && (downloadFromSec < downloadToSec && now.getSecondOfDay() >= downloadToSec))
                potentialChangeTime = potentialChangeTime.plusDays(1);
            return new Duration(now, maxTime.getMillis()<=potentialChangeTime.getMillis() ? potentialChangeTime : maxTime);
        }

        /**
         * Equal bounds, including the 0/0 default, mean there is no pause and downloading is
         * allowed at any time.
         */
        public boolean hasDownloadPause()
        {
            return downloadFromSec != downloadToSec;
        }
        /**
         * && binds tighter than ||. So this is true for a normal window longer than 85500 seconds,
         * or for a wrapping window whose gap between to and from is under 900 seconds. Example:
         * from 3600, to 3000 leaves a 600-second pause.
         */
        public boolean hasSmallDownloadPause()
        {
            return hasDownloadPause() && downloadFromSec< downloadToSec && downloadToSec - downloadFromSec > largeInterval || downloadFromSec> downloadToSec && downloadFromSec-downloadToSec<smallInterval;
        }

        /**
         * True for a normal window under 900 seconds or a wrapping window whose gap is over 85500
         * seconds; either way there are less than 15 minutes of download time.
         */
        public boolean hasSmallDownloadTime()
        {
            return downloadFromSec< downloadToSec && downloadToSec - downloadFromSec < smallInterval || downloadFromSec> downloadToSec && downloadFromSec-downloadToSec>largeInterval;
        }



    }

    private final Configurations configuration;
    private final BlackboardManagerInterface blackboardManager;
    /**
     * Each listener list is guarded by synchronizing on the list itself.
     */
    private final List<HttpTeamRootUrlChangedListener> httpUrlChangedListeners = new ArrayList<>();
    private final List<DownloadTimeChangedListener> downloadTimeChangedListeners = new ArrayList<>();
    private final BlackboardManagerInterface.BlackboardChangeHandler downloadTimeBlackboardChangedHandler;
    private BlackboardManagerInterface.BlackboardChangeHandler httpDownloadRootUrlChangedHandler;
    /**
     * Null until a URL arrives from configuration or the blackboard.
     */
    private String httpTeamRootUrl = null;
    /**
     * Seconds of the day; both bounds are 0 when the blackboard lacks either key.
     */
    private int downloadFromSec = 0;
    private int downloadToSec = 0;
    private final HostnameVerifier hostnameVerifier;
    private final SSLSocketFactory sslSocketFactory;
    private final SecureRandom secureRandom;
    private final boolean validateServerCertificate;
    private final String machineGuid;

    public WebDavHelper(Context context, BlackboardManagerInterface blackboardManager, Configurations configuration, String machineGuid, boolean validateServerCertificate) {
        this.blackboardManager = blackboardManager;
        this.configuration = configuration;
        this.machineGuid = machineGuid;
        // Must run before anything reads the password, because getCredentialPassword returns the
        // peer id stored here.
        reNewCredentials(context);
        readDownloadTimeFromBlackboard();
        hostnameVerifier = SslUtilities.getDefaultHostnameVerifier();
        sslSocketFactory = SslUtilities.createSocketFactory(false);
        secureRandom = new SecureRandom();
        this.validateServerCertificate = validateServerCertificate;
        // The callback may come later; a non-null URL, from settings or from the blackboard
        // fallback, is forwarded.
        configuration.getSettings(new Configurations.ConfigurationListener() {
            @Override
            public void onError(Exception ex) {
                Log.Warn(ex, "Failed to read configuration. Exception: " + ex.getMessage());
            }

            @Override
            public void onLoaded(Settings settings) {
                String url = readHttpTeamRootUrlFromConfigOrBlackboard(settings);
                if (url != null)
                    onHttpDownloadRootUrlChanged(url);
            }
        });

        // The lambdas ignore the change details and re-read the current values instead.
        downloadTimeBlackboardChangedHandler = (sender, operation, name, oldValue, newValue) -> onDownloadTimeChanged();
        httpDownloadRootUrlChangedHandler = (sender, operation, name, oldValue, newValue) -> {
            String url = readHttpTeamRootUrlFromConfigOrBlackboard(null);
            // A null or empty value, such as after the key is removed, keeps the previous URL.
            if (!StringUtils.isNullOrEmpty(url))
                onHttpDownloadRootUrlChanged(url);
        };
        blackboardManager.AddChangeHandler("StC.ContentManagement.FileSyncDownloadFromSec", EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), downloadTimeBlackboardChangedHandler);
        blackboardManager.AddChangeHandler("StC.ContentManagement.FileSyncDownloadToSec", EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), downloadTimeBlackboardChangedHandler);
        blackboardManager.AddChangeHandler("Local.TeamAppRoot", EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), httpDownloadRootUrlChangedHandler);

    }

    /**
     * Holds the listener lock while re-reading, so the old/new comparison and the notification do
     * not interleave with another change. Listeners hear only when either bound actually differs.
     */
    private void onDownloadTimeChanged()
    {
        synchronized (downloadTimeChangedListeners) {
            int oldDownloadFromSec = downloadFromSec;
            int oldDownloadToSec = downloadToSec;
            readDownloadTimeFromBlackboard();
            if (oldDownloadFromSec != downloadFromSec || oldDownloadToSec != downloadToSec) {
                for (int i = 0; i < downloadTimeChangedListeners.size(); i++) {
                    downloadTimeChangedListeners.get(i).downloadTimeChanged();
                }
            }
        }
    }

    private void onHttpDownloadRootUrlChanged(String httpTeamRootUrl)
    {


        // Skips notification when the new URL equals the current one.
        if (StringUtils.equals(this.httpTeamRootUrl,httpTeamRootUrl))
            return;

        this.httpTeamRootUrl = httpTeamRootUrl;
        synchronized (httpUrlChangedListeners) {
            for (int i = 0; i < httpUrlChangedListeners.size(); i++) {
                httpUrlChangedListeners.get(i).httpTeamRootUrlChanged(httpTeamRootUrl);
            }
        }
    }

    /**
     * The peer id is "MO-", the manufacturer, "_", the device id, the wall-clock millis, "_" and
     * the elapsed realtime, so each construction publishes a fresh value. Logs and returns false
     * when the blackboard rejects it.
     */
    private boolean reNewCredentials(Context context)
    {
        StringBuilder peerId = new StringBuilder("MO-")
                .append(Build.MANUFACTURER).append("_")
                .append(DeviceIdentity.getDeviceId(context))
                .append(DateTime.now().getMillis())
                .append("_")
                .append(SystemClock.elapsedRealtime());
        try {
            this.blackboardManager.Set("CtS.TorrentManager.PeerId",peerId.toString() );
            return  true;
        } catch (BlackboardException e) {
            Log.Warn(e,"Failed to set PeerId. Ex: " + e.getMessage());
        }
        return false;
    }

    public String getCredentialName()
    {

        // Used together with the peer id as password in CreateWebDavClient.
        return machineGuid + ":Guid";

    }
    public String getCredentialPassword()
    {
        return (String) this.blackboardManager.GetNValue("CtS.TorrentManager.PeerId") ;
    }

    public DownloadTimeInfo getDownloadTimeInfo()
    {
        return new DownloadTimeInfo(downloadFromSec,downloadToSec);
    }

    public String getHttpRootUrl()
    {
        return httpTeamRootUrl;
    }
    public boolean getValidateServerCertificate()
    {
        return validateServerCertificate;
    }

    /**
     * Both keys must be present; if either is missing, both bounds fall back to 0, which allows
     * downloading at any time. The board is closed after reading.
     */
    private void readDownloadTimeFromBlackboard()
    {
        Ref<Integer> downloadToSec = new Ref<> (0);
        Ref<Integer> downloadFromSec = new Ref<> (0);
        BlackboardInterface board = blackboardManager.Get("StC.ContentManagement.");
        if (board.TryGetValue("FileSyncDownloadToSec",downloadToSec) && board.TryGetValue("FileSyncDownloadFromSec",downloadFromSec)) {
            this.downloadFromSec = downloadFromSec.get();
            this.downloadToSec = downloadToSec.get();
        }
        else {
            this.downloadFromSec = 0;
            this.downloadToSec = 0;
        }
        board.Close();
    }

    /**
     * Settings take priority. Any exception while reading them, or an empty value, falls back to
     * the blackboard key Local.TeamAppRoot.
     */
    private String readHttpTeamRootUrlFromConfigOrBlackboard(Settings settings)
    {
        String url = null;
        try {
            if (settings != null)
                url = settings.getRemoteMonitoring().getHttpTeamRootUrl();
        } catch (Exception e) { }

        if (StringUtils.isNotEmpty(url))
            return url;
       return (String) this.blackboardManager.GetNValue("Local.TeamAppRoot") ;

    }

    public void addDownloadTimeChangedListener(DownloadTimeChangedListener listener)
    {
        synchronized (downloadTimeChangedListeners) {
            downloadTimeChangedListeners.add(listener);
        }
    }

    public void removeDownloadTimeChangedListener(DownloadTimeChangedListener listener)
    {
        synchronized (downloadTimeChangedListeners) {
            downloadTimeChangedListeners.remove(listener);
        }
    }

    /**
     * A listener added after the URL is known is called back at once with it, under the same lock
     * used for change notifications.
     */
    public void addRootUrlChangedListener(HttpTeamRootUrlChangedListener listener)
    {
        synchronized (httpUrlChangedListeners) {
            httpUrlChangedListeners.add(listener);
            if (httpTeamRootUrl != null)
                listener.httpTeamRootUrlChanged(httpTeamRootUrl);
        }
    }

    public void removeRootUrlChangedListener(HttpTeamRootUrlChangedListener listener)
    {
        synchronized (httpUrlChangedListeners) {
            httpUrlChangedListeners.remove(listener);
        }
    }

    /**
     * Reads the root URL and credentials at call time; they go both to the OkHttp client and to
     * the WebDAV client.
     */
    public WebDavClient CreateWebDavClient() throws URISyntaxException {
        URI rootUri = new URI(getHttpRootUrl());

        OkHttpClient client = HttpClientHelper.Create(rootUri, validateServerCertificate, new NetworkCredential(getCredentialName(), getCredentialPassword()), WEBDAV_USER_AGENT);
        WebDavClient md = new WebDavClientImpl(client);
        md.setCredentials(getCredentialName(), getCredentialPassword(), true);
        return md;
    }
    /**
     * & and % are turned into marker text before #, ; and = are percent-escaped, so the % added by
     * those escapes is not replaced again. Example: "a%#b" becomes "a!Sp_PRC%23b".
     */
    public static String EncodeFileNameToUrl(String fileName)
    {
        if (fileName == null)
            return null;
        fileName = fileName.replace("&","!Sp_AMP");
        fileName = fileName.replace("%","!Sp_PRC");
        fileName = fileName.replace("#","%23");
        fileName = fileName.replace(";","%3B");
        fileName = fileName.replace("=","%3D");
        return fileName;
    }

    /**
     * Call this once the helper is no longer used, so blackboard changes stop reaching its
     * listeners.
     */
    public void close()
    {
        blackboardManager.RemoveChangeHandler(downloadTimeBlackboardChangedHandler);
        blackboardManager.RemoveChangeHandler(downloadTimeBlackboardChangedHandler);
        blackboardManager.RemoveChangeHandler(httpDownloadRootUrlChangedHandler);

    }
}
