/*
 * Defines the contract for building the import module's view and presenter from a module context.
 * The presenter method may throw, so callers such as VaccinationImportModule.createPresenter must
 * pass the exception on.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.clientfactory;

import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationImportPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationImportView;

/**
 * The client factory interface for VaccinationImportModule.
 */
public interface ClientFactoryVaccinationImport
{
    public VaccinationImportView getView(ModuleContext<VaccinationImportPresenter, SpiritGwtApplicationModuleConfig> moduleContext);

    /**
     * Implementations in this document build the view before the presenter, because the
     * presenter's constructor needs the view.
     */
    public VaccinationImportPresenter getPresenter(ModuleContext<VaccinationImportPresenter, SpiritGwtApplicationModuleConfig> moduleContext) throws Exception;
}
