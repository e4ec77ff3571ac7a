/*
 * Caches the submit module's view and presenter in static fields and creates each one only on
 * first request. getPresenter calls getView, so the presenter is wired to the cached view. Because
 * the fields are static, every instance of this factory shares the same pair. The context given on
 * the first call is the one both objects keep.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.clientfactory;

import com.google.gwt.core.client.GWT;
import com.lanbelor.gwt.clientfactory.ClientFactory;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenterImpl;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationSubmitView;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationSubmitViewImpl;

/**
 * The client factory implementation for VaccinationSubmitModule.
 */
public class ClientFactoryVaccinationSubmitImpl implements ClientFactoryVaccinationSubmit
{
    protected static ClientFactory clientFactory = GWT.create(ClientFactory.class);

    /**
     * Static, so the cache lives for the whole application, not per factory instance.
     */
    protected static VaccinationSubmitView view;
    protected static VaccinationSubmitPresenter presenter;

    @Override
    public VaccinationSubmitView getView(ModuleContext<VaccinationSubmitPresenter, SpiritGwtApplicationModuleConfig> moduleContext)
    {
        // Lazy creation: a second call with a different context still returns the view built from
        // the first context.
        if (view == null)
        {
            view = new VaccinationSubmitViewImpl(moduleContext);
        }
        return view;
    }

    @Override
    public VaccinationSubmitPresenter getPresenter(ModuleContext<VaccinationSubmitPresenter, SpiritGwtApplicationModuleConfig> moduleContext) throws Exception
    {
        if (presenter == null)
        {
            // getView runs first so that the presenter and later getView callers share one view
            // object; if the constructor throws, presenter stays null and the next call tries
            // again.
            presenter = new VaccinationSubmitPresenterImpl(moduleContext, getView(moduleContext));
        }
        return presenter;
    }
}
