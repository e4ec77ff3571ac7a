/* Stand-in for the portal framework (the host program, not available here): what a module hands to its presenter and view. */
package com.lanbelor.gwt.module.context;

import com.google.gwt.event.shared.EventBus;
import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.mvp.presenter.Presenter;

public class ModuleContext<P extends Presenter<?, ?>, C extends SpiritGwtApplicationModuleConfig>
{
    private final Module<P> module;
    private final EventBus eventBus;
    private final C moduleClientConfig;

    public ModuleContext(Module<P> module, EventBus eventBus, C moduleClientConfig)
    {
        this.module = module;
        this.eventBus = eventBus;
        this.moduleClientConfig = moduleClientConfig;
    }

    public Module<P> getModule()
    {
        return module;
    }

    public EventBus getEventBus()
    {
        return eventBus;
    }

    /** The module's configuration, or null. */
    public C getModuleClientConfig()
    {
        return moduleClientConfig;
    }
}
