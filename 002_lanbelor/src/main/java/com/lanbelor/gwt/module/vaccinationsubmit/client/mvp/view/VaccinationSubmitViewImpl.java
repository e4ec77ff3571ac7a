/*
 * Builds and submits a vaccination document, either new or as a new version of an existing one,
 * from four tabbed sub-views and three person sections: author, data enterer and legal
 * authenticator. A click on submit starts an asynchronous chain. The server returns a CDA
 * template, and getData has each sub-view fill it in turn, then inserts names, times, version and,
 * when editing, a parent-document relation. The server then binds XDS metadata, setMissingMetadata
 * completes the classification codes from the module config, and submit hands the request plus an
 * audit group to the presenter. The lifecycle fields are set by edit and cleared by
 * resetLivecylce, and they decide what getData writes and whether the audit says create or update.
 * initializeInternal must run first, because it binds the widgets and reads the config flags that
 * the other methods rely on.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.lanbelor.a2r2.common.ehr.A2R2AuditGroup;
import com.lanbelor.a2r2.common.ehr.A2R2AuditParameter;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaTemplateRq;
import com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client.EhrRS_Cda;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.handler.ActionHandlerSimple;
import com.lanbelor.gwt.material.navigation.button.SpiritMaterialButtonBack;
import com.lanbelor.gwt.material.rpc.EhrPortalCallback;
import com.lanbelor.gwt.material.textbox.SpiritMaterialTextBox;
import com.lanbelor.gwt.material.window.SpiritMaterialWindowInfo;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationSubmitModuleConfig;
import com.lanbelor.gwt.module.context.ModuleContext;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEvent;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.resources.ResourcesVaccinationSubmitView;
import com.lanbelor.gwt.mvp.view.ViewBase;
import com.lanbelor.valueset.model.impl.DocumentCode;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialCheckBox;
import gwt.material.design.client.ui.MaterialCollectionItem;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialRow;
import gwt.material.design.client.ui.MaterialTab;
import gwt.material.design.client.ui.MaterialTabItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VaccinationSubmitViewImpl extends ViewBase<VaccinationSubmitPresenter, ResourcesVaccinationSubmitView> implements VaccinationSubmitView
{
	/**
	 * Set by onPatientSelection. It is sent with the template request, handed to the sub-view
	 * entries, and read for the patient attributes of the audit data.
	 */
	private EhrPatientClientDto patient = null;
	
	/**
	 * CDA type name from the module config, sent as the type of the template request. It stays
	 * null when no config is present.
	 */
	private String vaccinationTemplate = null;
	/**
	 * These classification codes come from the module config. setMissingMetadata uses each one
	 * only when the server's metadata lacks a complete classification for that slot.
	 */
	private DocumentCode contentTypeCode = null;
	private DocumentCode classCode = null;
	private DocumentCode formatCode = null;
	private DocumentCode healthcareFacilityTypeCode = null;
	private DocumentCode practiceSettingCode = null;
	
	/**
	 * Written into the ${version} placeholder and into ADM_document_version. It is 1 for a new
	 * document; edit sets it to the stored versionNumber plus one, so value="3" gives 4.
	 */
	private int nextVersion = 1;
	/**
	 * The id of the document being edited. getData writes it as the parentDocument id of the
	 * relatedDocument element, and the audit checks the extension to choose update.
	 */
	private String previousIDRoot = null;
	private String previousIDExtension = null;
	/**
	 * Set id of the edited document, copied onto the new version's setId so both versions share
	 * one set. The extension also becomes ADM_document_setid on update.
	 */
	private String setIDRoot = null;
	private String setIDExtension = null;
	/**
	 * Non-null only after edit(String, DocumentLifecycleEvent) receives an event. Its
	 * getLifecycle() value becomes the relatedDocument typeCode, and while it is null getData adds
	 * no relation.
	 */
	private DocumentLifecycleEvent lifecycleEvent = null;
	
	/**
	 * Each flag is the config switch AND-ed with the user's authorization for the key of the same
	 * name, computed once in initializeInternal. All stay false when no config is available.
	 */
	private Boolean isVaccinationPastIllnessActive = false;
	private Boolean isVaccinationExpositionRiskActive = false;
	private Boolean isVaccinationAdviceActive = false;
	/**
	 * These decide whether the author, data enterer and legal authenticator sections become
	 * visible. A hidden, empty author or legal authenticator section is later filled from a
	 * sub-view's person.
	 */
	private Boolean isAuthorEditable = false;
	private Boolean isDataEntererEditable = false;
	private Boolean isLegalAuthenticatorEditable = false;

	// --------------------------------------

    @UiField
    public MaterialRow rootPanel = null;

    /**
     * Detached when no optional tab is enabled, and after edit when one tab or fewer remains. Code
     * that selects tabs checks tabPanel.getParent() first.
     */
    @UiField
	public MaterialTab tabPanel = null;

    @UiField
	public MaterialTabItem tabVaccination = null;

    @UiField
	public MaterialLink tabVaccinationLink = null;

    /**
     * The only sub-view always kept. It receives hasSubview through setPresenter, and its data
     * decides whether a submission can start.
     */
    @UiField
	public VaccinationView vaccinationView = null;

    @UiField
	public MaterialTabItem tabPastIllness = null;

    @UiField
	public MaterialLink tabPastIllnessLink = null;

    @UiField
	public PastIllnessView pastIllnessView = null;

    @UiField
	public MaterialTabItem tabExpositionRisk = null;

    @UiField
	public MaterialLink tabExpositionRiskLink = null;

    @UiField
	public ExpositionRiskView expositionRiskView = null;

    @UiField
	public MaterialTabItem tabCovidException = null;

    @UiField
	public MaterialLink tabCovidExceptionLink = null;

    @UiField
	public CovidExceptionView covidExceptionView = null;

    // "section-data" : "datacollecting"

    public LaborDataStorage labor = null;

    // "section-data" : "author"

    @UiField
    public MaterialCollectionItem author = null;

    /**
     * Checking this box copies the logged-in user's name into the author fields. Unchecking it
     * leaves the text as it is.
     */
    @UiField
    public MaterialCheckBox userIsAuthor = null;

    @UiField
    public SpiritMaterialTextBox authorPrefix = null;

    @UiField
    public SpiritMaterialTextBox authorGiven = null;

    @UiField
    public SpiritMaterialTextBox authorSurname = null;

    // "section-data" : "dataEnterer"

    @UiField
    public MaterialCollectionItem dataEnterer = null;

    /**
     * reset and edit both set this box to true and fill the data enterer with the logged-in user.
     */
    @UiField
    public MaterialCheckBox userIsDataEnterer = null;

    @UiField
    public SpiritMaterialTextBox dataEntererPrefix = null;

    @UiField
    public SpiritMaterialTextBox dataEntererGiven = null;

    @UiField
    public SpiritMaterialTextBox dataEntererSurname = null;

    // "section-data" : "legalAuthenticator"

    @UiField
    public MaterialCollectionItem legalAuthenticator = null;

    @UiField
    public MaterialCheckBox userIsLegalAuthenticator = null;

    @UiField
    public SpiritMaterialTextBox legalAuthenticatorPrefix = null;

    @UiField
    public SpiritMaterialTextBox legalAuthenticatorGiven = null;

    @UiField
    public SpiritMaterialTextBox legalAuthenticatorSurname = null;

    // --------------------------------------

    @UiField
	public SpiritMaterialButtonBack buttonBack = null;

    /**
     * Disabled by onSubmit while the asynchronous chain runs. Each failure path below enables it
     * again.
     */
    @UiField
	public MaterialButton buttonSubmit = null;

    /**
     * The hint about mandatory fields. It is shown and hidden together with buttonSubmit.
     */
    @UiField
    public MaterialLabel mandatory = null;

	// --------------------------------------

	private static VaccinationSubmitViewImplUiBinder uiBinder = GWT.create(VaccinationSubmitViewImplUiBinder.class);
	/**
	 * Only hands the resources and module context to the base class. The widgets do not exist
	 * until initializeInternal binds the UI.
	 */
	public VaccinationSubmitViewImpl(ModuleContext<VaccinationSubmitPresenter,SpiritGwtApplicationModuleConfig> moduleContext)
	{
		super(GWT.create(ResourcesVaccinationSubmitView.class), moduleContext);
	}

    /**
     * Binds the UI first, because every handler and visibility call below needs the bound widgets.
     * It then reads the config and authorization flags, removes the disabled tabs and gives the
     * presenter to the sub-views. The callback reports success even when that config step throws,
     * since the exception is only logged.
     */
    @Override
    protected void initializeInternal(AsyncCallback<Boolean> callback)
    {
    	// --- internal initialisation ---

    	resources = super.resources;

        // --- build UI ---

        initWidget(uiBinder.createAndBindUi(this).asWidget());

        // --- configure button back ---

        buttonBack.addClickHandler(new ClickHandler()
		{
            // reset(true) clears the lifecycle data, empties the sub-views and reselects the
            // vaccination tab. onPassivate is false, so the tab layout and the submit button
            // visibility stay as they are.
            public void onClick(ClickEvent event)
            {
            	reset(true);
            }
        });

        // ----- labor -----

        labor = new LaborDataStorage();

        // --- update visibility ---

        buttonSubmit.setVisible(false);
        // Submit and the mandatory hint stay hidden until the first click inside a sub-view.
        mandatory.setVisible(false);

        // The first click in any sub-view switches to entry mode. The submit button, the mandatory
        // hint and the person sections allowed by configuration appear; the add buttons stay, so
        // one document takes several entries of each tab. reset with onPassivate reverses this.
        ClickHandler clickHandler = new ClickHandler()
		{
            @Override
            public void onClick(ClickEvent event)
            {
            	buttonSubmit.setVisible(true);
                mandatory.setVisible(true);
                // The flags are read when the click happens, not when the handler is created. So
                // the values that initializeInternal sets further down are the ones that apply.
                author.setVisible(isAuthorEditable);
                dataEnterer.setVisible(isDataEntererEditable);
                legalAuthenticator.setVisible(isLegalAuthenticatorEditable);
                // the entry just added takes the patient's birth date as its earliest date
                handPatientToEntries();
            }
        };

        // One shared handler serves all four views, so a click in any of them has the same effect.
        vaccinationView.addClickHandler(clickHandler);
        pastIllnessView.addClickHandler(clickHandler);
        expositionRiskView.addClickHandler(clickHandler);
        covidExceptionView.addClickHandler(clickHandler);

        // ----- author -----

        author.setVisible(false);

       	// Only the given name and surname get the mandatory validator; the prefix has none and may
       	// stay empty. Each call creates its own validator instance, because the instance remembers
       	// the last value it checked.
       	authorGiven.addValidator(getTextBoxValidator());
		authorSurname.addValidator(getTextBoxValidator());

        userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>()
		{
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event)
            {
                // Only checking the box acts. The title field is cleared when the user has no
                // title, but surname and given name keep their old text when the user's arrays are
                // null or empty.
                if (event.getValue())
                {
                    // The logged-in user comes from the module manager each time. Only the first
                    // element of each name array is used.
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

                    if (user.getTitle() != null && user.getTitle().length != 0) authorPrefix.setText(user.getTitle()[0]);
                    else authorPrefix.setText("");

                    if (user.getSurname() != null && user.getSurname().length != 0) authorSurname.setText(user.getSurname()[0]);
                    if (user.getGivenName() != null && user.getGivenName().length != 0) authorGiven.setText(user.getGivenName()[0]);
                }
            }
        });

        // ----- dataEnterer -----

        dataEnterer.setVisible(false);

        dataEntererGiven.addValidator(getTextBoxValidator());
		dataEntererSurname.addValidator(getTextBoxValidator());

        userIsDataEnterer.addValueChangeHandler(new ValueChangeHandler<Boolean>()
		{
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event)
            {
                // Same rule as for the author: checking copies the user's first title, surname and
                // given name, and unchecking changes nothing.
                if (event.getValue())
                {
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

                    if (user.getTitle() != null && user.getTitle().length != 0) dataEntererPrefix.setText(user.getTitle()[0]);
                    else dataEntererPrefix.setText("");

                    if (user.getSurname() != null && user.getSurname().length != 0) dataEntererSurname.setText(user.getSurname()[0]);
                    if (user.getGivenName() != null && user.getGivenName().length != 0) dataEntererGiven.setText(user.getGivenName()[0]);
                }
            }
        });

        // ----- legalAuthenticator -----

        legalAuthenticator.setVisible(false);

        legalAuthenticatorGiven.addValidator(getTextBoxValidator());
        legalAuthenticatorSurname.addValidator(getTextBoxValidator());

        userIsLegalAuthenticator.addValueChangeHandler(new ValueChangeHandler<Boolean>()
		{
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event)
            {
                // Same rule as for the author, applied to the legal authenticator fields.
                if (event.getValue())
                {
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

                    if (user.getTitle() != null && user.getTitle().length != 0) legalAuthenticatorPrefix.setText(user.getTitle()[0]);
                    else legalAuthenticatorPrefix.setText("");

                    if (user.getSurname() != null && user.getSurname().length != 0) legalAuthenticatorSurname.setText(user.getSurname()[0]);
                    if (user.getGivenName() != null && user.getGivenName().length != 0) legalAuthenticatorGiven.setText(user.getGivenName()[0]);
                }
            }
        });

        // --- set presenter which handles all interaction on the view web-part ---

        try
		{
            // When getModuleClientConfig returns null, vaccinationTemplate and all codes stay null
            // and every flag stays false.
            VaccinationSubmitModuleConfig config = getModuleClientConfig();

            if (config != null && config instanceof VaccinationSubmitModuleConfig)
            {
            	vaccinationTemplate = config.getVaccinationTemplate();

            	contentTypeCode = config.getContentTypeCode();
            	classCode = config.getClassCode();
            	formatCode = config.getFormatCode();
            	healthcareFacilityTypeCode = config.getHealthcareFacilityTypeCode();
            	practiceSettingCode = config.getPracticeSettingCode();

            	// Both conditions must hold. For example, a config switch that is on, combined
            	// with a user lacking the "isVaccinationPastIllnessActive" authorization, gives
            	// false.
            	isVaccinationPastIllnessActive = config.isVaccinationPastIllnessActive() && presenter.getModule().getAuthorizationForAccess("isVaccinationPastIllnessActive");
            	isVaccinationExpositionRiskActive = config.isVaccinationExpositionRiskActive() && presenter.getModule().getAuthorizationForAccess("isVaccinationExpositionRiskActive");
            	isVaccinationAdviceActive = config.isVaccinationAdviceActive() && presenter.getModule().getAuthorizationForAccess("isVaccinationAdviceActive");
            	isAuthorEditable = config.isAuthorEditable() && presenter.getModule().getAuthorizationForAccess("isAuthorEditable");
            	isDataEntererEditable = config.isDataEntererEditable() && presenter.getModule().getAuthorizationForAccess("isDataEntererEditable");
            	isLegalAuthenticatorEditable = config.isLegalAuthenticatorEditable() && presenter.getModule().getAuthorizationForAccess("isLegalAuthenticatorEditable");
            }

            // If only the exposition risk flag is true, hasSubview is true. The past illness and
            // advice tabs are removed, so the vaccination and exposition risk tabs remain. With
            // all three flags false, the whole tab bar is detached.
            boolean hasSubview = isVaccinationPastIllnessActive || isVaccinationExpositionRiskActive || isVaccinationAdviceActive;

            // --- handle visibility ---

            if (!hasSubview) tabPanel.removeFromParent();
            if (!isVaccinationPastIllnessActive) tabPastIllness.removeFromParent();
            if (!isVaccinationExpositionRiskActive) tabExpositionRisk.removeFromParent();
            if (!isVaccinationAdviceActive) tabCovidException.removeFromParent();

            // The content views are hidden separately from their tab items, so a disabled view
            // does not show.
            pastIllnessView.setVisible(isVaccinationPastIllnessActive);
            expositionRiskView.setVisible(isVaccinationExpositionRiskActive);
            covidExceptionView.setVisible(isVaccinationAdviceActive);

            // --- set presenters ---

            vaccinationView.setPresenter(presenter, hasSubview);
            pastIllnessView.setPresenter(presenter);
            expositionRiskView.setPresenter(presenter);
            covidExceptionView.setPresenter(presenter);
		}
		catch (Exception e)
		{
			// The error is only logged. The method goes on and reports success to the callback.
			clientFactory.getLogger().error("setPresenter-error",e);
		}

        // custom init-call
        callback.onSuccess(true);
    }

    @Override
    protected VaccinationSubmitModuleConfig getModuleClientConfig()
    {
    	// Narrows the base config to the vaccination-submit config by a cast.
    	return (VaccinationSubmitModuleConfig) super.getModuleClientConfig();
    }

    @Override
    public void reset(boolean resetLivecylce)
    {
    	// This is the short form: it reinitializes the view by selecting the vaccination tab, but
    	// keeps the tab layout and button visibility because onPassivate is false.
    	reset(resetLivecylce, true, false);
    }

    /**
     * Clears the lifecycle data if asked, and on passivate restores the initial layout and hides
     * the entry-mode widgets. It always restores the tab titles, empties the sub-views and the
     * person fields, and makes the logged-in user the data enterer. When isInitializeView is true,
     * it schedules selection of the vaccination tab.
     */
    @Override
	public void reset(boolean resetLivecylce, boolean isInitializeView, final boolean onPassivate)
	{
    	// --- update lifecycle-data ---

    	if (resetLivecylce) resetLivecylce();

    	// --- on presenter.onPassivate reset everything ---

    	if (onPassivate)
    	{
        	// The person sections are hidden again until the next click in a sub-view.
        	author.setVisible(false);
            dataEnterer.setVisible(false);
            legalAuthenticator.setVisible(false);

            // Restores the initial tab layout. The tab bar goes back to the top of rootPanel and
            // vaccination becomes the first tab. Past illness, exposition risk and advice tabs
            // return in their order, only when enabled.
            if (tabPanel.getParent() == null) rootPanel.insert(tabPanel, 0);
            if (tabVaccination.getParent() == null) tabPanel.insert(tabVaccination, 0);
            if (tabPastIllness.getParent() == null && isVaccinationPastIllnessActive) tabPanel.insert(tabPastIllness, 1);
            // When the past illness tab stayed out because it is disabled, exposition risk goes to
            // index 1, otherwise to 2. This keeps the order vaccination, past illness, exposition
            // risk.
            if (tabExpositionRisk.getParent() == null && isVaccinationExpositionRiskActive) tabPanel.insert(tabExpositionRisk, tabPastIllness.getParent() == null ? 1 : 2);
            if (tabCovidException.getParent() == null && isVaccinationAdviceActive) tabPanel.add(tabCovidException);
            // With one child or fewer, for example only the vaccination tab, the bar is detached
            // again. This matches initializeInternal when no optional tab is enabled.
            if (tabPanel.getChildrenList() == null || tabPanel.getChildrenList().size() <= 1) tabPanel.removeFromParent();

            // Hidden until a sub-view click or edit switches back to entry mode.
            buttonSubmit.setVisible(false);
            mandatory.setVisible(false);

            // Each sub-view shows its add button again, so new entries can be created after the
            // reset.
            vaccinationView.setAddButonVisible(true);
            pastIllnessView.setAddButonVisible(true);
            expositionRiskView.setAddButonVisible(true);
            covidExceptionView.setAddButonVisible(true);
    	}

    	// --- reset tab-titles ---

    	tabVaccinationLink.setText("Impfung");

    	tabPastIllnessLink.setText("Impfrelevante Erkrankungen");

    	tabExpositionRiskLink.setText("Expositionsrisiko");

    	tabCovidExceptionLink.setText("Impfpflichtausnahme");

        // --- reset underlying views ---

    	vaccinationView.reset();
    	pastIllnessView.reset();
    	expositionRiskView.reset();
    	covidExceptionView.reset();

    	// ----- select vaccination tab -----

    	if (isInitializeView)
    	{
    		// Selection runs 100 ms later, after the current event handling. It is skipped when
    		// the vaccination tab is detached, and any exception from selectTab is ignored.
    		Timer t = new Timer()
			{
				@Override
				public void run()
				{
					try
					{
						if (tabVaccination.getParent() != null) tabVaccination.selectTab();
					}
					catch (Exception e) {}
				}
			};

			t.schedule(100);
    	}

        // ----- author -----

    	userIsAuthor.setValue(false);
    	authorPrefix.setText("");
    	authorSurname.setText("");
    	authorGiven.setText("");

    	authorPrefix.clearErrorOrSuccess();
    	authorSurname.clearErrorOrSuccess();
    	authorGiven.clearErrorOrSuccess();

        // ----- dataEnterer -----

    	userIsDataEnterer.setValue(true);

        SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

        if (user.getTitle() != null && user.getTitle().length != 0) dataEntererPrefix.setText(user.getTitle()[0]);
        else dataEntererPrefix.setText("");

        if (user.getSurname() != null && user.getSurname().length != 0) dataEntererSurname.setText(user.getSurname()[0]);
        if (user.getGivenName() != null && user.getGivenName().length != 0) dataEntererGiven.setText(user.getGivenName()[0]);

        dataEntererPrefix.clearErrorOrSuccess();
        dataEntererSurname.clearErrorOrSuccess();
        dataEntererGiven.clearErrorOrSuccess();

        // ----- legalAuthenticator -----

    	userIsLegalAuthenticator.setValue(false);
    	legalAuthenticatorPrefix.setText("");
    	legalAuthenticatorSurname.setText("");
    	legalAuthenticatorGiven.setText("");

    	legalAuthenticatorPrefix.clearErrorOrSuccess();
    	legalAuthenticatorSurname.clearErrorOrSuccess();
    	legalAuthenticatorGiven.clearErrorOrSuccess();
	}

    /**
     * Turns both buttons, all four sub-views and every person input on or off together.
     */
    @Override
    public void setEnabled(boolean enabled)
	{
    	buttonBack.setEnabled(enabled);
    	buttonSubmit.setEnabled(enabled);

    	vaccinationView.setEnabled(enabled);
    	pastIllnessView.setEnabled(enabled);
    	expositionRiskView.setEnabled(enabled);
    	covidExceptionView.setEnabled(enabled);

    	userIsAuthor.setEnabled(enabled);
        authorPrefix.setEnabled(enabled);
        authorGiven.setEnabled(enabled);
        authorSurname.setEnabled(enabled);

        userIsDataEnterer.setEnabled(enabled);
        dataEntererPrefix.setEnabled(enabled);
        dataEntererGiven.setEnabled(enabled);
        dataEntererSurname.setEnabled(enabled);

        userIsLegalAuthenticator.setEnabled(enabled);
        legalAuthenticatorPrefix.setEnabled(enabled);
        legalAuthenticatorGiven.setEnabled(enabled);
        legalAuthenticatorSurname.setEnabled(enabled);
	}

	/**
	 * Builds a validator that accepts only non-blank text. For example, "  " fails and " A "
	 * passes. The message comes from the current language properties under
	 * "general.field.mandatory".
	 */
	private AbstractValidator<String> getTextBoxValidator()
	{
		return new AbstractValidator<String>("")
		{
			private String value;

			@Override
			public int getPriority() {return 0;}

			@Override
			public boolean isValid(String value)
			{
				// getInvalidMessage gets only a key, so the value from the last isValid call is
				// stored here for it to check.
				this.value = value;

				if (value != null && value.trim().length() != 0) return true;
				return false;
			}

			@Override
			public String getInvalidMessage(String key)
			{
				if (value != null && value.trim().length() != 0) return "";
				// The mandatory text is taken from languageEvent, which onLanguageChange stores.
				return languageEvent.getLanguageProperties().getString("general.field.mandatory");
			}
		};
	}

	/**
	 * Stores the patient and passes it to the entries already shown. Lifecycle data is cleared
	 * only when asked, so a patient change can keep an edit's version data.
	 */
	@Override
	public void onPatientSelection(EhrPatientClientDto patient, boolean resetLivecylce)
	{
		// --- set patient ---

		this.patient = patient;
		handPatientToEntries();

		// --- reset livecycle data ---

		if (resetLivecylce) resetLivecylce();
	}

	/**
	 * Hands the patient on to the vaccination, past illness and exposition risk entries shown: the
	 * earliest date they accept is the patient's birth date.
	 */
	private void handPatientToEntries()
	{
		// Only children of each rootPanel that have the matching entry type get the patient; other
		// widgets there are skipped.
		for (Widget w : vaccinationView.rootPanel.getChildrenList()) if (w instanceof Vaccination) ((Vaccination) w).onPatientSelection(patient, false);
		for (Widget w : pastIllnessView.rootPanel.getChildrenList()) if (w instanceof PastIllness) ((PastIllness) w).onPatientSelection(patient, false);
		for (Widget w : expositionRiskView.rootPanel.getChildrenList()) if (w instanceof ExpositionRisk) ((ExpositionRisk) w).onPatientSelection(patient, false);
	}

	/**
	 * Returns to the state of a new document: version 1, no parent id, no set id and no lifecycle
	 * relation.
	 */
	private void resetLivecylce()
	{
		nextVersion = 1;
		previousIDRoot = null;
		previousIDExtension = null;
		setIDRoot = null;
		setIDExtension = null;
		lifecycleEvent = null;
	}

    /**
     * The button is disabled before the chain starts, so a second click cannot start a parallel
     * submission. The success path leaves it disabled here.
     */
    @UiHandler("buttonSubmit")
    void onSubmit(ClickEvent event)
	{
    	buttonSubmit.setEnabled(false);
    	createVaccination();
	}

	/**
	 * Requests an empty CDA template of the configured type for the current patient. The callback
	 * is wrapped in VaccinationCreationCallback, whose showErrorMessage provides the error text
	 * for this step.
	 */
	private void createVaccination()
	{
		// --- create vaccination document ---

		CdaTemplateRq request = new CdaTemplateRq();
		request.setCdaType(vaccinationTemplate);
		request.setPatient(patient);

		EhrRS_Cda.Util.getInstance().createCDA(request, new VaccinationCreationCallback(new AsyncCallback<CdaCreationRsp>()
		{
			@Override
			public void onSuccess(CdaCreationRsp result)
			{
				try
				{
					// getData returns null on any missing or invalid input and has already enabled
					// the button again. Only a completed string goes on to the metadata step.
					String cdaString = getData(result.getCdaString());
					GWT.log(cdaString);
					if (cdaString != null) getMetadata(cdaString);
					else buttonSubmit.setEnabled(true);
				}
				catch (Exception e)
				{
					GWT.log("", e);
					buttonSubmit.setEnabled(true);
				}
			}

			@Override
			public void onFailure(Throwable caught)
			{
				GWT.log("", caught);
				buttonSubmit.setEnabled(true);
			}
		}));
	}

	/**
	 * Turns the template into the final document string, or returns null after enabling submit
	 * again. The vaccination, past illness, exposition risk and advice views fill it in that
	 * order, each receiving the previous output. Labor data follows, then person names, times and
	 * version, and finally the lifecycle relation.
	 */
	private String getData(String cdaString)
	{
		// A submission needs data in the vaccination or advice view. Entries only in past illness
		// or exposition risk do not pass this check.
		if (vaccinationView.hasData() == false && covidExceptionView.hasData() == false)
		{
			buttonSubmit.setEnabled(true);
			return null;
		}

		// A sub-view returns null when its input is invalid. Its tab is then selected so the user
		// sees the problem, and the later views are not asked.
		cdaString = vaccinationView.getData(cdaString);
		if (cdaString == null)
    	{
    		tabVaccination.selectTab();
    		buttonSubmit.setEnabled(true);
    		return null;
    	}

		cdaString = pastIllnessView.getData(cdaString);
		if (cdaString == null)
    	{
    		tabPastIllness.selectTab();
    		buttonSubmit.setEnabled(true);
    		return null;
    	}

		cdaString = expositionRiskView.getData(cdaString);
		if (cdaString == null)
    	{
    		tabExpositionRisk.selectTab();
    		buttonSubmit.setEnabled(true);
    		return null;
    	}

		cdaString = covidExceptionView.getData(cdaString);
		if (cdaString == null)
    	{
    		tabCovidException.selectTab();
    		buttonSubmit.setEnabled(true);
    		return null;
    	}

		// Labor data is added after all sub-views, without a null check on the result.
		cdaString = labor.getData(cdaString);

    	// When the author section is hidden and empty, the author is taken from the first view
    	// with data, in the order vaccination, past illness, exposition risk, advice. For example,
    	// with only advice data, the advice view's person becomes author.
    	if (author.isVisible() == false && authorSurname.getText().isEmpty() && authorGiven.getText().isEmpty())
    	{
    		if (vaccinationView.hasData())
    		{
    			authorPrefix.setText(vaccinationView.getPersonPrefix());
    			authorSurname.setText(vaccinationView.getPersonSurname());
    			authorGiven.setText(vaccinationView.getPersonGiven());
    		}
    		else if (pastIllnessView.hasData())
    		{
    			authorPrefix.setText(pastIllnessView.getPersonPrefix());
    			authorSurname.setText(pastIllnessView.getPersonSurname());
    			authorGiven.setText(pastIllnessView.getPersonGiven());
    		}
    		else if (expositionRiskView.hasData())
    		{
    			authorPrefix.setText(expositionRiskView.getPersonPrefix());
    			authorSurname.setText(expositionRiskView.getPersonSurname());
    			authorGiven.setText(expositionRiskView.getPersonGiven());
    		}
    		else if (covidExceptionView.hasData())
    		{
    			authorPrefix.setText(covidExceptionView.getPersonPrefix());
    			authorSurname.setText(covidExceptionView.getPersonSurname());
    			authorGiven.setText(covidExceptionView.getPersonGiven());
    		}
    	}

    	// The legal authenticator follows the same rule as the author. The data enterer is not
    	// filled here, because reset and edit already set it to the user.
    	if (legalAuthenticator.isVisible() == false && legalAuthenticatorSurname.getText().isEmpty() && legalAuthenticatorGiven.getText().isEmpty())
    	{
    		if (vaccinationView.hasData())
    		{
    			legalAuthenticatorPrefix.setText(vaccinationView.getPersonPrefix());
    			legalAuthenticatorSurname.setText(vaccinationView.getPersonSurname());
    			legalAuthenticatorGiven.setText(vaccinationView.getPersonGiven());
    		}
    		else if (pastIllnessView.hasData())
    		{
    			legalAuthenticatorPrefix.setText(pastIllnessView.getPersonPrefix());
    			legalAuthenticatorSurname.setText(pastIllnessView.getPersonSurname());
    			legalAuthenticatorGiven.setText(pastIllnessView.getPersonGiven());
    		}
    		else if (expositionRiskView.hasData())
    		{
    			legalAuthenticatorPrefix.setText(expositionRiskView.getPersonPrefix());
    			legalAuthenticatorSurname.setText(expositionRiskView.getPersonSurname());
    			legalAuthenticatorGiven.setText(expositionRiskView.getPersonGiven());
    		}
    		else if (covidExceptionView.hasData())
    		{
    			legalAuthenticatorPrefix.setText(covidExceptionView.getPersonPrefix());
    			legalAuthenticatorSurname.setText(covidExceptionView.getPersonSurname());
    			legalAuthenticatorGiven.setText(covidExceptionView.getPersonGiven());
    		}
    	}

		// Each line calls validate() before reading the flag. So all six fields are checked and
		// show their errors, even after an earlier one failed.
		boolean hasValidPersonInformation = true;

		hasValidPersonInformation = authorSurname.validate() && hasValidPersonInformation;
		hasValidPersonInformation = authorGiven.validate() && hasValidPersonInformation;

		hasValidPersonInformation = dataEntererSurname.validate() && hasValidPersonInformation;
		hasValidPersonInformation = dataEntererGiven.validate() && hasValidPersonInformation;

		hasValidPersonInformation = legalAuthenticatorSurname.validate() && hasValidPersonInformation;
		hasValidPersonInformation = legalAuthenticatorGiven.validate() && hasValidPersonInformation;

		// If any name is blank, the chain stops here after enabling submit again.
		if (!hasValidPersonInformation)
    	{
    		buttonSubmit.setEnabled(true);
    		return null;
    	}

		// ----- fill person placeholders -----

		if (authorPrefix.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("<prefix>\\$\\{author.prefix\\}</prefix>", "");}
		else {cdaString = cdaString.replaceAll("\\$\\{author.prefix\\}", escapeXml(authorPrefix.getText().trim()));}

		// The tokens have the form ${name}, with regex escaping because replaceAll is used. Values
		// are trimmed and passed through escapeXml, so a surname like "O'Neil" goes in as
		// "O&apos;Neil". An empty prefix removes its whole <prefix> element, and an empty name
		// becomes "-".
		if (authorSurname.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{author.surname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{author.surname\\}", escapeXml(authorSurname.getText().trim()));}

		if (authorGiven.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{author.givenname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{author.givenname\\}", escapeXml(authorGiven.getText().trim()));}

		// Same placeholder rule for the data enterer.
		if (dataEntererPrefix.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("<prefix>\\$\\{data.enterer.prefix\\}</prefix>", "");}
		else {cdaString = cdaString.replaceAll("\\$\\{data.enterer.prefix\\}", escapeXml(dataEntererPrefix.getText().trim()));}

		if (dataEntererSurname.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{data.enterer.surname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{data.enterer.surname\\}", escapeXml(dataEntererSurname.getText().trim()));}

		if (dataEntererGiven.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{data.enterer.givenname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{data.enterer.givenname\\}", escapeXml(dataEntererGiven.getText().trim()));}

		// Same placeholder rule for the legal authenticator.
		if (legalAuthenticatorPrefix.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("<prefix>\\$\\{legal.authenticator.prefix\\}</prefix>", "");}
		else {cdaString = cdaString.replaceAll("\\$\\{legal.authenticator.prefix\\}", escapeXml(legalAuthenticatorPrefix.getText().trim()));}

		if (legalAuthenticatorSurname.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{legal.authenticator.surname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{legal.authenticator.surname\\}", escapeXml(legalAuthenticatorSurname.getText().trim()));}

		if (legalAuthenticatorGiven.getText().trim().isEmpty()) {cdaString = cdaString.replaceAll("\\$\\{legal.authenticator.givenname\\}", "-");}
		else {cdaString = cdaString.replaceAll("\\$\\{legal.authenticator.givenname\\}", escapeXml(legalAuthenticatorGiven.getText().trim()));}

		// --- set document dates and version ---

		Date now = new Date(); Date beforeNow = new Date(now.getTime() - 5000);
		// The creation time is set 5000 ms before the submission time, so creation never comes
		// after submission. The pattern yields 14 digits followed by the zone offset, such as
		// +0100.
		String beforeNowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(beforeNow);
		String nowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(now);

		cdaString = cdaString.replaceAll("\\$\\{document.creationTime\\}", beforeNowDateTime);
		cdaString = cdaString.replaceAll("\\$\\{document.submissionTime\\}", nowDateTime);
		// The version is inserted as a decimal number, for example 2 after editing a document with
		// version 1.
		cdaString = cdaString.replaceAll("\\$\\{version\\}", "" + nextVersion);

		// Only an edit that comes with a lifecycle event re-parses the document and adds the
		// relation and set id.
		if (lifecycleEvent != null)
		{
			Document cdaXml = XMLParser.parse(cdaString);

			// ----- add lifecycle-relationship -----

			Element relatedDocument = cdaXml.createElement("relatedDocument");
			// The relation type comes from the lifecycle event, and the parent id is the edited
			// document's root and extension.
			relatedDocument.setAttribute("typeCode", lifecycleEvent.getLifecycle());
			Element parentDocument = cdaXml.createElement("parentDocument");
			Element id = cdaXml.createElement("id");
			id.setAttribute("root", previousIDRoot);
			id.setAttribute("extension", previousIDExtension);
			parentDocument.appendChild(id);
			relatedDocument.appendChild(parentDocument);

			// getElement returns the first "component" descendant in document order, and the
			// relation is inserted before it as a child of the root. By DOM rules, a null
			// reference node appends the element at the end instead.
			Element component = getElement(cdaXml.getDocumentElement(), "component");
			cdaXml.getDocumentElement().insertBefore(relatedDocument, component);

			// ----- update setId-extension -----

			NodeList setId = cdaXml.getElementsByTagName("setId");
			if (setId != null && setId.getLength() != 0)
			{
				Element sid = (Element) setId.item(0);
				sid.setAttribute("root", setIDRoot);
				sid.setAttribute("extension", setIDExtension);
			}

			cdaString = cdaXml.toString();
			// Elements created here have no namespace, so serialization can give them xmlns="".
			// Removing it places them in the document's default namespace.
			cdaString = cdaString.replaceAll("xmlns=\"\"", "");
		}

    	return cdaString;
	}

	// escapes user input before it is inserted into the CDA XML
	private static String escapeXml(String text)
	{
		// The result is a replaceAll replacement, so "\" and "$" are escaped for it first. "&" must
		// be replaced before the other entities; otherwise the entities inserted by the later
		// replacements would be escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		return text.replace("\\", "\\\\").replace("$", "\\$").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Sends the filled document to the server to derive its XDS metadata. On success it completes
	 * the metadata and submits; any failure or exception enables submit again.
	 */
	private void getMetadata(String cdaString)
	{
		// --- determine metadata ---

		CdaMetadataBindingRq request = new CdaMetadataBindingRq();
		request.setCdaString(cdaString);

		EhrRS_Cda.Util.getInstance().getCdaMetadataBinding(request, new VaccinationMetadataCallback(new AsyncCallback<CdaMetadataBindingRsp>()
		{
			@Override
			public void onSuccess(CdaMetadataBindingRsp result)
			{
				try
				{
					SourceSubmissionClientDto submission = setMissingMetadata(result.getSrcSubmission(), cdaString);
					GWT.log(submission.toString());
					submit(submission);
				}
				catch (Exception e)
				{
					GWT.log("", e);
					buttonSubmit.setEnabled(true);
				}
			}

			@Override
			public void onFailure(Throwable caught)
			{
				GWT.log("", caught);
				buttonSubmit.setEnabled(true);
			}
		}));
	}

	/**
	 * Completes the server's submission. The first document gets the CDA bytes, a title and a
	 * description, and each classification the server left incomplete is replaced from the config.
	 * It returns null when the binding holds no document.
	 */
	private SourceSubmissionClientDto setMissingMetadata(SourceSubmissionClientDto submission, String cdaString)
	{
		if (submission.getDocuments().isEmpty()) return null;

		DocumentClientDto document = submission.getDocuments().get(0);
		SubmissionSetClientDto submissionSet = submission.getSubmissionSet();

		document.setBytes(cdaString.getBytes());

		String description = null;
		String title = null;

		// The title and description come from the first view with data, in the order vaccination,
		// past illness, exposition risk, advice. If none has data, both stay null.
		if (vaccinationView.hasData())
		{
			description = vaccinationView.getDescription();
			title = vaccinationView.getTitle();
		}
		else if (pastIllnessView.hasData())
		{
			description = pastIllnessView.getDescription();
			title = pastIllnessView.getTitle();
		}
		else if (expositionRiskView.hasData())
		{
			description = expositionRiskView.getDescription();
			title = expositionRiskView.getTitle();
		}
		else if (covidExceptionView.hasData())
		{
			description = covidExceptionView.getDescription();
			title = covidExceptionView.getTitle();
		}

		document.setName(title);
		document.setDescription(description);

		submissionSet.setName(title);
		submissionSet.setDescription(description);

		presenter.getModule().getModuleManager().getUser();

		// The content type code belongs to the submission set; the other four codes belong to the
		// document. A code missing from the config leaves the server's value in place.
		if (!hasClassification(submissionSet.getContentTypeCode()) && contentTypeCode != null)
		{
			IHEClassificationClientDto contentType = new IHEClassificationClientDto();
			// The mapping is code to node representation, display to value, and coding scheme to a
			// single-element schema array.
			contentType.setNodeRepresentation(contentTypeCode.getCode());
			contentType.setValue(contentTypeCode.getDisplay());
			contentType.setSchema(new String[]{contentTypeCode.getCodingScheme()});
			submissionSet.setContentTypeCode(contentType);
		}

		if (!hasClassification(document.getClassCode()) && classCode != null)
		{
			IHEClassificationClientDto classC = new IHEClassificationClientDto();
			classC.setNodeRepresentation(classCode.getCode());
			classC.setValue(classCode.getDisplay());
			classC.setSchema(new String[]{classCode.getCodingScheme()});
			document.setClassCode(classC);
		}

		if (!hasClassification(document.getFormatCode()) && formatCode != null)
		{
			IHEClassificationClientDto format = new IHEClassificationClientDto();
			format.setNodeRepresentation(formatCode.getCode());
			format.setValue(formatCode.getDisplay());
			format.setSchema(new String[]{formatCode.getCodingScheme()});
			document.setFormatCode(format);
		}

		if (!hasClassification(document.getHealthcareFacilityCode()) && healthcareFacilityTypeCode != null)
		{
			IHEClassificationClientDto healthcareFacility = new IHEClassificationClientDto();
			healthcareFacility.setNodeRepresentation(healthcareFacilityTypeCode.getCode());
			healthcareFacility.setValue(healthcareFacilityTypeCode.getDisplay());
			healthcareFacility.setSchema(new String[]{healthcareFacilityTypeCode.getCodingScheme()});
			document.setHealthcareFacilityCode(healthcareFacility);
		}

		if (!hasClassification(document.getPracticeSettingCode()) && practiceSettingCode != null)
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
	 * A classification counts as complete only with a non-empty node representation, at least one
	 * schema and a non-empty value. For example, a server value with an empty schema array is
	 * replaced as a whole.
	 */
	private boolean hasClassification(IHEClassificationClientDto classification)
	{
		if (classification == null) return false;
		if (classification.getNodeRepresentation() == null || classification.getNodeRepresentation().isEmpty()) return false;
		if (classification.getSchema() == null || classification.getSchema().length == 0) return false;
		if (classification.getValue() == null || classification.getValue().length() == 0) return false;
		return true;
	}

	/**
	 * With a null submission, the chain ends and submit is enabled again. Otherwise a request with
	 * a fixed source name and the audit group goes to the presenter, which takes over from here.
	 */
	private void submit(SourceSubmissionClientDto submission)
	{
		if (submission == null)
		{
			buttonSubmit.setEnabled(true);
			return;
		}

		// ----- submit -----
		
		XdsSrcSubmitReq submitRequest = new XdsSrcSubmitReq();
		submitRequest.setSrcSubmission(submission);
		submitRequest.setXdsSource("eImpf");
		
		submitRequest.setA2R2AuditGroup(getA2R2AuditGroup(submission));
		
		presenter.submitDocument(submitRequest);
	}

	/**
	 * Loads an existing CDA document for a new version. It reads the version, id and set id, fills
	 * each sub-view from its section, and removes the tabs that have no entries. It copies the
	 * author and legal authenticator names from the document, and sets the data enterer to the
	 * logged-in user. The event is stored after resetLivecylce, because that call sets it to null.
	 */
	@Override
	public void edit(String cdaString, DocumentLifecycleEvent lifecycleEvent)
	{
		resetLivecylce();
		this.lifecycleEvent = lifecycleEvent;

		Document cdaXml = XMLParser.parse(cdaString);

		// ----- update lifecycle-data -----

		Element versionNumber = getElement(cdaXml.getDocumentElement(), "versionNumber");
		// Both searches return the first matching descendant in document order.
		Element id = getElement(cdaXml.getDocumentElement(), "id");

		try
		{
			// A versionNumber value of "1" gives nextVersion 2. A non-numeric value throws; the
			// exception is logged and nextVersion stays 1. Because of the shared try block, the
			// previous id is then not read either.
			if (versionNumber != null) nextVersion = new Integer(versionNumber.getAttribute("value"))+1;
			if (id != null)
			{
				previousIDRoot = id.getAttribute("root");
				previousIDExtension = id.getAttribute("extension");
			}
		}
		catch (Exception e)
		{
			GWT.log("", e);
		}

		// The set id is copied even without a lifecycle event, but getData writes it back only
		// when an event is present.
		Element setId = getElement(cdaXml.getDocumentElement(), "setId");
		if (setId != null)
		{
			setIDRoot = setId.getAttribute("root");
			setIDExtension = setId.getAttribute("extension");
		}

		// --- fill the sub-views from the sections, identified by their templateId ---

		boolean tabSelected = false;

        // Each view gets the body component whose section has the given templateId, or null when
        // there is none, and returns how many entries it loaded.
        int vaccinationEntryCount = vaccinationView.edit(getComponent(cdaXml,"1.2.40.0.34.6.0.11.2.1"));
        // A section without entries loses its tab. reset on passivate puts it back later.
        if (vaccinationEntryCount != 0)
		{
			if (tabPanel.getParent() != null)
			{
				 tabVaccination.selectTab();
				 // For example, two entries turn the title "Impfung" into "Impfung (2)". reset
				 // restores the plain title.
				 tabVaccinationLink.setText(tabVaccinationLink.getText()+" ("+vaccinationEntryCount+")");
			}
			tabSelected = true;
		}
		else tabVaccination.removeFromParent();

        int entryCount = pastIllnessView.edit(getComponent(cdaXml,"1.2.40.0.34.6.0.11.2.5"));
        if (entryCount != 0)
		{
			tabPastIllnessLink.setText(tabPastIllnessLink.getText()+" ("+entryCount+")");
			// Only the first tab that has entries is selected. tabSelected stops the later
			// sections from taking the selection.
			if (tabPanel.getParent() != null && !tabSelected) tabPastIllness.selectTab();
			tabSelected = true;
		}
		else tabPastIllness.removeFromParent();

        entryCount = expositionRiskView.edit(getComponent(cdaXml,"1.2.40.0.34.6.0.11.2.4"));
		if (entryCount != 0)
		{
			tabExpositionRiskLink.setText(tabExpositionRiskLink.getText()+" ("+entryCount+")");
			if (tabPanel.getParent() != null && !tabSelected) tabExpositionRisk.selectTab();
			tabSelected = true;
		}
		else tabExpositionRisk.removeFromParent();

		int adviceEntryCount = covidExceptionView.edit(getComponent(cdaXml,"1.2.40.0.34.6.0.11.2.2"));
		if (adviceEntryCount != 0)
		{
			// Advice entries get a tab only when the advice flag is set. Otherwise the tab is
			// removed even though the view loaded entries.
			if (isVaccinationAdviceActive)
			{
				tabCovidExceptionLink.setText(tabCovidExceptionLink.getText()+" ("+adviceEntryCount+")");
				if (tabPanel.getParent() != null && !tabSelected) tabCovidException.selectTab();
				tabSelected = true;
			}
			else tabCovidException.removeFromParent();
		}
		else tabCovidException.removeFromParent();

		// Labor data is read from its own section; there is no tab for it.
		labor.edit(getComponent(cdaXml,"1.2.40.0.34.6.0.11.2.7"));
		// Runs after the sub-views have created their entries, so the new entries get the patient
		// too.
		handPatientToEntries();

		// With one tab or fewer left, the bar is detached. If the document holds only advice
		// entries and the user may not edit advice, a permission message opens. Closing it goes
		// back in browser history, and the rest of edit is skipped.
		if (tabPanel.getChildrenList() == null || tabPanel.getChildrenList().size() <= 1)
		{
			tabPanel.removeFromParent();

			if (vaccinationEntryCount == 0 && adviceEntryCount != 0 && !isVaccinationAdviceActive)
			{
				SpiritMaterialWindowInfo info = new SpiritMaterialWindowInfo("Fehlende Berechtigung", "Sie verf\u00fcgen nicht \u00fcber die ben\u00f6tigte Berechtigung eine Impfempfehlung/ausnahme zu bearbeiten!", false);
				info.setHandlerOnClose(new ActionHandlerSimple()
				{
					@Override
					public void onAction() {History.back();}
				});

				info.open();
				return;
			}
		}

        // ---

        author.setVisible(isAuthorEditable); dataEnterer.setVisible(isDataEntererEditable); legalAuthenticator.setVisible(isLegalAuthenticatorEditable);

        // ----- author -----

        Element author = getElement(cdaXml.getDocumentElement(), "author");
        // The local variables author and legalAuthenticator hide the widget fields of the same
        // names within this method.
        if (author != null)
        {
        	// The text is the value of the first child of the first prefix, given or family
        	// element under assignedPerson. The author prefix keeps its current text when no
        	// prefix element exists.
        	Element assignedPerson = getElement(author,"assignedPerson");
        	if (assignedPerson != null)
        	{
        		if (getElement(assignedPerson,"prefix") != null) authorPrefix.setText(getElement(assignedPerson,"prefix").getFirstChild().getNodeValue());
        		if (getElement(assignedPerson,"given") != null) authorGiven.setText(getElement(assignedPerson,"given").getFirstChild().getNodeValue());
        		if (getElement(assignedPerson,"family") != null) authorSurname.setText(getElement(assignedPerson,"family").getFirstChild().getNodeValue());
        	}
        }

        // ----- dataEnterer -----

    	userIsDataEnterer.setValue(true);

        // The data enterer becomes the logged-in user, not the person stored in the document.
        SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

        if (user.getTitle() != null && user.getTitle().length != 0) dataEntererPrefix.setText(user.getTitle()[0]);
        else dataEntererPrefix.setText("");

        if (user.getSurname() != null && user.getSurname().length != 0) dataEntererSurname.setText(user.getSurname()[0]);
        if (user.getGivenName() != null && user.getGivenName().length != 0) dataEntererGiven.setText(user.getGivenName()[0]);

        // ----- legalAuthenticator -----

        Element legalAuthenticator = getElement(cdaXml.getDocumentElement(), "legalAuthenticator");
        if (legalAuthenticator != null)
        {
        	Element assignedPerson = getElement(legalAuthenticator,"assignedPerson");
        	if (assignedPerson != null)
        	{
        		// When the document has no prefix, the legal authenticator prefix is cleared.
        		if (getElement(assignedPerson,"prefix") != null) legalAuthenticatorPrefix.setText(getElement(assignedPerson,"prefix").getFirstChild().getNodeValue());
        		else legalAuthenticatorPrefix.setText("");
        		
        		if (getElement(assignedPerson,"given") != null) legalAuthenticatorGiven.setText(getElement(assignedPerson,"given").getFirstChild().getNodeValue());
        		if (getElement(assignedPerson,"family") != null) legalAuthenticatorSurname.setText(getElement(assignedPerson,"family").getFirstChild().getNodeValue());
        	}
        }

        // --- update button-visiblity ---

        buttonSubmit.setVisible(true);
        // edit does not go through the first-click handler, so submit and the hint are shown here
        // directly.
        mandatory.setVisible(true);
	}

	/**
	 * Looks through the structuredBody's direct component children. For each, it takes the first
	 * section descendant and that section's direct templateId children, and returns the first
	 * component with a root equal to the value, or null.
	 */
	private Element getComponent(Document cdaXml, String templateIdValue)
	{
		Element structuredBody = getElement(cdaXml.getDocumentElement(),"structuredBody");
		List<Element> components = getElementList(structuredBody,"component");

		for (Element component:components)
		{
			Element section = getElement(component,"section");
			if (section != null)
			{
				List<Element> templateIds = getElementList(section,"templateId");
				for (Element templateId:templateIds)
				{
		        	String root = templateId.getAttribute("root");
		        	if (root != null && root.equals(templateIdValue)) return component;
		        }
			}
		}
		
		return null;
	}
	
	/**
	 * Looks through the body components in order, AND-ing the containsTemplateID result for each
	 * value into one flag, and returns the component while that flag holds. A section with no
	 * templateId descendants ends the search with null.
	 */
	private Element getComponent(Document cdaXml, String[] templateIdValues)
	{
		Element structuredBody = getElement(cdaXml.getDocumentElement(),"structuredBody");
		List<Element> components = getElementList(structuredBody,"component");
		
		boolean containsTemplateIDs = true;

		for (Element component:components)
		{
			Element section = getElement(component,"section");
			NodeList nl = section.getElementsByTagName("templateId");
			if (nl != null && nl.getLength() != 0)
		    {
				for (String templateIdValue:templateIdValues)
				{
					containsTemplateIDs = containsTemplateID(nl, templateIdValue) && containsTemplateIDs;
				}
				if (containsTemplateIDs) return component;
		    }
			else return null;
		}
		
		return null;
	}

	/**
	 * A linear search through the list for a templateId whose root equals the value.
	 */
	private boolean containsTemplateID(NodeList nl, String templateIdValue)
	{
		for (int i = 0; i<nl.getLength(); i++)
		{
			Element templateId = (Element) nl.item(i);
			String root = templateId.getAttribute("root");
			if (root != null && root.equals(templateIdValue)) return true;
		}
		
		return false;
	}

	/**
	 * Searches all descendants, not only the direct children, and returns the first match in
	 * document order, or null when there is none.
	 */
	private Element getElement(Element root, String find)
	{
		NodeList nl = root.getElementsByTagName(find);
		if (nl == null || nl.getLength() == 0) return null;
		else return (Element) nl.item(0);
	}
	
	/**
	 * Returns only direct element children, skipping text and whitespace nodes. The match uses
	 * contains, so a search for "component" also matches a name such as "v3:component".
	 */
	private List<Element> getElementList(Element root, String find)
	{
		List<Element> elementList = new ArrayList<Element>();
		
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
		{
		    if (child.getNodeType() == Node.ELEMENT_NODE)
		    {
		        Element node = (Element) child;
		        if (node.getNodeName().contains(find)) elementList.add(node);
		    }
		}
		
		return elementList;
	}
	
	/**
	 * Collects the audit parameters of all four views into one group. A view that returns null
	 * adds nothing.
	 */
	private A2R2AuditGroup getA2R2AuditGroup(SourceSubmissionClientDto submission)
	{
		A2R2AuditGroup auditGroup = new A2R2AuditGroup();
		
		getA2R2AuditData(vaccinationView.getA2R2AuditDates(), submission, auditGroup);
    	getA2R2AuditData(pastIllnessView.getA2R2AuditDates(), submission, auditGroup);
    	getA2R2AuditData(expositionRiskView.getA2R2AuditDates(), submission, auditGroup);
    	getA2R2AuditData(covidExceptionView.getA2R2AuditDates(), submission, auditGroup);
		
		return auditGroup;
	}
	
	/**
	 * Fills each parameter map with document, user, organisation, patient and recorder attributes,
	 * then adds it to the group. Every map gets the same values.
	 */
	private List<A2R2AuditParameter> getA2R2AuditData(List<A2R2AuditParameter> auditParameters, SourceSubmissionClientDto submission, A2R2AuditGroup auditGroup)
	{
		if (auditParameters == null) return null;
		
		DocumentClientDto document = submission.getDocuments().get(0);

		for (A2R2AuditParameter data : auditParameters)
		{
			// --- Document-Attributes - START ---

			if (setIDExtension != null && previousIDExtension != null && lifecycleEvent != null)
			{
				data.put("ADM_document_setid",setIDExtension);
				data.put("ADM_document_transaction","update");
			}
			else
			{
				String setID = document.getUniqueId();
				// The part after the first "^" is used, so "1.2.3^abc" gives "abc". An id without
				// "^" is used whole.
				if (setID.contains("^")) setID = setID.substring(setID.indexOf("^")+1,setID.length());

				data.put("ADM_document_setid",setID);
				data.put("ADM_document_transaction","create");
			}

			// Unlike the set id, the uid keeps the full unique id including any "^" part.
			data.put("ADM_document_uid",document.getUniqueId());
			data.put("ADM_document_version","" + nextVersion);

			// --- Document-Attributes - END ---

			// --- User-Attributes - START ---

			SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

			data.put("ADM_user",user.getUid()[0]);
			data.put("ADM_userrole",user.getLoginRole());

			SpiritOrganisationClientDto organization = user.getLoginOrganisation();
			// The oid gets exactly one "urn:oid:" prefix, so both "1.2.3" and "urn:oid:1.2.3" give
			// "urn:oid:1.2.3".
			data.put("ADM_siteID","urn:oid:"+organization.getOid().replace("urn:oid:",""));
			data.put("ADM_organisation_oid","urn:oid:"+organization.getOid().replace("urn:oid:",""));

			// --- User-Attributes - END ---

			// ----- Author Organization - START -----

			data.put("ADM_srcID","");
			// These stay empty unless the first author has an institution. The first institution
			// string then fills ADM_srcID and the parts below.
			data.put("ADM_organisation_gda","");
			data.put("ADM_organisation_display","");
			data.put("ADM_organisation_hpd",organization.getOrganisationName());
			
			ArrayList<AuthorMetadataClientDto> authors = document.getAuthor();
			if (authors != null && !authors.isEmpty())
			{
				ArrayList<String> institutions = authors.get(0).getInstitution();
				
				if (institutions != null && !institutions.isEmpty())
				{
					data.put("ADM_srcID",institutions.get(0));
					
			        // Part 0 is the display name. Part 9 is stored only when the split yields at
			        // least ten parts, for example "Name^^^^^^^^^1.2.3". Java's split drops
			        // trailing empty strings, so "Name^^^" yields a single part.
			        String[] organizationParts = institutions.get(0).split("\\^");
	                if (organizationParts != null)
	                {
	                	data.put("ADM_organisation_display",organizationParts[0]);
	                	if (organizationParts.length >= 10) data.put("ADM_organisation_gda",organizationParts[9]);
	                }
				}
			}

			// ----- Author Organization - END -----

			// --- Person-Attributes - START ---

			data.put("ADM_impfling_svnr","");

			// The patient id whose domain universal id equals the given value goes under
			// ADM_impfling_svnr. With several matches, the last one wins.
			if (patient.getPid() != null)
			{
				for (EhrPIDClientDto objPid : patient.getPid())
				{
					// ----- sv-number -----

					if (objPid.getDomain().getAuthUniversalID().equals("1.2.40.0.10.1.4.3.1"))
					{
						data.put("ADM_impfling_svnr",objPid.getPatientID());
					}
				}
			}

			data.put("ADM_impfling_nachname",patient.getFamilyName());
			data.put("ADM_impfling_vorname",patient.getGivenName());
			data.put("ADM_impfling_geburtsdatum",patient.getBirthdate());

			data.put("ADM_impfling_geschlecht","");
			// The sex maps case-insensitively, "F" to Female and "M" to Male. Any other value
			// leaves the field empty.
			if (patient.getSex() != null)
			{
				if (patient.getSex().equalsIgnoreCase("F")) data.put("ADM_impfling_geschlecht","Female");
				else if (patient.getSex().equalsIgnoreCase("M")) data.put("ADM_impfling_geschlecht","Male");
			}

			// --- Person-Attributes - END ---

			// ----- USER -----

			data.put("ADM_erfassender_titel","");
			// The recorder fields take the logged-in user's first title, surname and given name,
			// and stay empty where the user has none.
			data.put("ADM_erfassender_nachname","");
			data.put("ADM_erfassender_vorname","");

			if (user.getTitle() != null && user.getTitle().length != 0) data.put("ADM_erfassender_titel",user.getTitle()[0]);
	        if (user.getSurname() != null && user.getSurname().length != 0) data.put("ADM_erfassender_nachname",user.getSurname()[0]);
	        if (user.getGivenName() != null && user.getGivenName().length != 0) data.put("ADM_erfassender_vorname",user.getGivenName()[0]);

	        // ----- add A2R2AuditData -----

			auditGroup.addA2R2AuditParameter(data);
		}
		
		return auditParameters;
	}

	@Override
	public void onLanguageChange(LanguageEvent languageEvent)
	{
		// Stores the event so the mandatory validators can read their message, then passes it on
		// to all four sub-views.
		this.languageEvent = languageEvent;

		vaccinationView.onLanguageChange(languageEvent);
		pastIllnessView.onLanguageChange(languageEvent);
		expositionRiskView.onLanguageChange(languageEvent);
		covidExceptionView.onLanguageChange(languageEvent);
	}

	// --------------------------------------------------------------------------

    interface VaccinationSubmitViewImplUiBinder extends UiBinder<IsWidget, VaccinationSubmitViewImpl> {}

    // --------------------------------------------------------------------------
    // --------------------------------------------------------------------------

    class VaccinationCreationCallback extends EhrPortalCallback
    {
        /**
         * Wraps the template-creation callback to add this step's own error text.
         */
        public VaccinationCreationCallback(AsyncCallback callback) {super(callback);}

    	/**
    	 * Returns false for every error, and showErrorMessage below supplies a fixed German text
    	 * about creating the document.
    	 */
    	@Override
    	public boolean showErrorMessageMapping(Throwable caught) {return false;}

    	@Override
    	public void showErrorMessage(Throwable caught)
        {
            showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler beim erstellen des Impfdokuments aufgetreten.|br||h12|Sollte diese Problem weiterhin bestehen wenden Sie sich bitte an den Administrator.", IconType.CANCEL, true, caught);
        }
    }

    // --------------------------------------------------------------------------
    // --------------------------------------------------------------------------

    class VaccinationMetadataCallback extends EhrPortalCallback
    {
        /**
         * Wraps the metadata callback to add this step's own error text.
         */
        public VaccinationMetadataCallback(AsyncCallback callback) {super(callback);}

    	/**
    	 * Returns false for every error, and showErrorMessage below supplies a fixed German text
    	 * about determining the metadata.
    	 */
    	@Override
    	public boolean showErrorMessageMapping(Throwable caught) {return false;}

    	@Override
    	public void showErrorMessage(Throwable caught)
        {
            showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler beim ermitteln der Metadaten aufgetreten.|br||h12|Sollte diese Problem weiterhin bestehen wenden Sie sich bitte an den Administrator.", IconType.CANCEL, true, caught);
        }
    }
    
    // --------------------------------------------------------------------------
    // --------------------------------------------------------------------------
    
    private static String getDateTimeParseFormat(String dateTime)
	{
		// Null or fewer than four characters gives null.
		if (dateTime==null) return null;
		if (dateTime.length()<4) return null;

		// The length picks the pattern. For example, 8 characters give yyyyMMdd, while odd lengths
		// or longer ones such as a 19-character value with zone fall back to yyyyMMddHHmmss.
		switch (dateTime.length())
		{
    		case 4 : return "yyyy";
    		case 6 : return "yyyyMM";
    		case 8 : return "yyyyMMdd";
    		case 10 : return "yyyyMMddHH";
    		case 12 : return "yyyyMMddHHmm";
            case 14 : return "yyyyMMddHHmmss";
            default : return "yyyyMMddHHmmss";
		}
	}

	/**
	 * Loads a fixed, built-in document through edit(String, DocumentLifecycleEvent) with no event.
	 * No relation is added at submit, and the audit says create.
	 */
	public void edit()
	{
		// Holds one vaccination section and filled author, data enterer and legal authenticator
		// blocks. Its versionNumber value of 1 makes nextVersion 2.
		String cdaString = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + 
				"<?xml-stylesheet type=\"text/xsl\" href=\"eimpf-stylesheet_v1.0.xsl\"?>\n" + 
				"<ClinicalDocument xmlns=\"urn:hl7-org:v3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + 
				"  <realmCode code=\"AT\"/>\n" + 
				"  <typeId extension=\"POCD_HD000040\" root=\"2.16.840.1.113883.1.3\"/>\n" + 
				"  <templateId root=\"1.2.40.0.34.6.0.11.0.1\"/>\n" + 
				"  <templateId root=\"1.2.40.0.34.7.19\"/>\n" + 
				"  <templateId root=\"1.2.40.0.34.6.0.11.0.2\"/>\n" + 
				"  <templateId extension=\"XDSdocumentEntry.formatCode^urn:hl7-at:eImpf:2019\" root=\"1.2.40.0.34.6.0.11.0.2.1\"/>\n" + 
				"  <templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.1.18.1.2\"/>\n" + 
				"  <id extension=\"1.2.40.0.13.1.1.10.3.7.60.20220824131942892.33586\" root=\"1.2.40.0.10.1.6.1.1.1.382.2.121.3.2\"/>\n" + 
				"  <code code=\"11369-6\" codeSystem=\"2.16.840.1.113883.6.1\" displayName=\"HISTORY OF IMMUNIZATIONS\">\n" + 
				"    <translation code=\"87273-9\" codeSystem=\"2.16.840.1.113883.6.1\" codeSystemName=\"LOINC\" displayName=\"Immunization note\"/>\n" + 
				"  </code>\n" + 
				"  <title>Immunisierungseintrag</title>\n" + 
				"  <effectiveTime value=\"20220824143740+0200\"/>\n" + 
				"  <confidentialityCode code=\"N\" codeSystem=\"2.16.840.1.113883.5.25\" codeSystemName=\"HL7:Confidentiality\" displayName=\"normal\"/>\n" + 
				"  <languageCode code=\"de-AT\"/>\n" + 
				"  <setId extension=\"1.2.40.0.13.1.1.10.3.7.60.20220824131942892.33586\" root=\"1.2.40.0.10.1.6.1.1.1.382.2.121.3.13\"/>\n" + 
				"  <versionNumber value=\"1\"/>\n" + 
				"  <recordTarget>\n" + 
				"    <patientRole>\n" + 
				"      <id extension=\"GH:njQEh9Lrz4qJKJsUb3oTobHhX3o=\" root=\"1.3.6.1.4.1.48288.2.990.2\"/>\n" + 
				"      <id extension=\"1234567890\" root=\"1.2.40.0.10.1.4.3.1\"/>\n" + 
				"      <addr use=\"H\"><streetAddressLine nullFlavor=\"NA\"/><postalCode>9999</postalCode><city>Musterdorf</city><state nullFlavor=\"NA\"/><country>AT</country></addr>\n" + 
				"      \n" + 
				"      \n" + 
				"      \n" + 
				"      <patient>\n" + 
				"        <name>\n" + 
				"          <given>Erika</given>\n" + 
				"          <family>Testperson</family>\n" + 
				"        </name>\n" + 
				"        <administrativeGenderCode code=\"M\" codeSystem=\"2.16.840.1.113883.5.1\" codeSystemName=\"HL7:AdministrativeGender\" displayName=\"Male\"/>\n" + 
				"        <birthTime value=\"19430624\"/>\n" + 
				"      </patient>\n" + 
				"    </patientRole>\n" + 
				"  </recordTarget>\n" + 
				"  <author>\n" + 
				"    <time value=\"20220824143740+0200\"/>\n" + 
				"    <assignedAuthor>\n" + 
				"      <id root=\"1.2.40.0.10.1.6.1.0.1.992.2.1.3.4\"/>\n" + 
				"      <assignedPerson>\n" + 
				"        <name>\n" + 
				"          \n" + 
				"          <given>Max</given>\n" + 
				"          <family>Muster</family>\n" + 
				"        </name>\n" + 
				"      </assignedPerson>\n" + 
				"      <representedOrganization>\n" + 
				"        <id assigningAuthorityName=\"GDA Index\" root=\"1.2.40.0.10.1.6.1.1.1.382\"/>\n" + 
				"        <name>Beispielklinikum Musterstadt</name>\n" + 
				"        <telecom use=\"WP\" value=\"tel:+43(0)1000000-0\"/>\n" + 
				"        <telecom value=\"mailto:office@clinic.example\"/>\n" + 
				"        <addr>\n" + 
				"          <streetName>Musterstra\u00dfe 1</streetName>\n" + 
				"          <postalCode>9998</postalCode>\n" + 
				"          <city>Musterstadt</city>\n" + 
				"          <state>Nieder\u00f6sterreich</state>\n" + 
				"          <country>AUT</country>\n" + 
				"        </addr>\n" + 
				"      </representedOrganization>\n" + 
				"    </assignedAuthor>\n" + 
				"  </author>\n" + 
				"  <dataEnterer>\n" + 
				"    <time value=\"20220824143740+0200\"/>\n" + 
				"    <assignedEntity>\n" + 
				"      <id root=\"1.2.40.0.10.1.6.1.0.1.992.2.1.3.4\"/>\n" + 
				"      <assignedPerson>\n" + 
				"        <name>\n" + 
				"          \n" + 
				"          <given>Max</given>\n" + 
				"          <family>Muster</family>\n" + 
				"        </name>\n" + 
				"      </assignedPerson>\n" + 
				"      <representedOrganization>\n" + 
				"        <id assigningAuthorityName=\"GDA Index\" root=\"1.2.40.0.10.1.6.1.1.1.382\"/>\n" + 
				"        <name>Beispielklinikum Musterstadt</name>\n" + 
				"        <telecom use=\"WP\" value=\"tel:+43(0)1000000-0\"/>\n" + 
				"        <telecom value=\"mailto:office@clinic.example\"/>\n" + 
				"        <addr>\n" + 
				"          <streetName>Musterstra\u00dfe 1</streetName>\n" + 
				"          <postalCode>9998</postalCode>\n" + 
				"          <city>Musterstadt</city>\n" + 
				"          <state>Nieder\u00f6sterreich</state>\n" + 
				"          <country>AUT</country>\n" + 
				"        </addr>\n" + 
				"      </representedOrganization>\n" + 
				"    </assignedEntity>\n" + 
				"  </dataEnterer>\n" + 
				"  <custodian typeCode=\"CST\">\n" + 
				"    <assignedCustodian classCode=\"ASSIGNED\">\n" + 
				"      <representedCustodianOrganization classCode=\"ORG\" determinerCode=\"INSTANCE\">\n" + 
				"        <id assigningAuthorityName=\"GDA Index\" root=\"1.2.40.0.10.1.6.1.1.1.382\"/>\n" + 
				"        <name>Beispielklinikum Musterstadt</name>\n" + 
				"        <telecom use=\"WP\" value=\"tel:+43(0)1000000-0\"/>\n" + 
				"        <addr>\n" + 
				"          <streetName>Musterstra\u00dfe 1</streetName>\n" + 
				"          <postalCode>9998</postalCode>\n" + 
				"          <city>Musterstadt</city>\n" + 
				"          <state>Nieder\u00f6sterreich</state>\n" + 
				"          <country>AUT</country>\n" + 
				"        </addr>\n" + 
				"      </representedCustodianOrganization>\n" + 
				"    </assignedCustodian>\n" + 
				"  </custodian>\n" + 
				"  <legalAuthenticator>\n" + 
				"    <time value=\"20220824143740+0200\"/>\n" + 
				"    <signatureCode code=\"S\"/>\n" + 
				"    <assignedEntity>\n" + 
				"      <id root=\"1.2.40.0.10.1.6.1.0.1.992.2.1.3.4\"/>\n" + 
				"      <assignedPerson>\n" + 
				"        <name>\n" + 
				"          \n" + 
				"          <given>Max</given>\n" + 
				"          <family>Muster</family>\n" + 
				"        </name>\n" + 
				"      </assignedPerson>\n" + 
				"      <representedOrganization>\n" + 
				"        <id assigningAuthorityName=\"GDA Index\" root=\"1.2.40.0.10.1.6.1.1.1.382\"/>\n" + 
				"        <name>Beispielklinikum Musterstadt</name>\n" + 
				"        <telecom use=\"WP\" value=\"tel:+43(0)1000000-0\"/>\n" + 
				"        <telecom use=\"WP\" value=\"mailto:office@clinic.example\"/>\n" + 
				"        <addr>\n" + 
				"          <streetName>Musterstra\u00dfe 1</streetName>\n" + 
				"          <postalCode>9998</postalCode>\n" + 
				"          <city>Musterstadt</city>\n" + 
				"          <state>Nieder\u00f6sterreich</state>\n" + 
				"          <country>AUT</country>\n" + 
				"        </addr>\n" + 
				"      </representedOrganization>\n" + 
				"    </assignedEntity>\n" + 
				"  </legalAuthenticator>\n" + 
				"  <documentationOf typeCode=\"DOC\">\n" + 
				"    <serviceEvent classCode=\"ACT\" moodCode=\"EVN\">\n" + 
				"      <code code=\"41000179103\" codeSystem=\"2.16.840.1.113883.6.96\" codeSystemName=\"SNOMED CT\" displayName=\"Immunization record (record artifact)\"/>\n" + 
				"      <effectiveTime>\n" + 
				"        <low value=\"20220824143735+0200\"/>\n" + 
				"        <high value=\"20220824143740+0200\"/>\n" + 
				"      </effectiveTime>\n" + 
				"    </serviceEvent>\n" + 
				"  </documentationOf>\n" + 
				"  <component>\n" + 
				"    <structuredBody>\n" + 
				"      <component>\n" + 
				"        <section classCode=\"DOCSECT\" moodCode=\"EVN\">\n" + 
				"          <templateId root=\"1.2.40.0.34.6.0.11.2.1\"/>\n" + 
				"          <templateId root=\"2.16.840.1.113883.10.20.1.6\"/>\n" + 
				"          <templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.3.23\"/>\n" + 
				"          <id extension=\"1\" root=\"1.2.40.0.34.99.4613.3.4\"/>\n" + 
				"          <code code=\"11369-6\" codeSystem=\"2.16.840.1.113883.6.1\" displayName=\"HISTORY OF IMMUNIZATIONS\"/>\n" + 
				"          <title>Impfungen</title>\n" + 
				"          <text>\n" + 
				"            <table ID=\"sbdm-1\"><tbody><tr><td styleCode=\"xELGA_colw:20\">Impfung gegen:</td><td><content ID=\"target-1\">Haemophilus influenzae Typ B Impfstoff</content></td></tr><tr><td>Impfschema:</td><td><content ID=\"criterion-1\">Normschema</content></td></tr><tr><td>Dosis:</td><td><content ID=\"dosenr-1\">Auffrischung</content></td></tr><tr><td>Impfstoff:</td><td><content ID=\"prodName-1\">Act-HIB Pulver und L\u00f6sungsmittel zur Herstellung einer Injektionssuspension</content></td></tr></tbody></table>\n" + 
				"          </text>\n" + 
				"          \n" + 
				"        <entry xmlns=\"urn:hl7-org:v3\" typeCode=\"DRIV\">\n" + 
				"            <substanceAdministration classCode=\"SBADM\" moodCode=\"EVN\" negationInd=\"false\">\n" + 
				"              <templateId root=\"1.2.40.0.34.6.0.11.3.1\"/>\n" + 
				"              <templateId root=\"2.16.840.1.113883.10.20.1.24\"/>\n" + 
				"              <templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.12\"/>\n" + 
				"              <id extension=\"687c0427-cbae-47ef-8042-b2d627b34a0d.1\" root=\"1.2.40.0.10.1.6.1.0.1.992.1.1.3.14\"/>\n" + 
				"              <code code=\"IMMUNIZ\" codeSystem=\"2.16.840.1.113883.5.4\" codeSystemName=\"ActCode\"/>\n" + 
				"              <text>\n" + 
				"                <reference value=\"#sbdm-1\"/>\n" + 
				"              </text>\n" + 
				"              <statusCode code=\"completed\"/>\n" + 
				"              <effectiveTime value=\"20220823\"/>\n" + 
				"              <routeCode nullFlavor=\"NA\"/>\n" + 
				"              <approachSiteCode nullFlavor=\"NA\"/>\n" + 
				"              <doseQuantity nullFlavor=\"UNK\"/>\n" + 
				"              <consumable typeCode=\"CSM\">\n" + 
				"                <manufacturedProduct classCode=\"MANU\" xmlns:pharm=\"urn:ihe:pharm:medication\">\n" + 
				"                  <templateId root=\"1.2.40.0.34.6.0.11.9.32\"/>\n" + 
				"                  <templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.7.2\"/>\n" + 
				"                  <templateId root=\"2.16.840.1.113883.10.20.1.53\"/>\n" + 
				"                  <manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\">\n" + 
				"                    <templateId root=\"1.3.6.1.4.1.19376.1.9.1.3.1\"/>\n" + 
				"                    <code code=\"1276939\" codeSystem=\"1.2.40.0.34.4.16.1\" displayName=\"ACT-HIB TRSTAMP +LSM\">\n" + 
				"                      <originalText>\n" + 
				"                        <reference value=\"#prodName-1\"/>\n" + 
				"                      </originalText>\n" + 
				"                    </code>\n" + 
				"                    <name>Act-HIB Pulver und L\u00f6sungsmittel zur Herstellung einer Injektionssuspension</name>\n" + 
				"                    <lotNumberText nullFlavor=\"UNK\"/>\n" + 
				"                  </manufacturedMaterial>\n" + 
				"                </manufacturedProduct>\n" + 
				"              </consumable>\n" + 
				"              \n" + 
				"              \n" + 
				"              <participant contextControlCode=\"OP\" typeCode=\"ENT\">\n" + 
				"                <templateId root=\"1.2.40.0.34.6.0.11.9.14\"/>\n" + 
				"                <time value=\"20220824143740+0200\"/>\n" + 
				"                <participantRole classCode=\"ROL\">\n" + 
				"                  <id assigningAuthorityName=\"GDA Index\" root=\"1.2.40.0.10.1.6.1.1.1.382\"/>\n" + 
				"                  <addr>\n" + 
				"                    <streetName>Musterstra\u00dfe 1</streetName>\n" + 
				"                    <postalCode>9998</postalCode>\n" + 
				"                    <city>Musterstadt</city>\n" + 
				"                    <state>Nieder\u00f6sterreich</state>\n" + 
				"                    <country>AUT</country>\n" + 
				"                  </addr>\n" + 
				"                  <telecom value=\"tel:+43(0)1000000-0\"/>\n" + 
				"                  <telecom value=\"mailto:office@clinic.example\"/>\n" + 
				"                  <playingEntity>\n" + 
				"                    <name>\n" + 
				"                      \n" + 
				"                      <given>Max</given>\n" + 
				"                      <family>Muster</family>\n" + 
				"                    </name>\n" + 
				"                  </playingEntity>\n" + 
				"                </participantRole>\n" + 
				"              </participant>\n" + 
				"              <entryRelationship typeCode=\"RSON\">\n" + 
				"                <observation classCode=\"OBS\" moodCode=\"EVN\">\n" + 
				"                  <templateId root=\"1.2.40.0.34.6.0.11.3.2\"/>\n" + 
				"                  <code code=\"836380007\" codeSystem=\"2.16.840.1.113883.6.96\" displayName=\"Haemophilus influenzae Typ B Impfstoff\"/>\n" + 
				"                  <text>\n" + 
				"                    <reference value=\"#target-1\"/>\n" + 
				"                  </text>\n" + 
				"                  <statusCode code=\"completed\"/>\n" + 
				"                </observation>\n" + 
				"              </entryRelationship>\n" + 
		        "              <entryRelationship typeCode=\"SUBJ\">\n" + 
			    "                                <observation classCode=\"OBS\" moodCode=\"EVN\">\n" + 
			    "                                    <templateId root=\"1.2.40.0.34.6.0.11.3.168\"/>\n" + 
			    "                                    <code codeSystem=\"2.16.840.1.113883.6.96\" code=\"46224007\"/>\n" + 
			    "                                    <text>\u00d6ffentliche Impfstelle/Impfstra\u00dfe</text>\n" + 
			    "                                    <value xsi:type=\"CD\" codeSystem=\"1.2.40.0.34.5.183\" code=\"IS005\"/>\n" + 
			    "                                </observation>\n" + 
		        "              </entryRelationship>" +
				"              <precondition>\n" + 
				"                <criterion classCode=\"OBS\" moodCode=\"EVN.CRT\">\n" + 
				"                  <templateId root=\"1.2.40.0.34.6.0.11.3.10\"/>\n" + 
				"                  <code nullFlavor=\"NI\"/>\n" + 
				"                  <text>\n" + 
				"                    <reference value=\"#criterion-1\"/>\n" + 
				"                  </text>\n" + 
				"                  <value code=\"B\" codeSystem=\"1.2.40.0.34.5.183\" displayName=\"Auffrischung\" xsi:type=\"CD\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + 
				"                    <originalText>\n" + 
				"                      <reference value=\"#dosenr-1\"/>\n" + 
				"                    </originalText>\n" + 
				"                  </value>\n" + 
				"                </criterion>\n" + 
				"              </precondition>\n" + 
				"            </substanceAdministration>\n" + 
				"          </entry></section>\n" + 
				"      </component>\n" + 
				"      \n" + 
				"      \n" + 
				"      \n" + 
				"    </structuredBody>\n" + 
				"  </component>\n" + 
				"</ClinicalDocument>";
		
		// Passing null as the event keeps the lifecycle relation out of getData, while the
		// version, id and set id are still read.
		edit(cdaString, null);
	}


}
