/*
 * Builds and drives the form for one immunization entry: a template bar, product and vaccination
 * pickers backed by value sets, date and time, dose and unit, site, and performer and author
 * names. Choosing a product, or a historical product in supplement mode, selects the hidden
 * vaccination code from the product's indication attribute and asks a relation value set which
 * schemas fit; choosing a schema narrows the doses the same way. setPresenter and onLanguageChange
 * must run before templates, user data or validation messages are used, because those paths read
 * presenter and languageEvent. getData validates the form and fills ${...} placeholders in an XML
 * entry string, parsing and reserializing it wherever elements are removed or added, while edit
 * reads an existing entry element back into the fields. Templates are listed, loaded, written and
 * deleted through an asynchronous service keyed by the user's organisation id.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.lanbelor.a2r2.common.ehr.A2R2AuditParameter;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.handler.ActionHandlerSimple;
import com.lanbelor.gwt.material.collapsible.SpiritMaterialCollapsibleItem;
import com.lanbelor.gwt.material.date.SpiritMaterialDatePicker;
import com.lanbelor.gwt.material.date.SpiritMaterialTimePicker;
import com.lanbelor.gwt.material.rpc.EhrPortalCallback;
import com.lanbelor.gwt.material.textbox.SpiritMaterialTextBox;
import com.lanbelor.gwt.material.window.SpiritMaterialWindowConfirmation;
import com.lanbelor.gwt.module.clientconfiguration.base.SpiritGwtApplicationModuleConfig;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationRoleMapping;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationRoleMappings;
import com.lanbelor.gwt.module.clientconfiguration.module.vaccinationsubmit.VaccinationSubmitModuleConfig;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationTemplateService;
import com.lanbelor.gwt.valueset.client.material.SpiritValueSetListener;
import com.lanbelor.gwt.valueset.client.material.SpiritValueSetMaterialComboBox;
import com.lanbelor.valueset.model.impl.CodeImpl;
import com.lanbelor.valueset.model.interfaces.Code;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import gwt.material.design.addins.client.combobox.MaterialComboBox;
import gwt.material.design.addins.client.combobox.events.SelectItemEvent;
import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.base.validator.Validator;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialCheckBox;
import gwt.material.design.client.ui.MaterialCollapsibleItem;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.MaterialToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Vaccination extends Composite {

    /**
     * Set by setPresenter; the logged-in user, the organisation id and the module configuration
     * are all reached through it, so template calls and the user checkboxes only work after it is
     * set.
     */
    protected VaccinationSubmitPresenter presenter = null;

    /**
     * Collapsed by editVaccination once an existing entry has been loaded, and reopened by expand.
     */
    @UiField
    public SpiritMaterialCollapsibleItem collapsibleItem = null;

    /**
     * Header text of the collapsible item; editVaccination sets it to "Impfung " plus the
     * vaccination's display name with " Impfstoff" removed.
     */
    @UiField
    public MaterialLink collapsibleText = null;

    @UiField
    public MaterialPanel rootPanel = null;

    /* --- Template Form --- */
    @UiField
    public MaterialComboBox	comboTemplate = null;

    /**
     * Name for a new template; disabled while a stored template is selected in comboTemplate,
     * because the name then comes from the combo's value.
     */
    @UiField
    public SpiritMaterialTextBox textTemplate = null;

    /**
     * When checked, writeTemplate stores the date and time with the template; without them
     * loadTemplate puts in the current moment.
     */
    @UiField
    public MaterialCheckBox checkboxDateTimeTemplate = null;

    @UiField
    public MaterialButton buttonTemplateDelete = null;

    /**
     * changeSupplementMandatory disables this button in supplement mode, so templates are only
     * written for regular entries.
     */
    @UiField
    public MaterialButton buttonTemplateSave = null;

    /* --- Data Form --- */
    @UiField
	public MaterialCheckBox supplement = null;

    /**
     * Historical product list, built here because it is provided to the binder. It stays disabled
     * except in supplement mode, and choosing it locks the regular product combo.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox productHistorical = null;

    /**
     * Hidden vaccination combo; its value is set from a product's indication code, a template or a
     * loaded entry, and it is what validation and getData read as the vaccination.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox vaccination = null;

    /**
     * Regular product list; a selection drives the hidden vaccination, narrows the schema list
     * and, outside supplement mode, preselects the dose unit.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox product = null;

    @UiField
    public SpiritMaterialTextBox charge = null;

    /**
     * Narrowed to the schemas the relation value set lists for the chosen product; displayAllItems
     * lifts that narrowing again.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox schema = null;

    /**
     * Narrowed by the schema selection handler and by minimizeDosis to the doses listed for the
     * chosen product and schema.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox dosis = null;

    /**
     * Role of the performer; userIsPerformer fills it from the configured role mappings.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox performerRole = null;

    @UiField
    public SpiritMaterialDatePicker	date = null;

    @UiField
    public SpiritMaterialTimePicker	time = null;

    /**
     * Place of the vaccination; starts on the configured default code when one is set by
     * setPresenter.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox setting = null;

    /**
     * Free text checked by getTextBoxNumberValidator; commas are turned into dots before the value
     * is stored in templates, entries or audit data.
     */
    @UiField
    public SpiritMaterialTextBox dose = null;

    /**
     * Dose unit; preselected from the product's unit attribute outside supplement mode, and
     * mandatory in supplement mode only when a dose is entered.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox doseQuantity = null;

    /**
     * Hidden in the constructor; it is still reset, enabled and switched to the new language like
     * the visible combos.
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox reason = null;

    /**
     * Hidden in the constructor; reset clears its date.
     */
    @UiField
    public SpiritMaterialDatePicker	expiration = null;

    @UiField
    public MaterialCollapsibleItem personCollapsible = null;

    /**
     * When checked, copies the logged-in user's name into the performer fields and picks the
     * performer role from the role mappings.
     */
    @UiField
    public MaterialCheckBox	userIsPerformer = null;

    /**
     * When checked, mirrors the performer's name into the author fields and locks them.
     */
    @UiField
    public MaterialCheckBox	performerIsAuthor = null;

    /**
     * When checked, copies the logged-in user's name into the author fields.
     */
    @UiField
    public MaterialCheckBox	userIsAuthor = null;

    @UiField
    public SpiritMaterialTextBox performerPrefix = null;

    @UiField
    public SpiritMaterialTextBox performerGiven = null;

    @UiField
    public SpiritMaterialTextBox performerSurname = null;

    /**
     * Label above the author fields; changeSupplementMandatory switches its text between the
     * supplement and the regular wording.
     */
    @UiField
    public MaterialLabel legalAuthenticator = null;

    @UiField
    public SpiritMaterialTextBox authorPrefix = null;

    @UiField
    public SpiritMaterialTextBox authorGiven = null;

    @UiField
    public SpiritMaterialTextBox authorSurname = null;

    /**
     * Person group; shown and validated only when the module config enables it, and its value is
     * stored in templates and audit data.
     */
    @UiField
    public MaterialComboBox comboPersonengruppe = null;

    /**
     * Set by onLanguageChange; every validator message and every toast reads it, so it has to be
     * set before the first validation error or template message is shown.
     */
    private LanguageEvent languageEvent = null;


    /**
     * Defaults to true, so without a VaccinationSubmitModuleConfig the person group combo stays
     * visible and is validated on submit.
     */
    private Boolean isPersonGroupActive = true;
    /**
     * Setting code from the module config; reset, loadTemplate and changeSupplementMandatory fall
     * back to it instead of the blank first item when it is set.
     */
    private String settingDefaultCode = null;
    /**
     * Role mappings from the module config, used only by the userIsPerformer handler; null means
     * the blank role is chosen.
     */
    private VaccinationRoleMappings roleMapping = null;


    /**
     * Binder type that creates the widget tree for this class from its template.
     */
    interface VaccinationUiBinder extends UiBinder<IsWidget, Vaccination> {
    }
    /**
     * Created once through GWT.create, which generates the binder implementation at compile time.
     */
    private static VaccinationUiBinder uiBinder = GWT.create(VaccinationUiBinder.class);



    /**
     * Builds the provided combos first, because createAndBindUi uses these instances rather than
     * making its own; handlers for template widgets such as comboTemplate can only be attached
     * after initWidget below.
     */
    public Vaccination() {
        // The constructor's second argument selects which value set the combo loads; the first
        // names the code-system definition shared by all combos here.
        this.productHistorical = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.186");
        this.productHistorical.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                // Each completed load clears the list before refilling it, so a reload such as
                // after a language change rebuilds the items instead of appending to them.
                productHistorical.clear();
                // Index 0 is a blank entry whose toString is empty; setSelectedIndex(0) therefore
                // means no choice, and the handlers and validators below treat a selection whose
                // code is null as no choice.
                productHistorical.addItem("", new CodeImpl() {
                    @Override
                    public String toString() {
                        return "";
                    }
                });
                // Historical items are labelled with their display name alone, unlike regular
                // products.
                for (Code code : result) {
                    String display = code.getDisplay();
                    productHistorical.addItem(display, code);
                }
            }
        });
        // A cleared selection, that is no value or a null code as on the blank entry, removes the
        // status text on both combos and unlocks the product combo, undoing what the selection
        // handler below did.
        this.productHistorical.addValueChangeHandler(new ValueChangeHandler<List<Code>>() {
            public void onValueChange(ValueChangeEvent<List<Code>> event) {
                if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).getCode() == null) {
                    productHistorical.clearErrorOrSuccess();
                    product.clearErrorOrSuccess();
                    product.setEnabled(true);
                }
            }
        });
        this.productHistorical.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {
            // select vaccination
            // disable product
            public void onSelectItem(SelectItemEvent<Code> event) {
                // Any exception, for example from a product without indication attributes, is
                // logged and leaves the combos as they were at that point.
                try {
                    if (event != null && event.getSelectedValues() != null && event.getSelectedValues().size() == 1) {
                        // The k_code indication attribute is preferred and the 01_code attribute
                        // is the fallback; if both are missing, the substring call below throws
                        // and the catch logs it.
                        String value = event.getSelectedValues().get(0).getAttrVal("elga_impfungindikation_k_code");
                        if (value == null) {
                            value = event.getSelectedValues().get(0).getAttrVal("elga_impfungindikation_01_code");
                        }
                        // Keeps the text after the first colon; with no colon indexOf gives -1 and
                        // the whole string is kept, so "S:123" becomes "123" and "123" stays
                        // "123".
                        value = value.substring(value.indexOf(":") + 1, value.length());
                        // setSelectedCode reports whether the hidden vaccination combo holds that
                        // code; on success its display name becomes the success text under this
                        // combo, otherwise an error text is shown.
                        if (vaccination.setSelectedCode(value)) {
                            productHistorical.setSuccess(vaccination.getSelectedValue().get(0).getDisplay());
                        } else {
                            productHistorical.setError("Kein Impfung verfügbar!");
                        }
                        // Any earlier schema or dose narrowing from a regular product is lifted,
                        // since the historical path never narrows them.
                        schema.displayAllItems();
                        dosis.displayAllItems();
                        // Product and historical product are kept exclusive: a historical choice
                        // locks the regular product combo and clears its status.
                        product.setEnabled(false);
                        product.clearErrorOrSuccess();
                    } else {
                        productHistorical.clearErrorOrSuccess();
                        product.setEnabled(true);
                    }
                } catch (Exception e) {
                    GWT.log("", e);
                }
            }
        });
        // Starts disabled; the supplement checkbox handler, a cleared product in supplement mode,
        // or editVaccination opens it.
        this.productHistorical.addValidator(getListBoxValidator());
        this.productHistorical.setEnabled(false);


        // Regular product list over a different value set than the historical one.
        this.product = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.4.16.1");
        this.product.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                product.clear();
                product.addItem("", new CodeImpl() {
                    @Override
                    public String toString() {
                        return "";
                    }
                });
                // Labels add the groessegewicht attribute and the cleaned unit when present:
                // display D, groessegewicht 5 and unit attribute X:{u} give "D (5 u)", without a
                // unit "D (5)", and without groessegewicht just "D".
                for (Code code : result) {
                    String display = code.getDisplay();
                    String groessegewicht = code.getAttrVal("groessegewicht");
                    String menge = code.getAttrVal("elga_medikationmengenart_code");
                    if (menge != null) {
                        // Drops everything up to the first colon and then all braces, so "X:{u}"
                        // becomes "u".
                        menge = menge.substring(menge.indexOf(":") + 1, menge.length()).replace("{", "").replace("}", "");
                    }
                    if (groessegewicht != null && !groessegewicht.isEmpty()) {
                        if (menge != null && !menge.isEmpty()) {
                            product.addItem(display + " (" + groessegewicht + " " + menge + ")", code);
                        } else {
                            product.addItem(display + " (" + groessegewicht + ")", code);
                        }
                    } else {
                        product.addItem(display, code);
                    }
                }
            }
        });
        // In supplement mode clearing the product also reopens the historical product combo, so
        // one of the two can be chosen again.
        this.product.addValueChangeHandler(new ValueChangeHandler<List<Code>>() {
            public void onValueChange(ValueChangeEvent<List<Code>> event) {
                if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).getCode() == null) {
                    product.clearErrorOrSuccess();
                    if (supplement.getValue()) {
                        productHistorical.clearErrorOrSuccess();
                        productHistorical.setEnabled(true);
                    }
                }
            }
        });
        this.product.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {
            // select vaccination
            // filter(displayOnlyItems) schemas
            // disable historical product
            public void onSelectItem(SelectItemEvent<Code> event) {
                try {
                    // Only a single selected item is handled; anything else clears the status and,
                    // in supplement mode, reopens the historical combo.
                    if (event != null && event.getSelectedValues() != null && event.getSelectedValues().size() == 1) {
                        String value = event.getSelectedValues().get(0).getAttrVal("elga_impfungindikation_k_code");
                        if (value == null) {
                            value = event.getSelectedValues().get(0).getAttrVal("elga_impfungindikation_01_code");
                        }
                        // Same colon stripping as for historical products: "S:123" becomes "123".
                        value = value.substring(value.indexOf(":") + 1, value.length());
                        if (vaccination.setSelectedCode(value)) {
                            product.setSuccess(vaccination.getSelectedValue().get(0).getDisplay());
                        } else {
                            product.setError("Kein Impfung verfügbar!");
                        }
                        schema.displayAllItems();
                        dosis.displayAllItems();

                        // A throwaway combo over the relation value set acts as a query: it is
                        // filtered on the product's zulassungsnummer, and its returned rows narrow
                        // the schema list through displayOnlyItems using each row's impfschemacode
                        // attribute.
                        SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");
                        HashMap<String, String> filter = new HashMap<String, String>();
                        String zulassungsnummer = event.getSelectedValues().get(0).getAttrVal("zulassungsnummer");
                        filter.put("zulassungsnummer", zulassungsnummer);
                        relationMatrix.setFilter(filter);
                        relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
                            public void onInitializationFinished(List<Code> result) {
                                schema.displayOnlyItems(result, "impfschemacode");
                            }
                        });
                        // Called only after filter and listener are in place, so the rows arrive
                        // filtered and reach the callback that narrows the schemas.
                        relationMatrix.changeLanguage("en");

                        // In supplement mode the historical combo is locked; otherwise the dose
                        // unit is preselected from the product's elga_medikationmengenart_code
                        // after its colon. A product without that attribute makes substring throw,
                        // which the catch logs after the schema query has already started.
                        if (supplement.getValue()) {
                            productHistorical.setEnabled(false);
                            productHistorical.clearErrorOrSuccess();
                        } else {
                            value = event.getSelectedValues().get(0).getAttrVal("elga_medikationmengenart_code");
                            value = value.substring(value.indexOf(":") + 1, value.length());
                            doseQuantity.setSelectedCode(value);
                        }
                    } else {
                        product.clearErrorOrSuccess();
                        if (supplement.getValue()) {
                            productHistorical.setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    GWT.log("", e);
                }
            }
        });
        this.product.addValidator(getListBoxValidator());

        // Hidden, so the user never picks it directly; only its validator and its value matter.
        this.vaccination = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.4");
        this.vaccination.addValidator(getListBoxValidator());
        this.vaccination.setVisible(false);

        this.schema = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.5");
        // Narrows dosis to the rows the relation value set lists for the chosen product and this
        // schema; without a selected product carrying a non-empty zulassungsnummer the dose list
        // is left as it is.
        this.schema.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {
            // filter dosis
            public void onSelectItem(SelectItemEvent<Code> event) {
                if (event != null && event.getSelectedValues() != null && event.getSelectedValues().size() == 1) {
                    String value = event.getSelectedValues().get(0).getCode();
                    List<Code> selectedProduct = product.getSelectedValue();
                    if (selectedProduct != null && !selectedProduct.isEmpty() && selectedProduct.get(0).getAttrVal("zulassungsnummer") != null && !selectedProduct.get(0).getAttrVal("zulassungsnummer").isEmpty()) {
                        SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");
                        HashMap<String, String> filter = new HashMap<String, String>();
                        String zulassungsnummer = selectedProduct.get(0).getAttrVal("zulassungsnummer");
                        filter.put("zulassungsnummer", zulassungsnummer);
                        // Filtering on both keys returns only rows for this product and this
                        // schema, which displayOnlyItems then matches through their dosiskennung
                        // attribute.
                        filter.put("impfschemacode", value);
                        relationMatrix.setFilter(filter);
                        relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
                            public void onInitializationFinished(List<Code> result) {
                                dosis.displayOnlyItems(result, "dosiskennung");
                            }
                        });
                        relationMatrix.changeLanguage("en");
                    }
                }
            }
        });
        this.schema.addValidator(getListBoxValidator());

        this.dosis = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.6");
        this.dosis.addValidator(getListBoxValidator());

        // Each coded combo gets the shared list validator, so an empty selection or the blank
        // entry marks it as mandatory.
        this.performerRole = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.11");
        this.performerRole.addValidator(getListBoxValidator());

        this.doseQuantity = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.74");
        this.doseQuantity.addValidator(getListBoxValidator());

        this.setting = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.62");
        this.setting.addValidator(getListBoxValidator());

        // Reason combo is hidden, so it is never shown to the user even though it carries a
        // validator.
        this.reason = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.7");
        this.reason.addValidator(getListBoxValidator());
        this.reason.setVisible(false);


        // Binding has to follow the provided assignments above and precede every use of
        // non-provided widgets below, which are null until now.
        initWidget(uiBinder.createAndBindUi(this).asWidget());

        // An empty value at index 0, the "Neue Vorlage" entry added by loadTemplates, fails this
        // check, which is how the delete button refuses to act without a stored template.
        this.comboTemplate.addValidator(new AbstractValidator<List<String>>("") {
            private List<String> value = null;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(List<String> value) {
                // The last checked value is kept in a field because getInvalidMessage is called
                // without it.
                this.value = value;
                if (value == null || value.isEmpty() || value.get(0).isEmpty()) {
                    return false;
                }
                return true;
            }
            public String getInvalidMessage(String label) {
                if (this.value == null || this.value.isEmpty()) {
                	return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                }
                return "";
            }
        });
        // Selecting a template loads it into the form; selecting the blank entry clears the form
        // for a new one.
        this.comboTemplate.addValueChangeHandler(new ValueChangeHandler<List<String>>() {
            public void onValueChange(ValueChangeEvent<List<String>> event) {
                try {
                    if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).isEmpty()) {
                        textTemplate.setEnabled(true);
                        // Choosing the blank entry clears the form and reopens the name field for
                        // a new template.
                        reset(false);
                    } else {
                        textTemplate.setEnabled(false);
                        // reset(false) moves comboTemplate back to index 0, so the chosen index is
                        // saved before and restored after; loadTemplate answers later and does not
                        // touch the combo.
                        int selectedIndex = comboTemplate.getSelectedIndex();
                        reset(false);
                        loadTemplate("" + event.getValue().get(0));
                        comboTemplate.setSelectedIndex(selectedIndex);
                    }
                } catch (Exception e) {
                    GWT.log("", e);
                }
            }
        });

        this.textTemplate.addValidator(getTextBoxValidator());

        this.charge.addValidator(getTextBoxValidator());

        // Dose must be a plain decimal number; see getTextBoxNumberValidator for what is accepted.
        this.dose.addValidator(getTextBoxNumberValidator());

        // Turning supplement on opens the historical combo only while no product with a display
        // name is chosen; turning it off clears and locks the historical combo and unlocks
        // product. Labels and enabled states then follow through changeSupplementMandatory.
        this.supplement.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                if (event.getValue()) {
                    List<Code> selectedProduct = product.getSelectedValue();
                    if (selectedProduct == null || selectedProduct.isEmpty() || selectedProduct.get(0).getDisplay() == null) {
                        productHistorical.setEnabled(true);
                    }
                } else {
                    productHistorical.setEnabled(false);
                    productHistorical.setSelectedIndex(0);
                    productHistorical.clearErrorOrSuccess();
                    product.setEnabled(true);
                }
                changeSupplementMandatory(event.getValue());
            }
        });

        this.date.addValidator(getDateValidator());
        // Later days cannot be picked; the picker offers 100 years and starts on today.
        this.date.setDateMax(new Date());
        this.date.setYearsToDisplay(100);
        this.date.setDate(new Date());

        this.time.addValidator(getTimeValidator());
        // Time starts at the current moment; changeSupplementMandatory clears it again in
        // supplement mode.
        this.time.setValue(new Date());

        this.performerGiven.addValidator(getTextBoxValidator());
        this.performerSurname.addValidator(getTextBoxValidator());
        this.authorGiven.addValidator(getTextBoxValidator());
        this.authorSurname.addValidator(getTextBoxValidator());
        // Fills the performer from the logged-in user; unchecking leaves the copied text in place.
        this.userIsPerformer.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                if (event.getValue()) {
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();
                    // Only the first element of each name array is used; a missing title clears
                    // the prefix, while a missing surname or given name leaves the old text
                    // untouched.
                    if (user.getTitle() != null && user.getTitle().length != 0) {
                        performerPrefix.setText(user.getTitle()[0]);
                    } else {
                        performerPrefix.setText("");
                    }
                    if (user.getSurname() != null && user.getSurname().length != 0) {
                        performerSurname.setText(user.getSurname()[0]);
                    }
                    if (user.getGivenName() != null && user.getGivenName().length != 0) {
                        performerGiven.setText(user.getGivenName()[0]);
                    }

                    // A mapping whose title equals the user's first title wins over one that
                    // matches the login role. Neither loop breaks, so the last match counts:
                    // mappings A and B both with title T give B's role for a user titled T.
                    String vaccinationRole = null;
                    if (roleMapping != null) {
                        List<VaccinationRoleMapping> roleMappings = roleMapping.getVaccinationRoleMappings();
                        if (roleMappings != null) {
                            for (VaccinationRoleMapping role : roleMappings) {
                                if (user.getTitle() != null && user.getTitle().length != 0 && role.getTitle().equals(user.getTitle()[0])) {
                                    vaccinationRole = role.getVaccinationRole();
                                }
                            }
                            if (vaccinationRole == null) {
                                for (VaccinationRoleMapping role : roleMappings) {
                                    if (role.getRole().equals(user.getLoginRole())) {
                                        vaccinationRole = role.getVaccinationRole();
                                    }
                                }
                            }
                        }
                    }

                    // Without any matching mapping the blank first role is selected.
                    if (vaccinationRole == null) {
                        performerRole.setSelectedIndex(0);
                    } else {
                        performerRole.setSelectedCode(vaccinationRole);
                    }
                }
            }
        });
        // While checked, the author fields are copied from the trimmed performer fields and
        // locked, and userIsAuthor is disabled; unchecking only unlocks them and keeps the copied
        // text.
        this.performerIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                if (event.getValue()) {
                    // A blank performer prefix clears the author prefix, but blank surname or
                    // given name leave the author's old text.
                    if (!performerPrefix.getText().trim().isEmpty()) {
                        authorPrefix.setText(performerPrefix.getText().trim());
                    } else {
                        authorPrefix.setText("");
                    }
                    if (!performerSurname.getText().trim().isEmpty()) {
                        authorSurname.setText(performerSurname.getText().trim());
                    }
                    if (!performerGiven.getText().trim().isEmpty()) {
                        authorGiven.setText(performerGiven.getText().trim());
                    }
                }
                userIsAuthor.setEnabled(!event.getValue());
                authorPrefix.setEnabled(!event.getValue());
                authorSurname.setEnabled(!event.getValue());
                authorGiven.setEnabled(!event.getValue());
            }
        });
        // These three handlers keep the author fields in step with later performer edits while
        // performerIsAuthor is checked.
        this.performerPrefix.addValueChangeHandler(new ValueChangeHandler<String>() {
            public void onValueChange(ValueChangeEvent<String> event) {
                if (performerIsAuthor.getValue()) {
                    authorPrefix.setText(performerPrefix.getText().trim());
                }
            }
        });
        this.performerSurname.addValueChangeHandler(new ValueChangeHandler<String>() {
            public void onValueChange(ValueChangeEvent<String> event) {
                if (performerIsAuthor.getValue()) {
                    authorSurname.setText(performerSurname.getText().trim());
                }
            }
        });
        this.performerGiven.addValueChangeHandler(new ValueChangeHandler<String>() {
            public void onValueChange(ValueChangeEvent<String> event) {
                if (performerIsAuthor.getValue()) {
                    authorGiven.setText(performerGiven.getText().trim());
                }
            }
        });
        // Fills the author from the logged-in user the same way userIsPerformer fills the
        // performer. Outside supplement mode performerIsAuthor is locked while this box is
        // checked, so the two sources cannot apply at once.
        this.userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
            public void onValueChange(ValueChangeEvent<Boolean> event) {
                if (event.getValue()) {
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();
                    if (user.getTitle() != null && user.getTitle().length != 0) {
                        authorPrefix.setText(user.getTitle()[0]);
                    } else {
                        authorPrefix.setText("");
                    }
                    if (user.getSurname() != null && user.getSurname().length != 0) {
                        authorSurname.setText(user.getSurname()[0]);
                    }
                    if (user.getGivenName() != null && user.getGivenName().length != 0) {
                        authorGiven.setText(user.getGivenName()[0]);
                    }
                }
                if (!supplement.getValue()) {
                	performerIsAuthor.setEnabled(!event.getValue());
                }
            }
        });

        // Expiration date is hidden and only cleared by reset.
        this.expiration.setVisible(false);

        // Same rule as the template combo: no value, an empty list or an empty first value is
        // invalid, and each failure shows the mandatory text.
        this.comboPersonengruppe.addValidator(new AbstractValidator<List<String>>("") {
            private List<String> value = null;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(List<String> value) {
                this.value = value;
                if (value == null || value.size() == 0 || value.get(0).isEmpty()) {
                    return false;
                }
                return true;
            }
            public String getInvalidMessage(String label) {
                if (this.value == null || this.value.size() == 0 || this.value.get(0).isEmpty()) {
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                }
                return "";
            }
        });
    }



    /**
     * Stores the presenter, applies settings from a VaccinationSubmitModuleConfig and then loads
     * the template list; loadTemplates reads the organisation id through the presenter, so it must
     * come after the assignment. Other config types keep the defaults.
     */
    public void setPresenter(VaccinationSubmitPresenter presenter) throws Exception {
        this.presenter = presenter;
        SpiritGwtApplicationModuleConfig config = presenter.getModule().getModuleClientConfig();
        if (config != null && config instanceof VaccinationSubmitModuleConfig) {
            this.isPersonGroupActive = ((VaccinationSubmitModuleConfig) config).isPersonGroupActive();
            // Hiding the combo goes with skipping its validation in validateSubmitData, both
            // driven by the same flag.
            this.comboPersonengruppe.setVisible(this.isPersonGroupActive);

            this.settingDefaultCode = ((VaccinationSubmitModuleConfig) config).getSetting();
            // The default setting is also remembered so later resets can restore it.
            if (this.setting != null && this.settingDefaultCode != null) {
                this.setting.setSelectedCode(this.settingDefaultCode);
            }

            this.roleMapping = ((VaccinationSubmitModuleConfig) config).getVaccinationRoleMappings();
        }
        loadTemplates();
    }

    /**
     * Returns every field to its start state and clears all status text; called when the blank
     * template is chosen, before a template is loaded, and after a template is deleted.
     */
    public void reset(boolean resetLivecylce) {
        this.comboTemplate.setSelectedIndex(0);
        this.textTemplate.setText("");
        this.checkboxDateTimeTemplate.setValue(false);
        this.supplement.setValue(false);
        // changeSupplementMandatory(false) restores the regular labels, re-enables the performer
        // fields and template save, and sets date and time to now, which the lines below set
        // again.
        changeSupplementMandatory(false);
        this.productHistorical.setEnabled(false);
        this.product.setEnabled(true);
        this.productHistorical.setSelectedIndex(0);
        this.product.setSelectedIndex(0);
        this.vaccination.setSelectedIndex(0);
        this.charge.setText("");
        // Schema and dose narrowing from an earlier product is lifted before their selection goes
        // back to the first item.
        this.schema.displayAllItems();
        this.dosis.displayAllItems();
        this.schema.setSelectedIndex(0);
        this.dosis.setSelectedIndex(0);
        this.date.setDate(new Date());
        this.time.setValue(new Date());
        this.dose.setText("");
        this.doseQuantity.setSelectedIndex(0);
        // Configured default setting when there is one, otherwise the blank first item.
        if (this.settingDefaultCode != null) {
            this.setting.setSelectedCode(this.settingDefaultCode);
        } else {
            this.setting.setSelectedIndex(0);
        }
        this.reason.setSelectedIndex(0);
        this.expiration.setDate(null);
        this.userIsPerformer.setValue(false);
        this.userIsAuthor.setValue(false);
        this.performerIsAuthor.setValue(false);
        this.performerRole.setSelectedIndex(0);
        this.performerPrefix.setText("");
        this.performerGiven.setText("");
        this.performerSurname.setText("");
        this.authorPrefix.setText("");
        this.authorGiven.setText("");
        this.authorSurname.setText("");
        this.comboPersonengruppe.setSelectedIndex(0);
        this.comboTemplate.clearErrorOrSuccess();
        this.textTemplate.clearErrorOrSuccess();
        this.vaccination.clearErrorOrSuccess();
        this.productHistorical.clearErrorOrSuccess();
        this.product.clearErrorOrSuccess();
        this.charge.clearErrorOrSuccess();
        this.schema.clearErrorOrSuccess();
        this.dosis.clearErrorOrSuccess();
        this.date.clearErrorOrSuccess();
        this.time.clearErrorOrSuccess();
        this.dose.clearErrorOrSuccess();
        this.doseQuantity.clearErrorOrSuccess();
        this.setting.clearErrorOrSuccess();
        this.performerRole.clearErrorOrSuccess();
        this.performerPrefix.clearErrorOrSuccess();
        this.performerSurname.clearErrorOrSuccess();
        this.performerGiven.clearErrorOrSuccess();
        this.authorPrefix.clearErrorOrSuccess();
        this.authorSurname.clearErrorOrSuccess();
        this.authorGiven.clearErrorOrSuccess();
        this.comboPersonengruppe.clearErrorOrSuccess();
    }

    /**
     * Switches all listed widgets together; productHistorical and performerIsAuthor are not in the
     * list, so they keep whatever state the supplement and author handlers gave them.
     */
    public void setEnabled(boolean enabled) {
        this.comboTemplate.setEnabled(enabled);
        this.textTemplate.setEnabled(enabled);
        this.checkboxDateTimeTemplate.setEnabled(enabled);
        this.buttonTemplateDelete.setEnabled(enabled);
        this.buttonTemplateSave.setEnabled(enabled);

        this.supplement.setEnabled(enabled);

        this.vaccination.setEnabled(enabled);
        this.product.setEnabled(enabled);
        this.charge.setEnabled(enabled);
        this.schema.setEnabled(enabled);
        this.dosis.setEnabled(enabled);
        this.date.setEnabled(enabled);
        this.time.setEnabled(enabled);
        this.dose.setEnabled(enabled);
        this.doseQuantity.setEnabled(enabled);
        this.setting.setEnabled(enabled);
        this.reason.setEnabled(enabled);
        this.expiration.setEnabled(enabled);
        this.userIsPerformer.setEnabled(enabled);
        this.userIsAuthor.setEnabled(enabled);
        this.performerRole.setEnabled(enabled);
        this.performerPrefix.setEnabled(enabled);
        this.performerGiven.setEnabled(enabled);
        this.performerSurname.setEnabled(enabled);
        this.authorPrefix.setEnabled(enabled);
        this.authorGiven.setEnabled(enabled);
        this.authorSurname.setEnabled(enabled);
        this.comboPersonengruppe.setEnabled(enabled);
    }

    /**
     * Sets the earliest pickable vaccination date to the patient's birthdate, parsed with a
     * pattern chosen by its length, so a 6-character birthdate is read as yyyyMM. A birthdate that
     * cannot be parsed, or a null patient, lands in the catch and removes the lower bound.
     */
    public void onPatientSelection(EhrPatientClientDto selectedPatient, boolean resetLivecylce) {
        try {
            String format = getDateTimeParseFormat(selectedPatient.getBirthdate());
            // A null birthdate or one shorter than 4 characters gives no pattern and leaves the
            // current lower bound unchanged.
            if (format != null) {
                Date min = DateTimeFormat.getFormat(format).parse(selectedPatient.getBirthdate());
                this.date.setDateMin(min);
            }
        } catch (Exception e) {
            this.date.setDateMin(null);
            this.date.setYearsToDisplay(100);
        }
    }



    /**
     * Rebuilds the template combo from the names stored for the user's organisation. A null reply
     * leaves the combo empty, without even the blank first entry.
     */
    private void loadTemplates() {
        VaccinationTemplateService.Util.getInstance().getVaccinationTemplates(presenter.getModule().getModuleManager().getUser().getLoginOrganisation().getOid(), new AsyncCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> result) {
                comboTemplate.clear();
                if (result != null) {
                    // Index 0 is the "Neue Vorlage" entry with an empty value, which the combo
                    // validator rejects and the value-change handler treats as a new template.
                    comboTemplate.addItem("Neue Vorlage", "");
                    for (String template : result) {
                        comboTemplate.addItem(template, template);
                    }
                }
            }

            @Override
            public void onFailure(Throwable caught) {
            }
        });
    }
    /**
     * Fetches one stored template as a key-value map and writes it into the form; the keys read
     * here are the ones writeTemplate stores.
     */
    private void loadTemplate(String name) {
        VaccinationTemplateService.Util.getInstance().getVaccinationTemplate(presenter.getModule().getModuleManager().getUser().getLoginOrganisation().getOid(), name, new AsyncCallback<HashMap<String, String>>() {
            @Override
            public void onSuccess(HashMap<String, String> result) {
                // The stored vaccination is set first; if the product can be selected, the
                // vaccination is re-derived from the product's indication code and overrides the
                // stored one.
                vaccination.setSelectedCode(result.get("vaccination"));
                if (product.setSelectedCode(result.get("product"))) {
                    String value = product.getSelectedValue().get(0).getAttrVal("elga_impfungindikation_k_code");
                    if (value == null) {
                        value = product.getSelectedValue().get(0).getAttrVal("elga_impfungindikation_01_code");
                    }
                    value = value.substring(value.indexOf(":") + 1, value.length());
                    if (vaccination.setSelectedCode(value)) {
                        product.setSuccess(vaccination.getSelectedValue().get(0).getDisplay());
                    } else {
                        product.clearErrorOrSuccess();
                    }
                    // Schema and dose depend on the product's relation rows, so their stored codes
                    // are applied asynchronously by minimizeSchema.
                    minimizeSchema(product.getSelectedValue().get(0), result.get("schema"), result.get("dosis"));
                }
                charge.setText(result.get("charge"));
                // Date and time are parsed with the same patterns writeTemplate formats them with;
                // a template saved without them gets the current moment.
                if (result.get("date") != null && !result.get("date").isEmpty()) {
                    date.setDate(DateTimeFormat.getFormat("yyyyMMdd").parse(result.get("date")));
                } else {
                    date.setDate(new Date());
                }
                if (result.get("time") != null && !result.get("time").isEmpty()) {
                    time.setValue(DateTimeFormat.getFormat("HHmmssZ").parse(result.get("time")));
                } else {
                    time.setValue(new Date());
                }
                dose.setText(result.get("dose"));
                doseQuantity.setSelectedCode(result.get("doseQuantity"));
                // Three cases for setting: a stored empty string means none, an absent key falls
                // back to the configured default, and a stored code is selected.
                if (result.get("setting") != null) {
                    if (result.get("setting").isEmpty()) {
                        setting.setSelectedIndex(0);
                    } else {
                        setting.setSelectedCode(result.get("setting"));
                    }
                } else if (settingDefaultCode != null) {
                    setting.setSelectedCode(settingDefaultCode);
                } else {
                    setting.setSelectedIndex(0);
                }

                // The convenience checkboxes are reset and re-enabled because the loaded names
                // replace any that the user checkboxes filled in.
                userIsPerformer.setValue(false);
                userIsPerformer.setEnabled(true);
                if (result.get("role") != null && !result.get("role").isEmpty()) {
                    performerRole.setSelectedCode(result.get("role"));
                } else {
                    performerRole.setSelectedIndex(0);
                }
                performerPrefix.setText(result.get("performerPrefix"));
                performerSurname.setText(result.get("performerSurname"));
                performerGiven.setText(result.get("performerGiven"));

                userIsAuthor.setValue(false);
                performerIsAuthor.setValue(false);
                userIsAuthor.setEnabled(true);
                performerIsAuthor.setEnabled(true);
                authorPrefix.setEnabled(true);
                authorSurname.setEnabled(true);
                authorGiven.setEnabled(true);
                authorPrefix.setText(result.get("authorPrefix"));
                authorSurname.setText(result.get("authorSurname"));
                authorGiven.setText(result.get("authorGiven"));
                // The stored person group is looked up by value; every matching index is selected
                // in turn, so with duplicates the last wins, and an unknown value keeps the
                // current selection.
                if (result.get("personengruppe") != null && !result.get("personengruppe").isEmpty()) {
                    int index = 0;
                    List<String> personGroups = comboPersonengruppe.getValues();
                    if (personGroups != null) {
                        for (String group : personGroups) {
                            if (group != null && group.equals(result.get("personengruppe"))) {
                                comboPersonengruppe.setSelectedIndex(index);
                            }
                            index++;
                        }
                    }
                } else {
                    comboPersonengruppe.setSelectedIndex(0);
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                Window.alert("Es ist ein Fehler beim laden der Vorlage aufgetreten! " + caught.getMessage());
            }
        });
    }

    /**
     * Applies a template's schema and dose in order: the schema list is narrowed by the product's
     * relation rows, the stored schema is selected, and only if that works does minimizeDosis
     * narrow the dose list and select the stored dose. The dose filter needs the selected schema's
     * code, so the order cannot be swapped.
     */
    private void minimizeSchema(final Code selectedProduct, final String selectedSchema, final String selectedDosis) {
        this.schema.displayAllItems();
        this.dosis.displayAllItems();
        HashMap<String, String> filter = new HashMap<String, String>();
        filter.put("zulassungsnummer", selectedProduct.getAttrVal("zulassungsnummer"));
        SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");
        relationMatrix.setFilter(filter);
        relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                schema.displayOnlyItems(result, "impfschemacode");
                if (schema.setSelectedCode(selectedSchema)) {
                    minimizeDosis(selectedProduct, schema.getSelectedValue().get(0), selectedDosis);
                }
            }
        });
        // Started only after filter and listener are set, like the query in the product handler.
        relationMatrix.changeLanguage("en");
    }
    /**
     * Skipped when the product is null or its zulassungsnummer is empty; the stored dose is
     * selected inside the callback so it lands after the list has been narrowed.
     */
    private void minimizeDosis(Code selectedProduct, Code selectedSchema, final String selectedDosis) {
        if (selectedProduct != null && !selectedProduct.getAttrVal("zulassungsnummer").isEmpty()) {
            HashMap<String, String> filter = new HashMap<String, String>();
            filter.put("zulassungsnummer", selectedProduct.getAttrVal("zulassungsnummer"));
            filter.put("impfschemacode", selectedSchema.getCode());
            SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");
            relationMatrix.setFilter(filter);
            relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
                public void onInitializationFinished(List<Code> result) {
                    dosis.displayOnlyItems(result, "dosiskennung");
                    dosis.setSelectedCode(selectedDosis);
                }
            });
            relationMatrix.changeLanguage("en");
        }
    }

    /**
     * Collects the form into a string map and stores it under name for the organisation.
     * Vaccination, product, schema, dose, unit and setting are read with get(0) without checks, so
     * it is only called after validateSaveTemplate has passed.
     */
    private void writeTemplate(final String name, final boolean reload) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("templateName", name);
        data.put("vaccination", vaccination.getSelectedValue().get(0).getCode());
        data.put("product", product.getSelectedValue().get(0).getCode());
        data.put("charge", charge.getText().trim());
        data.put("schema", schema.getSelectedValue().get(0).getCode());
        data.put("dosis", dosis.getSelectedValue().get(0).getCode());
        // Date and time are stored only when the checkbox asks for it, so loadTemplate otherwise
        // falls back to the current moment.
        if (checkboxDateTimeTemplate.getValue()) {
            data.put("date", DateTimeFormat.getFormat("yyyyMMdd").format(date.getDate()));
            data.put("time", DateTimeFormat.getFormat("HHmmssZ").format(time.getValue()));
        }
        // Commas become dots before storing, so "0,5" is saved as "0.5".
        data.put("dose", dose.getText().trim().replace(",", "."));
        data.put("doseQuantity", doseQuantity.getSelectedValue().get(0).getCode());
        data.put("setting", setting.getSelectedValue().get(0).getCode());
        // Role and person group are stored only when chosen; an absent role key makes loadTemplate
        // pick the blank role.
        if (performerRole.getSelectedValue() != null && !performerRole.getSelectedValue().isEmpty() && performerRole.getSelectedValue().get(0).getCode() != null) {
            data.put("role", performerRole.getSelectedValue().get(0).getCode());
        }
        data.put("performerPrefix", performerPrefix.getText().trim());
        data.put("performerSurname", performerSurname.getText().trim());
        data.put("performerGiven", performerGiven.getText().trim());
        data.put("authorPrefix", authorPrefix.getText().trim());
        data.put("authorSurname", authorSurname.getText().trim());
        data.put("authorGiven", authorGiven.getText().trim());
        if (comboPersonengruppe.getSelectedValue() != null && !comboPersonengruppe.getSelectedValue().isEmpty()) {
            data.put("personengruppe", (String) comboPersonengruppe.getSelectedValue().get(0));
        }
        VaccinationTemplateService.Util.getInstance().writeVaccinationTemplate(presenter.getModule().getModuleManager().getUser().getLoginOrganisation().getOid(), name, data, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                MaterialToast.fireToast(languageEvent.getLanguageProperties().getString("vaccination.submit.template.store.success"));
                // Only a newly named template changes the list, so only that case reloads it.
                if (reload) {
                    loadTemplates();
                }
            }

            @Override
            public void onFailure(Throwable caught) {
                Window.alert("Es ist ein Fehler beim speichern der Vorlage aufgetreten! " + caught.getMessage());
            }
        });
    }
    /**
     * Opens a confirmation window; the delete itself runs only from its yes handler.
     */
    private void deleteTemplate(final String name) {
        SpiritMaterialWindowConfirmation deleteQuestion = new SpiritMaterialWindowConfirmation("vaccination.submit.template.delete", "vaccination.submit.template.delete.question");
        deleteQuestion.setHandlerOnYes(new ActionHandlerSimple() {
            public void onAction() {
                _deleteTemplate(name);
            }
        });
        deleteQuestion.open();
    }
    /**
     * On success the list is reloaded and the form cleared. A failure is shown in an alert.
     */
    private void _deleteTemplate(String name) {
        VaccinationTemplateService.Util.getInstance().deleteVaccinationTemplate(presenter.getModule().getModuleManager().getUser().getLoginOrganisation().getOid(), name, new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                MaterialToast.fireToast(languageEvent.getLanguageProperties().getString("vaccination.submit.template.delete.success"));
                loadTemplates();
                reset(false);
            }

            @Override
            public void onFailure(Throwable caught) {
                Window.alert("Es ist ein Fehler beim löschen der Vorlage aufgetreten! " + caught.getMessage());
            }
        });
    }



    /**
     * comboTemplate.validate fails for the blank first entry, so delete only acts on a stored
     * template.
     */
    @UiHandler("buttonTemplateDelete")
    void onTemplateDelete(ClickEvent event) {
        boolean isSelected = comboTemplate.validate();
        if (isSelected) {
            deleteTemplate((String) comboTemplate.getSelectedValue().get(0));
        }
    }

    /**
     * The form is validated first. A stored template is then overwritten under its own name
     * without reloading the list; with the blank entry the name box must pass as well, and the
     * trimmed name is saved and the list reloaded so it appears.
     */
    @UiHandler("buttonTemplateSave")
    void onTemplateSave(ClickEvent event) {
        try {
            boolean isValid = validateSaveTemplate();
            if (isValid) {
                if (comboTemplate.getSelectedValue() != null && !comboTemplate.getSelectedValue().isEmpty() && !((String) comboTemplate.getSelectedValue().get(0)).isEmpty()) {
                    writeTemplate((String) comboTemplate.getSelectedValue().get(0), false);
                } else {
                    isValid = textTemplate.validate();
                    if (isValid) {
                        writeTemplate(textTemplate.getText().trim(), true);
                    }
                }
            }
        } catch (Exception e) {
            GWT.log("", e);
        }
    }


    /**
     * Shared by the value-set combos: an empty selection or one whose first code is null, such as
     * the blank entry, is invalid and shows the general.field.mandatory text.
     */
    @SuppressWarnings("unchecked")
	private Validator<List<Code>> getListBoxValidator() {
        return new AbstractValidator<List<Code>>("") {
            private List<Code> value;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(List<Code> value) {
                this.value = value;
                if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
                    return false;
                }
                return true;
            }
            public String getInvalidMessage(String label) {
                if (this.value == null || this.value.size() == 0 || this.value.get(0).getCode() == null) {
                	return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                }
                return "";
            }
        };
    }

    /**
     * Rejects null and whitespace-only text, so "  " fails while " a " passes; the failure shows
     * the mandatory text.
     */
    private AbstractValidator<String> getTextBoxValidator() {
        return new AbstractValidator<String>("") {
            private String value;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(String value) {
                this.value = value;
                if (value == null || value.trim().length() == 0) {
                    return false;
                }
                return true;
            }
            public String getInvalidMessage(String label) {
                if (this.value == null || this.value.trim().length() == 0) {
                	return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                }
                return "";
            }
        };
    }

    /**
     * Number check for the dose field; empty input counts as missing rather than malformed.
     */
    private AbstractValidator<String> getTextBoxNumberValidator() {
        return new AbstractValidator<String>("") {
            private String value;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(String value) {
                this.value = value;
                if (value == null || value.trim().length() == 0) {
                    return false;
                }
                // Accepts digits alone or digits followed by one comma or dot and optional further
                // digits: "12", "0,5" and "3." pass, while ".5", "1,2,3" and "1e3" fail.
                RegExp regex = RegExp.compile("^(^\\d*$)|(^\\d+(,|\\.)\\d*$)");
                if (!regex.test(value)) {
                    return false;
                }
                return true;
            }
            // Empty input gets the mandatory text; any other failing input gets the not-valid
            // text.
            public String getInvalidMessage(String label) {
                if (this.value == null || this.value.trim().length() == 0) {
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                } else {
                    RegExp regex = RegExp.compile("^\\d+(,|\\.)\\d*$");
                    if (!regex.test(value)) {
                        return languageEvent.getLanguageProperties().getString("general.field.not.valid");
                    }
                }
                return "";
            }
        };
    }

    /**
     * Accepts a date only if its calendar day is today or earlier; both sides go through a
     * yyyyMMdd format and parse, which drops the time of day, so a later hour on today still
     * passes. Null gets the mandatory text, a later day the not-valid text.
     */
    private AbstractValidator<Date> getDateValidator() {
        return new AbstractValidator<Date>("") {
            Date value = null;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(Date value) {
                this.value = value;
                if (value == null) {
                    return false;
                }
                DateTimeFormat dateFormater = DateTimeFormat.getFormat("yyyyMMdd");
                String nowDateString = dateFormater.format(new Date());
                Date nowDate = dateFormater.parse(nowDateString);
                if (nowDate.compareTo(dateFormater.parse(dateFormater.format(value))) >= 0) {
                    return true;
                } else {
                    value = null;
                }
                return false;
            }
            public String getInvalidMessage(String label) {
                if (value == null) {
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                } else {
                	return languageEvent.getLanguageProperties().getString("general.field.not.valid");
                }
            }
        };
    }

    /**
     * A time passes unless the selected date equals today's midnight as yyyyMMdd parsing gives it;
     * only in that case is it compared with the current time.
     */
    private AbstractValidator<Date> getTimeValidator() {
        return new AbstractValidator<Date>("") {
            Date value = null;
            public int getPriority() {
                return 0;
            }
            @Override
            public boolean isValid(Date value) {
                this.value = value;
                if (value == null) {
                    return false;
                }
                boolean isSameDay = false;
                if (date.getDate() != null) {
                    DateTimeFormat dateFormater = DateTimeFormat.getFormat("yyyyMMdd");
                    String nowDateString = dateFormater.format(new Date());
                    Date nowDate = dateFormater.parse(nowDateString);
                    if (nowDate.compareTo(date.getDate()) == 0) {
                        isSameDay = true;
                    } else {
                        isSameDay = false;
                    }
                }
                if (isSameDay) {
                    // The current time is formatted and parsed back with HHmmssZ, and the value
                    // must not be after that result to pass.
                    DateTimeFormat dateFormater = DateTimeFormat.getFormat("HHmmssZ");
                    String nowDateString = dateFormater.format(new Date());
                    Date nowDate = dateFormater.parse(nowDateString);
                    if (nowDate.compareTo(value) >= 0) {
                        return true;
                    } else {
                        value = null;
                    }
                    return false;
                } else {
                    return true;
                }
            }
            public String getInvalidMessage(String label) {
                if (value == null) {
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                } else {
                	return languageEvent.getLanguageProperties().getString("general.field.not.valid");
                }
            }
        };
    }




    // --- Collect Submit Data ---
    public boolean validateSubmitData() {
        // Supplement entries use their own looser rules; otherwise the coded fields, dose, date
        // and time, role, charge, performer and author names and, when configured, the person
        // group are all checked.
        if (supplement.getValue()) {
            return validateSupplementSubmitData();
        } else {
            // Each validate() stands before && isValid so it runs even after an earlier failure,
            // and every invalid field shows its error in one pass.
            boolean isValid = validateMadatoryData();
            isValid = validateDateTime() && isValid;
            isValid = validateOptionalData() && isValid;
            if (this.isPersonGroupActive) {
                isValid = comboPersonengruppe.validate() && isValid;
            }
            return isValid;
        }
    }

    /**
     * Checks for a recorded earlier vaccination: the vaccination, one of the two product combos,
     * the dose, the date and the author's names are required, while schema, time, setting and
     * performer are not checked here.
     */
    private boolean validateSupplementSubmitData() {
        boolean isValid = vaccination.validate();

        List<Code> selectedProduct = product.getSelectedValue();
        List<Code> selectedProductHistorical = productHistorical.getSelectedValue();
    	// If only product is chosen it is validated, if only the historical product is chosen that
    	// one is validated, if both are chosen neither is, and if none is chosen both are
    	// validated so both show the mandatory error.
    	if ((selectedProduct != null && !selectedProduct.isEmpty() && selectedProduct.get(0).getDisplay() != null) || (selectedProductHistorical != null && !selectedProductHistorical.isEmpty() && selectedProductHistorical.get(0).getDisplay() != null)) {
    		if (selectedProduct != null && !selectedProduct.isEmpty() && selectedProduct.get(0).getDisplay() != null) {
    			if (selectedProductHistorical == null || selectedProductHistorical.isEmpty() || selectedProductHistorical.get(0).getDisplay() == null) {
    				isValid = product.validate() && isValid;
    			}
    		} else {
    			isValid = productHistorical.validate() && isValid;
    		}
        } else {
        	isValid = productHistorical.validate() && isValid;
        	isValid = product.validate() && isValid;
        }

        isValid = dosis.validate() && isValid;

        // Status is cleared first because these fields are only validated under the conditions
        // below, and an older error would otherwise stay visible.
        dose.clearErrorOrSuccess();
        doseQuantity.clearErrorOrSuccess();
        setting.clearErrorOrSuccess();
        // Amount and unit require each other: a non-empty dose makes the unit mandatory and a
        // chosen unit makes the dose mandatory, and the label says which case applies.
        if (!dose.getText().trim().isEmpty()) {
            if (!doseQuantity.validate()) {
                doseQuantity.setLabel("Mengenart (verpflichtend wenn Menge ausgewählt ist)");
            } else {
                doseQuantity.setLabel("Mengenart (falls bekannt)");
            }
            isValid = doseQuantity.validate() && isValid;
        }
        List<Code> selectedDoseQuantity = doseQuantity.getSelectedValue();
        if (selectedDoseQuantity != null && selectedDoseQuantity.size() == 1 && selectedDoseQuantity.get(0).getDisplay() != null) {
            if (!dose.validate()) {
                dose.setLabel("Menge (verpflichtend wenn Mengenart ausgewählt ist)");
            } else {
                dose.setLabel("Menge (falls bekannt)");
            }
            isValid = dose.validate() && isValid;
        }

        // The date validator runs first; a date on today is then marked with its own error and
        // fails the check, so supplements must lie before today.
        isValid = date.validate() && isValid;
        if (isSameDay(date.getDate())) {
            date.setError("Datum liegt nicht in der Vergangenheit!");
            isValid = false;
        } else if (date.getDate() != null) {
            date.clearErrorOrSuccess();
        }

        // Author names are the only person fields required for a supplement.
        authorSurname.clearErrorOrSuccess();
        authorGiven.clearErrorOrSuccess();
        isValid = authorSurname.validate() && isValid;
        isValid = authorGiven.validate() && isValid;

        return isValid;
    }

    /**
     * True as soon as a performer role with a display name or any non-blank performer name part is
     * present.
     */
    private boolean hasSupplementPerformer() {
        boolean hasSupplementPerformer = false;
        List<Code> list = this.performerRole.getSelectedValue();
        if (list != null && list.size() == 1 && list.get(0).getDisplay() != null && !list.get(0).getDisplay().isEmpty()) {
            hasSupplementPerformer = true;
        } else if (!this.performerSurname.getText().trim().isEmpty()) {
            hasSupplementPerformer = true;
        } else if (!this.performerGiven.getText().trim().isEmpty()) {
            hasSupplementPerformer = true;
        } else if (!this.performerPrefix.getText().trim().isEmpty()) {
            hasSupplementPerformer = true;
        }
        return hasSupplementPerformer;
    }

    private boolean hasSupplementAuthor() {
        return false;
    }

    /**
     * A template only needs the coded fields and the dose; date, time, names and person group may
     * be empty.
     */
    private boolean validateSaveTemplate() {
        return validateMadatoryData();
    }

    /**
     * Covers vaccination, product, schema, dose, dose unit and setting, in the same
     * run-every-check style as validateSubmitData.
     */
    private boolean validateMadatoryData() {
        boolean isValid = vaccination.validate();
        isValid = product.validate() && isValid;
        isValid = schema.validate() && isValid;
        isValid = dosis.validate() && isValid;
        isValid = dose.validate() && isValid;
        isValid = doseQuantity.validate() && isValid;
        isValid = setting.validate() && isValid;

        return isValid;
    }
    private boolean validateDateTime() {
        boolean isValid = date.validate();
        isValid = time.validate() && isValid;
        return isValid;
    }
    /**
     * These fields are validated as required: role, charge, and the given and surname of both
     * performer and author.
     */
    private boolean validateOptionalData() {
        boolean isValid = performerRole.validate();
        isValid = charge.validate() && isValid;

        isValid = performerGiven.validate() && isValid;
        isValid = performerSurname.validate() && isValid;

        isValid = authorGiven.validate() && isValid;
        isValid = authorSurname.validate() && isValid;

        return isValid;
    }

    /**
     * Compares year, month and day of month through the deprecated Date field getters, so both
     * dates are judged in the browser's local time zone.
     */
    private boolean isSameDay(final Date date) {
        Date today = new Date();
        boolean isSameDay = date != null && date.getYear() == today.getYear();
        isSameDay = date.getMonth() == today.getMonth() && isSameDay;
        isSameDay = date.getDate() == today.getDate() && isSameDay;
        return isSameDay;
    }

    /**
     * Turns an entry template string into the finished entry for position counter, or returns null
     * when validation fails, so callers must check for null. Element removals come first, then
     * each ${...} placeholder is replaced through regex replaceAll, which is why free text passes
     * through escapeXML.
     */
    public String getData(String componentSectionEntry, int counter) {
        if (supplement.getValue()) {
            if (!validateSupplementSubmitData()) {
                return null;
            }
            // Supplement entries lose the performer element entirely because false is passed, lose
            // the author element because hasSupplementAuthor returns false, and lose the setting
            // relationship when no setting is chosen.
            componentSectionEntry = removePerformer(componentSectionEntry, false);
            componentSectionEntry = removeAuthor(componentSectionEntry, hasSupplementAuthor());
            componentSectionEntry = removeSetting(componentSectionEntry);
        } else {
            if (!validateSubmitData()) {
                return null;
            }
            // Regular entries lose the participant element instead, the element editVaccination
            // reads to recognise a supplement.
            componentSectionEntry = removeParticipant(componentSectionEntry);
        }

        List<Code> selectedCodes = vaccination.getSelectedValue();
        String vaccinationCode = null;
        if (selectedCodes != null && selectedCodes.size() == 1) {
            vaccinationCode = selectedCodes.get(0).getCode();
            // Codes are inserted as they are; only display texts go through escapeXML here.
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.code\\}", vaccinationCode);
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
            // ${vaccination} gets the display with " Impfstoff" removed, so "X Impfstoff" becomes
            // "X".
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination\\}", escapeXML(selectedCodes.get(0).getDisplay().replace(" Impfstoff", "")));
        }
        selectedCodes = productHistorical.getSelectedValue();
        // The historical product is applied first; once it has replaced the product placeholders,
        // the product block below finds none left to fill but can still add relationships.
        if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product\\}", escapeXML(selectedCodes.get(0).getDisplay()));

            if (selectedCodes.get(0).getAttrVal("elga_impfungindikation_k_code") != null && !selectedCodes.get(0).getAttrVal("elga_impfungindikation_k_code").isEmpty()) {
            	// addEntryRelationship reselects the vaccination combo for each indication it
            	// writes, so the vaccination code read above is selected again afterwards.
            	componentSectionEntry = addEntryRelationship(componentSectionEntry, selectedCodes.get(0));
            	if (vaccinationCode != null) {
                    vaccination.setSelectedCode(vaccinationCode);
            	}
            }
        }

        selectedCodes = product.getSelectedValue();
        if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
            // For a regular product ${vaccination.product} gets getProductText, which prefers the
            // bezeichnung_arzneispezialitaet_zulassung attribute over the display name.
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product\\}", getProductText());

            if (selectedCodes.get(0).getAttrVal("elga_impfungindikation_k_code") != null && !selectedCodes.get(0).getAttrVal("elga_impfungindikation_k_code").isEmpty()) {
            	componentSectionEntry = addEntryRelationship(componentSectionEntry, selectedCodes.get(0));
            	if (vaccinationCode != null) {
                    vaccination.setSelectedCode(vaccinationCode);
            	}
            }
        }

        // An empty charge turns the whole lotNumberText element into an UNK null flavor; only this
        // exact element text is matched.
        if (charge.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("<lotNumberText>\\$\\{vaccination.product.charge\\}</lotNumberText>", "<lotNumberText nullFlavor=\"UNK\"/>");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.product.charge\\}", escapeXML(charge.getText().trim()));
        }

        selectedCodes = schema.getSelectedValue();
        if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.schema.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.schema.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.schema.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
        } else {
            // Without a schema the code element becomes a NI null flavor; two patterns cover the
            // element with and without a space before "/>", and leftover display placeholders get
            // "Normschema".
            componentSectionEntry = componentSectionEntry.replaceAll("<code code=\"\\$\\{vaccination.schema.code\\}\" codeSystem=\"\\$\\{vaccination.schema.system\\}\" displayName=\"\\$\\{vaccination.schema.display\\}\"/>", "<code nullFlavor=\"NI\"/>");
            componentSectionEntry = componentSectionEntry.replaceAll("<code code=\"\\$\\{vaccination.schema.code\\}\" codeSystem=\"\\$\\{vaccination.schema.system\\}\" displayName=\"\\$\\{vaccination.schema.display\\}\" />", "<code nullFlavor=\"NI\"/>");
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.schema.display\\}", "Normschema");
        }
        selectedCodes = dosis.getSelectedValue();
        if (selectedCodes != null && selectedCodes.size() == 1) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.dosis.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.dosis.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.dosis.display\\}", selectedCodes.get(0).getDisplay());
        }

        // yyyyMMdd alone for supplements, otherwise followed by HHmmssZ, so a time of 14:30:05 in
        // zone +0100 appends "143005+0100".
        String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(date.getValue());
        if (!supplement.getValue()) {
            dateTime = dateTime + DateTimeFormat.getFormat("HHmmssZ").format(time.getValue());
        }
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.time\\}", dateTime);

        // An empty dose turns doseQuantity into a UNK null flavor; four patterns cover both
        // attribute orders with and without a space before "/>". Otherwise commas become dots, so
        // "0,5" gives "0.5".
        if (dose.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("<doseQuantity value=\"\\$\\{vaccination.dose\\}\" unit=\"\\$\\{vaccination.dose.quantity\\}\"/>", "<doseQuantity nullFlavor=\"UNK\"/>");
            componentSectionEntry = componentSectionEntry.replaceAll("<doseQuantity value=\"\\$\\{vaccination.dose\\}\" unit=\"\\$\\{vaccination.dose.quantity\\}\" />", "<doseQuantity nullFlavor=\"UNK\"/>");
            componentSectionEntry = componentSectionEntry.replaceAll("<doseQuantity unit=\"\\$\\{vaccination.dose.quantity\\}\" value=\"\\$\\{vaccination.dose\\}\"/>", "<doseQuantity nullFlavor=\"UNK\"/>");
            componentSectionEntry = componentSectionEntry.replaceAll("<doseQuantity unit=\"\\$\\{vaccination.dose.quantity\\}\" value=\"\\$\\{vaccination.dose\\}\" />", "<doseQuantity nullFlavor=\"UNK\"/>");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.dose\\}", dose.getText().trim().replace(",", "."));
            selectedCodes = doseQuantity.getSelectedValue();
            if (selectedCodes != null && selectedCodes.size() == 1) {
                componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.dose.quantity\\}", selectedCodes.get(0).getCode());
            }
        }
        selectedCodes = setting.getSelectedValue();
        if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.setting.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.setting.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.setting.display\\}", selectedCodes.get(0).getDisplay());
        }

        // Role placeholders are filled only for a role with a display name; otherwise they stay in
        // the output as they are.
        selectedCodes = this.performerRole.getSelectedValue();
        if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getDisplay() != null && !selectedCodes.get(0).getDisplay().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{user.role.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{user.role.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{user.role.display\\}", selectedCodes.get(0).getDisplay());
        }
        // An empty prefix removes the whole prefix element, while empty surname or given name
        // placeholders are filled with "-" so those name elements keep content.
        if (performerPrefix.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("<prefix>\\$\\{performer.prefix\\}</prefix>", "");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{performer.prefix\\}", escapeXML(performerPrefix.getText().trim()));
        }
        if (performerSurname.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{performer.surname\\}", "-");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{performer.surname\\}", escapeXML(performerSurname.getText().trim()));
        }
        if (performerGiven.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{performer.givenname\\}", "-");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{performer.givenname\\}", escapeXML(performerGiven.getText().trim()));
        }

        // Author names follow the same rules as the performer names above.
        if (authorPrefix.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("<prefix>\\$\\{author.prefix\\}</prefix>", "");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{author.prefix\\}", escapeXML(authorPrefix.getText().trim()));
        }
        if (authorSurname.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{author.surname\\}", "-");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{author.surname\\}", escapeXML(authorSurname.getText().trim()));
        }
        if (authorGiven.getText().trim().isEmpty()) {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{author.givenname\\}", "-");
        } else {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{author.givenname\\}", escapeXML(authorGiven.getText().trim()));
        }

        // The counter numbers the entry; the id extension is a new uuid from the page plus "." and
        // the counter, so counter 2 gives "<uuid>.2".
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.counter\\}", "" + counter);
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccination.id.extension\\}", uuid("", "") + "." + counter);

        return componentSectionEntry;
    }

    /**
     * Escaped display of the single selected vaccination, or "" when none or several are selected.
     */
    public String getVaccinationText() {
        List<Code> selectedVaccination = this.vaccination.getSelectedValue();
        if (selectedVaccination != null && selectedVaccination.size() == 1) {
            return escapeXML(selectedVaccination.get(0).getDisplay());
        } else {
        	return "";
        }
    }

    /**
     * Escaped name of the selected product, preferring the
     * bezeichnung_arzneispezialitaet_zulassung attribute over the display; null when no product
     * with a code is selected.
     */
    public String getProductText() {
        List<Code> selectedProduct = this.product.getSelectedValue();
        if (selectedProduct != null && selectedProduct.size() == 1) {
            if (selectedProduct.get(0).getCode() != null) {
                String product = selectedProduct.get(0).getAttrVal("bezeichnung_arzneispezialitaet_zulassung");
                if (product == null) {
                    return escapeXML(selectedProduct.get(0).getDisplay());
                } else {
                    return escapeXML(product);
                }
            }
        }
        return null;
    }

    /**
     * Escaped schema display, or null when no schema with a code is selected.
     */
    public String getSchemaText() {
        List<Code> selectedSchema = this.schema.getSelectedValue();
        if (selectedSchema != null && selectedSchema.size() == 1) {
            if (selectedSchema.get(0).getCode() != null) {
                return escapeXML(selectedSchema.get(0).getDisplay());
            }
        }
        return null;
    }

    /**
     * Escaped dose display, or null when no dose with a code is selected.
     */
    public String getDosisText() {
        List<Code> selectedDosis = this.dosis.getSelectedValue();
        if (selectedDosis != null && selectedDosis.size() == 1) {
            if (selectedDosis.get(0).getCode() != null) {
                return escapeXML(selectedDosis.get(0).getDisplay());
            }
        }
        return null;
    }


    /**
     * Public entry point for loading an existing entry element into the form; a null entry is
     * ignored.
     */
    public void edit(Element entry) {
        editVaccination(entry);
    }

