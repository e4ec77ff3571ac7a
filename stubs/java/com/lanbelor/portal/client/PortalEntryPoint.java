/* Stand-in for the portal page (the host program, not available here): it does the host's part for the vaccination module and no more. */
package com.lanbelor.portal.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.vectomatic.dom.svg.ui.SVGImage;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.lanbelor.ehr.base.plugin.pdqconsumer.gwt.remoting.client.EhrRS_Pdq;
import com.lanbelor.ehr.base.plugin.trsclient.data.TreatmentData;
import com.lanbelor.ehr.base.plugin.trsclient.gwt.remoting.client.EhrRS_TrsClient;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientListContactsRq;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientListContactsRsp;
import com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client.EhrRS_XdsSource;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;
import com.lanbelor.gwt.codesplit.client.asynccreation.CallbackCreateAsync;
import com.lanbelor.gwt.events.language.LanguageProperties;
import com.lanbelor.gwt.events.language.LanguageProvideEvent;
import com.lanbelor.gwt.events.language.LanguageRequestEvent;
import com.lanbelor.gwt.events.language.LanguageRequestEventHandler;
import com.lanbelor.gwt.module.Module;
import com.lanbelor.gwt.module.ModuleManager;
import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationRoleMapping;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationRoleMappings;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationSubmitModuleConfig;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentLifecycleEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentReSearchEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.document.DocumentReSearchEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientGroupItem;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientProvideEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientRequestEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientRequestEventHandler;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.patient.PatientSelectionResetEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.trs.TreatmentRelationshipCheckLastActiveEvent;
import com.lanbelor.gwt.module.intercommunication.client.events.trs.TreatmentRelationshipCheckLastActiveEventHandler;
import com.lanbelor.gwt.module.modulefactory.ModuleFactory;
import com.lanbelor.gwt.module.vaccinationsubmit.client.modulefactory.ModuleFactoryVaccinationImport;
import com.lanbelor.gwt.module.vaccinationsubmit.client.modulefactory.ModuleFactoryVaccinationSubmit;
import com.lanbelor.gwt.mvp.presenter.Presenter;
import com.lanbelor.valueset.model.impl.DocumentCode;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtouser.SpiritOrganisationClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

public class PortalEntryPoint implements EntryPoint
{
    private static final String SVNR_DOMAIN = "1.2.40.0.10.1.4.3.1";
    private static final String[] LIFECYCLES = { DocumentLifecycleEvent.APPEND, DocumentLifecycleEvent.REPLACE,
            DocumentLifecycleEvent.TRANSFORM, DocumentLifecycleEvent.TRANSFORM_REPLACE };

    private final EventBus eventBus = ModuleManager.get().getEventBus();
    private LanguageProvideEvent language;

    private EhrPatientClientDto patient;
    private PatientSearchDestination destination;
    private HashMap<String, PatientGroupItem> group;

    private final HashSet<Presenter<?, ?>> initialized = new HashSet<Presenter<?, ?>>();
    private final HashSet<Presenter<?, ?>> activated = new HashSet<Presenter<?, ?>>();
    private Presenter<?, ?> active;
    /** The module that opens a document of the list. */
    private Module<? extends Presenter<?, ?>> documentModule;

    private final TextBox svnr = new TextBox();
    private final FlowPanel patients = new FlowPanel();
    private final Label selected = new Label("Kein Patient ausgewählt");
    private final FlowPanel modules = new FlowPanel();
    private final SimplePanel content = new SimplePanel();
    private final FlowPanel documents = new FlowPanel();

