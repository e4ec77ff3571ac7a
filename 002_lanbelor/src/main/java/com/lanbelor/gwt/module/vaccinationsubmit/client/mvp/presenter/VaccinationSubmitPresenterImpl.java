/*
 * Runs the vaccination-submit screen. It tracks the current patient through event-bus patient
 * events. When a lifecycle event arrives for an XML immunization document, it downloads that
 * document into the view for editing. It also sends the view's submission to the XDS source
 * service. Patient events overwrite selectedPatient, patientSearchDestination and patientGroup and
 * clear lifecycleEvent, while a successful download sets lifecycleEvent. submitDocument then reads
 * that shared state to choose between a new submission and an append, replace, transform or
 * transform-and-replace of the old document. allowActivation admits the screen only with a
 * suitable patient and, when configured, an unexpired treatment relationship, and XdsSubmit with
 * XdsSubmitCallback handle the loader, the view state, errors and a document re-search after each
 * submission.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcApRpReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client.EhrRS_XdsSource;
import com.lanbelor.gwt.authorizations.client.ModuleRemoteActionStep;
import com.lanbelor.gwt.callback.AsyncCallbackThreeTypes;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.events.language.LanguageProvideEvent;
import com.lanbelor.gwt.events.language.LanguageProvideEventHandler;
import com.lanbelor.gwt.events.language.LanguageRequestEvent;
import com.lanbelor.gwt.handler.RemoteActionStepHandler;
import com.lanbelor.gwt.material.rpc.EhrPortalCallback;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationSubmitModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentReSearchEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientGroupItem;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientProvideEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientProvideEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientRequestEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionResetEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionResetEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.trs.TreatmentRelationshipCheckLastActiveEvent;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.VaccinationSubmitView;
import com.lanbelor.gwt.mvp.presenter.PresenterBase;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialLoader;
import gwt.material.design.client.ui.MaterialToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class VaccinationSubmitPresenterImpl extends PresenterBase<VaccinationSubmitPresenter, VaccinationSubmitView> implements VaccinationSubmitPresenter {

	/**
	 * Null means no patient is chosen; it is set by provide and selection events and cleared by a
	 * reset event.
	 */
	private EhrPatientClientDto selectedPatient = null;
	private PatientSearchDestination patientSearchDestination = null;
	/**
	 * Only the values are used: allowActivation scans them for a member whose search destination
	 * is in the ELGA context.
	 */
	private HashMap<String,PatientGroupItem> patientGroup = null;
	
	/**
	 * Non-null only after an immunization document was downloaded and handed to the view for
	 * editing; it selects the submit mode and is cleared on patient change, passivation and
	 * successful submission.
	 */
	private DocumentLifecycleEvent lifecycleEvent = null;

	public VaccinationSubmitPresenterImpl(ModuleContext<VaccinationSubmitPresenter, SpiritGwtApplicationModuleConfig> moduleContext, VaccinationSubmitView view) throws Exception {
		super(moduleContext, view);
	}

	@Override
	protected void initializeInternal(AsyncCallback<Boolean> callback) {
		// Binds the view before reporting success, so the view can call back into this presenter
		// from the start.
		this.view.setPresenter(this);
		callback.onSuccess(true);
	}

	@Override
	public void afterInitialized(AsyncCallback<Boolean> callback) {

		registerRemoteActionHandler(ModuleRemoteActionStep.SUBMIT_VACCINATION, new RemoteActionStepHandler() {
			@Override
			public void execute(AsyncCallback<Boolean> callback) {
			}
		});

		// Language support
		eventBus.addHandlerToSource(LanguageProvideEvent.TYPE, this, new LanguageProvideEventHandler() {
			// Registered against this presenter as source, so only language replies addressed to
			// this presenter reach it.
			@Override
			public void onLanguageProvide(LanguageProvideEvent event) {
				if(VaccinationSubmitPresenterImpl.this.view != null){
					VaccinationSubmitPresenterImpl.this.view.onLanguageChange(event);
				}
			}
		});
		// Fired after the handler is registered, so a reply given while this request is dispatched
		// is not missed.
		eventBus.fireEvent(new LanguageRequestEvent(this));

		// Patient support
		eventBus.addHandlerToSource(PatientProvideEvent.TYPE, this, new PatientProvideEventHandler() {
			@Override
			public void onPatientProvide(PatientProvideEvent event) {
				// Replacing the patient drops any document loaded for editing, so a later submit
				// creates a new document instead of changing a document of the previous patient.
				VaccinationSubmitPresenterImpl.this.selectedPatient = event.getPatient();
				VaccinationSubmitPresenterImpl.this.patientSearchDestination = event.getPatientSearchDestination();
				VaccinationSubmitPresenterImpl.this.patientGroup = event.getPatientGroup();
				VaccinationSubmitPresenterImpl.this.lifecycleEvent = null;
				if(VaccinationSubmitPresenterImpl.this.view != null){
					VaccinationSubmitPresenterImpl.this.view.onPatientSelection(VaccinationSubmitPresenterImpl.this.selectedPatient, true);
				}
			}
		});
		// Same order as for language: the source-bound handler exists before the request for the
		// current patient goes out.
		eventBus.fireEvent(new PatientRequestEvent(this));
		// Unlike the provide handler, this one is not tied to a source, so a patient change from
		// anywhere on the bus updates this screen.
		eventBus.addHandler(PatientSelectionEvent.TYPE, new PatientSelectionEventHandler() {
			@Override
			public void onPatientSelection(PatientSelectionEvent event) {
				VaccinationSubmitPresenterImpl.this.selectedPatient = event.getPatient();
				VaccinationSubmitPresenterImpl.this.patientSearchDestination = event.getPatientSearchDestination();
				VaccinationSubmitPresenterImpl.this.patientGroup = event.getPatientGroup();
				VaccinationSubmitPresenterImpl.this.lifecycleEvent = null;
				if(VaccinationSubmitPresenterImpl.this.view != null){
					VaccinationSubmitPresenterImpl.this.view.onPatientSelection(VaccinationSubmitPresenterImpl.this.selectedPatient, true);
				}
			}
		});
		eventBus.addHandler(PatientSelectionResetEvent.TYPE, new PatientSelectionResetEventHandler() {
			@Override
			public void onPatientSelectionReset(PatientSelectionResetEvent event) {
				// All four pieces of patient and document state are cleared together, so
				// allowActivation and submitDocument see no leftover patient or document.
				VaccinationSubmitPresenterImpl.this.selectedPatient = null;
				VaccinationSubmitPresenterImpl.this.patientSearchDestination = null;
				VaccinationSubmitPresenterImpl.this.patientGroup = null;
				VaccinationSubmitPresenterImpl.this.lifecycleEvent = null;
				if(VaccinationSubmitPresenterImpl.this.selectedPatient == null){
					VaccinationSubmitPresenterImpl.this.view.reset(true);
				}
			}
		});

		// Document listener
		eventBus.addHandler(DocumentLifecycleEvent.TYPE, new DocumentLifecycleEventHandler() {
			@Override
			public void onDocumentLifecycle(final DocumentLifecycleEvent lifecycleEvent) {
				// Handle null
				if(lifecycleEvent == null || lifecycleEvent.getDocument() == null || 
						lifecycleEvent.getLifecycle() == null){
					return;
				}

				// Download and edit
				DocumentClientDto document = lifecycleEvent.getDocument();

				// Only XML immunization documents (LOINC 11369-6)
				if(document.getMimeType().equals("text/xml") && 
						document.getClassCode().getNodeRepresentation().equals("11369-6")){

					try {
						// Show loader
						MaterialLoader.progress(true);

						// Loader url rendering the document as XML
						String url = document.getLoaderUri() + "&renderType=XML";

						// Request
						RequestBuilder builder = new RequestBuilder(RequestBuilder.GET,url);
						builder.setHeader("Access-Control-Allow-Origin", "*");
						builder.sendRequest(null, new RequestCallback() {
							@Override
							public void onResponseReceived(Request request, Response response) {
								// Only status 200 loads the document; any other status just hides
								// the loader, leaving lifecycleEvent and the view as they were.
								if( 200 == response.getStatusCode()){
									final String cdaString = response.getText();

									// Update lifecycle event
									VaccinationSubmitPresenterImpl.this.lifecycleEvent = lifecycleEvent;

									// Reset
									VaccinationSubmitPresenterImpl.this.view.setEnabled( true );
									VaccinationSubmitPresenterImpl.this.view.reset(true, false, false);

									// Edit document
									VaccinationSubmitPresenterImpl.this.view.edit(cdaString,lifecycleEvent);
								}
								// Hide loader
								MaterialLoader.progress(false);
							}
							@Override
							public void onError(Request request, Throwable exception) {
								// Hide loader
								MaterialLoader.progress(false);
							}
						});
					} catch (Exception e) {
						// Hide loader
						MaterialLoader.progress(false);
					} 
				}
			}
		});

		// Callback
		callback.onSuccess(true);
	}

	@Override
	protected VaccinationSubmitModuleConfig getModuleClientConfig() {
		// Assumes the module's configuration object is a VaccinationSubmitModuleConfig; any other
		// type would raise ClassCastException here.
		return (VaccinationSubmitModuleConfig) super.getModuleClientConfig();
	}

	@Override
	public VaccinationSubmitView getView() {
		return this.view;
	}

	@Override
	public void bind() {
		this.view.setPresenter(this);
	}

	@Override
	public void onFirstActivate() {
		// Nothing
	}

	@Override
	public void onActivate() {
		// Re-enables the view on each activation, since a pending submission may have left it
		// disabled.
		this.view.setEnabled( true );
		this.view.reset(false);
	}

	@Override
	public void allowActivation(final AsyncCallback<Boolean> callback) {

		// Handle patient
		if(this.selectedPatient == null){
			// Falls back to fixed English text while no language event has arrived yet.
			if(this.languageEvent == null){
				MaterialToast.fireToast("Please select a patient!");
			}
			else{
				MaterialToast.fireToast(this.languageEvent.getLanguageProperties().getString("general.select.patient"));
			}
			callback.onSuccess(false);
			return;
		}
		else{
			// A patient found through a non-ELGA destination is accepted only if some group member
			// came from an ELGA destination; a null destination skips this check. Example:
			// destination local, group {local, ELGA} gives acceptance, while a null group gives
			// rejection.
			if(this.patientSearchDestination != null && !this.patientSearchDestination.isContextElga()){
				boolean isELGAPatient = false;
				// Check group
				if(this.patientGroup != null){					
					for(Iterator<PatientGroupItem> it = this.patientGroup.values().iterator();it.hasNext();){
						PatientGroupItem group = it.next();
						if(group.getPatientSearchDestination().isContextElga()){
							isELGAPatient = true;
						}
					}					
				}
				if(!isELGAPatient){
					if(this.languageEvent == null){
						MaterialToast.fireToast("Please select a patient!");
					}
					else{
						MaterialToast.fireToast(this.languageEvent.getLanguageProperties().getString("general.select.patient"));
					}
					callback.onSuccess(false);
					return;
				}
			}
		}

		VaccinationSubmitModuleConfig config = this.getModuleClientConfig();

		try{
			if(config != null && config instanceof VaccinationSubmitModuleConfig){		
				String treatmentType = config.getTreatmentType();
				long treatmentValidityInMillis = config.getTreatmentValidityInMillis();
				// When no treatment
				if(treatmentType == null || treatmentType.trim().isEmpty()){
					callback.onSuccess(true);
				}
				// Check last active treatment for type
				else{
					// The check is delegated over the event bus; the answer returns through the
					// three-value callback as expired flag, treatment type and expiration date.
					this.eventBus.fireEvent(new TreatmentRelationshipCheckLastActiveEvent(treatmentType,treatmentValidityInMillis,new AsyncCallbackThreeTypes<Boolean,String,Date>(){
						@Override
						public void onSuccess(Boolean isExpired, String treatmentType, Date expirationDate) {
							// A blank returned type means no active relationship was found, so
							// activation is refused; otherwise it is allowed only when not
							// expired, e.g. type "X" with isExpired false gives true.
							if( treatmentType == null || treatmentType.trim().isEmpty()){
								callback.onSuccess(false);
							}
							else{
								callback.onSuccess(!isExpired);
							}
						}
						@Override
						public void onFailure(Throwable caught) {
							callback.onFailure(caught);
						}
					}));
				}			
			}
		}
		catch(Exception e){
			// Errors thrown while building or firing the check are logged and passed on as a
			// failed activation.
			GWT.log("", e);
			callback.onFailure(e);
		}
	}

	@Override
	public void onPassivate() {
		// Dropping the edit state means the next activation starts a new document rather than
		// resuming an append or replace.
		this.lifecycleEvent = null;
		this.view.setEnabled( true );
		this.view.reset(true,true,true);		
	}

	@Override
	protected void init() {
	}

	@Override
	public void submitDocument(XdsSrcSubmitReq submitRequest) {
		// A null request is ignored; nothing is sent and the view is not disabled.
		if( submitRequest == null ){
			return;
		}

		// Handle varieties in submit process
		// Lifecycle event present -> append, replace or transform
		if(this.lifecycleEvent != null){
			// Append and replace variants need the old document and its XDS consumer, plus the
			// patient and audit group, rather than the request the view built.
			XdsSrcApRpReq request = new XdsSrcApRpReq();
			// Set required material
			request.setPatient(this.selectedPatient);
			request.setOldDocument(this.lifecycleEvent.getDocument());
			request.setXdsSource(this.lifecycleEvent.getDocument().getUsedXdsCons());
			request.setA2R2AuditGroup(submitRequest.getA2R2AuditGroup());

			// Check lifecycle type
			if(lifecycleEvent.getLifecycle().equals("APND")){		
				// Set
				request.setSrcSubmission(submitRequest.getSrcSubmission());
				EhrRS_XdsSource.Util.getInstance().append(request,new XdsSubmitCallback(new XdsSubmit()));
			}
			else if(lifecycleEvent.getLifecycle().equals("RPLC")){
				// Set
				request.setSrcSubmission(submitRequest.getSrcSubmission());
				EhrRS_XdsSource.Util.getInstance().replace(request,new XdsSubmitCallback(new XdsSubmit()));
			}
			else if(lifecycleEvent.getLifecycle().equals("XFRM")){
				// Set
				request.setSrcSubmission(submitRequest.getSrcSubmission());
				EhrRS_XdsSource.Util.getInstance().transform(request,new XdsSubmitCallback(new XdsSubmit()));
			}
			else if(lifecycleEvent.getLifecycle().equals("XFRM_RPLC")){
				// Set
				request.setSrcSubmission(submitRequest.getSrcSubmission());
				EhrRS_XdsSource.Util.getInstance().transformAndReplace(request,new XdsSubmitCallback(new XdsSubmit()));
			}

		}
		// Lifecycle is null -> create
		else{
			// The presenter's patient overrides whatever patient the view put in the request.
			submitRequest.setPatient(this.selectedPatient);
			// Every branch builds a fresh XdsSubmit, whose constructor shows the loader and
			// disables the view before the remote call starts.
			EhrRS_XdsSource.Util.getInstance().submit(submitRequest,new XdsSubmitCallback(new XdsSubmit()));
		}

	}

	/**
	 * Replaces the generic error display for submissions: a duplicate-entry rejection gets a
	 * dedicated message, and every other failure gets a general one.
	 */
	class XdsSubmitCallback extends EhrPortalCallback{
		public XdsSubmitCallback(AsyncCallback callback) {
			super(callback);
		}
		@Override
		public boolean showErrorMessageMapping(Throwable caught) {
			// Returns false for every error; showErrorMessage below supplies the text instead.
			return false;
		}
		@Override
		public void showErrorMessage(Throwable caught) {
			if(caught != null){
				String message = caught.getMessage();

				// A duplicate is recognised only when the message contains all three fragments;
				// any other server text falls through to the general message.
				if( message != null &&
						message.contains("spirit:xds.004.3.00085") && 
						message.contains("InvalidDocumentContent") && 
						message.contains("Duplicate immunization entry")){

					this.showContextMessage("general.error", IconType.CANCEL, "|h15|Diese Kombination aus Impfdatum, Impfstoff, Dosisangabe und Chargennummer|br||h15|wurde für diese Person bereits dokumentiert!|br||h12|Bitte prüfen Sie den Impfpass sowie Ihre Eingabe.", IconType.CANCEL, true, null);
					
					// Returning here keeps the general message from also being shown.
					return;

				}
			}

			// Default fail safe
			this.showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler beim speichern des Impfdokuments aufgetreten.|br||h12|Sollte diese Problem weiterhin bestehen wenden Sie sich bitte an den Administrator.", IconType.CANCEL, true, caught);
		}
	}

	/**
	 * Constructed immediately before each remote call, so its constructor marks the start of the
	 * wait and its callbacks mark the end.
	 */
	private class XdsSubmit implements AsyncCallback<XdsSrcSubmitRsp>{

		public XdsSubmit(){
			// Show loader
			MaterialLoader.progress(true);
			// Wait
			VaccinationSubmitPresenterImpl.this.view.setEnabled( false );
		}

		@Override
		public void onFailure(Throwable caught) {
			// Stop wait
			MaterialLoader.progress(false);
			// The view is re-enabled and the patient re-applied with false, while lifecycleEvent
			// is kept, so the same edit can be submitted again.
			VaccinationSubmitPresenterImpl.this.view.setEnabled( true );				
			VaccinationSubmitPresenterImpl.this.view.onPatientSelection(VaccinationSubmitPresenterImpl.this.selectedPatient, false);
		}

		@Override
		public void onSuccess(XdsSrcSubmitRsp result) {
			// Stop wait
			MaterialLoader.progress(false);
			// Toast
			MaterialToast.fireToast( 
					VaccinationSubmitPresenterImpl.this.languageEvent.getLanguageProperties().getString("document.source.success") );	

			// Enable and reset view
			VaccinationSubmitPresenterImpl.this.view.setEnabled( true);
			VaccinationSubmitPresenterImpl.this.view.reset(true);
			// Cleared so the next submission creates a new document instead of repeating the
			// append or replace against the old one.
			VaccinationSubmitPresenterImpl.this.lifecycleEvent = null;	

			// Re-set patient and new internal document
			VaccinationSubmitPresenterImpl.this.view.onPatientSelection(VaccinationSubmitPresenterImpl.this.selectedPatient, true);
			// Search for new documents        		
			VaccinationSubmitPresenterImpl.this.eventBus.fireEvent(new DocumentReSearchEvent());
		}
	}

	@Override
	public void onLanguageChange(LanguageEvent languageEvent) {
		// Kept for the patient prompts in allowActivation and the success toast in XdsSubmit.
		this.languageEvent = languageEvent;
		this.getView().onLanguageChange(languageEvent);
	}
}
