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

  void setEnabled(boolean enabled);

  /**
   * Each request step has a success callback and a ...Failed callback taking a message first.
   * Every callback carries directoryID, lineNumber and data.
   */
  void onPatientQuery(EhrPatientClientDto patient, String directoryID, int lineNumber, String data);

  void onPatientQueryFailed(String message, String directoryID, int lineNumber, String data);

  void onLastActiveContact(String directoryID, int lineNumber, String data);

  /**
   * This is a third outcome besides success and failure, carrying no message.
   */
  void onLastActiveContactInvalid(String directoryID, int lineNumber, String data);

  void onLastActiveContactFailed(String message, String directoryID, int lineNumber, String data);

  void onContactCreation(String directoryID, int lineNumber, String data);

  void onContactCreationFailed(String message, String directoryID, int lineNumber, String data);

  /**
   * Only the template success callback takes cdaData.
   */
  void onCdaTemplateRequest(String directoryID, int lineNumber, String data, String cdaData);

  void onCdaTemplateRequestFailed(String message, String directoryID, int lineNumber, String data);

  void onMetadataBinding(String directoryID, int lineNumber, String data);

  void onMetadataBindingFailed(String message, String directoryID, int lineNumber, String data);

  void onCdaSubmit(String directoryID, int lineNumber, String data);

  void onCdaSubmitFailed(String message, String directoryID, int lineNumber, String data);
}
