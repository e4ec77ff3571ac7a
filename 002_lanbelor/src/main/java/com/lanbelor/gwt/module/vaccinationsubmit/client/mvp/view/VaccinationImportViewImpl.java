package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.lanbelor.a2r2.common.ehr.A2R2AuditGroup;
import com.lanbelor.a2r2.common.ehr.A2R2AuditParameter;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client.EhrRS_Cda;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.material.fileuploader.SpiritMaterialFileUploader;
import com.lanbelor.gwt.material.window.SpiritMaterialWindowErrorException;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationSubmitModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationImportPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationImportService;
import com.lanbelor.gwt.mvp.view.ViewBase;
import com.lanbelor.gwt.valueset.client.material.SpiritValueSetMaterialComboBox;
import com.lanbelor.valueset.model.impl.DocumentCode;
import com.lanbelor.valueset.model.interfaces.Code;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import gwt.material.design.addins.client.fileuploader.MaterialUploadLabel;
import gwt.material.design.addins.client.fileuploader.base.UploadFile;
import gwt.material.design.addins.client.fileuploader.base.UploadResponse;
import gwt.material.design.addins.client.fileuploader.constants.FileMethod;
import gwt.material.design.addins.client.fileuploader.events.CompleteEvent;
import gwt.material.design.addins.client.fileuploader.events.ErrorEvent;
import gwt.material.design.addins.client.fileuploader.events.SendingEvent;
import gwt.material.design.client.constants.Color;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialColumn;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialLoader;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.MaterialRow;
import gwt.material.design.client.ui.MaterialTab;
import gwt.material.design.client.ui.MaterialTabItem;
import gwt.material.design.client.ui.html.Span;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * View half of the MVP pair: it starts each stage by calling the presenter, and the presenter
 * reports back through the on... callbacks below, each carrying directoryID, lineNumber and the
 * raw row so the view keeps no row cursor of its own.
 */
public class VaccinationImportViewImpl extends ViewBase<VaccinationImportPresenter, ClientBundle> implements VaccinationImportView 
{
	/***********************************************************************************************************************************
	 * FIELD
	 ***********************************************************************************************************************************/
	@UiField 
	public MaterialPanel rootPanel = null;
	
	/**
	 * These combo boxes are never shown to the user; they serve as code lookups and as per-row
	 * selection holders. setData selects values in them from the CSV columns, and getData,
	 * setMissingMetadata and getA2R2AuditData read the selections back for the same row.
	 */
	public SpiritValueSetMaterialComboBox vaccination = null; 
	public SpiritValueSetMaterialComboBox product = null; 
	public SpiritValueSetMaterialComboBox schema = null; 
	public SpiritValueSetMaterialComboBox dosis = null; 
	public SpiritValueSetMaterialComboBox doseQuantity = null; 
	public SpiritValueSetMaterialComboBox role = null; 
	/**
	 * Replaced by a new instance on every createUploader call, so handlers registered on an
	 * earlier uploader do not survive a reset.
	 */
	public SpiritMaterialFileUploader csvUploader = null;
	
	/**
	 * Set by onPatientQuery for the current row and read later by getA2R2AuditData when that row's
	 * audit data is built.
	 */
	private EhrPatientClientDto patient = null;
	private String cdaString = null;

	/**
	 * Taken from the module config and passed to the presenter when the template is requested; it
	 * stays null when no config could be read.
	 */
	private String vaccinationTemplate = null;
	/**
	 * Each of these config codes, when not null, is turned by setMissingMetadata into an IHE
	 * classification that overrides the value the server produced; when null, the server value is
	 * kept.
	 */
	private DocumentCode contentTypeCode = null;
	private DocumentCode classCode = null;
	private DocumentCode formatCode = null;
	private DocumentCode healthcareFacilityTypeCode = null;
	private DocumentCode practiceSettingCode = null;
	/**
	 * When set, this is re-applied to every new uploader so that a rebuilt upload screen keeps the
	 * current language.
	 */
	private LanguageEvent languageEvent = null;
	
	/**
	 * First part of the upload response; it names the uploaded file on the server and is passed to
	 * getVaccinationEntry for each row and to removeCSV at the end.
	 */
	private String directoryID = null;
	/**
	 * Row count from the upload response; rows are numbered from 1, and startImport finishes once
	 * lineNumber exceeds this value.
	 */
	private int csvEntries = 0;
	
	/**
	 * Shows the row count and, once the first row succeeds, a success count in parentheses that
	 * onCdaSubmit increments.
	 */
	private MaterialLabel labelGesamt = null;
	private MaterialPanel infoPanel = null;
	/**
	 * Progress labels for the row currently in work; startImport resets all of them at the start
	 * of each row, and every stage writes "...", "OK" or an error message into its own label.
	 */
	private MaterialLabel labelCVSEntry = null;
	private MaterialLabel labelCVSData = null;
	private MaterialLabel labelPatientSearch = null;
	private MaterialLabel labelContactSearch = null;
	private MaterialLabel labelContactCreate = null;
	private MaterialLabel labelVaccinationLoad = null;
	private MaterialLabel labelDataFill = null;
	private MaterialLabel labelMetadataCreate = null;
	private MaterialLabel labelVaccinationStorage = null;
	private MaterialRow errorRow = null;
	/**
	 * The text of these tab links doubles as an error counter: "Patientenfehler" becomes
	 * "Patientenfehler (1)", then "(2)", and so on.
	 */
	private MaterialLink tabPatient = null;
	private MaterialLink tabKontakt = null;
	private MaterialLink tabDokument = null;
	private MaterialLink tabSpeicher = null;
	private MaterialLink tabGesamt = null;	
	/**
	 * Scrollable panels that collect one error panel per failed row; the Gesamt panel collects
	 * only the raw row text of every failure.
	 */
	private MaterialPanel tabPatientContent = null;
	private MaterialPanel tabKontaktContent = null;
	private MaterialPanel tabDokumentContent = null;
	private MaterialPanel tabSpeicherContent = null;
	private MaterialPanel tabGesamtContent = null;

	/***********************************************************************************************************************************
	 * INTERFACE
	 ***********************************************************************************************************************************/
	interface VaccinationSubmitViewImplUiBinder extends UiBinder<IsWidget, VaccinationImportViewImpl> 
	{
	}
	
	private static VaccinationSubmitViewImplUiBinder uiBinder = GWT.create(VaccinationSubmitViewImplUiBinder.class);

	/***********************************************************************************************************************************
	 * CONSTRUCTOR
	 ***********************************************************************************************************************************/
	public VaccinationImportViewImpl(ModuleContext<VaccinationImportPresenter, SpiritGwtApplicationModuleConfig> moduleContext)
	{
		super(null, moduleContext);
	}

	/**
	 * Builds the six lookup combo boxes, binds the UI, shows the uploader and reads the module
	 * config. The callback receives true even when reading the config fails, so the view still
	 * opens, but with a null template and null codes.
	 */
	@Override
	protected void initializeInternal (AsyncCallback<Boolean> callback)
	{
		resources = super.resources;
		
		// Each box loads one value set of the ELGACodes code system, identified by its id string,
		// and switches its display language to English.
		this.product = new SpiritValueSetMaterialComboBox (CSDefinition.ELGACodes, "1.2.40.0.34.4.16.1");
        this.product.changeLanguage("en");
        this.vaccination = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.4");
        this.vaccination.changeLanguage("en");
        this.schema = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.5");
        this.schema.changeLanguage("en");
        this.dosis = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.6");
        this.dosis.changeLanguage("en");
        this.doseQuantity = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.74");
        this.doseQuantity.changeLanguage("en");
        this.role = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.11");
        this.role.changeLanguage("en");
        
        // This must run before createUploader, because createUploader clears and fills rootPanel,
        // which exists only after binding.
        initWidget (uiBinder.createAndBindUi(this).asWidget());

		createUploader();

        try
        {
    		VaccinationSubmitModuleConfig config = this.getModuleClientConfig();
    		// If no config is available, the template and code fields keep their null defaults.
    		if (config != null && config instanceof VaccinationSubmitModuleConfig)
    		{
    			vaccinationTemplate = config.getVaccinationTemplate();
    			contentTypeCode = config.getContentTypeCode();
    			classCode = config.getClassCode();
    			formatCode = config.getFormatCode();
    			healthcareFacilityTypeCode = config.getHealthcareFacilityTypeCode();
    			practiceSettingCode = config.getPracticeSettingCode();
    		}
		}
		catch (Exception e)
		{
			// A ClassCastException from getModuleClientConfig, raised when the config has another
			// type, also lands here and is only logged.
			clientFactory.getLogger().error("setPresenter-error", e);
		}
        
        callback.onSuccess(Boolean.valueOf(true));
	}
	
