/*
 * Runs a line-by-line import of vaccination records on the client, where each line is identified
 * by a directory ID and a line number and carried as a semicolon-separated data string. Each step
 * calls one remote service asynchronously and hands the outcome to the view, passing the three
 * line values back unchanged, along with a German error text that includes the exception message
 * on failure. patientSearch stores the single matching patient in selectedPatient. contactSearch,
 * contactCreate, vaccinationTemplateRead and submitDocument all read that field, so a successful
 * patientSearch must come first.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaTemplateRq;
import com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client.EhrRS_Cda;
import com.lanbelor.ehr.base.plugin.pdqconsumer.gwt.remoting.client.EhrRS_Pdq;
import com.lanbelor.ehr.base.plugin.trsclient.gwt.remoting.client.EhrRS_TrsClient;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientAddContactRq;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientListContactsRq;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientAddContactRsp;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientListContactsRsp;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client.EhrRS_XdsSource;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.events.language.LanguageProvideEvent;
import com.lanbelor.gwt.events.language.LanguageProvideEventHandler;
import com.lanbelor.gwt.events.language.LanguageRequestEvent;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEvent;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationImportView;
import com.lanbelor.gwt.mvp.presenter.PresenterBase;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;

public class VaccinationImportPresenterImpl extends 
    PresenterBase<VaccinationImportPresenter, VaccinationImportView> implements VaccinationImportPresenter {
    
    /**
     * Assigned only when a patient search returns exactly one match. A failed or ambiguous search
     * leaves the earlier value in place, and before any success the later steps send null.
     */
    private EhrPatientClientDto selectedPatient = null;
    private DocumentLifecycleEvent lifecycleEvent = null;
    
    public VaccinationImportPresenterImpl(ModuleContext<VaccinationImportPresenter,SpiritGwtApplicationModuleConfig> context,
            VaccinationImportView view) throws Exception {
        super(context, view);
    }
    
    /**
     * Registers this presenter with the view and reports success at once. afterInitialized sets
     * the presenter again through bind.
     */
    @Override
    protected void initializeInternal(final AsyncCallback<Boolean> callback) {
        view.setPresenter(this);
        callback.onSuccess(true);
    }
    
    @Override
    public void afterInitialized(AsyncCallback<Boolean> callback) {
        // bind and init run before the language handler is registered.
        bind();
        init();
        
        // Keeps the provided language event and forwards it to the view, skipping the forward
        // while the view is null.
        eventBus.addHandlerToSource(LanguageProvideEvent.TYPE, this,
                new LanguageProvideEventHandler() {
                    @Override
                    public void onLanguageProvide(LanguageProvideEvent event) {
                        languageEvent = event;
                        if(view != null) {
                            view.onLanguageChange(event);
                        }
                    }
                });
        // The request is fired only after the handler is registered, so if the bus delivers the
        // reply synchronously it is not missed.
        eventBus.fireEvent(new LanguageRequestEvent(this));
        callback.onSuccess(true);
    }
    
    @Override
    protected SpiritGwtApplicationModuleConfig getModuleClientConfig() {
        return super.getModuleClientConfig();
    }

    @Override
    public VaccinationImportView getView() {
        return view;
    }
    
    public void bind() {
        view.setPresenter(this);
    }
    
    @Override
    public void onFirstActivate() {
        // Diese Methode wird dann aufgerufen wird, wenn das Grid Element zum ersten Mal dargestellt werden soll 
        // (z.B. Tabs in einer "Tab Card" muss das Element exakt einmal gesetzt werden) bevor die "onActivate" Methode aufgerufen wird.
    }
        
    @Override
    public void onActivate() {
        // Diese Methode wird dann aufgerufen wird, wenn das Grid Element dargestellt werden soll (z.B. Tabs in einer "Tab Card")
        
        view.reset(false);
    }
    
    @Override
    public void allowActivation(AsyncCallback<Boolean> callback){
        // Diese Methode kann optional überstimmt werden um zu melden, dass das Grid Element nicht dargestellt werden
        // kann (z.B. wenn eine Bedingung seitens der Anwendung nicht erfüllt wurde).
        callback.onSuccess(true);      
    }
    
    @Override
    public void onPassivate() {
        // Diese Methode wird dann aufgerufen wird, wenn das Dokument nicht mehr dargestellt wird (z.B. Wechsel zu einem anderen Tab)
        
    }
    
    protected void init(){
        // In dieser Methode kann eine initiale Initialisierung erfolgen. Die Methode wird einmalig nach der Initialisierung aufgerufen.

    }

    @Override
    public void patientSearch(final String directoryID, final int lineNumber, final String data) throws Exception {
        // Only the first field is used as the patient ID, and the rest of data is just passed
        // back. For "1234010180;Max;…" the ID is "1234010180". Data without a semicolon is used
        // whole.
        String svnr = data.split(";")[0];
        EhrPatientClientDto searchPatient = new EhrPatientClientDto();
        EhrPIDClientDto pid = new EhrPIDClientDto();
        pid.setPatientID(svnr);
        EhrDomainClientDto domain = new EhrDomainClientDto();
        // Every query pairs the patient ID with this one fixed domain universal ID.
        domain.setAuthUniversalID("1.2.40.0.10.1.4.3.1");
        pid.setDomain(domain);
        ArrayList<EhrPIDClientDto> pids = new ArrayList<>();
        pids.add(pid);
        searchPatient.setPid(pids);
        
        EhrPatientRq request = new EhrPatientRq();
        request.setRequestData(searchPatient);
        request.setPdqConsumer("pdqZpiConsumer");
        
        // The query is asynchronous, so this method returns before the answer arrives.
        // selectedPatient changes only inside onSuccess.
        EhrRS_Pdq.Util.getInstance().queryForPatients(request, new AsyncCallback<EhrPatientRsp>() {
            
            @Override
            public void onSuccess(EhrPatientRsp result) {
                // A null response, a null or empty list, and more than one match are all reported
                // through onPatientQueryFailed. For example, two matches give the "Mehr als 1
                // Patient" text and leave selectedPatient unchanged.
                if(result == null) {
                    view.onPatientQueryFailed("Patient nicht gefunden", directoryID, lineNumber, data);
                    return;
                }
                if(result.getResponseData() == null  || result.getResponseData().size() == 0) {
                    view.onPatientQueryFailed("Patient nicht gefunden", directoryID, lineNumber, data);
                    return;
                }
                if(result.getResponseData().size() != 1) {
                    view.onPatientQueryFailed("Mehr als 1 Patient für diese Sozialversicherungsnummer gefunden", directoryID, lineNumber, data);
                    return;
                }
                
                selectedPatient = result.getResponseData().get(0);
                view.onPatientQuery(selectedPatient, directoryID, lineNumber, data);
                
            }
            
            @Override
            public void onFailure(Throwable caught) {
                // If the exception has no message, string concatenation appends "null" to the
                // text.
                view.onPatientQueryFailed("Unerwarteter Fehler bei der Patientensuche " + caught.getMessage(), directoryID, lineNumber, data);
            }
        });
        
    }

    @Override
    public void contactSearch(final String directoryID, final int lineNumber, final String data) throws Exception {
        // The request is built from selectedPatient, so it reflects whichever patient the last
        // successful search stored.
        TrsClientListContactsRq request = new TrsClientListContactsRq(selectedPatient, -1l);
        
        EhrRS_TrsClient.Util.getInstance().listContactsGdaLastActive(request, new AsyncCallback<TrsClientListContactsRsp>() {
            
            @Override
            public void onSuccess(TrsClientListContactsRsp result) {
                // A missing, empty or expired result goes to onLastActiveContactInvalid. That
                // callback stays separate from onLastActiveContactFailed, which only an RPC
                // failure reaches.
                if(result == null || result.getContacts() == null || result.getContacts().isEmpty()) {
                    view.onLastActiveContactInvalid(directoryID, lineNumber, data);
                }
                else if(result.getContacts().get(0).isExpired()) {
                    view.onLastActiveContactInvalid(directoryID, lineNumber, data);
                }
                else {
                    view.onLastActiveContact(directoryID, lineNumber, data);
                }
            }
            
            @Override
            public void onFailure(Throwable caught) {
                view.onLastActiveContactFailed("Unerwarteter Fehler bei der Kontaktsuche " + caught.getMessage(), directoryID, lineNumber, data);
                
            }
        });
        
    }

    @Override
    public void contactCreate(final String directoryID, final int lineNumber, final String data) throws Exception {
        // Creates an ambulant contact for selectedPatient with a fixed code and null as the second
        // argument.
        TrsClientAddContactRq request = new TrsClientAddContactRq("K102", null, selectedPatient);
        
        EhrRS_TrsClient.Util.getInstance().addContactAmbulant(request, new AsyncCallback<TrsClientAddContactRsp>() {
            
            @Override
            public void onSuccess(TrsClientAddContactRsp result) {
                // The response is not inspected, so any successful call, even one with a null
                // result, is reported as a created contact.
                view.onContactCreation(directoryID, lineNumber, data);
                
            }
            
            @Override
            public void onFailure(Throwable caught) {
                view.onContactCreationFailed("Unerwarteter Fehler bei der Kontakterzeugung " + caught.getMessage(), directoryID, lineNumber, data);
                
            }
        });
        
    }

    /**
     * Builds a CDA request from the template type and selectedPatient, and fills the creator's
     * title, name and surname from fields 22 to 24 of the line. The CDA service then creates the
     * document, and its string is handed to the view.
     */
    @Override
    public void vaccinationTemplateRead(final String directoryID, final int lineNumber, final String data, String vaccinationTemplate) throws Exception {
        CdaTemplateRq request = new CdaTemplateRq();
        request.setCdaType(vaccinationTemplate);
        request.setPatient(selectedPatient);
        // Needs at least 25 fields, with title, name and surname at indexes 22 to 24. The limit -1
        // keeps trailing empty fields, so a 25-field line with an empty surname yields 25 parts.
        String[] parts = data.split(";", -1);
        // A line with fewer than 25 fields throws ArrayIndexOutOfBoundsException here, before any
        // remote call. The exception reaches the caller, and the view gets no callback.
        request.setCreatorPersonTitle(parts[22]);
        request.setCreatorPersonName(parts[23]);
        request.setCreatorPersonSurname(parts[24]);
        
        EhrRS_Cda.Util.getInstance().createCDA(request, new AsyncCallback<CdaCreationRsp>() {
            
            @Override
            public void onSuccess(CdaCreationRsp result) {
                
                // A null result and a result without a CDA string are both reported as failures,
                // with "null Ergebnis" in the text.
                if(result == null || result.getCdaString() == null) {
                    view.onCdaTemplateRequestFailed("Unerwarteter Fehler bei der Impfdokumenterzeugung null Ergebnis", directoryID, lineNumber, data);
                }
                else {
                    view.onCdaTemplateRequest(directoryID, lineNumber, data, result.getCdaString());
                }
                
            }
            
            @Override
            public void onFailure(Throwable caught) {
                view.onCdaTemplateRequestFailed("Unerwarteter Fehler bei der Impfdokumenterzeugung " + caught.getMessage(), directoryID, lineNumber, data);
                
            }
        });
        
    }

    @Override
    public void submitDocument(XdsSrcSubmitReq submitRequest, final String directoryID, final int lineNumber, final String data) {
        // A null request returns without any view callback, so no outcome is reported for that
        // line.
        if(submitRequest == null) {
            return;
        }
        
        // The caller's patient on the request is overwritten with selectedPatient.
        submitRequest.setPatient(selectedPatient);
        
        EhrRS_XdsSource.Util.getInstance().submit(submitRequest, new AsyncCallback<XdsSrcSubmitRsp>() {
            
            @Override
            public void onFailure(Throwable caught) {
                view.onCdaSubmitFailed("Unerwarteter Fehler beim verspeichern der Impfung " + caught.getMessage(), directoryID, lineNumber, data);
            }
            
            @Override
            public void onSuccess(XdsSrcSubmitRsp result) {
                // As with contact creation, success is reported without reading the response.
                view.onCdaSubmit(directoryID, lineNumber, data);
            }
        });
        
    }
    
    @Override
    public void onLanguageChange(LanguageEvent languageEvent) {
        // Does the same as the LanguageProvideEvent handler, keeping the event and passing it to
        // the view, but here without the null check on view.
        this.languageEvent = languageEvent;
        getView().onLanguageChange(languageEvent);
    }
}