/**
 * Finds the first direct component child of structuredBody whose section has a direct templateId
 * child with the given root, or null; structuredBody itself is the first such element at any depth
 * under the document element.
 */
private Element getComponent(Document cdaXml, String templateIdValue) {
    Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
    List<Element> components = getElementList(structuredBody, "component");

    for (Element component : components) {
        Element section = getElement(component, "section");
        if (section != null) {
            List<Element> templateIds = getElementList(section, "templateId");
            for (Element templateId : templateIds) {
                String root = templateId.getAttribute("root");
                if (root != null && root.equals(templateIdValue)) {
                    return component;
                }
            }
        }
    }
    return null;
}

/**
 * Variant for several template ids: each component's section is searched at any depth for
 * templateIds, each requested id is checked with containsTemplateID into one combined flag, and
 * the component is returned while that flag holds. A section with no templateId at all ends the
 * search with null.
 */
private Element getComponent(Document cdaXml, String[] templateIdValues) {
    Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
    List<Element> components = getElementList(structuredBody, "component");

    boolean containsTemplateIDs = true;
    for (Element component : components) {
        Element section = getElement(component, "section");
        NodeList nl = section.getElementsByTagName("templateId");
        if (nl != null && nl.getLength() != 0) {
            for (String templateIdValue : templateIdValues) {
                containsTemplateIDs = containsTemplateID(nl, templateIdValue) && containsTemplateIDs;
            }
            if (containsTemplateIDs) {
                return component;
            }
        } else {
            return null;
        }
    }
    return null;
}

