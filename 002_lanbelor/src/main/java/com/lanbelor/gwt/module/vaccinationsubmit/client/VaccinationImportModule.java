/*
 * Describes the vaccination import module to the host framework: its ID, access rule, labels and
 * icons. Its presenter comes from a client factory obtained through GWT.create and is built with
 * this module's context. Asynchronous creation passes the callback unchanged to the inherited
 * createAsyncPresenter.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.lanbelor.gwt.authorizations.client.ModuleAuthorizationRule;
import com.lanbelor.gwt.authorizations.client.ModuleResource;
import com.lanbelor.gwt.codesplit.client.asynccreation.CallbackCreateAsync;
import com.lanbelor.gwt.module.ModuleBase;
import com.lanbelor.gwt.module.vaccinationsubmit.client.clientfactory.ClientFactoryVaccinationImport;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationImportPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.resources.images.ResourceImagesVaccinationImport;
import com.lanbelor.gwt.mvp.presenter.Presenter;

import org.vectomatic.dom.svg.ui.SVGResource;

public class VaccinationImportModule extends ModuleBase<VaccinationImportPresenter>
{
    /**
     * The ID is the name of the enum constant MODULE_VACCINATION_IMPORT, so getId and the
     * authorization resource share one string.
     */
    public final static String ID = ModuleResource.MODULE_VACCINATION_IMPORT.getName();

    /**
     * GWT.create picks the implementation by deferred binding; ClientFactoryVaccinationImportImpl
     * keeps its presenter in a static field, so every module instance would share one presenter.
     */
    protected ClientFactoryVaccinationImport clientFactoryModule = GWT.create(ClientFactoryVaccinationImport.class);

    public VaccinationImportModule()
    {
        toolTip = "Tooltip of VaccinationImport";
        description = "Description of VaccinationImport";
        displayName = "VaccinationImport";
    }

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getAuthorizationRule()
    {
        return ModuleAuthorizationRule.ACCESS_MODULE_UNRESTRICTED.name();
    }

    @Override
    public ImageResource getIcon()
    {
        // No bitmap icon is supplied; the SVG icon below is the module's only image.
        return null;
    }

    @Override
    public SVGResource getIconSvg()
    {
        return ResourceImagesVaccinationImport.ACCESS.moduleIcon();
    }

    @Override
    protected VaccinationImportPresenter createPresenter() throws Exception
    {
        // Once the factory's static presenter exists, later calls return it and ignore the context
        // passed here.
        return this.clientFactoryModule.getPresenter(getModuleContext());
    }

    @Override
    public void createAsync(CallbackCreateAsync<Presenter<?, ?>> callback)
    {
        createAsyncPresenter(callback);
    }
}
