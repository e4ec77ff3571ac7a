/* Stand-in for the portal framework (the host program, not available here): the base of every module. */
package com.lanbelor.gwt.module;

import java.util.HashSet;
import java.util.Set;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.RunAsyncCallback;
import com.lanbelor.gwt.authorizations.client.ModuleRemoteActionStep;
import com.lanbelor.gwt.codesplit.client.asynccreation.CallbackCreateAsync;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.mvp.presenter.Presenter;

public abstract class ModuleBase<P extends Presenter<?, ?>> implements Module<P>
{
    protected String toolTip;
    protected String description;
    protected String displayName;

    private final Set<ModuleRemoteActionStep> supportedRemoteActionSteps = new HashSet<ModuleRemoteActionStep>();

    public ModuleBase()
    {
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getToolTip()
    {
        return toolTip;
    }

    @Override
    public ModuleManager getModuleManager()
    {
        return ModuleManager.get();
    }

    @Override
    public boolean getAuthorizationForAccess(String key)
    {
        return getModuleManager().hasAuthorization(key);
    }

    @Override
    public SpiritGwtApplicationModuleConfig getModuleClientConfig()
    {
        return getModuleManager().getModuleConfig(getId());
    }

    /** A context with this module, the shared event bus and the module's configuration. */
    public ModuleContext<P, SpiritGwtApplicationModuleConfig> getModuleContext()
    {
        return new ModuleContext<P, SpiritGwtApplicationModuleConfig>(this, getModuleManager().getEventBus(), getModuleClientConfig());
    }

    protected void registerSupportedRemoteActionStep(ModuleRemoteActionStep step)
    {
        supportedRemoteActionSteps.add(step);
    }

    /** Creates the presenter; called inside the split point of createAsyncPresenter. */
    protected abstract P createPresenter() throws Exception;

    /** Loads the module's code (split point), creates the presenter and hands it to the callback. */
    protected void createAsyncPresenter(final CallbackCreateAsync<Presenter<?, ?>> callback)
    {
        GWT.runAsync(new RunAsyncCallback()
        {
            @Override
            public void onSuccess()
            {
                P presenter;
                try
                {
                    presenter = createPresenter();
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(presenter);
            }

            @Override
            public void onFailure(Throwable reason)
            {
                callback.onFailure(reason);
            }
        });
    }
}