/**
 * Looks only at direct entryRelationship children, but within each one searches templateIds at any
 * depth, and returns the first relationship holding a matching root.
 */
private Element getEntryRelationship(Element substanceAdministration, String templateIdValue) {
    List<Element> entryRelationships = getElementList(substanceAdministration, "entryRelationship");

    for (Element entryRelationship : entryRelationships) {
        NodeList nl = entryRelationship.getElementsByTagName("templateId");
        if (nl != null) {
            for (int i = 0; i < nl.getLength(); i++) {
                Element templateId = (Element) nl.item(i);
                String root = templateId.getAttribute("root");
                if (root != null && root.equals(templateIdValue)) {
                    return entryRelationship;
                }
            }
        }
    }
    return null;
}

/**
 * True when any element in the list has a root attribute equal to the given value.
 */
private boolean containsTemplateID(NodeList nl, String templateIdValue) {
    for (int i = 0; i < nl.getLength(); i++) {
        Element templateId = (Element) nl.item(i);
        String root = templateId.getAttribute("root");
        if (root != null && root.equals(templateIdValue)) {
            return true;
        }
    }
    return false;
}

/**
 * Reads an existing entry element back into the form. Coded values are set from value-set
 * listeners, so each is applied once its combo has loaded, while plain text fields are filled at
 * once.
 */
