/*
 * Builds a GWT form for one exception entry from the COVID-19 vaccination requirement, and turns
 * it to and from an XML entry. The constructor creates the four value-set combo boxes before
 * UiBinder binds the template, then locks vaccination, product, schema, dosis, negation and the
 * reason, leaving only the date range and author editable. getData runs validateSubmitData and
 * fills the placeholders of a template string, while edit reads an existing XML entry back into
 * the fields, partly through listeners that run once the value sets have loaded. onLanguageChange
 * must run before any validator failure message is built, and setPresenter before the
 * user-as-author box is ticked.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.lanbelor.a2r2.common.ehr.A2R2AuditParameter;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.material.collapsible.SpiritMaterialCollapsibleItem;
import com.lanbelor.gwt.material.date.SpiritMaterialDatePicker;
import com.lanbelor.gwt.material.textbox.SpiritMaterialTextBox;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;
import com.lanbelor.gwt.valueset.client.material.SpiritValueSetListener;
import com.lanbelor.gwt.valueset.client.material.SpiritValueSetMaterialComboBox;
import com.lanbelor.valueset.model.impl.CodeImpl;
import com.lanbelor.valueset.model.interfaces.Code;
import com.melvitro.cldtouser.SpiritUserClientDto;

import gwt.material.design.addins.client.combobox.events.SelectItemEvent;
import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.base.validator.Validator;
import gwt.material.design.client.ui.MaterialCheckBox;
import gwt.material.design.client.ui.MaterialCollapsibleBody;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.MaterialTextBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Eintrag für eine Ausnahme von der COVID-19-Impfpflicht.
 *
 */
public class CovidException extends Composite {

	/**
	 * Dem Typ der View entsprechender Presenter.
	 */
	protected VaccinationSubmitPresenter presenter = null;

	/**
	 * rootPanel ist das Root-Panel der View im GWT-World.
	 */
	@UiField
	public MaterialPanel rootPanel = null;

	/**
	 * collapsibleItem ist das SpiritMaterialCollapsibleItem der View im GWT-World.
	 */
	@UiField
	public SpiritMaterialCollapsibleItem collapsibleItem = null;

	/**
	 * collapsibleText ist der Titel des CollapsibleItem.
	 */
	@UiField
	public MaterialLink collapsibleText = null;

	/**
	 * collapsibleBody ist der Body des CollapsibleItem.
	 */
	@UiField
	public MaterialCollapsibleBody collapsibleBody = null;

	/**
	 * vaccination enthält die auswählbaren Impfungen.
	 */
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox vaccination = null;

	/**
	 * product enthält die auswählbare Vakzine.
	 */
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox product = null;

	/**
	 * schema enthält die auswählbaren Impfschämata.
	 */
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox schema = null;

	/**
	 * dosis enthält die auswählbaren Impfdosen.
	 */
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox dosis = null;

	/**
	 * Start of the validity period; the constructor sets its minimum and default to the current
	 * date, and getData writes it as the act time low.
	 */
	@UiField
	public SpiritMaterialDatePicker dateFrom = null;

	/**
	 * End of the validity period, limited to at most 90 days after construction and written as the
	 * act time high.
	 */
	@UiField
	public SpiritMaterialDatePicker dateTo = null;

	/**
	 * Fixed to true and disabled; its value selects negationInd, the RSON relationship in getData,
	 * and the title and audit entry type.
	 */
	@UiField
	public MaterialCheckBox negation = null;

	/**
	 * Disabled and preset to a fixed text; edit overwrites it with the text that the stored RSON
	 * reference points to.
	 */
	@UiField
	public MaterialTextBox negationReason = null;

	/**
	 * Ticking it copies the logged-in user's name into the author fields; unticking it leaves them
	 * unchanged.
	 */
	@UiField
	public MaterialCheckBox userIsAuthor = null;

	/**
	 * Optional title; when blank, getData removes the whole prefix element from the template.
	 */
	@UiField
	public SpiritMaterialTextBox authorPrefix = null;

	/**
	 * Mandatory given name, checked by the text box validator.
	 */
	@UiField
	public SpiritMaterialTextBox authorGiven = null;

	/**
	 * Mandatory surname, checked by the text box validator.
	 */
	@UiField
	public SpiritMaterialTextBox authorSurname = null;

	/**
	 * Set only by onLanguageChange; every validator failure message reads properties from it.
	 */
	private LanguageEvent languageEvent = null;

	/**
	 * Sprach unabhängiger Timestamp (Wird beim Update nicht angezeigt).
	 */
	private String authorTime = null;

	/**
	 * uiBinder ist der Binder zwischen java-World und GWT-World.
	 */
	private static CovidExceptionUiBinder uiBinder = GWT.create(CovidExceptionUiBinder.class);

