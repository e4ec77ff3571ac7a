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
   * @param disabled
   */
  public void reset(boolean disabled);

  /**
   * @param disabled
   * @param enableThreeTimesButtons 
   * @param editable 
   */
  public void reset(boolean disabled, boolean enableThreeTimesButtons, boolean editable);

  /**
   * @param patient
   * @param selected
   */
  public void onPatientSelection(EhrPatientClientDto patient, boolean selected);

  /**
   * @param b
   */
  public void setEnabled(boolean b);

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