private void editVaccination(final Element entry) {
    if (entry == null) {
        return;
    }

    // getElement finds the first descendant with this tag, so later lookups use the first
    // substanceAdministration of the entry.
    final Element substanceAdministration = getElement(entry, "substanceAdministration");


    final Element effectiveTime = getElement(substanceAdministration, "effectiveTime");
    if (effectiveTime != null && effectiveTime.getAttribute("value") != null && !effectiveTime.getAttribute("value").isEmpty()) {
        // An 8-character value is a date only; anything longer is parsed with yyyyMMddHHmmssZ and
        // fills both date and time.
        if (effectiveTime.getAttribute("value").length() == 8) {
            Date dateTime = DateTimeFormat.getFormat("yyyyMMdd").parse(effectiveTime.getAttribute("value"));
            date.setDate(dateTime);
        } else {
            Date dateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").parse(effectiveTime.getAttribute("value"));
            date.setDate(dateTime);
            time.setValue(dateTime);
        }
    }

    final Element doseQuantity = getElement(substanceAdministration, "doseQuantity");
    if (doseQuantity != null) {
        if (doseQuantity.getAttribute("value") != null) {
            dose.setText(doseQuantity.getAttribute("value"));
        }
        if (doseQuantity.getAttribute("unit") != null) {
            // The unit code is selected when the unit value set reports that it finished loading,
            // not immediately.
            this.doseQuantity.setSpiritValueSetListener(new SpiritValueSetListener() {
                public void onInitializationFinished(List<Code> result) {
                    Vaccination.this.doseQuantity.setSelectedCode(doseQuantity.getAttribute("unit"));
                }
            });
        }
    }

    // The setting lives in the relationship with this templateId root, the same relationship
    // removeSetting drops for supplements without a setting.
    Element entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.168");
    if (entryRelationship != null) {
        final Element value = getElement(entryRelationship, "value");
        if (value != null && value.getAttribute("code") != null) {
            this.setting.setSpiritValueSetListener(new SpiritValueSetListener() {
                public void onInitializationFinished(List<Code> result) {
                    setting.setSelectedCode(value.getAttribute("code"));
                }
            });
        }
    }

    // A product code unknown to the product list is tried on the historical list, which is then
    // enabled while product is locked, the same layout a supplement uses.
    final Element manufacturedMaterial = getElement(substanceAdministration, "manufacturedMaterial");
    if (getElement(manufacturedMaterial, "code") != null && getElement(manufacturedMaterial, "code").getAttribute("code") != null) {
        this.product.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                if (!product.setSelectedCode(getElement(manufacturedMaterial, "code").getAttribute("code"))) {
                    productHistorical.setSelectedCode(getElement(manufacturedMaterial, "code").getAttribute("code"));
                    productHistorical.setEnabled(true);
                    product.setEnabled(false);
                } else {
                    productHistorical.setEnabled(false);
                    product.setEnabled(true);
                }
            }
        });
    }
    // A nullFlavor on lotNumberText means no charge; otherwise the element's first child text
    // becomes the charge.
    final Element lotNumber = getElement(manufacturedMaterial, "lotNumberText");
    if (lotNumber != null) {
        if (lotNumber.getAttribute("nullFlavor") != null && !lotNumber.getAttribute("nullFlavor").isEmpty()) {
            charge.setText("");
        } else {
            charge.setText(getElement(manufacturedMaterial, "lotNumberText").getFirstChild().getNodeValue());
        }
    }

    // A participant with typeCode ENT marks the entry as a supplement; the supplement box is then
    // locked either way, so the kind of entry cannot be switched while editing.
    final Element participant = getElement(substanceAdministration, "participant");
    if (participant != null && participant.getAttribute("typeCode") != null && participant.getAttribute("typeCode").equals("ENT")) {
        supplement.setValue(true);
        changeSupplementMandatory(true);
    }
    supplement.setEnabled(false);

    // Performer role and names are read from the first performer element; each name part needs a
    // child text node.
    final Element performer = getElement(substanceAdministration, "performer");
    if (performer != null) {
        if (getElement(performer, "code") != null && getElement(performer, "code").getAttribute("code") != null) {
            performerRole.setSelectedCode(getElement(performer, "code").getAttribute("code"));
        }
        if (getElement(performer, "prefix") != null) {
            performerPrefix.setText(getElement(performer, "prefix").getFirstChild().getNodeValue());
        }
        if (getElement(performer, "given") != null) {
            performerGiven.setText(getElement(performer, "given").getFirstChild().getNodeValue());
        }
        if (getElement(performer, "family") != null) {
            performerSurname.setText(getElement(performer, "family").getFirstChild().getNodeValue());
        }
    }
    // A legalAuthenticator anywhere in the owning document takes precedence over the entry's own
    // author for the author fields.
    final Element legalAuthenticator = getElement(entry.getOwnerDocument().getDocumentElement(), "legalAuthenticator");
    if (legalAuthenticator != null) {
        final Element assignedPerson = getElement(legalAuthenticator, "assignedPerson");
        if (assignedPerson != null) {
            if (getElement(assignedPerson, "prefix") != null) {
                authorPrefix.setText(getElement(assignedPerson, "prefix").getFirstChild().getNodeValue());
            }
            if (getElement(assignedPerson, "given") != null) {
                authorGiven.setText(getElement(assignedPerson, "given").getFirstChild().getNodeValue());
            }
            if (getElement(assignedPerson, "family") != null) {
                authorSurname.setText(getElement(assignedPerson, "family").getFirstChild().getNodeValue());
            }
        }
    } else {
        final Element author = getElement(substanceAdministration, "author");
        if (author != null) {
            if (getElement(author, "prefix") != null) {
                authorPrefix.setText(getElement(author, "prefix").getFirstChild().getNodeValue());
            }
            if (getElement(author, "given") != null) {
                authorGiven.setText(getElement(author, "given").getFirstChild().getNodeValue());
            }
            if (getElement(author, "family") != null) {
                authorSurname.setText(getElement(author, "family").getFirstChild().getNodeValue());
            }
        }
    }

    // The vaccination comes from the relationship with this templateId root, the same one
    // addEntryRelationship writes; its displayName also titles the item, which is then collapsed.
    entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.2");
    if (entryRelationship != null) {
        final Element code = getElement(entryRelationship, "code");
        if (code != null && code.getAttribute("code") != null) {
            vaccination.setSpiritValueSetListener(new SpiritValueSetListener() {
                public void onInitializationFinished(List<Code> result) {
                    vaccination.setSelectedCode(code.getAttribute("code"));
                }
            });
            collapsibleText.setText("Impfung " + code.getAttribute("displayName").replace(" Impfstoff", ""));
            collapsibleItem.collapse();
        }
    }

    // The precondition's code fills the schema and its value fills the dose, each once its value
    // set has loaded.
    final Element precondition = getElement(substanceAdministration, "precondition");
    if (getElement(precondition, "code") != null && getElement(precondition, "code").getAttribute("code") != null) {
        this.schema.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                schema.setSelectedCode(getElement(precondition, "code").getAttribute("code"));
            }
        });
    }
    if (getElement(precondition, "value") != null && getElement(precondition, "value").getAttribute("code") != null) {
        this.dosis.setSpiritValueSetListener(new SpiritValueSetListener() {
            public void onInitializationFinished(List<Code> result) {
                dosis.setSelectedCode(getElement(precondition, "value").getAttribute("code"));
            }
        });
    }
}