	/**
	 * The provided combo boxes must exist before createAndBindUi, and the plain UiFields exist
	 * only after it, so the steps below keep this order.
	 */
	public CovidException() {
		vaccination = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.4");
		vaccination.setSpiritValueSetListener(new SpiritValueSetListener() {
			@Override
			public void onInitializationFinished(List<Code> codes) {
				// Rebuilds the list when the value set has loaded: a blank entry first, whose
				// toString gives an empty label, then one entry per code.
				vaccination.clear();
				vaccination.addItem("", new CodeImpl() {
					@Override
					public String toString() {
						return "";
					}
				});

				for (Code code : codes) {
					// Drops the suffix from the label, so a display "X Impfstoff" is listed as
					// "X".
					String display = code.getDisplay().replace(" Impfstoff", "");

					vaccination.addItem(display, code);
				}

				// Preselects this code once the list is filled; reset and getData test for the
				// same code.
				vaccination.setSelectedCode("840534001");
			}
		});
		vaccination.addValueChangeHandler(new ValueChangeHandler<List<Code>>() {
			@Override
			public void onValueChange(ValueChangeEvent<List<Code>> event) {
				// A blank or code-less selection removes any error or success marking instead of
				// leaving a stale one.
				if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).getCode() == null) {
					vaccination.clearErrorOrSuccess();
				}
			}
		});
		vaccination.addValidator(getListBoxValidator());

		product = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.4.16.1");
		product.setSpiritValueSetListener(new SpiritValueSetListener() {
			@Override
			public void onInitializationFinished(List<Code> codes) {
				product.clear();
				product.addItem("", new CodeImpl() {
					@Override
					public String toString() {
						return "";
					}
				});

				for (Code code : codes) {
					String display = code.getDisplay();
					// Both attributes may be absent; each only changes the label when present.
					String groessegewicht = code.getAttrVal("groessegewicht");
					String menge = code.getAttrVal("elga_medikationmengenart_code");

					if (menge != null) {
						// Keeps the text after the first colon and drops braces, so "a:{ml}"
						// becomes "ml"; with no colon, indexOf gives -1, so the whole string is
						// kept.
						menge = menge.substring(menge.indexOf(":") + 1, menge.length()).replace("{", "").replace("}", "");
					}

					// Label shapes: "Name (0.5 ml)" with both attributes, "Name (0.5)" without an
					// amount, or the plain display.
					if (groessegewicht != null && !groessegewicht.isEmpty()){
						if (menge != null && !menge.isEmpty()) {
							product.addItem(display + " (" + groessegewicht + " " + menge + ")", code);
						}
						else {
							product.addItem(display + " (" + groessegewicht + ")", code);
						}
					}
					else {
						product.addItem(display, code);
					}
				}
			}
		});
		product.addValueChangeHandler(new ValueChangeHandler<List<Code>>() {
			@Override
			public void onValueChange(ValueChangeEvent<List<Code>> event) {
				if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).getCode() == null) {
					product.clearErrorOrSuccess();
				}
			}
		});
		product.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {
			@Override
			public void onSelectItem(SelectItemEvent<Code> event) {
				try {
					// Zunächst überprüfen ob ein Mittel gewählt wurde
					if (event == null || event.getSelectedValues() == null || event.getSelectedValues().size() != 1) {
						product.clearErrorOrSuccess();

						return;
					}

					// Shows every schema and dosis again before narrowing, so an earlier product's
					// filter does not persist.
					schema.displayAllItems();
					dosis.displayAllItems();

					// A separate, non-displayed combo box queries the relation value set filtered
					// by the product's approval number; when it has loaded, schema shows only the
					// items matching the result's "impfschemacode" values.
					final SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");
					HashMap<String, String> map = new HashMap<>();
					String zulassungsnummer = event.getSelectedValues().get(0).getAttrVal("zulassungsnummer");
					map.put("zulassungsnummer", zulassungsnummer);
					relationMatrix.setFilter(map);
					relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
						@Override
						public void onInitializationFinished(List<Code> codes) {
							schema.displayOnlyItems(codes, "impfschemacode");
						}
					});
					// Called last, after the filter and listener are in place.
					relationMatrix.changeLanguage("en");
				} catch (Exception e) {
					// Any exception in this handler is logged with an empty message and swallowed,
					// so the selection itself still stands.
					GWT.log("", e);
				}
			}
		});
		product.addValidator(getListBoxValidator());

		schema = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.5");
		// On a single schema choice, the dosis list is narrowed to the relation rows that match
		// both the product's approval number and the schema code.
		schema.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {
			@Override
			public void onSelectItem(SelectItemEvent<Code> event) {
				if (event == null || event.getSelectedValues() == null || event.getSelectedValues().size() != 1) {
					return;
				}

				String value = event.getSelectedValues().get(0).getCode();

				List<Code> selectedProduct = product.getSelectedValue();

				// Without a selected product that has a non-empty approval number, the dosis list
				// is left unfiltered.
				if (selectedProduct == null || selectedProduct.isEmpty() || selectedProduct.get(0).getAttrVal("zulassungsnummer") == null || selectedProduct.get(0).getAttrVal("zulassungsnummer").isEmpty()) {
					return;
				}

				final SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");

				HashMap<String, String> map = new HashMap<>();

				String zulassungsnummer = selectedProduct.get(0).getAttrVal("zulassungsnummer");

				map.put("zulassungsnummer", zulassungsnummer);
				map.put("impfschemacode", value);

				relationMatrix.setFilter(map);

				relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
					@Override
					public void onInitializationFinished(List<Code> codes) {
						// Keeps only dosis items whose "dosiskennung" appears in the matching
						// relation rows.
						dosis.displayOnlyItems(codes, "dosiskennung");
					}
				});
				relationMatrix.changeLanguage("en");
			}
		});

		dosis = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.6");
		dosis.addValidator(getListBoxValidator());

		// Binding here fills dateFrom, dateTo, the checkboxes and text boxes used below.
		initWidget(uiBinder.createAndBindUi(this).asWidget());

		dateFrom.addValidator(getDateValidator());
		dateFrom.setDateMin(new Date());
		dateFrom.setDate(new Date());

		// Gültigkeit standardmäßig 90 Tage
		dateTo.addValidator(getDateValidator());
		dateTo.setDateMin(new Date());
		// 1000 × 90 × 24 × 60 × 60 = 7,776,000,000 ms, which exceeds the int range; the long
		// literals keep the product from overflowing.
		dateTo.setDateMax(new Date(new Date().getTime() + 1000l * 90l * 24l * 60l * 60l));
		dateTo.setDate(new Date(new Date().getTime() + 1000l * 90l * 24l * 60l * 60l));

		authorGiven.addValidator(getTextBoxValidator());
		authorSurname.addValidator(getTextBoxValidator());

		userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				// Reads the user through the presenter, so setPresenter must have run; only the
				// first element of each name array is used, and a null or empty array leaves the
				// field as it is.
				if (event.getValue() == true) {
					SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();

					if (user.getTitle() != null && user.getTitle().length != 0) {
						authorPrefix.setText(user.getTitle()[0]);
					}
					if (user.getSurname() != null && user.getSurname().length != 0) {
						authorSurname.setText(user.getSurname()[0]);
					}
					if (user.getGivenName() != null && user.getGivenName().length != 0) {
						authorGiven.setText(user.getGivenName()[0]);
					}
				}
			}
		});

		// These fields stay fixed for an exception entry; setEnabled never touches them.
		negation.setEnabled(false);
		negation.setValue(true);

		negationReason.setEnabled(false);
		negationReason.setText("Ausnahme COVID-19-Impfung");

		vaccination.setEnabled(false);
		product.setEnabled(false);
		schema.setEnabled(false);
		dosis.setEnabled(false);
	}

	/**
	 * Setzt den Presenter der View.
	 *
	 * @param vaccinationSubmitPresenter
	 */
	public void setPresenter(final VaccinationSubmitPresenter vaccinationSubmitPresenter) {
		presenter = vaccinationSubmitPresenter;
	}

	/**
	 * Initialisiert bzw. setzt die Daten der View neu.
	 *
	 */
	public void reset(boolean resetLivecylce) {
		// Restores the constructor's defaults, including the preselected vaccination code and a
		// new 90-day window from now; the minimum dates are not recomputed.
		vaccination.setSelectedCode("840534001");
		product.setSelectedIndex(0);
		schema.setSelectedIndex(0);
		dosis.setSelectedIndex(0);

		negation.setValue(true);
		negation.setEnabled(false);

		dateFrom.setDate(new Date());
		dateTo.setDate(new Date(new Date().getTime() + 1000l * 90l * 24l * 60l * 60l));

		userIsAuthor.setValue(false);

		authorPrefix.setText("");
		authorGiven.setText("");
		authorSurname.setText("");
		// Clearing the kept timestamp makes the next getData stamp the current time.
		authorTime = null;

		vaccination.clearErrorOrSuccess();
		product.clearErrorOrSuccess();
		schema.clearErrorOrSuccess();
		dosis.clearErrorOrSuccess();

		dateFrom.clearErrorOrSuccess();
		dateTo.clearErrorOrSuccess();

		authorPrefix.clearErrorOrSuccess();
		authorSurname.clearErrorOrSuccess();
		authorGiven.clearErrorOrSuccess();
	}

	/**
	 * Toggles only the date range and author fields; the locked fields keep their state.
	 */
	public void setEnabled(final boolean enabled) {
		dateFrom.setEnabled(enabled);
		dateTo.setEnabled(enabled);

		userIsAuthor.setEnabled(enabled);
		authorPrefix.setEnabled(enabled);
		authorGiven.setEnabled(enabled);
		authorSurname.setEnabled(enabled);

	}

	/**
	 * Funktion für die Validierung des Simpel Choices.
	 *
	 * @return Returns the Validator.
	 */
	private Validator<List<Code>> getListBoxValidator() {
		// The last tested value is stored in the instance because getInvalidMessage receives no
		// value and must decide from it.
		return new AbstractValidator<List<Code>>("") {
			private List<Code> value = null;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(final List<Code> value) {
				this.value = value;

				// Null, empty, or a first code without a code value, which is what the blank entry
				// yields, counts as missing.
				if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
					return false;
				}
				return true;
			}

			@Override
			public String getInvalidMessage(final String message) {
				if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
					// Dereferences languageEvent, so onLanguageChange must have been called
					// before.
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				}
				return "";
			}
		};
	}

	/**
	 * Funktion für die Validierung der TextBoxes.
	 *
	 */
	private AbstractValidator<String> getTextBoxValidator() {
		return new AbstractValidator<String>("") {
			private String value = null;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(String value) {
				this.value = value;

				// Whitespace only, such as "  ", fails like an empty or null text.
				if (value == null || value.trim().length() == 0) {
					return false;
				}
				return true;
			}

			@Override
			public String getInvalidMessage(final String message) {
				if (value == null || value.trim().length() == 0) {
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				}
				return "";
			}

		};
	}

	/**
	 * Funktion für die Validierung der Datumsfelder.
	 *
	 * @return Returns the Validator.
	 */
	private AbstractValidator<Date> getDateValidator() {
		return new AbstractValidator<Date>("") {
			Date value = null;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(Date value) {
				this.value = value;

				if (value == null) {
					return false;
				}
				return true;
			}

			@Override
			public String getInvalidMessage(final String message) {
				// A null date gives the mandatory message; any other date that is reported as
				// failing gives the general invalid-value message.
				if (value == null) {
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				}
				else {
					return languageEvent.getLanguageProperties().getString("general.field.not.valid");
				}
			}
		};
	}

	/**
	 * Validiert die Maske.
	 *
	 * @return Returns whether the submit data is valid.
	 */
	public boolean validateSubmitData() {
		// Each validate call sits left of the &&, so every field is validated and marked even
		// after an earlier one failed.
		boolean isValid = true;

		isValid = vaccination.validate();

		isValid = dateFrom.validate() && isValid;
		isValid = dateTo.validate() && isValid;
		// Runs only if the dates passed, so both are non-null; equal dates are allowed, since
		// after() is strict.
		if (isValid && dateFrom.getDate().after(dateTo.getDate())) {
			dateFrom.setError("Startdatum muß vor Enddatum liegen");
			isValid = false;
		}

		// The prefix is not validated because it is optional.
		isValid = authorGiven.validate() && isValid;
		isValid = authorSurname.validate() && isValid;

		return isValid;
	}

	/**
	 *  Ersetzt alle Leerstellen des Templates mit den Daten aus der View.
	 *
	 * @param componentSectionEntry Template des Eintrags
	 * @param counter laufende Nummer des Eintrags
	 *
	 * @return Returns the content of the Xml, or null if the view is not valid.
	 */
	public String getData(final String componentSectionEntry, final int counter) {
		// Null signals an invalid form; callers get no partially filled template.
		if (!validateSubmitData()) {
			return null;
		}

		List<Code> selectedCodes;
		String entry = componentSectionEntry;

		selectedCodes = vaccination.getSelectedValue();

		if (selectedCodes != null && selectedCodes.size() == 1) {
			// The placeholder patterns escape $, { and }; display texts go through escapeXML so
			// they are literal in the replacement.
			entry = entry.replaceAll("\\$\\{vaccinationadvice.code\\}", selectedCodes.get(0).getCode());
			entry = entry.replaceAll("\\$\\{vaccinationadvice.system\\}", selectedCodes.get(0).getCodingScheme());
			entry = entry.replaceAll("\\$\\{vaccinationadvice.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));

			// For the preselected code, product, schema and dosis are reset to their first item
			// before being read, so the entry gets the uncoded variants below.
			if (selectedCodes.get(0).getCode().equals("840534001")) {
				product.setSelectedIndex(0);
				schema.setSelectedIndex(0);
				dosis.setSelectedIndex(0);
			}
		}

		selectedCodes = product.getSelectedValue();

		// The product fragment needs a real code; otherwise the uncoded material element and the
		// other template ID are used.
		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getCode() != null) {
			String atcDisplay = "";
			String atcCode = "";
			String atcSystem = "";
			String elga_whoatc_01_text = selectedCodes.get(0).getAttrVal("elga_whoatc_01_text");
			String elga_whoatc_01_code = selectedCodes.get(0).getAttrVal("elga_whoatc_01_code");
			if (elga_whoatc_01_text != null) {
				atcDisplay = elga_whoatc_01_text;
			}
			if (elga_whoatc_01_code != null) {
				// The ATC attribute holds system and code separated by a colon: "s:c" gives system
				// "s" and code "c".
				String atcPart[] = elga_whoatc_01_code.split(":");
				atcSystem = atcPart[0];
				atcCode = atcPart[1];
			}
			entry = entry.replaceAll("\\$\\{consumable.manufacturedProduct.templateId\\}", "1.2.40.0.34.6.0.11.9.32");
			String consumableManufacturedProductManufacturedMaterial = "<manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><templateId root=\"1.3.6.1.4.1.19376.1.9.1.3.1\"/><code code=\"" + selectedCodes.get(0).getCode() + "\" codeSystem=\"" + selectedCodes.get(0).getCodingScheme() + "\" displayName=\"" + escapeXML(selectedCodes.get(0).getDisplay()) + "\"><originalText><reference value=\"#vadvice.prodName-${vaccinationadvice.counter}\"/></originalText></code><name>" + escapeXML(selectedCodes.get(0).getDisplay()) + "</name><lotNumberText nullFlavor=\"NA\"/><pharm:ingredient xmlns:pharm=\"urn:ihe:pharm:medication\" classCode=\"ACTI\"><pharm:ingredient classCode=\"MMAT\" determinerCode=\"KIND\"><pharm:code code=\"" + atcCode + "\" codeSystem=\"" + atcSystem + "\"/><pharm:name>" + atcDisplay + "</pharm:name></pharm:ingredient></pharm:ingredient></manufacturedMaterial>";
			// Both spellings of the empty element, with and without a space, are replaced so
			// either template form works.
			entry = entry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial/>", consumableManufacturedProductManufacturedMaterial);
			entry = entry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial />", consumableManufacturedProductManufacturedMaterial);
		} else {
			entry = entry.replaceAll("\\$\\{consumable.manufacturedProduct.templateId\\}", "1.2.40.0.34.6.0.11.9.31");
			String consumableManufacturedProductManufacturedMaterial = "<manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><code nullFlavor=\"NA\"/></manufacturedMaterial>";
			entry = entry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial/>", consumableManufacturedProductManufacturedMaterial);
			entry = entry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial />", consumableManufacturedProductManufacturedMaterial);
		}

		selectedCodes = schema.getSelectedValue();

		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getCode() != null) {
			String codeVaccinationAdviceSchema = "<code code=\"" + selectedCodes.get(0).getCode() + "\" codeSystem=\"" + selectedCodes.get(0).getCodingScheme() + "\" displayName=\"" + escapeXML(selectedCodes.get(0).getDisplay()) + "\"/>";
			entry = entry.replaceAll("<codeVaccinationAdviceSchema/>", codeVaccinationAdviceSchema);
			entry = entry.replaceAll("<codeVaccinationAdviceSchema />", codeVaccinationAdviceSchema);
		} else {
			// Without a schema selection the code gets nullFlavor "NI". Without a dosis the value
			// below gets nullFlavor "UNK".
			entry = entry.replaceAll("<codeVaccinationAdviceSchema/>", "<code nullFlavor=\"NI\"/>");
			entry = entry.replaceAll("<codeVaccinationAdviceSchema />", "<code nullFlavor=\"NI\"/>");
		}

		selectedCodes = dosis.getSelectedValue();

		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getCode() != null) {
			String preconditionCriterionValue = "<value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CD\" code=\"" + selectedCodes.get(0).getCode() + "\" codeSystem=\"" + selectedCodes.get(0).getCodingScheme() + "\" displayName=\"" + escapeXML(selectedCodes.get(0).getDisplay()) + "\"><originalText><reference value=\"#vadvice.dosenr-${vaccinationadvice.counter}\"/></originalText></value>";
			entry = entry.replaceAll("<precondition.criterion.value/>", preconditionCriterionValue);
			entry = entry.replaceAll("<precondition.criterion.value />", preconditionCriterionValue);
		} else {
			String preconditionCriterionValue = "<value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CD\" nullFlavor=\"UNK\"></value>";
			entry = entry.replaceAll("<precondition.criterion.value/>", preconditionCriterionValue);
			entry = entry.replaceAll("<precondition.criterion.value />", preconditionCriterionValue);
		}

		// Concatenation writes the Boolean as "true" or "false".
		entry = entry.replaceAll("\\$\\{vaccinationadvice.negationInd\\}", negation.getValue() + "");

		if (negation.getValue() == true) {
			// The comment reference carries the counter, so counter 3 gives "#commentRef-3";
			// editVaccinationAdvice follows this reference back into the section text.
			String entryRelationshipNegationRson = "<entryRelationship typeCode=\"RSON\"><act classCode=\"ACT\" moodCode=\"EVN\"><templateId root=\"1.2.40.0.34.6.0.11.3.11\"/><templateId root=\"2.16.840.1.113883.10.20.1.40\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.2\"/><code code=\"48767-8\" codeSystem=\"2.16.840.1.113883.6.1\" codeSystemName=\"LOINC\" displayName=\"Annotation comment\"/><text><reference value=\"#commentRef-" + counter + "\"/></text><statusCode code=\"completed\"/></act></entryRelationship>";
			entry = entry.replaceAll("<entryRelationship.negation.rson/>", entryRelationshipNegationRson);
			entry = entry.replaceAll("<entryRelationship.negation.rson />", entryRelationshipNegationRson);
		}
		else {
			// Without negation the marker is removed, leaving no empty element.
			entry = entry.replaceAll("<entryRelationship.negation.rson/>", "");
			entry = entry.replaceAll("<entryRelationship.negation.rson />", "");
		}

		if (authorPrefix.getText().trim().isEmpty() == true) {
			// A blank prefix removes the whole element, tags included, rather than leaving an
			// empty prefix.
			entry = entry.replaceAll("<prefix>\\$\\{vaccinationadvice.author.prefix\\}</prefix>", "");
		}
		else {
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.prefix\\}", escapeXML(authorPrefix.getText().trim()));
		}

		if (authorSurname.getText().trim().isEmpty() == true) {
			// A blank name is written as "-" so the element never stays empty.
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.surname\\}", "-");
		}
		else {
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.surname\\}", escapeXML(authorSurname.getText().trim()));
		}

		if (authorGiven.getText().trim().isEmpty() == true) {
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.givenname\\}", "-");
		}
		else {
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.givenname\\}", escapeXML(authorGiven.getText().trim()));
		}


		// A timestamp taken from an edited entry is reused; a new entry is stamped with the
		// current time including the zone offset.
		if (authorTime != null) {
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.time\\}", authorTime);
		}
		else {
			Date now = new Date();
			String nowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(now);
			entry = entry.replaceAll("\\$\\{vaccinationadvice.author.time\\}", nowDateTime);
		}


		Date dFrom = this.dateFrom.getDate();
		Date dTo = this.dateTo.getDate();

		// Only the day is written, without time of day.
		entry = entry.replaceAll("\\$\\{vaccinationadvice.act.time.low\\}", DateTimeFormat.getFormat("yyyyMMdd").format(dFrom));
		entry = entry.replaceAll("\\$\\{vaccinationadvice.act.time.high\\}", DateTimeFormat.getFormat("yyyyMMdd").format(dTo));

		// Runs after every fragment has been inserted, because the product and dosis fragments above carry
		// their own ${vaccinationadvice.counter} placeholder. Moving this line earlier would leave
		// those references unresolved.
		entry = entry.replaceAll("\\$\\{vaccinationadvice.counter\\}", "" + counter);
		// The extension is uuid's result for two empty arguments followed by "." and the counter.
		entry = entry.replaceAll("\\$\\{vaccinationadvice.id.extension\\}", uuid("", "") + "." + counter);

		return entry;
	}

	/**
	 * Get the Text for the field vaccination advice vaccination
	 *
	 * @return Returns the vaccination advice vaccination text.
	 */
	public String getVaccinationText() {
		List<Code> selectedVaccination;
		selectedVaccination = vaccination.getSelectedValue();

		// Returns the escaped display of exactly one selection, otherwise an empty string.
		if (selectedVaccination != null && selectedVaccination.size() == 1) {
			return escapeXML(selectedVaccination.get(0).getDisplay());
		}
		return "";
	}

	/**
	 * Get the Text for the field vaccination advice medical product name
	 *
	 * @return Returns the vaccination advice vaccins product name text.
	 */
	public String getProductText() {
		List<Code> selectedProduct;

		selectedProduct = this.product.getSelectedValue();

		// Null is returned for no selection, several selections, or the blank entry.
		if (selectedProduct == null) {
			return null;
		}
		else if (selectedProduct.size() != 1) {
			return null;
		}
		else if (selectedProduct.get(0).getCode() == null) {
			return null;
		}

		// Suchen zunächst nach dem Namen der Arzneispezialität
		String product = selectedProduct.get(0).getAttrVal("bezeichnung_arzneispezialitaet_zulassung");

		// Falls back to the code display when the approved product name attribute is missing.
		if (product == null) {
			// wenn der Name der Arzneispezialität nicht gefunden wurde, dann den allgemeinen Namen vom Code nehmen
			product = selectedProduct.get(0).getDisplay();
		}

		return escapeXML(product);
	}

	/**
	 * Get the Text for the field vaccination advice vaccins schema name
	 *
	 * @return Returns the vaccination advice vaccins schema name text.
	 */
	public String getSchemaText() {
		List<Code> selectedSchema = schema.getSelectedValue();

		// Null unless exactly one schema with a code is selected.
		if (selectedSchema != null && selectedSchema.size() == 1 && selectedSchema.get(0).getCode() != null) {
			return escapeXML(selectedSchema.get(0).getDisplay());
		}
		return null;
	}

	/**
	 * Get the Text for the field vaccination advice vaccins dosis name
	 *
	 * @return Returns the vaccination advice vaccins dosis name text.
	 */
	public String getDosisText() {
		List<Code> selectedDosis = dosis.getSelectedValue();

		// Null unless exactly one dosis with a code is selected.
		if (selectedDosis != null && selectedDosis.size() == 1 && selectedDosis.get(0).getCode() != null) {
			return escapeXML(selectedDosis.get(0).getDisplay());
		}
		return null;
	}

	/**
	 * Get the vaccination advice date from.
	 *
	 * @return Returns the vaccination advice date from.
	 */
	public String getVaccinationAdviceDateFrom() {
		// Formats the picker value as day.month.four-digit year for display text.
		return DateTimeFormat.getFormat("dd.MM.yyyy").format(dateFrom.getValue());
	}

	/**
	 * Get the vaccination advice date to.
	 *
	 * @return Returns the vaccination advice date to.
	 */
	public String getVaccinationAdviceDateTo() {
		// Same format as the start date.
		return DateTimeFormat.getFormat("dd.MM.yyyy").format(dateTo.getValue());
	}

	/**
	 * Get the vaccination advice is negation vaccination.
	 *
	 * @return Returns the vaccination advice is negation vaccination.
	 */
	public boolean getVaccinationAdviceNegation() {
		// Unboxes the checkbox value.
		return negation.getValue();
	}

	/**
	 * Get the vaccination advice reason for negation vaccination.
	 *
	 * @return Returns the vaccination advice reason for negation vaccination.
	 */
	public String getVaccinationAdviceNegationReason() {
		// Returns the reason text as shown, unescaped.
		return negationReason.getText();
	}

	/**
	 * Ändert die Werte der View anhand der selektierten Zeile.
	 *
	 */
	public void edit(Element entry) {
		// Fills the form from an existing XML entry element.
		editVaccinationAdvice(entry);
	}

	/**
	 * Übernimmt die Werte des Eintrags in die View.
	 *
	 * @param entry
	 */
	private void editVaccinationAdvice(Element entry) {
		// A null entry leaves the form unchanged.
		if (entry == null) {
			return;
		}

		Element effectiveTime, low, high;
		String actTimeLow;
		String actTimeHigh;

		getElement(entry, "statusCode");
		effectiveTime = getElement(entry, "effectiveTime");

		// The dates are read only when effectiveTime has no single value attribute, meaning it is
		// given as a low/high interval.
		if (effectiveTime != null && (effectiveTime.getAttribute("value") == null || effectiveTime.getAttribute("value").isEmpty())) {

			low = getElement(effectiveTime, "low");
			if (low != null && low.getAttribute("value") != null) {
				actTimeLow = low.getAttribute("value");
				// The pattern follows the string length, so an 8-character value is parsed as
				// "yyyyMMdd".
				Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(actTimeLow)).parse(actTimeLow);
				dateFrom.setDate(dateTime);
			}

			high = getElement(effectiveTime, "high");
			if (high != null && high.getAttribute("value") != null) {
				actTimeHigh = high.getAttribute("value");
				Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(actTimeHigh)).parse(actTimeHigh);
				dateTo.setDate(dateTime);
			}
		}

		// Found at any depth below the entry, as getElement searches descendants.
		Element substanceAdministration = getElement(entry, "substanceAdministration");

		Element author = getElement(substanceAdministration, "author");
		if (author != null) {
			if (getElement(author, "prefix") != null) {
				// Takes the node value of the first child, which is the text of the name element.
				authorPrefix.setText(getElement(author, "prefix").getFirstChild().getNodeValue());
			}
			if (getElement(author, "given") != null) {
				authorGiven.setText(getElement(author, "given").getFirstChild().getNodeValue());
			}
			if (getElement(author, "family") != null) {
				authorSurname.setText(getElement(author, "family").getFirstChild().getNodeValue());
			}
		}

		// Prefers time's value attribute and falls back to time/low; with no author, getElement
		// returns null and neither branch sets authorTime.
		Element time = getElement(author, "time");
		if (time != null && time.getAttribute("value") != null && time.getAttribute("value").isEmpty() == false) {
			authorTime = time.getAttribute("value");
		}
		else {
			Element timeLow = getElement(time, "low");
			if (timeLow != null && timeLow.getAttribute("value") != null) {
				authorTime = timeLow.getAttribute("value");
			}
		}

		// Only direct entryRelationship children are checked, each by its templateId descendants.
		Element entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.2");

		Element code = getElement(entryRelationship, "code");

		if (code != null) {
			// Replaces the constructor's listener so that, once the list has loaded, the stored
			// code is selected instead of the default.
			vaccination.setSpiritValueSetListener(new SpiritValueSetListener() {
				@Override
				public void onInitializationFinished(List<Code> codes) {
					vaccination.clear();
					vaccination.addItem("", new CodeImpl() {
						@Override
						public String toString() {
							return "";
						}
					});

					for (Code code : codes) {
						String display = code.getDisplay().replace(" Impfstoff", "");

						vaccination.addItem(display, code);
					}
					vaccination.setSelectedCode(code.getAttribute("code"));
				}
			});

			// Titles the item with the stored displayName minus the suffix and collapses it.
			collapsibleText.setText("Impfpflichtausnahme " + code.getAttribute("displayName").replace(" Impfstoff", ""));
			collapsibleItem.collapse();

			// Negation and reason are read only for this code.
			if (code.getAttribute("code").equals("840534001")) {

				// Nur übertragen wenn es sich um eine Ausnahme handelt
				entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.11");

				// new Boolean(String) is true only for "true" in any case; a missing attribute
				// gives false.
				negation.setValue(new Boolean(substanceAdministration.getAttribute("negationInd")));

				if (negation.getValue() == true) {
					collapsibleText.setText("Impfpflichtausnahme " + code.getAttribute("displayName").replace(" Impfstoff", ""));
				}


				product.setEnabled(false);
				schema.setEnabled(false);
				dosis.setEnabled(false);

				if (entryRelationship != null) {

					Element reference = getElement(entryRelationship, "reference");

					if (reference != null) {
						// Strips the "#", so "#commentRef-3" becomes "commentRef-3", and matches
						// it to the ID of a content element directly under the parent section's
						// text.
						String value = reference.getAttribute("value").replace("#", "");
						Element section = (Element) entry.getParentNode();

						Element text = getElement(section, "text");
						if (text != null) {
							List<Element> contentList = getElementList(text, "content", false);

							if (contentList != null) {
								for (Element content : contentList) {
									String ID = content.getAttribute("ID");

									if (value.equals(ID) && content.getFirstChild() != null) {
										negationReason.setText(content.getFirstChild().getNodeValue());
									}
								}
							}
						}
					}
				}
			}
		}

		Element manufacturedMaterial = getElement(substanceAdministration, "manufacturedMaterial");
		Element manufacturedMaterialCode = getElement(manufacturedMaterial, "code");
		// An entry with nullFlavor on its material code leaves the product selection alone.
		if (manufacturedMaterialCode != null && manufacturedMaterialCode.getAttribute("nullFlavor") == null) {
			product.setSpiritValueSetListener(new SpiritValueSetListener() {
				@Override
				public void onInitializationFinished(List<Code> codes) {
					// Selection waits until the product list has loaded, since setSelectedCode
					// needs the items.
					product.setSelectedCode(manufacturedMaterialCode.getAttribute("code"));
				}
			});
		}

		Element precondition = getElement(substanceAdministration, "precondition");

		Element preconditionCode = getElement(precondition, "code");

		// Same deferred selection for the schema, skipped for a nullFlavor code.
		if (preconditionCode != null && preconditionCode.getAttribute("nullFlavor") == null) {
			schema.setSpiritValueSetListener(new SpiritValueSetListener() {
				@Override
				public void onInitializationFinished(List<Code> codes) {
					schema.setSelectedCode(preconditionCode.getAttribute("code"));
				}
			});
		}

		Element value = getElement(precondition, "value");

		// Same deferred selection for the dosis value, skipped for nullFlavor.
		if (value != null && value.getAttribute("nullFlavor") == null) {
			dosis.setSpiritValueSetListener(new SpiritValueSetListener() {
				@Override
				public void onInitializationFinished(List<Code> codes) {
					dosis.setSelectedCode(value.getAttribute("code"));
				}
			});
		}
	}

	// ###########################################################
	// utility functions
	// ###########################################################
	private Element getElement(Element root, String find) {

		// Returns the first matching descendant in document order at any depth, not just a direct
		// child, or null when there is none or no root.
		if (root == null) {
			return null;
		}
		NodeList nl = root.getElementsByTagName(find);

		if (nl == null || nl.getLength() == 0) {
			return null;
		}
		else {
			return (Element) nl.item(0);
		}
	}

	/**
	 * Deep mode collects every descendant with the exact tag name; shallow mode scans only direct
	 * element children whose name contains the text, so "content" also matches "ns:content".
	 */
	private List<Element> getElementList(Element root, String find, boolean deep) {
		List<Element> elementList = new ArrayList<Element>();

		if (deep == true) {
			NodeList nl = root.getElementsByTagName(find);

			for (int i=0; i < nl.getLength(); i++) {
				elementList.add((Element) nl.item(i));
			}
		}
		else {
			Node child = root.getFirstChild();

			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element node = (Element) child;

					if (node.getNodeName().contains(find)) {
						elementList.add(node);
					}
				}
				child = child.getNextSibling();
			}
		}

		return elementList;
	}

	/**
	 * Returns the first direct entryRelationship child that holds a templateId with the given root
	 * at any depth, or null.
	 */
	private Element getEntryRelationship(Element entry, String templateIdValue) {
		List<Element> entryRelationshipList = getElementList(entry, "entryRelationship", false);

		if (entryRelationshipList != null) {
			for (Element entryRelationship : entryRelationshipList) {
				List<Element> templateIds = getElementList(entryRelationship, "templateId", true);
				for (Element templateId : templateIds) {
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
	 * Üersetzt die View (Händisch).
	 *
	 * @param languageEvent
	 */
	public void onLanguageChange(LanguageEvent languageEvent) {
		// Stored first so validator messages can use it, then each combo box is switched to the
		// new language code.
		this.languageEvent = languageEvent;

		vaccination.changeLanguage(languageEvent.getLanguageCode());
		product.changeLanguage(languageEvent.getLanguageCode());
		schema.changeLanguage(languageEvent.getLanguageCode());
		dosis.changeLanguage(languageEvent.getLanguageCode());
	}

	/**
	 * Picks a parse pattern by length: 4, 6, 8, 10, 12 or 14 characters map to year up to seconds;
	 * any other length of at least 4, such as 5 or 19, gets the pattern with zone offset; shorter
	 * input or null gives null.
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
			return "yyyyMMddHHmmssZ";
		}
	}

	/**
	 * Returns A2R2 Audit parameter.
	 *
	 * @param a2r2AuditEvent
	 *
	 * @return Returns A2R2 Audit parameter data.
	 */
	public A2R2AuditParameter getA2R2AuditData(String a2r2AuditEvent) {
		// Entry type follows the negation flag; author parts are trimmed.
		A2R2AuditParameter data = new A2R2AuditParameter(a2r2AuditEvent);

		if (negation.getValue() == true) {
			data.put("ADM_document_entry", "Impfausnahme");
		}
		else {
			data.put("ADM_document_entry", "Impfempfehlung");
		}

		data.put("ADM_verantwortlicher_titel", authorPrefix.getText().trim());
		data.put("ADM_verantwortlicher_nachname", authorSurname.getText().trim());
		data.put("ADM_verantwortlicher_vorname", authorGiven.getText().trim());

		if (vaccination.getSelectedValue() != null && vaccination.getSelectedValue().isEmpty() == false) {
			data.put("ADM_impfungGegen_code", vaccination.getSelectedValue().get(0).getCode());
			// The longer suffix is removed first; in the reverse order, "X Impfstoffkombination"
			// would become "Xkombination".
			data.put("ADM_impfungGegen_display", vaccination.getSelectedValue().get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", ""));
		}
		List<Code> selectedProduct = product.getSelectedValue();
		if (selectedProduct != null && selectedProduct.isEmpty() == false && selectedProduct.get(0).getDisplay() != null) {
			data.put("ADM_impfstoff_code", selectedProduct.get(0).getCode());
			data.put("ADM_impfstoff_display", selectedProduct.get(0).getDisplay());
		}
		if (schema.getSelectedValue() != null && schema.getSelectedValue().isEmpty() == false) {
			// A missing schema code or display is written as an empty string.
			data.put("ADM_impfschema_code", schema.getSelectedValue().get(0).getCode() == null ? "" : schema.getSelectedValue().get(0).getCode());
			data.put("ADM_impfschema_display", schema.getSelectedValue().get(0).getDisplay() == null ? "" : schema.getSelectedValue().get(0).getDisplay());
		}
		if (dosis.getSelectedValue() != null && dosis.getSelectedValue().isEmpty() == false) {
			data.put("ADM_impfdosis_code", dosis.getSelectedValue().get(0).getCode());
			data.put("ADM_impfdosis_display", dosis.getSelectedValue().get(0).getDisplay());
		}

		// The period is recorded as day-precision yyyyMMdd values.
		data.put("ADM_zeitraum_start", DateTimeFormat.getFormat("yyyyMMdd").format(dateFrom.getValue()));
		data.put("ADM_zeitraum_ende", DateTimeFormat.getFormat("yyyyMMdd").format(dateTo.getValue()));

		return data;
	}

	/**
	 * Title text follows the negation flag, as in the audit entry type.
	 */
	public String getTitle() {
		if (negation.getValue() == true) {
			return "Impfausnahme";
		}
		return "Impfempfehlung";
	}

	/**
	 * Reads the first selected vaccination without checking, so a selection must exist; suffixes
	 * are stripped in the same order as the audit data.
	 */
	public String getDescription() {
		final List<Code> vacc = this.vaccination.getSelectedValue();

		return vacc.get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", "");
	}

	/**
	 * Returns the trimmed title, empty when none was entered.
	 */
	public String getPersonPrefix() {
		return authorPrefix.getText().trim();
	}

	public String getPersonSurname() {
		return authorSurname.getText().trim();
	}

	public String getPersonGiven() {
		return authorGiven.getText().trim();
	}

	/**
	 * Opens the collapsible item, which edit collapses.
	 */
	public void expand() {
		collapsibleItem.expand();
	}

	/**
	 * Maskiert XML-Sonderzeichen und das Dollarzeichen für replaceAll.
	 *
	 * @param value
	 *
	 * @return the escaped value, or an empty string for null
	 */
	private String escapeXML(String value) {
		// Null becomes an empty string, so callers can insert the result directly.
		if (value == null) {
			return "";
		}

		// The result is used as a replaceAll replacement string, where "$" would start a group
		// reference. "\$" makes it a literal dollar, so "a$b" is inserted as "a$b"; "\" is doubled
		// for the same reason. The
		// replacement runs before "&" is escaped, and "\$" contains no "&", so nothing is escaped
		// twice.
		value = value.replace("\\", "\\\\");
		value = value.replace("$", "\\$");

		// "&" is replaced before "<", ">" and the quotes because those replacements create "&"
		// themselves. Reversing the order would turn "<" into "&amp;lt;".
		value = value.replace("&", "&amp;"); // muss als erstes!!!
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("\"", "&quot;");
		value = value.replace("'", "&apos;");

		return value;
	}

	/**
	 * JSNI method that returns the result of the page's JavaScript function OID.God for both
	 * arguments.
	 */
	public static native String uuid(String namespaceString, String nameString) /*-{
		return OID.God(namespaceString, nameString);
	}-*/;

	/**
	 * UiBinder dieser View.
	 *
	 */
	interface CovidExceptionUiBinder extends UiBinder<IsWidget, CovidException> {
	}
	
}
