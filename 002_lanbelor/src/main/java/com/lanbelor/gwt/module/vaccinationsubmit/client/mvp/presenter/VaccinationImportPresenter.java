package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter;

import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationImportView;
import com.lanbelor.gwt.mvp.presenter.Presenter;

/**
 * Steps for importing one data line. Each method hands directoryID, lineNumber and data unchanged
 * to the view's result callbacks, so the view can tell which line a reply belongs to, since
 * replies arrive asynchronously. contactSearch, contactCreate, vaccinationTemplateRead and
 * submitDocument act on the patient picked by the last successful patientSearch, so that search
 * has to succeed first for the same line.
 */
public interface VaccinationImportPresenter extends Presenter<VaccinationImportPresenter, VaccinationImportView> {
    /**
     * Search for the patient identified by svnr contained in data 
     * @param directoryID directory id that should be passed along
     * @param lineNumber lineNumber that should be passed along
     * @param data data that should be passed along, content is a list of personal details, first is svnr
     * @throws Exception
     */
    public void patientSearch(String directoryID, int lineNumber, String data) throws Exception;

    /**
     * Search for the last active contact of selectedPatient 
     * @param directoryID directory id that should be passed along
     * @param lineNumber lineNumber that should be passed along
     * @param data data that should be passed along
     * @throws Exception
     */
    public void contactSearch(String directoryID, int lineNumber, String data) throws Exception;

    /**
     * Create an ambulant contact for selectedPatient 
     * @param directoryID directory id that should be passed along
     * @param lineNumber lineNumber that should be passed along
     * @param data data that should be passed along
     * @throws Exception
     */
    public void contactCreate(String directoryID, int lineNumber, String data) throws Exception;

    /**
     * Request a CDA document for selectedPatient created from the vaccination template, with the creator person taken from data
     * @param directoryID directory id that should be passed along
     * @param lineNumber lineNumber that should be passed along
     * @param data data that should be passed along, content is a list of personal and vaccination details
     * @param vaccinationTemplate CDA type of the template
     * @throws Exception
     */
    public void vaccinationTemplateRead(String directoryID, int lineNumber, String data, String vaccinationTemplate) throws Exception;
    
    /**
     * Submit data by using XdsSrc plugin 
     * @param submitRequest request to submit, ignored if null
     * @param directoryID directory id that should be passed along
     * @param lineNumber lineNumber that should be passed along
     * @param data data that should be passed along
     */
    public void submitDocument(XdsSrcSubmitReq submitRequest, String directoryID, int lineNumber, String data);
}