/**
 * Parses the string, drops the first participant under the first substanceAdministration if there
 * is one, and returns the reserialized XML.
 */
private String removeParticipant(String cdaString) {
    Document cdaXml = XMLParser.parse(cdaString);
    Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration");
    Element participant = getElement(substanceAdministration, "participant");
    if (participant != null) {
        substanceAdministration.removeChild(participant);
    }
    return cdaXml.toString();
}

/**
 * With false the performer element is removed; with true it is kept but loses its
 * representedOrganization and any prefix or given element whose form field is blank.
 */
private String removePerformer(String cdaString, boolean hasSupplementPerformer) {
    Document cdaXml = XMLParser.parse(cdaString);
    Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration");
    Element performer = getElement(substanceAdministration, "performer");
    if (performer != null) {
        if (hasSupplementPerformer) {
            Element representedOrganization = getElement(performer, "representedOrganization");
            representedOrganization.getParentNode().removeChild(representedOrganization);
            Element assignedPerson = getElement(performer, "assignedPerson");
            if (assignedPerson != null) {
                if (this.performerPrefix.getText().trim().isEmpty()) {
                    Element prefix  = getElement(assignedPerson, "prefix");
                    if (prefix != null) {
                        prefix.getParentNode().removeChild(prefix);
                    }
                }
                if (this.performerGiven.getText().trim().isEmpty()) {
                    Element given  = getElement(assignedPerson, "given");
                    if (given != null) {
                        given.getParentNode().removeChild(given);
                    }
                }
            }
        } else {
            substanceAdministration.removeChild(performer);
        }
    }
    return cdaXml.toString();
}