	/**
	 * Narrows the type of the base-class config; the cast throws if the module has a different
	 * config type.
	 */
	@Override
	protected VaccinationSubmitModuleConfig getModuleClientConfig()
	{
		return (VaccinationSubmitModuleConfig)super.getModuleClientConfig();
	}

	/**
	 * Rebuilds the upload screen from scratch, replacing everything in rootPanel. This runs at
	 * start-up, after an upload error dialog is closed, on "Zurück" and on "Fertig", so each of
	 * these returns the user to a fresh single-file CSV upload.
	 */
	private void createUploader()
	{
        csvUploader = new SpiritMaterialFileUploader();
        // The file is posted to the CSVUploadService servlet under the module base URL; only files
        // ending in .csv are accepted, and at most one at a time.
        csvUploader.setUrl(GWT.getModuleBaseURL() + "CSVUploadService");
        csvUploader.setMethod(FileMethod.POST);
        csvUploader.setAcceptedFiles(".csv");			
        csvUploader.setMaxFiles(1);
        csvUploader.setHeight("675px");
        csvUploader.setBackgroundColor(Color.GREY_LIGHTEN_4);
		// On completion the progress bar is hidden. Only an HTTP 200 reply moves on to showInfo,
		// with a body of the form "directoryId|count"; any other code leaves the uploader on
		// screen. The code is compared as text through string concatenation.
		csvUploader.addCompleteHandler (new CompleteEvent.CompleteHandler<UploadFile>()
		{
			@Override
			public void onComplete(CompleteEvent<UploadFile> event)
			{
				MaterialLoader.progress(false);
				UploadResponse response = event.getResponse();
				if (response != null && (response.getCode() + "").equals("200"))
				{
					VaccinationImportViewImpl.this.showInfo(response.getBody());
				}
			}
		   });
		// The global progress bar is shown while the file is being sent and hidden again by the
		// complete handler.
		csvUploader.addSendingHandler(new SendingEvent.SendingHandler<UploadFile>() 
		{
			@Override
			public void onSending(SendingEvent<UploadFile> event)
			{
				MaterialLoader.progress(true);
			}
	    });
		// On error the response body is preferred, cut down to the content of its HTML body; the
		// response message is used only when the body is null or empty. Nothing happens when the
		// response itself is null.
		csvUploader.addErrorHandler(new ErrorEvent.ErrorHandler<UploadFile>() 
		{

			@Override
			public void onError(ErrorEvent<UploadFile> event)
			{
				UploadResponse response = event.getResponse();
				if (response != null)
				{
					String errorMessage = response.getBody();
					if (errorMessage == null || errorMessage.isEmpty())
					{
						errorMessage = response.getMessage();
					}
					else
					{
						errorMessage = VaccinationImportViewImpl.this.getBodyMessage(errorMessage);
					}
					SpiritMaterialWindowErrorException w = new SpiritMaterialWindowErrorException ("Struktureller Fehler", IconType.ERROR, errorMessage);
					w.open();
					// Closing the dialog rebuilds the uploader so the user can choose another
					// file.
					w.addCloseHandler(new CloseHandler<Boolean>() 
					{
						@Override
						public void onClose(CloseEvent<Boolean> event) 
						{
							VaccinationImportViewImpl.this.createUploader();
						}
			        });
				}
			}
	    });
        
		// The label prints its title as a plain span, and the empty setDescription means the null
		// description passed to the constructor adds nothing.
		MaterialUploadLabel uLabel = new MaterialUploadLabel("Hier klicken um CSV auszuwählen oder Datei hier hinein ziehen", null)
		{
			@Override
			public void setTitle (String title)
			{
		        Span span = new Span();
		        span.setText(title);
				add(span);
			}

			public void setDescription (String description) {}
        };
        csvUploader.add(uLabel);

        rootPanel.clear();
        rootPanel.add(csvUploader);
        
        if (languageEvent != null)
        {
        	csvUploader.onLanguageChange(languageEvent);
        }
	}
	
	/**
	 * Cuts an HTML error page down to the text between <body> and </body>. Example:
	 * "<html><body>Fehler</body></html>" becomes "Fehler</body></html>" after the first cut (6 is
	 * the length of "<body>") and "Fehler" after the second. Only the exact lowercase tags match,
	 * so a body tag with attributes is left uncut.
	 */
	private String getBodyMessage (String message)
	{
		if (message.contains("<body>"))
		{
			message = message.substring(message.indexOf("<body>") + 6);
		}
		if (message.contains("</body>"))
		{
			message = message.substring(0, message.indexOf("</body>"));
		}
		return message;
	}
	
	@Override
	public void reset (boolean resetLivecylce)
	{
		
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		
	}

