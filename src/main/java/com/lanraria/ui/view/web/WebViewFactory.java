/*
 * The base factory that builds Android web views for ViewFactory. The constructor stores injected
 * services in protected final fields that subclasses such as BrowserViewFactory reuse. viewManager
 * goes to the ViewFactory superclass. The print service is resolved from its supplier once.
 * createView then passes these shared objects to each new AndroidWebViewImpl, differing from the
 * browser factory only in two boolean flags.
 */
package com.lanraria.ui.view.web;

import com.google.common.eventbus.EventBus;

import android.view.View;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.configuration.data.Settings;
import com.lanraria.core.ContextProvider2;
import com.lanraria.core.CoreServices;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import app.print.PrintService;
import app.print.PrintServiceSupplier;

import systemapps.SystemAppManager;

import validation.ArgumentChecks;

public class WebViewFactory extends ViewFactory {

	protected final Log log;
	protected final ContextProvider2 coreContext;
	protected final App app;
	protected final CoreServices kioskCore;
	protected final ObjectModelViews objectModelViews;
	protected final UIThread uiThread;
	/**
	 * Fetched once at construction, so every view from one factory shares the same print service.
	 */
	protected final PrintService printService;
	protected final SystemAppManager systemAppManager;
	protected final EventBus eventBus;
	protected final ScheduledExecutorService executor;
	protected final Settings settings;

	@Inject
	public WebViewFactory(final EventBus eventBus,
						  final Log srLogger,
						  final ContextProvider2 coreContext,
						  final App application,
						  final CoreServices kioskCore,
						  final ViewManager viewManager,
						  final ObjectModelViews objectModelViews,
						  final UIThread uiThread,
						  final Settings settings,
						  final PrintServiceSupplier printServiceSupplier,
						  final SystemAppManager systemAppManager,
						  final ScheduledExecutorService executor) {

		// The superclass keeps viewManager; createView reads it from there instead of from a field
		// in this class.
		super(viewManager);
		// Runs before any field is assigned, so a null logger aborts construction.
		ArgumentChecks.checkNotNull(srLogger, "srLogger");

		this.log = srLogger;
		this.coreContext = coreContext;
		this.app = application;
		this.kioskCore = kioskCore;
		this.objectModelViews = objectModelViews;
		this.uiThread = uiThread;
		// printServiceSupplier must be non-null here, or construction fails at this call.
		this.printService = printServiceSupplier.getPrintService();
		this.systemAppManager = systemAppManager;
		this.eventBus = eventBus;
		this.executor = executor;
		this.settings = settings;
	}

	@Override
	protected View createView(int id) {
		// id is ignored, and each call builds a new view with both boolean flags false.
		// BrowserViewFactory passes true for both.
		return new AndroidWebViewImpl(eventBus, log, systemAppManager, coreContext.getContext(), app, kioskCore,
				viewManager, objectModelViews, uiThread, printService, false, settings, false, executor);
	}

}
