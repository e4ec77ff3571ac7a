/* Stand-in for the portal framework (the host program, not available here): the base of every view. */
package com.lanbelor.gwt.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.lanbelor.gwt.clientfactory.ClientFactory;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.mvp.presenter.Presenter;

public abstract class ViewBase<P extends Presenter<?, ?>, R extends ClientBundle> extends Composite implements View<P>
{
    protected R resources;
    protected P presenter;
    protected LanguageEvent languageEvent;
    protected ClientFactory clientFactory = GWT.create(ClientFactory.class);

    private final ModuleContext<P, SpiritGwtApplicationModuleConfig> moduleContext;
    private boolean initialized;

    public ViewBase(R resources, ModuleContext<P, SpiritGwtApplicationModuleConfig> moduleContext)
    {
        this.resources = resources;
        this.moduleContext = moduleContext;
    }

    @Override
    public void initialize(AsyncCallback<Boolean> callback)
    {
        if (initialized)
        {
            callback.onSuccess(true);
            return;
        }
        initialized = true;
        initializeInternal(callback);
    }

    /** Builds the UI (calls initWidget); the presenter is set already. */
    protected abstract void initializeInternal(AsyncCallback<Boolean> callback);

    @Override
    public void setPresenter(P presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onLanguageChange(LanguageEvent languageEvent)
    {
        this.languageEvent = languageEvent;
    }

    /** The module's configuration, or null. */
    protected SpiritGwtApplicationModuleConfig getModuleClientConfig()
    {
        return moduleContext.getModuleClientConfig();
    }
}