    @Override
    public void onModuleLoad()
    {
        load("settings.properties", new AsyncCallback<Map<String, String>>()
        {
            @Override
            public void onSuccess(final Map<String, String> settings)
            {
                load("language_de.properties", new AsyncCallback<Map<String, String>>()
                {
                    @Override
                    public void onSuccess(Map<String, String> texts)
                    {
                        start(settings, texts);
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        GWT.log("language", caught);
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("settings", caught);
            }
        });
    }

    private void start(Map<String, String> settings, Map<String, String> texts)
    {
        LanguageProperties properties = new LanguageProperties(texts);
        LanguageProperties.setCurrent(properties);
        language = new LanguageProvideEvent("de", properties);

        SpiritOrganisationClientDto organisation = new SpiritOrganisationClientDto();
        organisation.setOrganisationName(settings.get("organisation.name"));
        organisation.setOid(settings.get("organisation.oid"));
        SpiritUserClientDto user = new SpiritUserClientDto();
        user.setTitle(new String[] { settings.get("user.title") });
        user.setGivenName(new String[] { settings.get("user.givenName") });
        user.setSurname(new String[] { settings.get("user.surname") });
        user.setUid(new String[] { settings.get("user.uid") });
        user.setLoginRole(settings.get("user.loginRole"));
        user.setLoginOrganisation(organisation);
        ModuleManager.get().setUser(user);
        HashSet<String> authorizations = new HashSet<String>();
        for (String key : settings.get("authorizations").split(","))
        {
            authorizations.add(key.trim());
        }
        ModuleManager.get().setAuthorizations(authorizations);

        addHandlers();

        RootPanel root = RootPanel.get();
        root.add(new HTML("<h5>Portal &ndash; " + user.getTitle()[0] + " " + user.getGivenName()[0] + " "
                + user.getSurname()[0] + ", " + organisation.getOrganisationName() + "</h5>"));
        svnr.getElement().setId("svnr");
        svnr.getElement().setAttribute("placeholder", "SVNR");
        root.add(svnr);
        root.add(button("Patient suchen", "patientSearch", new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                searchPatients(svnr.getText().trim());
            }
        }));
        root.add(button("Auswahl aufheben", "patientReset", new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                selectPatient(null, null, null);
            }
        }));
        patients.getElement().setId("patients");
        selected.getElement().setId("selectedPatient");
        modules.getElement().setId("modules");
        content.getElement().setId("moduleContent");
        documents.getElement().setId("documents");
        root.add(patients);
        root.add(selected);
        root.add(modules);
        root.add(documents);
        root.add(content);