/**
 * With false the author element is removed; with true it is kept and loses its
 * representedOrganization and possibly its prefix element.
 */
private String removeAuthor(String cdaString, boolean hasSupplementAuthor) {
    Document cdaXml = XMLParser.parse(cdaString);
    Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration");
    Element author = getElement(substanceAdministration, "author");
    if (author != null) {
        if (hasSupplementAuthor) {
            Element representedOrganization = getElement(author, "representedOrganization");
            representedOrganization.getParentNode().removeChild(representedOrganization);
            Element assignedPerson = getElement(author, "assignedPerson");
            if (assignedPerson != null) {
                if (this.performerPrefix.getText().trim().isEmpty()) {
                    Element prefix  = getElement(assignedPerson, "prefix");
                    if (prefix != null) {
                        prefix.getParentNode().removeChild(prefix);
                    }
                }
            }
        } else {
            substanceAdministration.removeChild(author);
        }
    }
    return cdaXml.toString();
}

/**
 * Returns the string untouched when a setting with a display name is chosen; otherwise the setting
 * relationship, found by its templateId root, is removed.
 */
private String removeSetting(String cdaString) {
    List<Code> selectedSetting = this.setting.getSelectedValue();
    if (selectedSetting != null && selectedSetting.size() == 1 && selectedSetting.get(0).getDisplay() != null && !selectedSetting.get(0).getDisplay().isEmpty()) {
        return cdaString;
    }
    Document cdaXml = XMLParser.parse(cdaString);
    Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration");
    Element entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.168");
    if (entryRelationship != null) {
        substanceAdministration.removeChild(entryRelationship);
    }
    return cdaXml.toString();
}