	/**
	 * Parses the upload reply and shows the confirmation screen. Example: "abc|12" gives
	 * directoryID "abc" and csvEntries 12. A reply without "|" throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric count throws NumberFormatException. A null
	 * reply leaves directoryID null and the count at 0, so starting the import goes straight to
	 * the finish branch.
	 */
	private void showInfo (String uploadResponse)
	{
		directoryID = null;
		csvEntries = 0;
		if (uploadResponse != null)
		{
			directoryID = uploadResponse.split("\\|")[0];
			csvEntries = new Integer(uploadResponse.split("\\|")[1]);
		}
		
        rootPanel.clear();
        
        // The combo boxes are attached to rootPanel but kept hidden; setData and getData use them
        // only for their code lookups.
        product.setVisible(false);
        rootPanel.add(product);
        vaccination.setVisible(false);
        rootPanel.add(vaccination);
        schema.setVisible(false);
        rootPanel.add(schema);
        dosis.setVisible(false);
        rootPanel.add(dosis);
        doseQuantity.setVisible(false);
        rootPanel.add(doseQuantity);
        role.setVisible(false);
        rootPanel.add(role);

        labelGesamt = new MaterialLabel("CSV beinhaltet " + csvEntries + " Einträge");
        rootPanel.add(labelGesamt);
        final MaterialButton back = new MaterialButton("Zurück");
        back.setMargin(5.0);
        back.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				VaccinationImportViewImpl.this.createUploader();
			}
        });
        // addInfo must run before startImport, because startImport writes into the labels that
        // addInfo creates. Removing both buttons stops a second click from starting another pass
        // over the same rows while the first is still running.
        final MaterialButton start = new MaterialButton("Verarbeitung starten");
        start.setMargin(5.0);
        start.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				VaccinationImportViewImpl.this.addInfo();
				VaccinationImportViewImpl.this.startImport(directoryID, 1);
				start.removeFromParent();
				back.removeFromParent();
			}
        });
        
        rootPanel.add(start);
        rootPanel.add(back);
	}
	
	/**
	 * Builds the progress panel and the error area with five tabs. The second argument of each tab
	 * link equals the id of one content column below, which ties each tab to its panel. The fifth
	 * link ("Gesamt") is not kept in a field, so no count is written into its title.
	 */
	private void addInfo()
	{
		infoPanel = new MaterialPanel();
		infoPanel.setMargin(15.0);		
		labelCVSEntry = new MaterialLabel("Eintrag: ");
		labelCVSData = new MaterialLabel("Daten: ");
		labelPatientSearch = new MaterialLabel("Patient suchen: ");
		labelContactSearch = new MaterialLabel("Kontakt suchen: ");
		labelContactCreate = new MaterialLabel("Kontakt erstellen: ");
		labelVaccinationLoad = new MaterialLabel("Impfvorlage laden: ");
		labelDataFill = new MaterialLabel("Daten ausfüllen: ");
		labelMetadataCreate = new MaterialLabel("Metadaten erstellen: ");
		labelVaccinationStorage = new MaterialLabel("Impfdokument speichern: ");
		infoPanel.add(labelCVSEntry);
		infoPanel.add(labelCVSData);
		infoPanel.add(labelPatientSearch);
		infoPanel.add(labelContactSearch);
		infoPanel.add(labelContactCreate);
		infoPanel.add(labelVaccinationLoad);
		infoPanel.add(labelDataFill);
		infoPanel.add(labelMetadataCreate);
		infoPanel.add(labelVaccinationStorage);
		rootPanel.add(infoPanel);
		
		errorRow = new MaterialRow();
		MaterialColumn errorTabColumn = new MaterialColumn();
		errorTabColumn.setGrid("s12");
		errorRow.add(errorTabColumn);
		
		MaterialTab errorTab = new MaterialTab();
		MaterialTabItem tab = new MaterialTabItem();
		tabPatient = new MaterialLink("Patientenfehler", "Patientenfehler");
		tab.add(tabPatient);
		errorTab.add(tab);
		errorTabColumn.add(errorTab);
		tab = new MaterialTabItem();
		tabKontakt = new MaterialLink("Kontaktfehler", "Kontaktfehler");
		tab.add(tabKontakt);
		errorTab.add(tab);
		errorTabColumn.add(errorTab);
		tab = new MaterialTabItem();
		tabDokument = new MaterialLink("Impfdokumentfehler", "Impfdokumentfehler");
		tab.add(tabDokument);
		errorTab.add(tab);
		errorTabColumn.add(errorTab);
		tab = new MaterialTabItem();
		tabSpeicher = new MaterialLink("Speicherfehler", "Speicherfehler");
		tab.add(tabSpeicher);
		errorTab.add(tab);
		errorTabColumn.add(errorTab);
		tab = new MaterialTabItem();
		tab.add(new MaterialLink("Gesamt", "Gesamt"));
		errorTab.add(tab);
		errorTabColumn.add(errorTab);
		
		MaterialColumn errorTabContent = new MaterialColumn();
		errorTabContent.setId("Patientenfehler");
		tabPatientContent = new MaterialPanel();
		tabPatientContent.setOverflow(Style.Overflow.SCROLL);
		tabPatientContent.setHeight("400px");
		errorTabContent.add(tabPatientContent);
		errorRow.add(errorTabContent);
		errorTabContent = new MaterialColumn();
		errorTabContent.setId("Kontaktfehler");
		tabKontaktContent = new MaterialPanel();
		tabKontaktContent.setOverflow(Style.Overflow.SCROLL);
		tabKontaktContent.setHeight("400px");
		errorTabContent.add(tabKontaktContent);
		errorRow.add(errorTabContent);
		errorTabContent = new MaterialColumn();
		errorTabContent.setId("Impfdokumentfehler");
		tabDokumentContent = new MaterialPanel();
		tabDokumentContent.setOverflow(Style.Overflow.SCROLL);
		tabDokumentContent.setHeight("400px");
		errorTabContent.add(tabDokumentContent);
		errorRow.add(errorTabContent);
		errorTabContent = new MaterialColumn();
		errorTabContent.setId("Speicherfehler");
		tabSpeicherContent = new MaterialPanel();
		tabSpeicherContent.setOverflow(Style.Overflow.SCROLL);
		tabSpeicherContent.setHeight("400px");
		errorTabContent.add(tabSpeicherContent);
		errorRow.add(errorTabContent);
		errorTabContent = new MaterialColumn();
		errorTabContent.setId("Gesamt");
		tabGesamtContent = new MaterialPanel();
		tabGesamtContent.setOverflow(Style.Overflow.SCROLL);
		tabGesamtContent.setHeight("400px");
		errorTabContent.add(tabGesamtContent);
		errorRow.add(errorTabContent);
		
		rootPanel.add(errorRow);
	}
	
	public void addError()
	{
		
	}

	/**
	 * Handles one CSV row, or finishes when lineNumber has passed csvEntries. There is no loop:
	 * every row ends either in onCdaSubmit or in one of the create...Error methods, and each of
	 * these calls this method again with lineNumber + 1. With csvEntries 3, rows 1, 2 and 3 run in
	 * turn, and the call with 4 shows "Fertig".
	 */
	private void startImport (String directoryID, int lineNumber)
	{
		if (lineNumber > this.csvEntries)
		{
			// Once finished, only the progress panel is removed; the error tabs stay visible so
			// the user can review them.
			rootPanel.remove(infoPanel);
			MaterialButton ready = new MaterialButton("Fertig");
			ready.setMargin(5.0);
			ready.addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					VaccinationImportViewImpl.this.createUploader();
					// The uploader is rebuilt at once without waiting for the server, and the
					// result of removing the uploaded file is ignored either way.
					VaccinationImportService.Util.getInstance().removeCSV(directoryID, new AsyncCallback<String>()
					{
						@Override
						public void onSuccess(String result) {}
						@Override
						public void onFailure(Throwable caught) {}
					});
				}
	        });
			// Index 1 places the button among the hidden combo boxes, so on screen it appears
			// before the total label.
			rootPanel.insert(ready, 1);
		}
		else
		{
			// All stage labels are reset so that no text from the previous row remains.
			labelCVSEntry.setText("Eintrag: " + lineNumber);
			labelCVSData.setText("Daten: ...");
			labelPatientSearch.setText("Patient suchen: ");
			labelContactSearch.setText("Kontakt suchen: ");
			labelContactCreate.setText("Kontakt erstellen: ");
			labelVaccinationLoad.setText("Impfvorlage laden: ");
			labelDataFill.setText("Daten ausfüllen: ");
			labelMetadataCreate.setText("Metadaten erstellen: ");
			labelVaccinationStorage.setText("Impfdokument speichern: ");
			
			// Fetches the raw text of this row; the patient search starts only after the text has
			// arrived.
			VaccinationImportService.Util.getInstance().getVaccinationEntry(directoryID, lineNumber, new AsyncCallback<String>()
			{
				@Override
				public void onSuccess (final String result)
				{
					VaccinationImportViewImpl.this.labelCVSData.setText("Daten: " + result);
					VaccinationImportViewImpl.this.labelPatientSearch.setText("Patient suchen: ...");
					try
					{
						// Exceptions thrown at once by the presenter call are recorded as patient
						// errors, which also moves the import on to the next row.
						VaccinationImportViewImpl.this.presenter.patientSearch(directoryID, lineNumber, result);
					}
					catch (Exception e)
					{
						VaccinationImportViewImpl.this.labelPatientSearch.setText("Patient suchen: " + e.getMessage());
						VaccinationImportViewImpl.this.createPatientError(e.getMessage(), directoryID, lineNumber, result);
					}
				}
	
				@Override
				public void onFailure (Throwable caught)
				{
					VaccinationImportViewImpl.this.labelCVSData.setText("Daten: Fehler beim laden der Daten " + caught.getMessage());
					// When the row could not be loaded, its data is null, so the error panel and
					// the Gesamt entry show no row text.
					VaccinationImportViewImpl.this.createPatientError("Fehler beim laden der Daten " + caught.getMessage(), directoryID, lineNumber, null);
				}
			});
		}
	}

	/**
	 * The found patient is stored for the audit data of this row, and the next stage, the contact
	 * search, starts.
	 */
	@Override
	public void onPatientQuery(EhrPatientClientDto patient, final String directoryID, final int lineNumber, final String data)
	{
		this.patient = patient;
		this.labelPatientSearch.setText("Patient suchen: OK");
		try
		{
			this.labelContactSearch.setText("Kontakt suchen: ...");
			this.presenter.contactSearch(directoryID, lineNumber, data);
		}
		catch (Exception e)
		{
			this.labelContactSearch.setText("Kontakt suchen: " + e.getMessage());
			this.createKontaktError(e.getMessage(), directoryID, lineNumber, data);
		}
	}
	
	@Override
	public void onPatientQueryFailed(String errorMessage, final String directoryID, final int lineNumber, final String data)
	{
		this.labelPatientSearch.setText("Patient suchen: " + errorMessage);
		this.createPatientError(errorMessage, directoryID, lineNumber, data);
	}
	
	/**
	 * A valid last active contact already exists, so creating a contact is skipped and the
	 * template is loaded directly.
	 */
	@Override
	public void onLastActiveContact(final String directoryID, final int lineNumber, final String data)
	{
		this.labelContactSearch.setText("Kontakt suchen: OK");
		try
		{
			this.labelVaccinationLoad.setText("Impfvorlage laden: ...");
			this.presenter.vaccinationTemplateRead(directoryID, lineNumber, data, vaccinationTemplate);
		}
		catch (Exception e)
		{
			this.labelVaccinationLoad.setText("Impfvorlage laden: " + e.getMessage());
			this.createKontaktError(e.getMessage(), directoryID, lineNumber, data);
		}
	}
	
	/**
	 * No usable contact exists, so one is created first; onContactCreation then continues with
	 * loading the template.
	 */
	@Override
	public void onLastActiveContactInvalid(final String directoryID, final int lineNumber, final String data)
	{
		this.labelContactSearch.setText("Kontakt suchen: OK");
		try
		{
			this.labelContactCreate.setText("Kontakt erstellen: ...");
			this.presenter.contactCreate(directoryID, lineNumber, data);
		}
		catch (Exception e)
		{
			this.labelContactCreate.setText("Kontakt erstellen: " + e.getMessage());
			this.createKontaktError(e.getMessage(), directoryID, lineNumber, data);
		}
	}
	
	@Override
	public void onLastActiveContactFailed(String errorMessage, final String directoryID, final int lineNumber, final String data)
	{
		this.labelContactSearch.setText("Kontakt suchen: " + errorMessage);
		this.createKontaktError(errorMessage, directoryID, lineNumber, data);
	}
	
	/**
	 * Reached after a contact was created; it continues exactly as onLastActiveContact does.
	 */
	@Override
	public void onContactCreation(final String directoryID, final int lineNumber, final String data)
	{
		this.labelContactCreate.setText("Kontakt erstellen: OK");
		try
		{
			this.labelVaccinationLoad.setText("Impfvorlage laden: ...");
			this.presenter.vaccinationTemplateRead(directoryID, lineNumber, data, vaccinationTemplate);
		}
		catch (Exception e)
		{
			this.labelVaccinationLoad.setText("Impfvorlage laden: " + e.getMessage());
			this.createImpfdokumentError(e.getMessage(), directoryID, lineNumber, data);
		}
	}
	
	@Override
	public void onContactCreationFailed(String errorMessage, final String directoryID, final int lineNumber, final String data)
	{
		this.labelContactCreate.setText("Kontakt erstellen: " + errorMessage);
		this.createKontaktError(errorMessage, directoryID, lineNumber, data);
	}

	/**
	 * cdaData is the raw template text; createCDA fills it from the row and continues with the
	 * metadata request.
	 */
	@Override
	public void onCdaTemplateRequest (String directoryID, int lineNumber, String data, String cdaData)
	{
		this.labelVaccinationLoad.setText("Impfvorlage laden: OK");
		this.labelDataFill.setText("Daten ausfüllen: ...");

		createCDA(directoryID, lineNumber, data, cdaData);
	}
	
	@Override
	public void onCdaTemplateRequestFailed (String errorMessage, String directoryID, int lineNumber, String data)
	{
		this.labelVaccinationLoad.setText("Impfvorlage laden: " + errorMessage);
		this.createKontaktError(errorMessage, directoryID, lineNumber, data);
	}
	
	@Override
	public void onMetadataBinding(String directoryID, int lineNumber, String data)
	{
		
	}
	
	@Override
	public void onMetadataBindingFailed(String errorMessage, String directoryID, int lineNumber, String data)
	{
		
	}
	
	/**
	 * Counts a successful row in labelGesamt and moves on. Example: "CSV beinhaltet 12 Einträge"
	 * becomes "CSV beinhaltet 12 Einträge (1)". On the next success, the text up to "(" (which
	 * includes the trailing space) is kept and the number between the parentheses, 1, becomes 2.
	 */
	@Override
	public void onCdaSubmit(String directoryID, int lineNumber, String data)
	{
		this.labelVaccinationStorage.setText("Impfdokument speichern: OK");
		if (this.labelGesamt.getText().indexOf("(") == -1)
		{
			this.labelGesamt.setText(this.labelGesamt.getText() + " (1)");
		}
		else
		{
			String text = this.labelGesamt.getText().substring(0, this.labelGesamt.getText().indexOf("("));
			String successCount = this.labelGesamt.getText().substring(this.labelGesamt.getText().indexOf("(") + 1, this.labelGesamt.getText().indexOf(")"));
			this.labelGesamt.setText(text + "(" + (new Integer(successCount).intValue() + 1) + ")");
		}
		
		this.startImport(directoryID, lineNumber + 1);
	}
	
	@Override
	public void onCdaSubmitFailed(String errorMessage, String directoryID, int lineNumber, String data)
	{
		this.labelVaccinationStorage.setText("Impfdokument speichern: " + errorMessage);
		this.createSpeicherError(errorMessage, directoryID, lineNumber, data);
	}

	/**
	 * Records a failed row under the patient tab, increments the count in the tab title the same
	 * way labelGesamt is counted, adds the raw row to the Gesamt tab and goes on with the next
	 * row. The three error methods below follow the same pattern for their own tabs.
	 */
	private void createPatientError (String error, String directoryID, int lineNumber, String data)
	{
		MaterialPanel panel = this.createError(error, directoryID, lineNumber, data);
		tabPatientContent.add(panel);
		
		String tab = tabPatient.getText();
		if (tab.indexOf("(") == -1)
		{
			tabPatient.setText(tabPatient.getText() + " (1)");
		}
		else
		{
			String tabText = tab.substring(0, tab.indexOf("("));
			String errorCount = tab.substring(tab.indexOf("(") + 1, tab.indexOf(")"));
			tabPatient.setText(tabText + "(" + (new Integer(errorCount).intValue() + 1) + ")");
		}
		
		tabGesamtContent.add(new MaterialLabel(data));

		this.startImport(directoryID, lineNumber + 1);
	}
	
	/**
	 * Used for contact failures and also for some template-load failures, as the callbacks above
	 * show.
	 */
	private void createKontaktError (String error, String directoryID, int lineNumber, String data)
	{
		MaterialPanel panel = this.createError(error, directoryID, lineNumber, data);
		tabKontaktContent.add(panel);
		
		String tab = tabKontakt.getText();
		if (tab.indexOf("(") == -1)
		{
			tabKontakt.setText(tabKontakt.getText() + " (1)");
		}
		else
		{
			String tabText = tab.substring(0, tab.indexOf("("));
			String errorCount = tab.substring(tab.indexOf("(") + 1, tab.indexOf(")"));
			tabKontakt.setText(tabText + "(" + (new Integer(errorCount).intValue() + 1) + ")");
		}
		
		tabGesamtContent.add(new MaterialLabel(data));

		this.startImport(directoryID, lineNumber + 1);
	}
	
	
	/**
	 * Used when template loading after contact creation, filling the data or creating the metadata
	 * fails.
	 */
	private void createImpfdokumentError (String error, String directoryID, int lineNumber, String data)
	{
		MaterialPanel panel = this.createError(error, directoryID, lineNumber, data);		
		tabDokumentContent.add(panel);
		
		String tab = tabDokument.getText();
		if (tab.indexOf("(") == -1)
		{
			tabDokument.setText(tabDokument.getText() + " (1)");
		}
		else
		{
			String tabText = tab.substring(0, tab.indexOf("("));
			String errorCount = tab.substring(tab.indexOf("(") + 1, tab.indexOf(")"));
			tabDokument.setText(tabText + "(" + (new Integer(errorCount).intValue() + 1) + ")");
		}
		
		tabGesamtContent.add(new MaterialLabel(data));

		this.startImport(directoryID, lineNumber + 1);
	}
	
	/**
	 * Used when completing the metadata or the final submission fails.
	 */
	private void createSpeicherError (String error, String directoryID, int lineNumber, String data)
	{
		MaterialPanel panel = this.createError(error, directoryID, lineNumber, data);
		tabSpeicherContent.add(panel);
		
		String tab = tabSpeicher.getText();
		if (tab.indexOf("(") == -1)
		{
			tabSpeicher.setText(tabSpeicher.getText() + " (1)");
		}
		else
		{
			String tabText = tab.substring(0, tab.indexOf("("));
			String errorCount = tab.substring(tab.indexOf("(") + 1, tab.indexOf(")"));
			tabSpeicher.setText(tabText + "(" + (new Integer(errorCount).intValue() + 1) + ")");
		}
				
		tabGesamtContent.add(new MaterialLabel(data));

		this.startImport(directoryID, lineNumber + 1);
	}
	
	/**
	 * Builds the detail panel for one failed row: line number, raw data and message. The caller
	 * decides which tab receives it.
	 */
	private MaterialPanel createError (String error, String directoryID, int lineNumber, String data)
	{
		MaterialPanel panel = new MaterialPanel();
		panel.setMargin(15.0);
		panel.add(new MaterialLabel("Fehler Zeile " + lineNumber));
		panel.add(new MaterialLabel("Daten: " + data));
		panel.add(new MaterialLabel("Fehler: " + error));
		return panel;
	}

	/**
	 * setData must run first, because getData reads the selections that setData makes in the combo
	 * boxes. An exception from either step, including an index error from a short row, is recorded
	 * as a document error, and that advances the import.
	 */
	private void createCDA (final String directoryID, final int lineNumber, final String data, String cdaString)
	{
		try
		{
			this.setData(data);
			cdaString = this.getData(cdaString, data);
			this.labelDataFill.setText("Daten ausfüllen: OK");
	
			this.labelMetadataCreate.setText("Metadaten erstellen: ...");
			if (cdaString != null)
			{
				getMetadata(directoryID, lineNumber, data, cdaString);
			}
		}
		catch (Exception e)
		{
			this.labelDataFill.setText("Daten ausfüllen: " + e.getMessage());
			this.createImpfdokumentError(e.getMessage(), directoryID, lineNumber, data);
		}
	}
	
	/**
	 * Selects the value-set entries for one row by their display text: product from column 5,
	 * schema from 7, dose from 8, quantity type from 12 and performer role from 15. Each failed
	 * selection throws an exception with a German message that createCDA shows.
	 */
	private void setData (String data) throws Exception
	{
		// The limit -1 keeps trailing empty fields, so a row whose last columns are empty still
		// reaches the indices used in getData and the audit, which go up to 24.
		String[] parts = data.split(";", -1);
		if (this.product.setSelectedDisplay(parts[5])) //Impfstoff
		{
			// With an empty product selection the vaccination box is left as it was, and the
			// remaining columns are still checked.
			if (this.product.getSelectedValue() != null && !this.product.getSelectedValue().isEmpty())
			{
				Code selectedCode = this.product.getSelectedValue().get(0);
				// The product's indication attribute gives the vaccination code: the "k" attribute
				// is preferred, and the "01" attribute is the fallback. Only the text after the
				// first ":" is used, so "x:123" gives "123"; a value without ":" is used whole,
				// because indexOf returns -1 and -1 + 1 = 0. If both attributes are missing, value
				// is null and substring throws a NullPointerException, which createCDA records as
				// well.
				String value = selectedCode.getAttrVal ("elga_impfungindikation_k_code");
				if (value == null)
				{
					value = selectedCode.getAttrVal ("elga_impfungindikation_01_code");
				}
				value = value.substring(value.indexOf(":") + 1, value.length());
				if (!this.vaccination.setSelectedCode(value))//Impfung gegen
				{
					throw new Exception("Impfung gegen konnte nicht selektiert werden");
				}
			}
			if (!this.schema.setSelectedDisplay(parts[7])) //Impfschema
			{
				throw new Exception("Impfschema konnte nicht selektiert werden");
			}
			if (!this.dosis.setSelectedDisplay(parts[8])) //Impfdosis
			{
				throw new Exception("Impfdosis konnte nicht selektiert werden");
			}
			if (!this.doseQuantity.setSelectedDisplay(parts[12])) //Mengenart
			{
				throw new Exception("Mengenart konnte nicht selektiert werden");
			}
			if (!this.role.setSelectedDisplay(parts[15])) //Impfende Person Rolle
			{
				throw new Exception("Impfende Person Rolle konnte nicht selektiert werden");
			}
		}
		else
		{
			throw new Exception("Impfstoff konnte nicht selektiert werden");
		}
	}
	
	/**
	 * Fills the CDA template for one row. Placeholders are replaced with String.replaceAll, so
	 * each "${name}" is written as an escaped regex, and the replacement values from the CSV and
	 * the code systems go through escapeXML, which also protects "$" and "\" from replaceAll.
	 */
	@SuppressWarnings("deprecation")
	private String getData (String cdaString, String data)
	{
		String[] parts = data.split(";", -1);

		// The template is parsed and written out again here, before any placeholder is filled, so
		// it must be well-formed XML while its ${...} placeholders are still in place.
		cdaString = removeParticipant(cdaString);

		List<Code> selectedCodes = vaccination.getSelectedValue(); //Impfung gegen
		String vaccinationCode = null;
		if (selectedCodes != null && selectedCodes.size() == 1)
		{
			vaccinationCode = selectedCodes.get(0).getCode();
			cdaString = cdaString.replaceAll("\\$\\{vaccination.code\\}", vaccinationCode);
			cdaString = cdaString.replaceAll("\\$\\{vaccination.system\\}", selectedCodes.get(0).getCodingScheme());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
			// The plain vaccination text drops the word " Impfstoff": "X Impfstoff" gives "X".
			cdaString = cdaString.replaceAll("\\$\\{vaccination\\}", selectedCodes.get(0).getDisplay().replace(" Impfstoff", ""));
		}
		selectedCodes = this.product.getSelectedValue(); //Impfstoff
		if (selectedCodes != null && selectedCodes.size() == 1)
		{
			cdaString = cdaString.replaceAll("\\$\\{vaccination.product.code\\}", selectedCodes.get(0).getCode());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.product.system\\}", selectedCodes.get(0).getCodingScheme());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.product.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
			cdaString = cdaString.replaceAll("\\$\\{vaccination.product\\}", escapeXML(selectedCodes.get(0).getAttrVal("bezeichnung_arzneispezialitaet_zulassung")));
			// Products that carry indication attributes get one entryRelationship per indication.
			// addEntryRelationship changes the vaccination selection while it works, so the code
			// chosen by setData is selected again afterwards; setMissingMetadata and the audit
			// read that selection later.
			if (selectedCodes.get(0).getAttrVal ("elga_impfungindikation_k_code") != null && !selectedCodes.get(0).getAttrVal ("elga_impfungindikation_k_code").isEmpty())
			{
				cdaString = this.addEntryRelationship(cdaString, selectedCodes.get(0));
				if (vaccinationCode != null)
				{
					vaccination.setSelectedCode(vaccinationCode);
				}
			}
		}
		// Column 6 holds the batch number, trimmed and escaped.
		cdaString = cdaString.replaceAll("\\$\\{vaccination.product.charge\\}", escapeXML(parts[6].trim())); //Impfstoffchargennummer

		selectedCodes = this.schema.getSelectedValue(); //Impfschema
		if (selectedCodes != null && selectedCodes.size() == 1)
		{
			cdaString = cdaString.replaceAll("\\$\\{vaccination.schema.code\\}", selectedCodes.get(0).getCode());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.schema.system\\}", selectedCodes.get(0).getCodingScheme());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.schema.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
		}

		selectedCodes = this.dosis.getSelectedValue(); //Impfdosis
		if (selectedCodes != null && selectedCodes.size() == 1)
		{
			cdaString = cdaString.replaceAll("\\$\\{vaccination.dosis.code\\}", selectedCodes.get(0).getCode());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.dosis.system\\}", selectedCodes.get(0).getCodingScheme());
			cdaString = cdaString.replaceAll("\\$\\{vaccination.dosis.display\\}", selectedCodes.get(0).getDisplay());
		}
		
		// Date and time come from separate columns. "15.03.2021" and "14:30" give "20210315" plus
		// "143000" plus the zone offset in "+hhmm" form. The time is parsed together with the
		// date, so the offset is the one in effect on the vaccination date.
		Date d = DateTimeFormat.getFormat("dd.MM.yyyy").parse(parts[9]);
		Date t = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm").parse(parts[9] + " " + parts[10]);
		String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(d);
		dateTime = dateTime + DateTimeFormat.getFormat("HHmmssZ").format(t);
		
		cdaString = cdaString.replaceAll("\\$\\{vaccination.time\\}", dateTime);
		cdaString = cdaString.replaceAll("\\$\\{vaccination.product.charge\\}", escapeXML(parts[6].trim())); //Impfstoffchargennummer
		// Column 11 is the amount with a decimal comma turned into a point: "0,5" becomes "0.5".
		cdaString = cdaString.replaceAll("\\$\\{vaccination.dose\\}", escapeXML(parts[11].trim().replace(",", "."))); //Menge

		selectedCodes = this.doseQuantity.getSelectedValue(); //Mengenart
		if (selectedCodes != null && selectedCodes.size() == 1)
		{
			cdaString = cdaString.replaceAll("\\$\\{vaccination.dose.quantity\\}", selectedCodes.get(0).getCode());
		}
		
		selectedCodes = this.role.getSelectedValue(); //Impfende Person Rolle
		// The role is used only when exactly one entry is selected and its display text is not
		// empty; otherwise the user.role placeholders stay unfilled.
		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty())
		{
			cdaString = cdaString.replaceAll("\\$\\{user.role.code\\}", selectedCodes.get(0).getCode());
			cdaString = cdaString.replaceAll("\\$\\{user.role.system\\}", selectedCodes.get(0).getCodingScheme());
			cdaString = cdaString.replaceAll("\\$\\{user.role.display\\}", selectedCodes.get(0).getDisplay());
		}
		
		// An empty title removes the whole prefix element, but only when the template contains
		// exactly "<prefix>${performer.prefix}</prefix>". Empty given names and surnames become
		// "-" instead, so their elements keep some content.
		if (parts[16].trim().isEmpty()) //Impfender Titel
		{
			cdaString = cdaString.replaceAll("<prefix>\\$\\{performer.prefix\\}</prefix>", "");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{performer.prefix\\}", escapeXML(parts[16].trim()));
		}
		if (parts[17].trim().isEmpty()) //Impfender Vorname
		{
			cdaString = cdaString.replaceAll("\\$\\{performer.givenname\\}", "-");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{performer.givenname\\}", escapeXML(parts[17].trim()));
		}
		if (parts[18].trim().isEmpty()) //Impfender Nachname
		{
			cdaString = cdaString.replaceAll("\\$\\{performer.surname\\}", "-");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{performer.surname\\}", escapeXML(parts[18].trim()));
		}

		// The author (Verantwortlicher) columns 19 to 21 follow the same rules as the performer
		// columns 16 to 18.
		if (parts[19].trim().isEmpty()) //Verantwortlicher Titel
		{
			cdaString = cdaString.replaceAll("<prefix>\\$\\{author.prefix\\}</prefix>", "");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{author.prefix\\}", escapeXML(parts[19].trim()));
		}
		if (parts[20].trim().isEmpty()) //Verantwortlicher Vorname
		{
			cdaString = cdaString.replaceAll("\\$\\{author.givenname\\}", "-");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{author.givenname\\}", escapeXML(parts[20].trim()));
		}
		if (parts[21].trim().isEmpty()) //Verantwortlicher Nachname
		{
			cdaString = cdaString.replaceAll("\\$\\{author.surname\\}", "-");
		}
		else
		{
			cdaString = cdaString.replaceAll("\\$\\{author.surname\\}", escapeXML(parts[21].trim()));
		}
		// The submission time is the browser's current time, with its zone offset in the same form
		// as the vaccination time.
		dateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(new Date());
		cdaString = cdaString.replaceAll("\\$\\{document.submissionTime\\}", dateTime);
		// The version is always "1", matching the fixed version "1" and the "create" transaction
		// in the audit data.
		cdaString = cdaString.replaceAll("\\$\\{version\\}", "1");

		return cdaString;
	}
	
	/**
	 * Removes the first participant element inside the first substanceAdministration and
	 * serialises the document again. If the template has no substanceAdministration, the element
	 * is null and the call throws, and createCDA records that as a document error.
	 */
	private String removeParticipant (String cdaString)
	{
		Document cdaXml = XMLParser.parse(cdaString);
		GWT.log(cdaXml + "");
		Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration"); //Medikation
		Element participant = getElement(substanceAdministration, "participant");
		if (participant != null)
		{
			substanceAdministration.removeChild(participant);
		}
		return cdaXml.toString();
	}
	
	/**
	 * For each indication attribute of the product, numbered 01 to 20, this selects the matching
	 * vaccination code and adds an RSON entryRelationship with an observation carrying that code.
	 * Each one is inserted before the first precondition element; when there is none, DOM
	 * insertBefore with a null reference appends it at the end. Entries keep the order of the
	 * attribute numbers, and the vaccination box is left on the last code that matched.
	 */
	private String addEntryRelationship (String cdaString, Code selectedVaccination)
	{
		Document cdaXml = XMLParser.parse(cdaString);
		Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration"); //Medikation
		Element precondition = getElement(substanceAdministration, "precondition");
		for (int x = 1;x <= 20;x++)
		{
			String attribute = "elga_impfungindikation_";
			// Numbers below 10 are zero-padded: 1 gives "elga_impfungindikation_01_code" and 12
			// gives "elga_impfungindikation_12_code".
			if (x < 10)
			{
				attribute += "0" + x + "_code";
			}
			else
			{
				attribute += x + "_code";
			}
			if (selectedVaccination.getAttrVal (attribute) != null && !selectedVaccination.getAttrVal (attribute).isEmpty())
			{
				String vaccinationCode = selectedVaccination.getAttrVal (attribute);
				// As in setData, only the part after the first ":" is the code.
				vaccinationCode = vaccinationCode.substring(vaccinationCode.indexOf(":") + 1, vaccinationCode.length());
				if (this.vaccination.setSelectedCode(vaccinationCode))
				{
					Code vaccinationMultiSelected = this.vaccination.getSelectedValue().get(0);
					
					Element entryRelationshipVaccination = cdaXml.createElement("entryRelationship");
					entryRelationshipVaccination.setAttribute("typeCode", "RSON");
					Element observation = cdaXml.createElement("observation");
					observation.setAttribute("classCode", "OBS");
					observation.setAttribute("moodCode", "EVN");
					entryRelationshipVaccination.appendChild(observation);
					Element templateId = cdaXml.createElement("templateId");
					templateId.setAttribute("root", "1.2.40.0.34.6.0.11.3.2");
					observation.appendChild(templateId);
					Element code = cdaXml.createElement("code");
					code.setAttribute("code", vaccinationMultiSelected.getCode());
					code.setAttribute("codeSystem", vaccinationMultiSelected.getCodingScheme());
					code.setAttribute("displayName", vaccinationMultiSelected.getDisplay());
					observation.appendChild(code);
					Element text = cdaXml.createElement("text");
					observation.appendChild(text);
					Element reference = cdaXml.createElement("reference");
					// Every added observation points its text to the same "#target-1" reference.
					reference.setAttribute("value", "#target-1");
					text.appendChild(reference);
					Element statusCode = cdaXml.createElement("statusCode");
					statusCode.setAttribute("code", "completed");
					observation.appendChild(statusCode);
					
					substanceAdministration.insertBefore(entryRelationshipVaccination, precondition);
				}
			}
		}

		cdaString = cdaXml.toString();
		// Elements created through createElement have no namespace, so the serialiser writes
		// xmlns="" on them inside a namespaced document; removing that attribute puts them back in
		// the document's default namespace when the text is parsed again.
		cdaString = cdaString.replaceAll("xmlns=\"\"", "");

		return cdaString;
	}

	/**
	 * Returns the first descendant with this tag name in document order, or null when there is
	 * none; root must not be null.
	 */
	private Element getElement (Element root, String find)
	{
		NodeList nl = root.getElementsByTagName(find);
		if (nl == null || nl.getLength() == 0)
		{
			return null;
		}
		else
		{
			return (Element)nl.item(0);
		}
	}

	/**
	 * Sends the filled CDA to the server to get XDS metadata for it. A reply with a submission
	 * continues with setMissingMetadata and submit, and an exception there is recorded as a
	 * storage error. An empty reply or a failed RPC call is recorded as a document error.
	 */
	private void getMetadata (final String directoryID, final int lineNumber, final String data, final String cdaString)
	{
		CdaMetadataBindingRq request = new CdaMetadataBindingRq();
		request.setCdaString(cdaString);
		EhrRS_Cda.Util.getInstance().getCdaMetadataBinding (request, new AsyncCallback<CdaMetadataBindingRsp>() 
		{
			@Override
			public void onSuccess(final CdaMetadataBindingRsp result)
			{
				if (result != null && result.getSrcSubmission() != null)
				{
					VaccinationImportViewImpl.this.labelMetadataCreate.setText("Metadaten erstellen: OK");
					VaccinationImportViewImpl.this.labelVaccinationStorage.setText("Impfdokument speichern: ...");
					try 
					{
						SourceSubmissionClientDto submission = VaccinationImportViewImpl.this.setMissingMetadata(result.getSrcSubmission(), cdaString);
						
						VaccinationImportViewImpl.this.submit(directoryID, lineNumber, data, submission);
					}
					catch (Exception e)
					{
						VaccinationImportViewImpl.this.labelVaccinationStorage.setText("Impfdokument speichern: " + e.getMessage());
						VaccinationImportViewImpl.this.createSpeicherError(e.getMessage(), directoryID, lineNumber, data);
					}
				}
				else //no metadata
				{
					VaccinationImportViewImpl.this.labelMetadataCreate.setText("Metadaten erstellen: Es wurden keine Metadaten erzeugt");
					VaccinationImportViewImpl.this.createImpfdokumentError("Es wurden keine Metadaten erzeugt", directoryID, lineNumber, data);
				}
			}
	
			@Override
			public void onFailure(Throwable caught)
			{
				VaccinationImportViewImpl.this.labelMetadataCreate.setText("Metadaten erstellen: " + caught.getMessage());
				VaccinationImportViewImpl.this.createImpfdokumentError(caught.getMessage(), directoryID, lineNumber, data);
			}
	    });
	}
	
	/**
	 * Completes the server-built submission before it is sent. Only the first document is used: it
	 * receives the filled CDA as its bytes and a description built from the current selections,
	 * and the configured codes replace the server values where they are set. An empty vaccination
	 * or dose selection throws an IndexOutOfBoundsException, which getMetadata records as a
	 * storage error.
	 */
	private SourceSubmissionClientDto setMissingMetadata (SourceSubmissionClientDto submission, String cdaString) throws Exception
	{
		if (submission.getDocuments().isEmpty()) //no document
		{
			throw new Exception("Submission beinhaltet kein Dokument");
		}
		
		DocumentClientDto document = submission.getDocuments().get(0);
		SubmissionSetClientDto submissionSet = submission.getSubmissionSet();
		
		document.setBytes(cdaString.getBytes());

		List<Code> vacc = this.vaccination.getSelectedValue();
		List<Code> dose = this.dosis.getSelectedValue();
		// " Impfstoffkombination" is removed before " Impfstoff"; in the other order "kombination"
		// would be left behind. Example: "A Impfstoff" with dose "B" gives "A, B".
		String description = vacc.get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", "") + ", " + dose.get(0).getDisplay();
		
		document.setDescription(description);
		submissionSet.setDescription(description);
		
		SpiritUserClientDto user = this.presenter.getModule().getModuleManager().getUser();
		user.getLoginOrganisation().getOid().replace("urn:oid:", "");

		// Each configured code is copied as code to node representation, display to value and
		// coding scheme to a one-element schema array. The content type is set on the submission
		// set, and the other four codes on the document.
		if (contentTypeCode != null)
		{
			IHEClassificationClientDto contentType = new IHEClassificationClientDto();
			contentType.setNodeRepresentation(contentTypeCode.getCode());
			contentType.setValue(contentTypeCode.getDisplay());
			contentType.setSchema(new String[]{contentTypeCode.getCodingScheme()});
			submissionSet.setContentTypeCode(contentType);
		}
		
		if (classCode != null)
		{
			IHEClassificationClientDto classC = new IHEClassificationClientDto();
			classC.setNodeRepresentation(classCode.getCode());
			classC.setValue(classCode.getDisplay());
			classC.setSchema(new String[]{classCode.getCodingScheme()});
			document.setClassCode(classC);
		}
		
		if (formatCode != null)
		{
			IHEClassificationClientDto format = new IHEClassificationClientDto();
			format.setNodeRepresentation(formatCode.getCode());
			format.setValue(formatCode.getDisplay());
			format.setSchema(new String[]{formatCode.getCodingScheme()});
			document.setFormatCode(format);
		}
		
		if (healthcareFacilityTypeCode != null)
		{
			IHEClassificationClientDto healthcareFacility = new IHEClassificationClientDto();
			healthcareFacility.setNodeRepresentation(healthcareFacilityTypeCode.getCode());
			healthcareFacility.setValue(healthcareFacilityTypeCode.getDisplay());
			healthcareFacility.setSchema(new String[]{healthcareFacilityTypeCode.getCodingScheme()});
			document.setHealthcareFacilityCode(healthcareFacility);
		}

		if (practiceSettingCode != null)
		{
			IHEClassificationClientDto practiceSetting = new IHEClassificationClientDto();
			practiceSetting.setNodeRepresentation(practiceSettingCode.getCode());
			practiceSetting.setValue(practiceSettingCode.getDisplay());
			practiceSetting.setSchema(new String[]{practiceSettingCode.getCodingScheme()});
			document.setPracticeSettingCode(practiceSetting);
		}

		return submission;
	}
	
	/**
	 * Wraps the submission in a submit request with the source name "eImpf" and the audit group
	 * for this row. The presenter's result comes back through onCdaSubmit or onCdaSubmitFailed.
	 */
	private void submit (final String directoryID, final int lineNumber, final String data, SourceSubmissionClientDto submission) throws Exception
	{
		if (submission == null)
		{
			throw new Exception("Keine Submission erzeugt"); //no metadata
		}

		XdsSrcSubmitReq submitRequest = new XdsSrcSubmitReq();
		
		submitRequest.setSrcSubmission(submission);
		submitRequest.setXdsSource("eImpf");
		
		submitRequest.setA2R2AuditGroup(this.getA2R2AuditGroup(submission, data));
		
		this.presenter.submitDocument(submitRequest, directoryID, lineNumber, data);
	}

	/**
	 * Both audit parameter sets are filled with the same data and differ only in their event name.
	 */
	private A2R2AuditGroup getA2R2AuditGroup (SourceSubmissionClientDto submission, String csvdata)
	{
		A2R2AuditGroup auditGroup = new A2R2AuditGroup();
		auditGroup.addA2R2AuditParameter(this.getA2R2AuditData("A2R2-VACCINATIONADD-AUDIT", submission, csvdata));
		auditGroup.addA2R2AuditParameter(this.getA2R2AuditData("A2R2-VACCINATIONSTATISTIK-AUDIT", submission, csvdata));
		return auditGroup;
	}
	
	/**
	 * Collects the audit fields for one row from the submitted document, the logged-in user, the
	 * patient found for the row, the CSV columns and the current combo-box selections. Every
	 * column index used here must exist in the split row, or the exception ends up as a storage
	 * error through getMetadata.
	 */
	private A2R2AuditParameter getA2R2AuditData (String a2r2AuditEvent, SourceSubmissionClientDto submission, String csvdata)
	{
		DocumentClientDto document = submission.getDocuments().get(0);
		String[] parts = csvdata.split(";", -1);

		A2R2AuditParameter auditData = new A2R2AuditParameter(a2r2AuditEvent);

		// document data
		String setID = document.getUniqueId();
		// The set id is the part after the first "^" of the unique id: "root^ext" gives "ext".
		// Without "^" the whole id is used, while ADM_document_uid always keeps the full id.
		if (setID.contains("^"))
		{
			setID = setID.substring(setID.indexOf("^") + 1 , setID.length());
		}
		auditData.put("ADM_document_setid", setID);
		auditData.put("ADM_document_transaction", "create");
		auditData.put("ADM_document_uid", document.getUniqueId());
		auditData.put("ADM_document_version", "1");

		// user and organisation data
		SpiritUserClientDto user = this.presenter.getModule().getModuleManager().getUser();
		auditData.put("ADM_user", user.getUid()[0]);
		auditData.put("ADM_userrole", user.getLoginRole());
		SpiritOrganisationClientDto organization = user.getLoginOrganisation();
		// Any existing "urn:oid:" prefix is removed and then added once, so "urn:oid:1.2" and
		// "1.2" both give "urn:oid:1.2".
		auditData.put("ADM_siteID", "urn:oid:" + organization.getOid().replace("urn:oid:", ""));
		auditData.put("ADM_organisation_oid", "urn:oid:" + organization.getOid().replace("urn:oid:", ""));

		// These three fields start empty and are filled from the first institution of the first
		// author, if there is one.
		auditData.put("ADM_srcID", "");
		auditData.put("ADM_organisation_gda", "");
		auditData.put("ADM_organisation_display", "");
		auditData.put("ADM_organisation_hpd", organization.getOrganisationName());
		
		ArrayList<AuthorMetadataClientDto> authors = document.getAuthor();
		if (authors != null && !authors.isEmpty())
		{
			ArrayList<String> institutions = authors.get(0).getInstitution();
			if (institutions != null && !institutions.isEmpty())
			{
				auditData.put("ADM_srcID", institutions.get(0));
				// The institution is split at "^": the first segment is the display name, and the
				// tenth segment (index 9) is used when there are at least ten. Example:
				// "Name^^^^^^^^^ID" gives "Name" and "ID". split drops trailing empty segments, so
				// an empty tenth segment leaves the field "".
				String[] organizationParts = institutions.get(0).split("\\^");
				if (organizationParts != null)
				{
					auditData.put("ADM_organisation_display", organizationParts[0]);
					if (organizationParts.length >= 10)
					{
						auditData.put("ADM_organisation_gda", organizationParts[9]);
					}
				}
			}
		}

		// patient data
		auditData.put("ADM_impfling_svnr", "");
		// The id taken is the one whose assigning authority matches the fixed universal id; if
		// several match, the last one wins. patient is the one set by onPatientQuery for this row.
		if (patient.getPid() != null)
		{
			for (EhrPIDClientDto objPid : patient.getPid())
			{
				if (objPid.getDomain().getAuthUniversalID().equals ("1.2.40.0.10.1.4.3.1"))
				{
					auditData.put("ADM_impfling_svnr", objPid.getPatientID());
				}
			}
		}
		auditData.put("ADM_impfling_nachname", patient.getFamilyName());
		auditData.put("ADM_impfling_vorname", patient.getGivenName());
		auditData.put("ADM_impfling_geburtsdatum", patient.getBirthdate());
		auditData.put("ADM_impfling_geschlecht", "");
		// Only "F" and "M" (in any case) are mapped; any other value leaves the field empty.
		if (patient.getSex() != null)
		{
			if (patient.getSex().equalsIgnoreCase ("F"))
			{
				auditData.put("ADM_impfling_geschlecht", "Female");
			}
			else if (patient.getSex().equalsIgnoreCase ("M"))
			{
				auditData.put("ADM_impfling_geschlecht", "Male");
			}
		}

		// eingebender data
		auditData.put("ADM_erfassender_titel", "");
		auditData.put("ADM_erfassender_nachname", "");
		auditData.put("ADM_erfassender_vorname", "");
		
		// The person who entered the data comes from columns 22 to 24 only when both the given
		// name and the surname are filled; otherwise the logged-in user's first title, surname and
		// given name are used, each only if present.
		if (!parts[23].isEmpty() && !parts[24].isEmpty())//Vorname und Nachname
		{
			if (!parts[22].isEmpty()) //Titel
			{
				auditData.put("ADM_erfassender_titel", parts[22]);
			}
			if (!parts[23].isEmpty()) //Vorname
			{
				auditData.put("ADM_erfassender_vorname", parts[23]);
			}
			if (!parts[24].isEmpty()) //Nachname
			{
				auditData.put("ADM_erfassender_nachname", parts[24]);
			}
		}
		else
		{
			if (user.getTitle() != null && user.getTitle().length != 0)
			{
				auditData.put("ADM_erfassender_titel", user.getTitle()[0]);
			}
			
			if (user.getSurname() != null && user.getSurname().length != 0)
			{
				auditData.put("ADM_erfassender_nachname", user.getSurname()[0]);
			}
	
			if (user.getGivenName() != null && user.getGivenName().length != 0)
			{
				auditData.put("ADM_erfassender_vorname", user.getGivenName()[0]);
			}
		}

		// impfender data
		auditData.put("ADM_impfender_titel", parts[16].trim());
		auditData.put("ADM_impfender_vorname", parts[17].trim());
		auditData.put("ADM_impfender_nachname", parts[18].trim());
		if (this.role.getSelectedValue() != null && !this.role.getSelectedValue().isEmpty())//Rolle
		{
			auditData.put("ADM_impfender_rolle_code", this.role.getSelectedValue().get(0).getCode());
			auditData.put("ADM_impfender_rolle_display", this.role.getSelectedValue().get(0).getDisplay());
		}
		
		// verantwortlicher data
		auditData.put("ADM_verantwortlicher_titel", parts[19].trim());
		auditData.put("ADM_verantwortlicher_vorname", parts[20].trim());
		auditData.put("ADM_verantwortlicher_nachname", parts[21].trim());

		// impfeintrag data
		if (this.product.getSelectedValue() != null && !this.product.getSelectedValue().isEmpty())//Impfstoff
		{
			auditData.put("ADM_impfstoff_code", this.product.getSelectedValue().get(0).getCode());
			auditData.put("ADM_impfstoff_display", this.product.getSelectedValue().get(0).getDisplay());
		}
		if (this.vaccination.getSelectedValue() != null && !this.vaccination.getSelectedValue().isEmpty())//Impfung gegen
		{
			auditData.put("ADM_impfungGegen_code", this.vaccination.getSelectedValue().get(0).getCode());
			auditData.put("ADM_impfungGegen_display", this.vaccination.getSelectedValue().get(0).getDisplay());
		}
		if (this.schema.getSelectedValue() != null && !this.schema.getSelectedValue().isEmpty())//Impfschema
		{
			auditData.put("ADM_impfschema_code", this.schema.getSelectedValue().get(0).getCode());
			auditData.put("ADM_impfschema_display", this.schema.getSelectedValue().get(0).getDisplay());
		}
		if (this.dosis.getSelectedValue() != null && !this.dosis.getSelectedValue().isEmpty())//Impfdosis
		{
			auditData.put("ADM_impfdosis_code", this.dosis.getSelectedValue().get(0).getCode());
			auditData.put("ADM_impfdosis_display", this.dosis.getSelectedValue().get(0).getDisplay());
		}
		auditData.put("ADM_impfung_chargennummer", parts[6].trim());
		auditData.put("ADM_impfung_menge", parts[11].trim().replace(",", "."));
		// Same date and time composition as in getData; ADM_impfung_datum keeps only the date
		// part, for example "20210315".
		Date d = DateTimeFormat.getFormat("dd.MM.yyyy").parse(parts[9]);
		Date t = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm").parse(parts[9] + " " + parts[10]);
		String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(d);
		auditData.put("ADM_impfung_datum", dateTime);
		dateTime = dateTime + DateTimeFormat.getFormat("HHmmssZ").format(t);
		auditData.put("ADM_impfung_datumuhrzeit", dateTime);
		if (this.doseQuantity.getSelectedValue() != null && !this.doseQuantity.getSelectedValue().isEmpty())//Mengenart
		{
			auditData.put("ADM_mengenart_code", this.doseQuantity.getSelectedValue().get(0).getCode());
			auditData.put("ADM_mengenart_display", this.doseQuantity.getSelectedValue().get(0).getDisplay());
		}

		auditData.put("ADM_impfling_personengruppe", "");

		return auditData;
	}
	
	/**
	 * Makes a CSV or code-system value usable as the replacement argument of String.replaceAll
	 * inside XML text. The backslash is doubled first and "$" is escaped second, because
	 * replaceAll treats both as special. Swapping the two would double the backslash just added in
	 * front of "$". "&" is replaced before "<", ">" and quotes so that the new entities are not
	 * escaped again. Example: "A&B $5" becomes "A&amp;B \$5", which replaceAll writes out as
	 * "A&amp;B $5". Null gives "".
	 */
	private String escapeXML (String value)
	{
		if (value == null)
		{
			return "";
		}
		value = value.replace("\\", "\\\\");
		value = value.replace("$", "\\$");
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("\"", "&quot;");
		value = value.replace("'", "&apos;");
		
		return value;
	}
}
