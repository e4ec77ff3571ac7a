/*
 * Defines the contract for building the submit module's view and presenter from a module context.
 * The presenter method may throw, so callers such as VaccinationSubmitModule.createPresenter must
 * pass the exception on.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.clientfactory;

import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationSubmitView;

/**
 * The client factory interface for VaccinationSubmitModule.
 */
public interface ClientFactoryVaccinationSubmit
{
    public VaccinationSubmitView getView(ModuleContext<VaccinationSubmitPresenter, SpiritGwtApplicationModuleConfig> moduleContext);

    /**
     * Implementations in this document build the view before the presenter, because the
     * presenter's constructor needs the view.
     */
    public VaccinationSubmitPresenter getPresenter(ModuleContext<VaccinationSubmitPresenter, SpiritGwtApplicationModuleConfig> moduleContext) throws Exception;
}