        // The host creates the module factories through deferred binding and lists their modules.
        ModuleFactory submitFactory = GWT.create(ModuleFactoryVaccinationSubmit.class);
        ModuleFactory importFactory = GWT.create(ModuleFactoryVaccinationImport.class);
        Collection<Module<? extends Presenter<?, ?>>> submitModules = submitFactory.getModules();
        documentModule = submitModules.iterator().next();
        addModules(settings, submitModules, "config.vaccinationTemplate");
        addModules(settings, importFactory.getModules(), "config.vaccinationImportTemplate");
    }

    private void addModules(Map<String, String> settings, Collection<Module<? extends Presenter<?, ?>>> list, String templateKey)
    {
        for (final Module<? extends Presenter<?, ?>> module : list)
        {
            ModuleManager.get().setModuleConfig(module.getId(), config(settings, settings.get(templateKey)));
            Button open = button("", "module-" + module.getDisplayName(), new ClickHandler()
            {
                @Override
                public void onClick(ClickEvent event)
                {
                    open(module, null);
                }
            });
            open.setTitle(module.getToolTip());
            if (module.getIconSvg() != null)
            {
                SVGImage icon = new SVGImage(module.getIconSvg());
                icon.setWidth("24px");
                icon.setHeight("24px");
                open.getElement().appendChild(icon.getElement());
            }
            open.getElement().appendChild(new Label(module.getDisplayName()).getElement());
            modules.add(open);
        }
    }

    private VaccinationSubmitModuleConfig config(Map<String, String> settings, String template)
    {
        VaccinationSubmitModuleConfig config = new VaccinationSubmitModuleConfig();
        config.setVaccinationTemplate(template);
        config.setTreatmentType(settings.get("config.treatmentType"));
        config.setTreatmentValidityInMillis(Long.parseLong(settings.get("config.treatmentValidityInMillis")));
        config.setSetting(settings.get("config.setting"));
        config.setVaccinationPastIllnessActive(Boolean.parseBoolean(settings.get("config.vaccinationPastIllnessActive")));
        config.setVaccinationExpositionRiskActive(Boolean.parseBoolean(settings.get("config.vaccinationExpositionRiskActive")));
        config.setVaccinationAdviceActive(Boolean.parseBoolean(settings.get("config.vaccinationAdviceActive")));
        config.setAuthorEditable(Boolean.parseBoolean(settings.get("config.authorEditable")));
        config.setDataEntererEditable(Boolean.parseBoolean(settings.get("config.dataEntererEditable")));
        config.setLegalAuthenticatorEditable(Boolean.parseBoolean(settings.get("config.legalAuthenticatorEditable")));
        config.setPersonGroupActive(Boolean.parseBoolean(settings.get("config.personGroupActive")));
        config.setContentTypeCode(code(settings.get("config.contentTypeCode")));
        config.setClassCode(code(settings.get("config.classCode")));
        config.setFormatCode(code(settings.get("config.formatCode")));
        config.setHealthcareFacilityTypeCode(code(settings.get("config.healthcareFacilityTypeCode")));
        config.setPracticeSettingCode(code(settings.get("config.practiceSettingCode")));
        ArrayList<VaccinationRoleMapping> mappings = new ArrayList<VaccinationRoleMapping>();
        for (String mapping : settings.get("config.roleMappings").split(";"))
        {
            String[] parts = mapping.split("\\|");
            mappings.add(new VaccinationRoleMapping(parts[0], parts[1], parts[2]));
        }
        VaccinationRoleMappings roleMappings = new VaccinationRoleMappings();
        roleMappings.setVaccinationRoleMappings(mappings);
        config.setVaccinationRoleMappings(roleMappings);
        return config;
    }

    private static DocumentCode code(String value)
    {
        String[] parts = value.split("\\|");
        return new DocumentCode(parts[0], parts[1], parts[2]);
    }

    private void addHandlers()
    {
        eventBus.addHandler(LanguageRequestEvent.TYPE, new LanguageRequestEventHandler()
        {
            @Override
            public void onLanguageRequest(LanguageRequestEvent event)
            {
                eventBus.fireEventFromSource(new LanguageProvideEvent(language.getLanguageCode(), language.getLanguageProperties()),
                        event.getRequestSource());
            }
        });
        eventBus.addHandler(PatientRequestEvent.TYPE, new PatientRequestEventHandler()
        {
            @Override
            public void onPatientRequest(PatientRequestEvent event)
            {
                if (patient != null)
                {
                    eventBus.fireEventFromSource(new PatientProvideEvent(patient, destination, group), event.getRequestSource());
                }
            }
        });
        eventBus.addHandler(DocumentReSearchEvent.TYPE, new DocumentReSearchEventHandler()
        {
            @Override
            public void onDocumentReSearch(DocumentReSearchEvent event)
            {
                listDocuments();
            }
        });
        eventBus.addHandler(TreatmentRelationshipCheckLastActiveEvent.TYPE, new TreatmentRelationshipCheckLastActiveEventHandler()
        {
            @Override
            public void onTreatmentRelationshipCheckLastActive(final TreatmentRelationshipCheckLastActiveEvent event)
            {
                EhrRS_TrsClient.Util.getInstance().listContactsGdaLastActive(new TrsClientListContactsRq(patient, event.getValidityMillis()),
                        new AsyncCallback<TrsClientListContactsRsp>()
                        {
                            @Override
                            public void onSuccess(TrsClientListContactsRsp result)
                            {
                                // The last active contact answers only when it is of the asked type.
                                if (result.getContacts() == null || result.getContacts().isEmpty()
                                        || !event.getTreatmentType().equals(result.getContacts().get(0).getContactType()))
                                {
                                    event.getCallback().onSuccess(true, null, null);
                                    return;
                                }
                                TreatmentData contact = result.getContacts().get(0);
                                event.getCallback().onSuccess(contact.isExpired(), contact.getContactType(), contact.getExpiryTime());
                            }

                            @Override
                            public void onFailure(Throwable caught)
                            {
                                event.getCallback().onFailure(caught);
                            }
                        });
            }
        });
    }

    /**
     * Opens a module as the host does: create the presenter, initialize it once, ask whether it may
     * be activated, then show its view and activate it; the module shown before is passivated. A
     * document's lifecycle event is fired once the module is active (the module is passivated
     * first when it is shown already).
     */
    private void open(Module<? extends Presenter<?, ?>> module, final DocumentLifecycleEvent lifecycle)
    {
        module.createAsync(new CallbackCreateAsync<Presenter<?, ?>>()
        {
            @Override
            public void onSuccess(final Presenter<?, ?> presenter)
            {
                if (initialized.contains(presenter))
                {
                    activate(presenter, lifecycle);
                    return;
                }
                presenter.initialize(new AsyncCallback<Boolean>()
                {
                    @Override
                    public void onSuccess(Boolean result)
                    {
                        initialized.add(presenter);
                        presenter.onLanguageChange(language);
                        activate(presenter, lifecycle);
                    }

                    @Override
                    public void onFailure(Throwable caught)
                    {
                        GWT.log("initialize", caught);
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("createAsync", caught);
            }
        });
    }

    private void activate(final Presenter<?, ?> presenter, final DocumentLifecycleEvent lifecycle)
    {
        presenter.allowActivation(new AsyncCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean allowed)
            {
                if (!Boolean.TRUE.equals(allowed))
                {
                    return;
                }
                if (active != null && (active != presenter || lifecycle != null))
                {
                    active.onPassivate();
                }
                active = presenter;
                content.setWidget(presenter.getView());
                if (activated.add(presenter))
                {
                    presenter.onFirstActivate();
                }
                presenter.onActivate();
                if (lifecycle != null)
                {
                    eventBus.fireEvent(lifecycle);
                }
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("allowActivation", caught);
            }
        });
    }

    private void searchPatients(String number)
    {
        EhrPatientClientDto query = new EhrPatientClientDto();
        EhrDomainClientDto domain = new EhrDomainClientDto();
        domain.setAuthUniversalID(SVNR_DOMAIN);
        EhrPIDClientDto pid = new EhrPIDClientDto();
        pid.setPatientID(number);
        pid.setDomain(domain);
        ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
        pids.add(pid);
        query.setPid(pids);
        EhrPatientRq request = new EhrPatientRq();
        request.setRequestData(query);
        request.setPdqConsumer("portal");
        EhrRS_Pdq.Util.getInstance().queryForPatients(request, new AsyncCallback<EhrPatientRsp>()
        {
            @Override
            public void onSuccess(EhrPatientRsp result)
            {
                patients.clear();
                if (result.getResponseData() == null || result.getResponseData().isEmpty())
                {
                    patients.add(new Label("Kein Patient gefunden"));
                    return;
                }
                // The entries found for one SVNR form the patient's group, one per search destination.
                final ArrayList<EhrPatientClientDto> found = result.getResponseData();
                final ArrayList<PatientSearchDestination> destinations = result.getSearchDestinations();
                final HashMap<String, PatientGroupItem> foundGroup = new HashMap<String, PatientGroupItem>();
                for (PatientSearchDestination each : destinations)
                {
                    foundGroup.put(each.getName(), new PatientGroupItem(each));
                }
                for (int i = 0; i < found.size(); i++)
                {
                    final EhrPatientClientDto each = found.get(i);
                    final PatientSearchDestination eachDestination = destinations.get(i);
                    patients.add(button(each.getFamilyName() + " " + each.getGivenName() + " (" + each.getBirthdate() + ", "
                            + eachDestination.getName() + ")", "patient-" + i, new ClickHandler()
                            {
                                @Override
                                public void onClick(ClickEvent event)
                                {
                                    selectPatient(each, eachDestination, foundGroup);
                                }
                            }));
                }
            }

            @Override
            public void onFailure(Throwable caught)
            {
                patients.clear();
                patients.add(new Label("Fehler: " + caught.getMessage()));
            }
        });
    }

    private void selectPatient(EhrPatientClientDto selection, PatientSearchDestination searchDestination,
            HashMap<String, PatientGroupItem> patientGroup)
    {
        patient = selection;
        destination = searchDestination;
        group = patientGroup;
        if (patient == null)
        {
            selected.setText("Kein Patient ausgewählt");
            documents.clear();
            eventBus.fireEvent(new PatientSelectionResetEvent());
        }
        else
        {
            selected.setText("Patient: " + patient.getFamilyName() + " " + patient.getGivenName());
            eventBus.fireEvent(new PatientSelectionEvent(patient, destination, group));
            listDocuments();
        }
        if (active != null)
        {
            allowStillActive(active);
        }
    }

    /** Asks the shown module again (the patient changed); when it refuses, no module is shown. */
    private void allowStillActive(final Presenter<?, ?> shown)
    {
        shown.allowActivation(new AsyncCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean allowed)
            {
                if (!Boolean.TRUE.equals(allowed) && active == shown)
                {
                    shown.onPassivate();
                    active = null;
                    content.clear();
                }
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("allowActivation", caught);
            }
        });
    }

    private void listDocuments()
    {
        if (patient == null)
        {
            return;
        }
        EhrRS_XdsSource.Util.getInstance().listDocuments(patient, new AsyncCallback<ArrayList<DocumentClientDto>>()
        {
            @Override
            public void onSuccess(ArrayList<DocumentClientDto> result)
            {
                documents.clear();
                int index = 0;
                for (final DocumentClientDto document : result)
                {
                    FlowPanel row = new FlowPanel();
                    row.getElement().setId("document-" + index);
                    row.add(new Label(document.getName() + " | " + document.getCreationTime() + " | " + document.getStatus()
                            + " | " + document.getUniqueId()));
                    for (final String lifecycle : LIFECYCLES)
                    {
                        row.add(button(lifecycle, "document-" + index + "-" + lifecycle, new ClickHandler()
                        {
                            @Override
                            public void onClick(ClickEvent event)
                            {
                                open(documentModule, new DocumentLifecycleEvent(document, lifecycle));
                            }
                        }));
                    }
                    documents.add(row);
                    index++;
                }
            }

            @Override
            public void onFailure(Throwable caught)
            {
                GWT.log("listDocuments", caught);
            }
        });
    }

    private static Button button(String text, String id, ClickHandler handler)
    {
        Button button = new Button(text, handler);
        button.getElement().setId(id);
        return button;
    }

    /** Reads a properties file of the page (UTF-8, key=value lines, '#' comments). */
    private static void load(String file, final AsyncCallback<Map<String, String>> callback)
    {
        try
        {
            new RequestBuilder(RequestBuilder.GET, file).sendRequest(null, new RequestCallback()
            {
                @Override
                public void onResponseReceived(Request request, Response response)
                {
                    Map<String, String> values = new HashMap<String, String>();
                    for (String line : response.getText().split("\n"))
                    {
                        int split = line.indexOf('=');
                        if (!line.startsWith("#") && split > 0)
                        {
                            values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
                        }
                    }
                    callback.onSuccess(values);
                }

                @Override
                public void onError(Request request, Throwable exception)
                {
                    callback.onFailure(exception);
                }
            });
        }
        catch (RequestException e)
        {
            callback.onFailure(e);
        }
    }
}
