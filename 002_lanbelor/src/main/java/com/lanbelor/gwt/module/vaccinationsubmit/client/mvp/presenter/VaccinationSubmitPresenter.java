/*
 * Presenter contract tied to VaccinationSubmitView, whose single added operation takes a prepared
 * XdsSrcSubmitReq and, unlike the import presenter's submitDocument, carries no directory, line or
 * data values.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter;

import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationSubmitView;
import com.lanbelor.gwt.mvp.presenter.Presenter;

/**
 * Vertreter zum Einreichen eines Impfdokuments.
 */
public interface VaccinationSubmitPresenter extends Presenter<VaccinationSubmitPresenter, VaccinationSubmitView> {

    public void submitDocument(XdsSrcSubmitReq submitRequest);
}
