/* Stand-in for the portal framework (the host program, not available here): a module the portal can list and open. */
package com.lanbelor.gwt.module;

import com.google.gwt.resources.client.ImageResource;
import com.lanbelor.gwt.codesplit.client.asynccreation.CallbackCreateAsync;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.mvp.presenter.Presenter;

import org.vectomatic.dom.svg.ui.SVGResource;

public interface Module<P extends Presenter<?, ?>>
{
    String getId();

    String getDisplayName();

    String getDescription();

    String getToolTip();

    /** A raster icon, or null. */
    ImageResource getIcon();

    /** An SVG icon, or null. */
    SVGResource getIconSvg();

    String getAuthorizationRule();

    /** Creates the presenter (in a split point) and hands it to the callback. */
    void createAsync(CallbackCreateAsync<Presenter<?, ?>> callback);

    ModuleManager getModuleManager();

    /** Whether the user holds the authorization key. */
    boolean getAuthorizationForAccess(String key);

    /** The configuration the portal stored for this module's id, or null. */
    SpiritGwtApplicationModuleConfig getModuleClientConfig();
}
