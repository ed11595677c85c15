/*
 * Fetches this device's license from the server and keeps it as license.xml in the app's files
 * directory, telling listeners through LicenseChanged when the file is written or removed. The
 * delayed base class drives the cycle: TryGetData builds a getSklState request carrying the device
 * id and clears the has-data flag, and the server's answer comes back through DataProcessed or one
 * of the two failure callbacks. Each of those callbacks sets the flag again and so re-arms the
 * next exchange. Exchanges are spaced 12 hours apart, retried sooner after failures, and can be
 * forced earlier through the ForceDataExchange overloads.
 */
package com.lanraria.fenbevio.datasource;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.lanraria.fenbevio.client.commands.ClientCommandData;
import com.lanraria.fenbevio.client.commands.ClientCommandResult;
import com.lanraria.fenbevio.client.commands.LicenseResult;
import com.lanraria.fenbevio.diagnostic.ILoggerFactory;
import com.lanraria.fenbevio.net.datasource.SendingFailedException;
import com.lanraria.fenbevio.net.datasource.TargetException;

import functional.Notifier1;

import license.DeviceIdentity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

import org.joda.time.Duration;

import validation.ArgumentChecks;

public class LicenseDataSource extends DelayedDataSource<ClientCommandData, ClientCommandResult> {
    private static final String LogFacility = "WebSockets.DataSource.Lds";
    /**
     * A zero startup delay means the first license request is not held back when the source
     * starts.
     */
    private final static Duration StartupDelay = Duration.standardSeconds(0);

    private Context context;
    public enum LicenseChangeType {
        LicenseUpdated,
        LicenseTookAway,
        LicenseInvalid
    }

    /**
     * Within this class only LicenseUpdated, after a successful write, and LicenseTookAway, after
     * the file is deleted, are ever fired.
     */
    public final Notifier1<LicenseChangeType> LicenseChanged = new Notifier1<>();
    private void FireLicenseChanged(LicenseChangeType licenseChangeType) {
        LicenseChanged.fire(licenseChangeType);
    }

    public LicenseDataSource(Context context, ILoggerFactory loggerFactory) {
        // The strategy waits zero at startup and 12 hours between exchanges; the final true takes
        // the slot where other sources pass their initial has-data state.
        super(loggerFactory.Create(LogFacility), "SklState",
                new DelayStrategy(StartupDelay, Duration.standardHours(12), Duration.ZERO, true),
                true);
        this.context = context;
    }

    @Override
    public void DataProcessingFailed(TargetException ex) {
        // Setting has-data back to true keeps a request pending, and forcing the send schedules
        // the retry 120 minutes out instead of waiting the regular 12 hours.
        UpdateHasData(true);
        delay.ForceSending(Duration.standardMinutes(120));
    }

    @Override
    public void DataSendingFailed(SendingFailedException ex) {
        UpdateHasData(true);
        // A transport failure is retried sooner than a server-side failure: 60 minutes instead of
        // 120.
        delay.ForceSending(Duration.standardMinutes(60));
    }

    public void ForceDataExchange() {
        // A zero delay makes the next exchange due immediately.
        delay.ForceSending(Duration.ZERO);
        // wakes the data source processor, which otherwise waits out its pause
        FireChanged();
    }

    @Override
    public Type GetResultType() {
        return new TypeToken<LicenseResult>(){}.getType();
    }

    @Override
    public String GetAddress() {
        return null;
    }

    @Override
    public String GetTarget() {
        return "getSklState";
    }


    @Override
    public void DataProcessed(ClientCommandResult resultData) {
        // The cast on the next line relies on this check; any other result type fails here with an
        // argument error.
        ArgumentChecks.checkArgument(resultData instanceof LicenseResult, "resultData", "Unexpected type");
        LicenseResult licenseResult = (LicenseResult)resultData;

        // Re-arms the source so the license is polled again on the regular schedule.
        UpdateHasData(true);

        File licenseFile = new File(context.getFilesDir(), "license.xml");
        // A null or empty payload means no license for this device, so the stored file is removed;
        // the result of delete is ignored and listeners hear LicenseTookAway.
        if ((licenseResult.Data == null) || (licenseResult.Data.length == 0)) {
            licenseFile.delete();
            FireLicenseChanged(LicenseChangeType.LicenseTookAway);
            return;
        }
        // The event fires only after the whole payload is written; on an IOException the error is
        // logged and no event is fired.
        try (FileOutputStream writer = new FileOutputStream(licenseFile)) {
            writer.write(licenseResult.Data);
            FireLicenseChanged(LicenseChangeType.LicenseUpdated);
        } catch (IOException ex) {
            Log.Error(ex, "Failed to update license file");
        }

    }

    public void ForceDataExchange(Duration delay) {
        // An already pending exchange due sooner than requested is left alone: next in 30 000 ms
        // with 60 000 requested returns here, while next in 120 000 ms with 60 000 requested
        // forces the earlier time.
        if (cachedHasData && (NextDataTime().getMillis() < delay.getMillis())) {
            return;
        }
        Log.Info("Force exchange in {0} ms", delay.getMillis());
        this.delay.ForceSending(delay);
    }

    @Override
    public ClientCommandData TryGetData() {
        // Cleared until a result or failure callback sets it again, so no second request is built
        // meanwhile.
        UpdateHasData(false);
        // The device id is the request's only parameter.
        Object[] parameters = new Object[]{DeviceIdentity.getDeviceId(this.context)};

        return new ClientCommandData(GetTarget(), parameters);
    }
}
