/* Stand-in for the portal framework (the host program, not available here): the client-side module manager (user, event bus, module configs, authorizations). */
package com.lanbelor.gwt.module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.melvitro.cldtouser.SpiritUserClientDto;

/**
 * One instance per page; the portal fills it before it opens a module.
 */
public class ModuleManager
{
    private static final ModuleManager INSTANCE = new ModuleManager();

    private final EventBus eventBus = new SimpleEventBus();
    private final Map<String, SpiritGwtApplicationModuleConfig> moduleConfigs = new HashMap<String, SpiritGwtApplicationModuleConfig>();
    private final Set<String> authorizations = new HashSet<String>();
    private SpiritUserClientDto user;

    private ModuleManager()
    {
    }

    public static ModuleManager get()
    {
        return INSTANCE;
    }

    /** The logged-in user. */
    public SpiritUserClientDto getUser()
    {
        return user;
    }

    public void setUser(SpiritUserClientDto user)
    {
        this.user = user;
    }

    /** The one event bus shared by the portal and all modules. */
    public EventBus getEventBus()
    {
        return eventBus;
    }

    public void setModuleConfig(String moduleId, SpiritGwtApplicationModuleConfig config)
    {
        moduleConfigs.put(moduleId, config);
    }

    /** The configuration of the module, or null when the portal set none. */
    public SpiritGwtApplicationModuleConfig getModuleConfig(String moduleId)
    {
        return moduleConfigs.get(moduleId);
    }

    /** Replaces the authorization keys the user holds. */
    public void setAuthorizations(Set<String> keys)
    {
        authorizations.clear();
        authorizations.addAll(keys);
    }

    public boolean hasAuthorization(String key)
    {
        return authorizations.contains(key);
    }
}