/**
 * Adds one RSON observation relationship per indication code on the product, each holding the
 * vaccination's code, coding scheme and display name.
 */
private String addEntryRelationship(String cdaString, Code selectedProduct) {
    Document cdaXml = XMLParser.parse(cdaString);
    Element substanceAdministration = getElement(cdaXml.getDocumentElement(), "substanceAdministration");
    Element precondition = getElement(substanceAdministration, "precondition");
    // Tries indication attributes 01 to 20 with single digits zero-padded, so x = 7 gives
    // elga_impfungindikation_07_code and x = 12 gives elga_impfungindikation_12_code.
    for (int x = 1; x <= 20; x++) {
        String attribute = "elga_impfungindikation_";
        if (x < 10) {
            attribute = attribute + "0" + x + "_code";
        } else {
            attribute = attribute + x + "_code";
        }
        if (selectedProduct.getAttrVal(attribute) != null && !selectedProduct.getAttrVal(attribute).isEmpty()) {
            String vaccinationCode = selectedProduct.getAttrVal(attribute);
            vaccinationCode = vaccinationCode.substring(vaccinationCode.indexOf(":") + 1, vaccinationCode.length());
            // Only codes the vaccination value set knows are written; the combo is left on the
            // last one found, which getData restores afterwards.
            if (vaccination.setSelectedCode(vaccinationCode)) {
                Code vaccinationMultiSelected = vaccination.getSelectedValue().get(0);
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
                reference.setAttribute("value", "#target-1");
                text.appendChild(reference);
                Element statusCode = cdaXml.createElement("statusCode");
                statusCode.setAttribute("code", "completed");
                observation.appendChild(statusCode);

                // Each relationship goes before precondition; with no precondition, DOM
                // insertBefore with a null reference appends it at the end.
                substanceAdministration.insertBefore(entryRelationshipVaccination, precondition);
            }
        }
    }
    cdaString = cdaXml.toString();
    // Removes empty default-namespace declarations from the serialized text before it is returned.
    cdaString = cdaString.replaceAll("xmlns=\"\"", "");
    return cdaString;
}

/**
 * First matching element at any depth below root in document order, or null when there is none.
 */
private Element getElement(Element root, final String find) {
    final NodeList nl = root.getElementsByTagName(find);
    if (nl != null && nl.getLength() != 0) {
        return (Element) nl.item(0);
    }
    return null;
}

/**
 * Direct element children only, matched when the tag name contains find, so "component" also
 * matches a prefixed name such as "x:component".
 */
