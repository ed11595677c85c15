package com.lanraria.core;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import com.google.common.eventbus.EventBus;
import activitytracker.DeactivatorRegistry;
import systemapps.SystemAppManager;
import com.lanraria.apps.AppManager;
import com.lanraria.fenbevio.serialization.JsonTextSerializer;
import com.lanraria.fenbevio.serialization.ITextSerializer;
import activitytracker.ActivityTrackerImpl;
import activitytracker.ActivityTracker2;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.lanraria.apps.AppManifests;
import com.lanraria.apps.AppStatusManager;
import com.lanraria.apps.AppStatusManagerInterface;
import com.lanraria.configuration.Configurations;
import com.lanraria.devices.DeviceManager;
import com.lanraria.events.AsyncEventLogger;
import com.lanraria.events.ConnectivityReceiver;
import com.lanraria.fenbevio.autoregistration.AutoRegistration;
import com.lanraria.fenbevio.blackboard.BlackboardManager;
import com.lanraria.fenbevio.blackboard.BlackboardManagerInterface;
import com.lanraria.fenbevio.jobs.MaintenanceManager;
import com.lanraria.rpc.BroadcastRpc;
import com.lanraria.rpc.BroadcastRpcInterface;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.UIThreadInterface;
import com.lanraria.util.Log;

import app.print.PrintServiceProvider;
import app.print.PrintServiceSupplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import license.LicenseManager;
import license.LicenseService;

/**
 * Binds the interfaces the app injects to their implementations; services shared across the app
 * are singletons.
 */
public class LanraRiaModule extends AbstractModule {

	private final LanraRiaApplication application;

	public LanraRiaModule(LanraRiaApplication application) {
		this.application = application;
	}

	@Override
	protected void configure() {
		bind(ContextProvider.class).toInstance(new ContextProvider(application));
		bind(ContextProvider2.class).to(ContextProvider.class);
		bind(ExecutorProvider.class).toInstance(application);
		bind(ScheduledExecutorService.class).toInstance(application.getExecutorService());
		bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
		bind(PackageManager.class).toInstance(application.getPackageManager());
		bind(UiModeManager.class).toInstance((UiModeManager) application.getSystemService(Context.UI_MODE_SERVICE));
		bind(MimeTypeMap.class).toInstance(MimeTypeMap.getSingleton());
		bind(EventBus.class).in(Singleton.class);
		bind(AsyncEventLogger.class).in(Singleton.class);
		bind(Log.class).in(Singleton.class);

		bind(ActivityHolder.class).to(ActivityHolderImpl.class).in(Singleton.class);
		bind(WindowController.class).to(SystemUiImpl.class).in(Singleton.class);
		bind(AppResources.class).to(AppResourcesImpl.class).in(Singleton.class);
		bind(BroadcastSender.class).to(BroadcastSenderImpl.class).in(Singleton.class);
		bind(PackageInfoProvider.class).to(DefaultPackageInfoProvider.class).in(Singleton.class);
		bind(EventRegistry.class).to(EventDispatcher.class).in(Singleton.class);
		bind(UIThreadInterface.class).to(UIThread.class).in(Singleton.class);
		bind(LanguageService.class).to(LanguageServiceImpl.class).in(Singleton.class);
		bind(ScreenPowerControl.class).to(LanraRiaPowerManager.class).in(Singleton.class);
		bind(LicenseService.class).to(LicenseManager.class).in(Singleton.class);
		bind(AppStatusManagerInterface.class).to(AppStatusManager.class).in(Singleton.class);
		bind(PrintServiceSupplier.class).to(PrintServiceProvider.class).in(Singleton.class);
		bind(BroadcastRpcInterface.class).to(BroadcastRpc.class).in(Singleton.class);
		bind(BlackboardManagerInterface.class).to(BlackboardManager.class);
		bind(Configurations.class).in(Singleton.class);
		bind(AppManifests.class).in(Singleton.class);
		bind(DeviceManager.class).in(Singleton.class);
		bind(MaintenanceManager.class).in(Singleton.class);
		bind(MaintenanceScheduler.class).in(Singleton.class);
		bind(ShellExecutor.class).in(Singleton.class);
		bind(TimeSync.class).in(Singleton.class);
		bind(DeactivatorRegistry.class).in(Singleton.class);
		bind(SystemAppManager.class).in(Singleton.class);
		bind(AppManager.class).in(Singleton.class);
		bind(ITextSerializer.class).toInstance(JsonTextSerializer.CreateCamelCase());
		bind(ActivityTracker2.class).to(ActivityTrackerImpl.class).in(Singleton.class);
		bind(PrivateDataCleaner.class).to(PrivateDataManager.class).in(Singleton.class);
		bind(LauncherController.class).to(LauncherControllerImpl.class).in(Singleton.class);
		bind(AppHolder.class).to(DefaultAppHolder.class).in(Singleton.class);
		bind(DownloadQueue.class).in(Singleton.class);
		bind(ConnectivityReceiver.class).asEagerSingleton();
		bind(AutoRegistration.class).asEagerSingleton();
		bind(FenbeVioWatchdog.class).asEagerSingleton();
	}
}
