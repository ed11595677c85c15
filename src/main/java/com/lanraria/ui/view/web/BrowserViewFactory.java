/*
 * Creates browser web views. It extends WebViewFactory and forwards every injected dependency
 * unchanged to the parent constructor. Its only difference is in createView, which builds
 * AndroidWebViewImpl with both boolean flags set to true where the base factory passes false. All
 * other arguments are the shared fields held by the parent.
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
import com.lanraria.ui.view.ViewManager;
import com.lanraria.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import app.print.PrintServiceSupplier;

import systemapps.SystemAppManager;

public class BrowserViewFactory extends WebViewFactory {

    /**
     * Guice supplies these arguments. The parent stores them, checks only the logger for null, and
     * fetches the print service from printServiceSupplier once.
     */
    @Inject
    public BrowserViewFactory(final EventBus eventBus,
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

        super(eventBus, srLogger, coreContext, application, kioskCore, viewManager, objectModelViews, uiThread, settings, printServiceSupplier, systemAppManager, executor);

    }

    /**
     * coreContext.getContext() is read on every call, so each view gets whatever context the
     * provider returns at that moment.
     */
    @Override
    protected View createView(int id) {
        // id is ignored, and each call creates a new view that shares the factory's
        // dependencies.
        return new AndroidWebViewImpl(eventBus, log, systemAppManager, coreContext.getContext(), app, kioskCore, viewManager,
                objectModelViews, uiThread, printService, true, settings, true, executor);
    }
}