private List<Element> getElementList(Element root, String find) {
    List<Element> elementList = new ArrayList<Element>();
    for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child.getNodeType() == Element.ELEMENT_NODE) {
            Element node = (Element) child;
            if (node.getNodeName().contains(find)) {
                elementList.add(node);
            }
        }
    }
    return elementList;
}





    // --- OTHERS ---
    public A2R2AuditParameter getA2R2AuditData(String a2r2AuditEvent) {
        // Collects the form into an audit parameter map with fixed ADM_ keys; names, charge,
        // amount and date are always included, coded fields only when their combo returns a
        // non-empty selection.
        A2R2AuditParameter data = new A2R2AuditParameter(a2r2AuditEvent);
        data.put("ADM_document_entry", "Immunisierungseintrag");

        data.put("ADM_impfender_titel", performerPrefix.getText().trim());
        data.put("ADM_impfender_nachname", performerSurname.getText().trim());
        data.put("ADM_impfender_vorname", performerGiven.getText().trim());
        if (performerRole.getSelectedValue() != null && !performerRole.getSelectedValue().isEmpty()) {
            data.put("ADM_impfender_rolle_code", performerRole.getSelectedValue().get(0).getCode() == null ? "" : performerRole.getSelectedValue().get(0).getCode());
            data.put("ADM_impfender_rolle_display", performerRole.getSelectedValue().get(0).getDisplay() == null ? "" : performerRole.getSelectedValue().get(0).getDisplay());
        }

        data.put("ADM_verantwortlicher_titel", authorPrefix.getText().trim());
        data.put("ADM_verantwortlicher_nachname", authorSurname.getText().trim());
        data.put("ADM_verantwortlicher_vorname", authorGiven.getText().trim());

        List<Code> selectedProduct = product.getSelectedValue();
        List<Code> selectedProductHistorical = productHistorical.getSelectedValue();
        // A regular product with a display name wins over a historical one.
        if (selectedProduct != null && !selectedProduct.isEmpty() && selectedProduct.get(0).getDisplay() != null) {
            data.put("ADM_impfstoff_code", selectedProduct.get(0).getCode());
            data.put("ADM_impfstoff_display", selectedProduct.get(0).getDisplay());
        } else if (selectedProductHistorical != null && !selectedProductHistorical.isEmpty() && selectedProductHistorical.get(0).getDisplay() != null) {
            data.put("ADM_impfstoff_code", selectedProductHistorical.get(0).getCode());
            data.put("ADM_impfstoff_display", selectedProductHistorical.get(0).getDisplay());
        }
        if (vaccination.getSelectedValue() != null && !vaccination.getSelectedValue().isEmpty()) {
            data.put("ADM_impfungGegen_code", vaccination.getSelectedValue().get(0).getCode());
            // " Impfstoffkombination" is removed before " Impfstoff", since removing the shorter
            // text first would leave "kombination" behind.
            data.put("ADM_impfungGegen_display", vaccination.getSelectedValue().get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", ""));
        }
        if (schema.getSelectedValue() != null && !schema.getSelectedValue().isEmpty()) {
        	data.put("ADM_impfschema_code", schema.getSelectedValue().get(0).getCode() == null ? "" : schema.getSelectedValue().get(0).getCode());
        	data.put("ADM_impfschema_display", schema.getSelectedValue().get(0).getDisplay() == null ? "" : schema.getSelectedValue().get(0).getDisplay());
        }
        if (dosis.getSelectedValue() != null && !dosis.getSelectedValue().isEmpty()) {
            data.put("ADM_impfdosis_code", dosis.getSelectedValue().get(0).getCode());
            data.put("ADM_impfdosis_display", dosis.getSelectedValue().get(0).getDisplay());
        }
        data.put("ADM_impfung_chargennummer", charge.getText().trim());
        data.put("ADM_impfung_menge", dose.getText().trim().replace(",", "."));
        Date vaccinationDate = date.getValue();
        Date vaccinationTime = time.getValue();
        String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(vaccinationDate);
        data.put("ADM_impfung_datum", dateTime);
        // Without a time, the time part is formatted from the date value itself.
        if (vaccinationTime == null) {
        	dateTime = dateTime + DateTimeFormat.getFormat("HHmmssZ").format(vaccinationDate);
        	data.put("ADM_impfung_datumuhrzeit", dateTime);
        } else {
        	dateTime = dateTime + DateTimeFormat.getFormat("HHmmssZ").format(vaccinationTime);
        	data.put("ADM_impfung_datumuhrzeit", dateTime);
        }

        if (doseQuantity.getSelectedValue() != null && !doseQuantity.getSelectedValue().isEmpty()) {
        	data.put("ADM_mengenart_code", doseQuantity.getSelectedValue().get(0).getCode() == null ? "" : doseQuantity.getSelectedValue().get(0).getCode());
        	data.put("ADM_mengenart_display", doseQuantity.getSelectedValue().get(0).getDisplay() == null ? "" : doseQuantity.getSelectedValue().get(0).getDisplay());
        }
        if (setting.getSelectedValue() != null && !setting.getSelectedValue().isEmpty()) {
        	data.put("ADM_setting_code", setting.getSelectedValue().get(0).getCode() == null ? "" : setting.getSelectedValue().get(0).getCode());
        	data.put("ADM_setting_display", setting.getSelectedValue().get(0).getDisplay() == null ? "" : setting.getSelectedValue().get(0).getDisplay());
        }
        if (comboPersonengruppe.getValue() != null && !comboPersonengruppe.getValue().isEmpty()) {
            data.put("ADM_impfling_personengruppe", (String) comboPersonengruppe.getValue().get(0));
        } else {
            data.put("ADM_impfling_personengruppe", "");
        }

        return data;
    }

    /**
     * Stores the event for validator messages and toasts, then reloads every value-set combo in
     * the new language.
     */
    public void onLanguageChange(LanguageEvent languageEvent) {
        this.languageEvent = languageEvent;
        schema.changeLanguage(languageEvent.getLanguageCode());
        productHistorical.changeLanguage(languageEvent.getLanguageCode());
        product.changeLanguage(languageEvent.getLanguageCode());
        vaccination.changeLanguage(languageEvent.getLanguageCode());
        dosis.changeLanguage(languageEvent.getLanguageCode());
        performerRole.changeLanguage(languageEvent.getLanguageCode());
        doseQuantity.changeLanguage(languageEvent.getLanguageCode());
        setting.changeLanguage(languageEvent.getLanguageCode());
        reason.changeLanguage(languageEvent.getLanguageCode());
    }

    /**
     * Switches labels and enabled states between supplement and regular entry: supplement fields
     * are marked optional, template save and the performer fields are locked, date, time and
     * setting are cleared, and regular entries get now and the default setting.
     */
    private void changeSupplementMandatory(boolean isSupplement) {
        buttonTemplateSave.setEnabled(!isSupplement);
        charge.setLabel("Chargennummer" + (isSupplement ? " (falls bekannt)" : " *"));
        schema.setLabel("Impfschema" + (isSupplement ? " (falls bekannt)" : " *"));
        dose.setLabel("Menge" + (isSupplement ? " (falls bekannt)" : " *"));
        doseQuantity.setLabel("Mengenart" + (isSupplement ? " (falls bekannt)" : " *"));
        // A supplement starts without a date, since validateSupplementSubmitData rejects today's
        // date.
        if (isSupplement) {
            date.setValue(null);
        } else {
            date.setValue(new Date());
        }
        time.setPlaceholder("Uhrzeit" + (isSupplement ? " (falls bekannt)" : " *"));
        if (isSupplement) {
            time.clear();
        } else {
            time.setValue(new Date());
        }
        setting.setLabel("Impfstelle" + (isSupplement ? " (falls bekannt)" : " *"));
        if (isSupplement) {
            setting.setSelectedIndex(0);
        } else if (settingDefaultCode != null) {
            this.setting.setSelectedCode(settingDefaultCode);
        } else {
            setting.setSelectedIndex(0);
        }
        performerRole.setEnabled(!isSupplement);
        performerPrefix.setEnabled(!isSupplement);
        performerSurname.setEnabled(!isSupplement);
        performerGiven.setEnabled(!isSupplement);
        legalAuthenticator.setText("Verantwortlicher/Anordnender Arzt/Ärztin" + (isSupplement ? " für den Nachtrag" : " für die Impfung"));
        performerIsAuthor.setEnabled(!isSupplement);
        userIsPerformer.setEnabled(!isSupplement);
        comboPersonengruppe.setEnabled(!isSupplement);
    }



    /**
     * Wraps a callback for creating the vaccination document and replaces its error display with a
     * fixed context message; showErrorMessageMapping answers false for every error.
     */
    class VaccinationCreationCallback extends EhrPortalCallback {
        public VaccinationCreationCallback(AsyncCallback callback) {
            super(callback);
        }

        public boolean showErrorMessageMapping(Throwable caught) {
            return false;
        }

        public void showErrorMessage(Throwable caught) {
            showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler beim erstellen des Impfdokuments aufgetreten.|br||h12|Sollte diese Problem weiterhin bestehen wenden Sie sich bitte an den Administrator.", IconType.CANCEL, true, caught);
        }
    }

    /**
     * Same wrapper for the metadata request, with its own fixed error message.
     */
    class VaccinationMetadataCallback extends EhrPortalCallback {
        public VaccinationMetadataCallback(AsyncCallback callback) {
            super(callback);
        }

        public boolean showErrorMessageMapping(Throwable caught) {
            return false;
        }

        public void showErrorMessage(Throwable caught) {
            showContextMessage("general.error", IconType.CANCEL, "|h15|Es ist ein Fehler beim ermitteln der Metadaten aufgetreten.|br||h12|Sollte diese Problem weiterhin bestehen wenden Sie sich bitte an den Administrator.", IconType.CANCEL, true, caught);
        }
    }



    /**
     * Picks a parse pattern from the string length: 4 gives yyyy, 6 yyyyMM, 8 yyyyMMdd, and 10, 12
     * and 14 add hours, minutes and seconds. Null or fewer than 4 characters give null; any other
     * length, such as 5 or 19, falls back to yyyyMMddHHmmss.
     */
    private static String getDateTimeParseFormat(String dateTime) {
        if (dateTime == null) {
            return null;
        }
        if (dateTime.length() < 4) {
            return null;
        }
        switch (dateTime.length()) {
            case 4:
                return "yyyy";
            case 6:
                return "yyyyMM";
            case 8:
                return "yyyyMMdd";
            case 10:
                return "yyyyMMddHH";
            case 12:
                return "yyyyMMddHHmm";
            case 14:
                return "yyyyMMddHHmmss";
            default:
                return "yyyyMMddHHmmss";
        }
    }


    /**
     * Short label "vaccination, dose"; both combos must hold a selection because get(0) is
     * unchecked, and the suffixes are removed in the same order as in the audit data.
     */
    public String getDescription() {
        List<Code> selectedVaccination = this.vaccination.getSelectedValue();
        List<Code> selectedDosis = this.dosis.getSelectedValue();
    	return selectedVaccination.get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", "") + ", " + selectedDosis.get(0).getDisplay();
    }

    /**
     * The person reported by these three getters is the author, not the performer, trimmed.
     */
    public String getPersonPrefix() {
        return this.authorPrefix.getText().trim();
    }

    public String getPersonSurname() {
        return this.authorSurname.getText().trim();
    }

    public String getPersonGiven() {
        return this.authorGiven.getText().trim();
    }

    /**
     * Opens the collapsible item that editVaccination collapses.
     */
    public void expand() {
        this.collapsibleItem.expand();
    }


    private String escapeXML(String value) {
            if (value == null) {
                    return "";
            }
            // \ and $ are escaped because the result is mostly used as a replaceAll replacement, where
            // a bare $ would be read as a group reference. Null becomes "".
            value = value.replace("\\", "\\\\");
            // Backslashes are doubled before this step, so the backslash added in front of $ stays
            // single: "a$b" becomes "a\$b", which replaceAll writes out as "a$b".
            value = value.replace("$", "\\$");
            // & is escaped before the other entities so that the ampersands added by the later
            // steps are not escaped a second time.
            value = value.replace("&", "&amp;");
            value = value.replace("<", "&lt;");
            value = value.replace(">", "&gt;");
            value = value.replace("\"", "&quot;");
            value = value.replace("'", "&apos;");
            return value;
    }

    /**
     * JSNI call to a uuid function on the host page's window object; it has to be defined there,
     * and both arguments are passed through as given.
     */
    public native static String uuid(String namespace, String identifier)/*-{
            return $wnd.uuid(namespace, identifier);
    }-*/;

}
