package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationImportPresenter;
import com.lanbelor.gwt.mvp.view.View;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

/**
 * View specification for the vaccination import.
 */
public interface VaccinationImportView
  extends View<VaccinationImportPresenter>
{

  void reset(boolean enable);

  void setEnabled(boolean disabled);

  /**
   * Each request step has a success callback and a ...Failed callback taking a message and serial.
   * Every callback carries progressBarSteps and callBackType.
   */
  void onPatientQuery(EhrPatientClientDto patient, String serial, int progressBarSteps, String callBackType);

  void onPatientQueryFailed(String message, String serial, int progressBarSteps, String callBackType);

  void onLastActiveContact(String result, int progressBarSteps, String callBackType);

  /**
   * This is a third outcome besides success and failure, carrying the result without a serial.
   */
  void onLastActiveContactInvalid(String result, int progressBarSteps, String callBackType);

  void onLastActiveContactFailed(String message, String serial, int progressBarSteps, String callBackType);

  void onContactCreation(String cdaString, int progressBarSteps, String callBackType);

  void onContactCreationFailed(String message, String serial, int progressBarSteps, String callBackType);

  /**
   * Only the template success callback takes templateType.
   */
  void onCdaTemplateRequest(String cdaString, int progressBarSteps, String callBackType, String templateType);

  void onCdaTemplateRequestFailed(String message, String serial, int progressBarSteps, String callBackType);

  void onMetadataBinding(String serial, int progressBarSteps, String callBackType);

  void onMetadataBindingFailed(String message, String serial, int progressBarSteps, String callBackType);

  void onCdaSubmit(String report, int progressBarSteps, String callBackType);

  void onCdaSubmitFailed(String message, String serial, int progressBarSteps, String callBackType);
}
