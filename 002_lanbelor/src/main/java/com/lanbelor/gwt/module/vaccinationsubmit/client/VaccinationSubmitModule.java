/*
 * Describes the vaccination submit module to the host framework: its ID, access rule, labels and
 * icons. The constructor also registers the SUBMIT_VACCINATION remote action step on the base
 * class. The presenter comes from a client factory obtained through GWT.create and is built with
 * this module's context. Asynchronous creation goes through the inherited createAsyncPresenter.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.lanbelor.gwt.authorizations.client.ModuleAuthorizationRule;
import com.lanbelor.gwt.authorizations.client.ModuleRemoteActionStep;
import com.lanbelor.gwt.authorizations.client.ModuleResource;
import com.lanbelor.gwt.codesplit.client.asynccreation.CallbackCreateAsync;
import com.lanbelor.gwt.module.ModuleBase;
import com.lanbelor.gwt.module.vaccinationsubmit.client.clientfactory.ClientFactoryVaccinationSubmit;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.resources.images.ResourceImagesVaccinationSubmit;
import com.lanbelor.gwt.mvp.presenter.Presenter;

import org.vectomatic.dom.svg.ui.SVGResource;

public class VaccinationSubmitModule extends ModuleBase<VaccinationSubmitPresenter>
{
    /**
     * The ID is the name of the enum constant MODULE_VACCINATION_SUBMIT, so getId and the
     * authorization resource share one string.
     */
    public final static String ID = ModuleResource.MODULE_VACCINATION_SUBMIT.getName();

    protected ClientFactoryVaccinationSubmit clientFactoryModule = GWT.create(ClientFactoryVaccinationSubmit.class);

    public VaccinationSubmitModule()
    {
        toolTip = "Tooltip of VaccinationSubmit";
        description = "Description of VaccinationSubmit";
        displayName = "VaccinationSubmit";

        // Registering here, at construction, means the step is listed before any presenter exists.
        registerSupportedRemoteActionStep(ModuleRemoteActionStep.SUBMIT_VACCINATION);
    }

    @Override
    public String getId()
    {
        return ID;
    }

    @Override
    public String getAuthorizationRule()
    {
        // The rule is returned as the enum constant's name, not the constant itself.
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
        return ResourceImagesVaccinationSubmit.ACCESS.moduleIcon();
    }

    @Override
    protected VaccinationSubmitPresenter createPresenter() throws Exception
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
