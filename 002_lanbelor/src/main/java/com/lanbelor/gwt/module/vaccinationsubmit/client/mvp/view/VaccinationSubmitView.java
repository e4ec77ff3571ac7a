package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEvent;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.mvp.view.View;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

/**
 * View specification for the vaccination submit.
 */
public interface VaccinationSubmitView
  extends View<VaccinationSubmitPresenter>
{
  /**
   * @param resetLivecylce
   */
  public void reset(boolean resetLivecylce);

  /**
   * @param resetLivecylce
   * @param isInitializeView 
   * @param onPassivate 
   */
  public void reset(boolean resetLivecylce, boolean isInitializeView, boolean onPassivate);

  /**
   * @param patient
   * @param resetLivecylce
   */
  public void onPatientSelection(EhrPatientClientDto patient, boolean resetLivecylce);

  /**
   * @param enabled
   */
  public void setEnabled(boolean enabled);

  /**
   * Starts editing an externally loaded bundle.
   * 
   * @param externalBundle
   *          external loaded bundle
   * @param lifecycleEvent
   *          event containing informations that should appear in document
   */
  public void edit(String externalBundle, DocumentLifecycleEvent lifecycleEvent);
}
