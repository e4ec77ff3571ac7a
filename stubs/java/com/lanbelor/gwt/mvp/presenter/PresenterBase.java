/* Stand-in for the portal framework (the host program, not available here): the base of every presenter. */
package com.lanbelor.gwt.mvp.presenter;

import java.util.HashMap;
import java.util.Map;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.gwt.authorizations.client.ModuleRemoteActionStep;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.handler.RemoteActionStepHandler;
import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.mvp.view.View;

public abstract class PresenterBase<P extends Presenter<P, V>, V extends View<P>> implements Presenter<P, V>
{
    /** The shared event bus of the portal. */
    protected EventBus eventBus;
    protected V view;
    /** The language the portal handed on through onLanguageChange, or null. */
    protected LanguageEvent languageEvent;

    private final ModuleContext<P, SpiritGwtApplicationModuleConfig> moduleContext;
    private final Map<ModuleRemoteActionStep, RemoteActionStepHandler> remoteActionHandlers = new HashMap<ModuleRemoteActionStep, RemoteActionStepHandler>();
    private boolean initialized;

    public PresenterBase(ModuleContext<P, SpiritGwtApplicationModuleConfig> moduleContext, V view)
    {
        this.moduleContext = moduleContext;
        this.eventBus = moduleContext.getEventBus();
        this.view = view;
    }

    @Override
    public Module<P> getModule()
    {
        return moduleContext.getModule();
    }

    @Override
    public void initialize(final AsyncCallback<Boolean> callback)
    {
        if (initialized)
        {
            callback.onSuccess(true);
            return;
        }
        initialized = true;

        initializeInternal(new AsyncCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean result)
            {
                if (!Boolean.TRUE.equals(result))
                {
                    callback.onSuccess(false);
                    return;
                }
                view.initialize(new AsyncCallback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean result)
                    {
                        if (!Boolean.TRUE.equals(result))
                        {
                            callback.onSuccess(false);
                            return;
                        }
                        afterInitialized(callback);
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        callback.onFailure(caught);
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught)
            {
                callback.onFailure(caught);
            }
        });
    }

    /** The presenter's own initialization (it sets the view's presenter); runs before the view's. */
    protected abstract void initializeInternal(AsyncCallback<Boolean> callback);

    protected abstract void init();

    /** The module's configuration, or null. */
    protected SpiritGwtApplicationModuleConfig getModuleClientConfig()
    {
        return moduleContext.getModuleClientConfig();
    }

    protected void registerRemoteActionHandler(ModuleRemoteActionStep step, RemoteActionStepHandler handler)
    {
        remoteActionHandlers.put(step, handler);
    }
}
