/*
 * Drives a form for one vaccination advice or exemption entry and turns its inputs into an XML
 * fragment by filling placeholders in a template the caller passes in. The form has four chained
 * value-set combo boxes (vaccination, product, schema, dose), a date range, an optional negation
 * with a reason, and an author name. Selection handlers couple the boxes: choosing a vaccination
 * filters the products by indication, choosing a product narrows schema through a relation value
 * set, and choosing a schema narrows dose the same way. getData validates first and returns null
 * on failure. edit does the reverse, reading an existing XML entry back into the widgets, and
 * selects codes from inside each box's initialization listener. Validator messages need
 * onLanguageChange to have run, and the author autofill needs setPresenter.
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class VaccinationAdvice extends Composite {

	/**
	 * Set through setPresenter. The userIsAuthor handler reads the logged-in user through it, so
	 * it must be set before that box is checked.
	 */
	protected VaccinationSubmitPresenter presenter = null;

	@UiField
	public MaterialPanel rootPanel = null;

	@UiField
	public SpiritMaterialCollapsibleItem collapsibleItem = null;

	@UiField
	public MaterialLink collapsibleText = null;

	@UiField
	public MaterialCollapsibleBody collapsibleBody = null;

	/**
	 * Provided fields are created in the constructor before createAndBindUi, which then places
	 * these instances instead of making its own.
	 */
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox vaccination = null;

	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox product = null;

	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox schema = null;

	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox dosis = null;

	@UiField
	public SpiritMaterialDatePicker dateFrom = null;

	@UiField
	public SpiritMaterialDatePicker dateTo = null;

	@UiField
	public MaterialCheckBox negation = null;

	@UiField
	public MaterialTextBox negationReason = null;

	@UiField
	public MaterialCheckBox userIsAuthor = null;

	@UiField
	public SpiritMaterialTextBox authorPrefix = null;

	@UiField
	public SpiritMaterialTextBox authorGiven = null;

	@UiField
	public SpiritMaterialTextBox authorSurname = null;

	/**
	 * Stored by onLanguageChange and read by every validator's getInvalidMessage; it stays null
	 * until that method has run.
	 */
	private LanguageEvent languageEvent = null;
	/**
	 * Author time read from an edited entry by editVaccinationAdvice. getData writes it back
	 * unchanged when set, and reset clears it so a new entry gets the current time.
	 */
	private String authorTime = null;

	interface VaccinationAdviceUiBinder extends UiBinder<IsWidget, VaccinationAdvice> {
	}

	private static VaccinationAdviceUiBinder uiBinder = GWT.create(VaccinationAdviceUiBinder.class);

	public VaccinationAdvice() {
		// The remaining provided combo boxes are built in order below. Handlers registered here
		// refer to product, schema and dosis, which are all assigned before any user selection can
		// fire them.
		vaccination = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.4");
		vaccination.setSpiritValueSetListener(new SpiritValueSetListener() {

			@Override
			public void onInitializationFinished(List<Code> codes) {
				// Rebuilds the list with a blank first entry whose toString is empty, then adds
				// each code with " Impfstoff" cut from its display; "X Impfstoff" is listed as
				// "X".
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
			}

		});

		vaccination.addValueChangeHandler(new ValueChangeHandler<List<Code>>() {

			@Override
			public void onValueChange(ValueChangeEvent<List<Code>> event) {
				// Clears the error or success marker when the choice becomes empty or becomes the
				// blank entry, whose code is null.
				if (event == null || event.getValue() == null || event.getValue().isEmpty() || event.getValue().get(0).getCode() == null) {
					vaccination.clearErrorOrSuccess();
				}
			}

		});
		// Selecting a vaccination sets up the COVID-19 special case and re-filters the product
		// list by the chosen code.
		vaccination.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {

			@Override
			public void onSelectItem(SelectItemEvent<Code> event) {
				// Only the first selected value is read; the product listener built below captures
				// its code.
				String value = event.getSelectedValues().get(0).getCode();

				// For the COVID-19 code, negation becomes available with a preset reason text, and
				// product, schema and dose are disabled and set back to index 0. For any other
				// code, negation is switched off and its reason is cleared.
				if ("840534001".equals(value)) { // Covid 19
					negation.setEnabled(true);
					negationReason.setText("Ausnahme COVID-19-Impfung");
					product.setEnabled(false);
					schema.setEnabled(false);
					dosis.setEnabled(false);
					product.setSelectedIndex(0);
					schema.setSelectedIndex(0);
					dosis.setSelectedIndex(0);
				} else {
					negation.setEnabled(false);
					negation.setValue(false);
					negationReason.setEnabled(false);
					negationReason.setText("");
					product.setEnabled(true);
					schema.setEnabled(true);
					dosis.setEnabled(true);
				}
				// Installs a product listener that keeps only products whose indication attributes
				// name the chosen vaccination code, then calls changeLanguage("en") on product.
				product.setSpiritValueSetListener(new SpiritValueSetListener() {

					@Override
					public void onInitializationFinished(List<Code> codes) {
						product.clear();
						TreeMap<String, Code> sortedMap = new TreeMap<>();
						for (Code tmpCode : codes) {
							if (tmpCode != null) {
								int counter = 1;
								// Indication attributes are numbered from 01 and read until the
								// first missing one: counter 1 reads
								// elga_impfungindikation_01_code and counter 2 reads _02_code. The
								// zero is a literal, so counter 10 would read _010_code.
								String elgaImpfungindikation = tmpCode.getAttrVal("elga_impfungindikation_0" + counter + "_code");
								while (elgaImpfungindikation != null) {
									if (elgaImpfungindikation.equals("2.16.840.1.113883.6.96:" + value)) {
										// Keyed by display, so the list comes out in display order
										// and two products with the same display keep only the
										// later one. A product that matches on several indications
										// is stored once.
										sortedMap.put(tmpCode.getDisplay(), tmpCode);
									}

									elgaImpfungindikation = tmpCode.getAttrVal("elga_impfungindikation_0" + ++counter + "_code");
								}
							}
						}

						// The blank entry is added after filtering, directly before the sorted
						// products, so it is the list's first item.
						product.addItem("", new CodeImpl() {

							@Override
							public String toString() {
								return "";
							}

						});
						Collection<Code> sortedItems = sortedMap.values();

						for (Code code : sortedItems) {
							product.addItem(code.getDisplay(), code);
						}

					}

				});
				product.changeLanguage("en");

			}

		});

		// The validator rejects the blank entry, which makes a vaccination mandatory.
		vaccination.addValidator(getListBoxValidator());

		// Initial product list: where present, each display is followed by the groessegewicht
		// attribute and the quantity unit.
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
					String groessegewicht = code.getAttrVal("groessegewicht");
					String menge = code.getAttrVal("elga_medikationmengenart_code");
					if (menge != null) {
						// Keeps the part after the first colon and drops the braces, so
						// "sys:{Dose}" gives "Dose". With no colon, indexOf gives -1 and the whole
						// string is kept, minus its braces.
						menge = menge.substring(menge.indexOf(":") + 1, menge.length()).replace("{", "").replace("}", "");
					}

					// With groessegewicht "0.5" and unit "Dose", a product "X" is listed as "X
					// (0.5 Dose)". Without a unit it becomes "X (0.5)", and without groessegewicht
					// it stays "X".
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
					// Narrowing runs only for exactly one selected value; otherwise only the
					// marker is cleared.
					if (event != null && event.getSelectedValues() != null && event.getSelectedValues().size() == 1) {
						// Both dependent lists are reset to show all items before schema is
						// narrowed again, so a previous product's restriction does not carry over.
						schema.displayAllItems();
						dosis.displayAllItems();

						// A throwaway combo box over the relation value set, filtered by the
						// product's zulassungsnummer. Its listener limits schema to the codes
						// named by each relation code's impfschemacode attribute.
						SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.5.191");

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
						relationMatrix.changeLanguage("en");
					} else {

						product.clearErrorOrSuccess();
					}
				} catch (Exception e) {
					GWT.log("", e);
				}

			}
		});
		
		product.addValidator(getListBoxValidator());

		schema = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.5");
		// Schema selection narrows dosis the same way, filtering the relation value set by both
		// the selected product's zulassungsnummer and the chosen schema code. Nothing happens when
		// no selected product has a non-empty zulassungsnummer.
		schema.addSelectionHandler(new SelectItemEvent.SelectComboHandler<Code>() {

			@Override
			public void onSelectItem(SelectItemEvent<Code> event) {
				if (event != null && event.getSelectedValues() != null) {
					if (event.getSelectedValues().size() == 1) {
						String value = event.getSelectedValues().get(0).getCode();

						List<Code> selectedProduct = product.getSelectedValue();
						if (selectedProduct != null && !selectedProduct.isEmpty()) {
							if (selectedProduct.get(0).getAttrVal("zulassungsnummer") != null && !selectedProduct.get(0).getAttrVal("zulassungsnummer").isEmpty()) {
								SpiritValueSetMaterialComboBox relationMatrix = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes,
										"1.2.40.0.34.5.191");
								
								HashMap<String, String> map = new HashMap<>();
								String zulassungsnummer = selectedProduct.get(0).getAttrVal("zulassungsnummer");
								map.put("zulassungsnummer", zulassungsnummer);
								map.put("impfschemacode", value);
								relationMatrix.setFilter(map);
								
								relationMatrix.setSpiritValueSetListener(new SpiritValueSetListener() {
		
									@Override
									public void onInitializationFinished(List<Code> codes) {
										dosis.displayOnlyItems(codes, "dosiskennung");
									}
		
								});
								relationMatrix.changeLanguage("en");
							}
						}
					}
				}
			}
		});

		// dosis has no selection handler of its own; the schema handler narrows its list.
		dosis = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.6");
		dosis.addValidator(getListBoxValidator());

		// Binding must come after the provided boxes exist and before any non-provided @UiField is
		// used, since those fields are null until this call.
		initWidget(uiBinder.createAndBindUi(this).asWidget());
		dateFrom.addValidator(getDateValidator());
		// Both date pickers get today as the earliest selectable date.
		dateFrom.setDateMin(new Date());
		dateTo.addValidator(getDateValidator());
		dateTo.setDateMin(new Date());

		authorGiven.addValidator(getTextBoxValidator());
		authorSurname.addValidator(getTextBoxValidator());

		// Checking the box copies the user's first title, surname and given name into the author
		// fields, skipping any of these arrays that is null or empty. Unchecking leaves the text
		// as it is.
		userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				if (event.getValue()) {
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

		// Starting state matches the non-COVID branch of the vaccination handler: negation and its
		// reason are off, and the dependent boxes are on.
		negation.setEnabled(false);
		negationReason.setEnabled(false);
		product.setEnabled(true);
		schema.setEnabled(true);
		dosis.setEnabled(true);
	}

	public void setPresenter(VaccinationSubmitPresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * Returns every box to index 0 and both dates to today, empties the author fields and
	 * authorTime, then clears all markers. negation and negationReason are not touched.
	 */
	public void reset(boolean resetLivecylce) {
		vaccination.setSelectedIndex(0);
		product.setSelectedIndex(0);
		schema.setSelectedIndex(0);
		dosis.setSelectedIndex(0);

		dateFrom.setDate(new Date());
		dateTo.setDate(new Date());

		userIsAuthor.setValue(false);
		authorPrefix.setText("");
		authorGiven.setText("");
		authorSurname.setText("");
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
	 * negation and negationReason are left as they are, because their enabled state follows the
	 * chosen vaccination.
	 */
	public void setEnabled(boolean enabled) {
		vaccination.setEnabled(enabled);
		product.setEnabled(enabled);
		schema.setEnabled(enabled);
		dosis.setEnabled(enabled);
		dateFrom.setEnabled(enabled);
		dateTo.setEnabled(enabled);
		userIsAuthor.setEnabled(enabled);
		authorPrefix.setEnabled(enabled);
		authorGiven.setEnabled(enabled);
		authorSurname.setEnabled(enabled);
	}

	/**
	 * A list is valid only when its first code has a non-null code, so the blank first entry
	 * counts as missing.
	 */
	private Validator<List<Code>> getListBoxValidator() {
		return new AbstractValidator<List<Code>>("") {
			private List<Code> value;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(List<Code> value) {
				// isValid records the checked value so that getInvalidMessage, which receives only
				// a key, can pick its message from it.
				this.value = value;

				if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public String getInvalidMessage(String key) {
				if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return "";
				}
			}
		};
	}

	private AbstractValidator<String> getTextBoxValidator() {
		return new AbstractValidator<String>("") {
			private String value;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(String value) {
				this.value = value;

				// Text made only of whitespace counts as empty.
				if (value == null || value.trim().length() == 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public String getInvalidMessage(String key) {
				if (value == null || value.trim().length() == 0) {
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return "";
				}
			}
		};
	}

	private AbstractValidator<Date> getDateValidator() {
		return new AbstractValidator<Date>("") {
			Date value = null;

			@Override
			public int getPriority() {
				return 0;
			}

			@Override
			public boolean isValid(Date value) {
				// Any non-null date passes.
				this.value = value;

				if (value == null) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public String getInvalidMessage(String key) {
				// A null date yields the mandatory message; any other recorded value yields the
				// not-valid message.
				if (value == null) {
					return languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return languageEvent.getLanguageProperties().getString("general.field.not.valid");
				}
			}
		};
	}

	/**
	 * Checks vaccination, both dates, the given name and the surname. Product, schema and dose are
	 * not checked here.
	 */
	public boolean validateSubmitData() {
		boolean isValid = true;

		isValid = vaccination.validate();
		// validate() comes before && isValid so that every field is validated and marked, even
		// after an earlier one has failed.
		isValid = dateFrom.validate() && isValid;
		isValid = dateTo.validate() && isValid;
		// Date order is compared only when vaccination and both dates passed, so both getDate
		// values are set. A start after the end puts an error on dateFrom.
		if(isValid) {
			if (dateFrom.getDate().after(dateTo.getDate())) {
				dateFrom.setError("Startdatum mu\u00df vor Enddatum liegen");
				isValid = false;
			}
		}		
		isValid = authorGiven.validate() && isValid;
		isValid = authorSurname.validate() && isValid;
		
		return isValid;
	}

	/**
	 * Fills the placeholders of componentSectionEntry with the form values and returns the result,
	 * or null when validation fails. counter numbers this entry within the document and appears in
	 * references and the id extension.
	 */
	public String getData(String componentSectionEntry, int counter) {
		
		if(!validateSubmitData()) {
			return null;
		}
		
		List<Code> selectedCodes = vaccination.getSelectedValue();
		if (selectedCodes != null && selectedCodes.size() == 1) {
			// replaceAll reads its first argument as a regex, hence the escaped $ and braces.
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.code\\}", selectedCodes.get(0).getCode());
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.system\\}", selectedCodes.get(0).getCodingScheme());
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
			
			// For the COVID-19 code the dependent boxes are forced back to index 0 here too, so
			// the branches below write their fallback fragments instead of a product, schema or
			// dose.
			if (selectedCodes.get(0).getCode().equals("840534001")) { // Covid 19
				product.setSelectedIndex(0);
				schema.setSelectedIndex(0);
				dosis.setSelectedIndex(0);
			}
		}

		selectedCodes = product.getSelectedValue();
		// With a product chosen, the material carries the product code, its name and an ingredient
		// built from the product's ATC attributes. Otherwise a code with nullFlavor NA is inserted
		// and the other templateId value is used.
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
				// The ATC code attribute has the form system:code, so "S:J07" yields system "S"
				// and code "J07". Both stay empty when the attribute is missing.
				String[] atcPart = elga_whoatc_01_code.split(":");
				atcSystem = atcPart[0];
				atcCode = atcPart[1];
			}

			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{consumable.manufacturedProduct.templateId\\}",
					"1.2.40.0.34.6.0.11.9.32");
			String consumableManufacturedProductManufacturedMaterial = "<manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><templateId root=\"1.3.6.1.4.1.19376.1.9.1.3.1\"/><code code=\""
					+ selectedCodes.get(0).getCode() + "\" codeSystem=\"" + selectedCodes.get(0).getCodingScheme() + "\" displayName=\""
					+ escapeXML(selectedCodes.get(0).getDisplay())
					+ "\"><originalText><reference value=\"#vadvice.prodName-${vaccinationadvice.counter}\"/></originalText></code><name>"
					+ escapeXML(selectedCodes.get(0).getDisplay())
					+ "</name><lotNumberText nullFlavor=\"NA\"/><pharm:ingredient xmlns:pharm=\"urn:ihe:pharm:medication\" classCode=\"ACTI\"><pharm:ingredient classCode=\"MMAT\" determinerCode=\"KIND\"><pharm:code code=\""
					+ atcCode + "\" codeSystem=\"" + atcSystem + "\"/><pharm:name>" + atcDisplay
					+ "</pharm:name></pharm:ingredient></pharm:ingredient></manufacturedMaterial>";
			// Both spellings of the empty element, with and without a space before the slash, are
			// replaced, so either form in the template works.
			componentSectionEntry = componentSectionEntry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial/>",
					consumableManufacturedProductManufacturedMaterial);
			componentSectionEntry = componentSectionEntry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial />",
					consumableManufacturedProductManufacturedMaterial);

		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{consumable.manufacturedProduct.templateId\\}",
					"1.2.40.0.34.6.0.11.9.31");
			String consumableManufacturedProductManufacturedMaterial = "<manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><code nullFlavor=\"NA\"/></manufacturedMaterial>";
			componentSectionEntry = componentSectionEntry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial/>",
					consumableManufacturedProductManufacturedMaterial);
			componentSectionEntry = componentSectionEntry.replaceAll("<consumable.manufacturedProduct.manufacturedMaterial />",
					consumableManufacturedProductManufacturedMaterial);
		}

		selectedCodes = schema.getSelectedValue();
		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getCode() != null) {

			// Schema is written as a code element, or as one with nullFlavor NI when none is
			// chosen.
			String codeVaccinationAdviceSchema = "<code code=\"" + selectedCodes.get(0).getCode() + "\" codeSystem=\""
					+ selectedCodes.get(0).getCodingScheme() + "\" displayName=\"" + escapeXML(selectedCodes.get(0).getDisplay()) + "\"/>";
			componentSectionEntry = componentSectionEntry.replaceAll("<codeVaccinationAdviceSchema/>", codeVaccinationAdviceSchema);
			componentSectionEntry = componentSectionEntry.replaceAll("<codeVaccinationAdviceSchema />", codeVaccinationAdviceSchema);

		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("<codeVaccinationAdviceSchema/>", "<code nullFlavor=\"NI\"/>");
			componentSectionEntry = componentSectionEntry.replaceAll("<codeVaccinationAdviceSchema />", "<code nullFlavor=\"NI\"/>");
		}

		selectedCodes = dosis.getSelectedValue();
		if (selectedCodes != null && selectedCodes.size() == 1 && selectedCodes.get(0).getCode() != null) {

			// Dose becomes a CD value whose originalText points to the narrative dose entry.
			// Without a dose, the value has nullFlavor UNK.
			String preconditionCriterionValue = "<value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CD\" code=\"" + selectedCodes.get(0).getCode() + "\" codeSystem=\""
					+ selectedCodes.get(0).getCodingScheme() + "\" displayName=\"" + escapeXML(selectedCodes.get(0).getDisplay())
					+ "\"><originalText><reference value=\"#vadvice.dosenr-${vaccinationadvice.counter}\"/></originalText></value>";
			componentSectionEntry = componentSectionEntry.replaceAll("<precondition.criterion.value/>", preconditionCriterionValue);
			componentSectionEntry = componentSectionEntry.replaceAll("<precondition.criterion.value />", preconditionCriterionValue);

		} else {
			String preconditionCriterionValue = "<value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"CD\" nullFlavor=\"UNK\"></value>";
			componentSectionEntry = componentSectionEntry.replaceAll("<precondition.criterion.value/>", preconditionCriterionValue);
			componentSectionEntry = componentSectionEntry.replaceAll("<precondition.criterion.value />", preconditionCriterionValue);
		}

		// negationInd becomes "true" or "false". Only when negated is an annotation
		// entryRelationship inserted, with a reference numbered by counter; otherwise the
		// placeholder element is removed.
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.negationInd\\}", negation.getValue() + "");
		if (negation.getValue()) {
			String entryRelationshipNegationRson = "<entryRelationship typeCode=\"RSON\"><act classCode=\"ACT\" moodCode=\"EVN\"><templateId root=\"1.2.40.0.34.6.0.11.3.11\"/><templateId root=\"2.16.840.1.113883.10.20.1.40\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.2\"/><code code=\"48767-8\" codeSystem=\"2.16.840.1.113883.6.1\" codeSystemName=\"LOINC\" displayName=\"Annotation comment\"/><text><reference value=\"#commentRef-"
					+ counter + "\"/></text><statusCode code=\"completed\"/></act></entryRelationship>";
			componentSectionEntry = componentSectionEntry.replaceAll("<entryRelationship.negation.rson/>", entryRelationshipNegationRson);
			componentSectionEntry = componentSectionEntry.replaceAll("<entryRelationship.negation.rson />", entryRelationshipNegationRson);
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("<entryRelationship.negation.rson/>", "");
			componentSectionEntry = componentSectionEntry.replaceAll("<entryRelationship.negation.rson />", "");
		}

		// An empty prefix removes the whole prefix element from the template, while an empty
		// surname or given name is written as "-".
		if (authorPrefix.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("<prefix>\\$\\{vaccinationadvice.author.prefix\\}</prefix>", "");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.prefix\\}", escapeXML(authorPrefix.getText().trim()));
		}

		if (authorSurname.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.surname\\}", "-");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.surname\\}", escapeXML(authorSurname.getText().trim()));
		}

		if (authorGiven.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.givenname\\}", "-");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.givenname\\}", escapeXML(authorGiven.getText().trim()));
		}

		// A time read by edit is kept. A new entry gets the current time as yyyyMMddHHmmssZ:
		// fourteen digits followed by the zone offset.
		if (authorTime != null) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.time\\}", authorTime);
		} else {
			Date now = new Date();
			String nowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(now);
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.author.time\\}", nowDateTime);
		}

		Date dFrom = dateFrom.getDate();
		Date dTo = dateTo.getDate();

		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.act.time.low\\}",
				DateTimeFormat.getFormat("yyyyMMdd").format(dFrom));
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.act.time.high\\}",
				DateTimeFormat.getFormat("yyyyMMdd").format(dTo));
		// The counter placeholder is replaced after the product and dose fragments were inserted,
		// because those fragments contain it. Moving this line earlier would leave those
		// occurrences unfilled.
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.counter\\}", "" + counter);
		// The id extension is the page's uuid() result followed by "." and counter.
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{vaccinationadvice.id.extension\\}", uuid("", "") + "." + counter);
		
		return componentSectionEntry;
	}

	/**
	 * Returns the escaped vaccination display, or "" unless exactly one value is selected. Unlike
	 * the other text getters, it does not skip the blank entry.
	 */
	public String getVaccinationText() {
		List<Code> selectedVaccination = vaccination.getSelectedValue();
		if (selectedVaccination != null && selectedVaccination.size() == 1) {
			return escapeXML(selectedVaccination.get(0).getDisplay());
		}
		return "";
	}

	/**
	 * Prefers the product's bezeichnung_arzneispezialitaet_zulassung attribute and falls back to
	 * its display; returns null when no real product is selected.
	 */
	public String getProductText() {

		List<Code> selectedProduct = product.getSelectedValue();
		if (selectedProduct != null && selectedProduct.size() == 1 && selectedProduct.get(0).getCode() != null) {
			String product = escapeXML(selectedProduct.get(0).getAttrVal("bezeichnung_arzneispezialitaet_zulassung"));

			// escapeXML yields an empty string for a missing attribute
			if (product == null || product.isEmpty()) {
				return escapeXML(selectedProduct.get(0).getDisplay());
			} else {
				return product;
			}
		}
		return null;
	}

	/**
	 * Returns null rather than "" when no real schema is selected.
	 */
	public String getSchemaText() {
		List<Code> selectedSchema = schema.getSelectedValue();
		if (selectedSchema != null && selectedSchema.size() == 1 && selectedSchema.get(0).getCode() != null) {
			return escapeXML(selectedSchema.get(0).getDisplay());
		}
		return null;
	}

	/**
	 * Same rule as getSchemaText, applied to dosis.
	 */
	public String getDosisText() {
		List<Code> selectedDosis = dosis.getSelectedValue();
		if (selectedDosis != null && selectedDosis.size() == 1 && selectedDosis.get(0).getCode() != null) {
			return escapeXML(selectedDosis.get(0).getDisplay());
		}
		return null;
	}

	/**
	 * Both date getters use dd.MM.yyyy for display text, while getData and the audit data use
	 * yyyyMMdd.
	 */
	public String getVaccinationAdviceDateFrom() {
		return DateTimeFormat.getFormat("dd.MM.yyyy").format(dateFrom.getValue());
	}

	public String getVaccinationAdviceDateTo() {
		return DateTimeFormat.getFormat("dd.MM.yyyy").format(dateTo.getValue());
	}

	public boolean getVaccinationAdviceNegation() {
		return negation.getValue();
	}

	public String getVaccinationAdviceNegationReason() {
		return escapeXML(negationReason.getText());
	}

	/**
	 * Loads an existing entry into the form; a null entry leaves the form unchanged.
	 */
	public void edit(Element entry) {
		editVaccinationAdvice(entry);
	}

	private void editVaccinationAdvice(Element entry) {

		if (entry == null) {
			return;
		}

		getElement(entry, "statusCode");

		Element effectiveTime = getElement(entry, "effectiveTime");
		// Dates come from low and high only when effectiveTime has no non-empty value attribute of
		// its own. Each value's parse pattern is chosen from its length.
		if(effectiveTime != null && (effectiveTime.getAttribute("value") == null || effectiveTime.getAttribute("value").isEmpty())) {
			Element low = getElement(effectiveTime, "low");
			if (low != null && low.getAttribute("value") != null) {
				String actTimeLow = low.getAttribute("value");
				Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(actTimeLow)).parse(actTimeLow);
				dateFrom.setDate(dateTime);
			}
			Element high = getElement(effectiveTime, "high");
			if (high != null && high.getAttribute("value") != null) {
				String actTimeHigh = high.getAttribute("value");
				Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(actTimeHigh)).parse(actTimeHigh);
				dateTo.setDate(dateTime);
			}
		}

		Element substanceAdministration = getElement(entry, "substanceAdministration");
		Element author = getElement(substanceAdministration, "author");
		if (author != null) {
			// Each name part is the text of the first matching element below author; getElement is
			// called again to read it.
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

		// The author time comes from time's value attribute or, failing that, from its low child.
		// authorTime keeps its old value when neither exists.
		Element time = getElement(author, "time");
		if (time != null && time.getAttribute("value") != null && !time.getAttribute("value").isEmpty()) {
			authorTime = time.getAttribute("value");
		} else {
			Element low = getElement(time, "low");
			if (low != null && low.getAttribute("value") != null) {
				authorTime = low.getAttribute("value");
			}
		}

		// The vaccination code sits in the entryRelationship that carries this templateId.
		Element entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.2");
		Element code = getElement(entryRelationship, "code");

		if (code != null) {
			// The code is selected from inside the initialization listener, so it runs when that
			// callback fires rather than at this point.
			vaccination.setSpiritValueSetListener(new SpiritValueSetListener() {

				@Override
				public void onInitializationFinished(List<Code> codes) {
					vaccination.setSelectedCode(code.getAttribute("code"));
				}

			});

			// The panel title is built from the stored displayName without " Impfstoff", and the
			// panel is collapsed.
			collapsibleText.setText(
					"Impfempfehlung " + code.getAttribute("displayName").replace(" Impfstoff", ""));
			collapsibleItem.collapse();
			if (code.getAttribute("code").equals("840534001")) { // Covid 19
				entryRelationship = getEntryRelationship(substanceAdministration, "1.2.40.0.34.6.0.11.3.11");

				// new Boolean(String) is true only for "true" in any letter case, so a missing
				// negationInd gives false.
				negation.setValue(new Boolean(substanceAdministration.getAttribute("negationInd")));
				negation.setEnabled(true);
				if (negation.getValue()) {
					collapsibleText.setText(
							"Impfausnahme " + code.getAttribute("displayName").replace(" Impfstoff", ""));
				}
				product.setEnabled(false);
				schema.setEnabled(false);
				dosis.setEnabled(false);
				// The reason is found by stripping "#" from the reference value and matching it
				// against the ID of content elements directly under the section's text. The
				// section is the entry's parent node.
				if (entryRelationship != null) {
					Element reference = getElement(entryRelationship, "reference");
					if (reference != null) {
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
			} else {
				negation.setValue(false);
				negation.setEnabled(false);
				product.setEnabled(true);
				schema.setEnabled(true);
				dosis.setEnabled(true);
			}
		}

		Element manufacturedMaterial = getElement(substanceAdministration, "manufacturedMaterial");
		Element manufacturedMaterialCode = getElement(manufacturedMaterial, "code");
		// Product, schema and dose are preselected through their listeners the same way, each only
		// when its element has no nullFlavor.
		if (manufacturedMaterialCode != null && manufacturedMaterialCode.getAttribute("nullFlavor") == null) {
			product.setSpiritValueSetListener(new SpiritValueSetListener() {

				@Override
				public void onInitializationFinished(List<Code> codes) {
					product.setSelectedCode(manufacturedMaterialCode.getAttribute("code"));
				}

			});
		}
		Element precondition = getElement(substanceAdministration, "precondition");
		Element preconditionCode = getElement(precondition, "code");
		if (preconditionCode != null && preconditionCode.getAttribute("nullFlavor") == null) {
			schema.setSpiritValueSetListener(new SpiritValueSetListener() {

				@Override
				public void onInitializationFinished(List<Code> codes) {
					schema.setSelectedCode(preconditionCode.getAttribute("code"));
				}

			});
		}
		Element value = getElement(precondition, "value");
		if (value != null && value.getAttribute("nullFlavor") == null) {
			dosis.setSpiritValueSetListener(new SpiritValueSetListener() {

				@Override
				public void onInitializationFinished(List<Code> codes) {
					dosis.setSelectedCode(value.getAttribute("code"));
				}

			});
		}

	}

	/**
	 * Returns the first descendant with this tag name in document order, so a match nested below a
	 * direct child also counts. Returns null when root is null or nothing matches.
	 */
	private Element getElement(Element root, final String find) {
		if (root == null) {
			return null;
		}
		NodeList nl = root.getElementsByTagName(find);
		if (nl == null || nl.getLength() == 0) {
			return null;
		} else {
			return (Element) nl.item(0);
		}
	}

	/**
	 * With deep set, collects all descendants with exactly this tag name. Otherwise it takes only
	 * direct element children whose name contains find, so "entryRelationship" also matches
	 * "x:entryRelationship". The result is never null.
	 */
	private List<Element> getElementList(Element root, final String find, boolean deep) {
		List<Element> elementList = new ArrayList<>();
		if (deep) {
			NodeList nl = root.getElementsByTagName(find);
			for (int i = 0; i < nl.getLength(); i++) {
				elementList.add((Element) nl.item(i));
			}
		} else {
			Node child = root.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) child;
					if (e.getNodeName().contains(find)) {
						elementList.add(e);
					}
				}
				child = child.getNextSibling();
			}
		}
		return elementList;
	}

	/**
	 * Returns the first direct entryRelationship child that has a templateId with this root
	 * anywhere below it, or null.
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
	 * Stores the event for the validators' messages and passes its language code to all four
	 * boxes.
	 */
	public void onLanguageChange(LanguageEvent languageEvent) {
		this.languageEvent = languageEvent;

		vaccination.changeLanguage(languageEvent.getLanguageCode());
		product.changeLanguage(languageEvent.getLanguageCode());
		schema.changeLanguage(languageEvent.getLanguageCode());
		dosis.changeLanguage(languageEvent.getLanguageCode());
	}

	/**
	 * Picks a parse pattern from the length: 4 gives yyyy, 6 gives yyyyMM, 8 gives yyyyMMdd, and
	 * so on up to 14 for yyyyMMddHHmmss. Any other length of 4 or more, such as 5 or 19, gets the
	 * zoned pattern. Null or shorter input gives null.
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
	 * Collects the form values under ADM_ keys for an audit event. Vaccination, product, schema
	 * and dose are added only when selected; the author fields and both dates are always added.
	 */
	public A2R2AuditParameter getA2R2AuditData(String a2r2AuditEvent) {
		A2R2AuditParameter data = new A2R2AuditParameter(a2r2AuditEvent);

		// Eintrag
		if (negation.getValue()) {
			data.put("ADM_document_entry", "Impfausnahme");
		} else {
			data.put("ADM_document_entry", "Impfempfehlung");
		}

		// Verantwortlicher
		data.put("ADM_verantwortlicher_titel", authorPrefix.getText().trim());
		data.put("ADM_verantwortlicher_nachname", authorSurname.getText().trim());
		data.put("ADM_verantwortlicher_vorname", authorGiven.getText().trim());

		// Impfungen gegen
		if (vaccination.getSelectedValue() != null && !vaccination.getSelectedValue().isEmpty()) {
			data.put("ADM_impfungGegen_code", vaccination.getSelectedValue().get(0).getCode());
			// " Impfstoffkombination" is removed before " Impfstoff" because the latter is its
			// prefix. "X Impfstoffkombination" becomes "X", whereas the reverse order would leave
			// "Xkombination".
			data.put("ADM_impfungGegen_display", vaccination.getSelectedValue().get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", ""));
		}

		// Impfstoff
		List<Code> selectedProduct = product.getSelectedValue();
		if (selectedProduct != null && !selectedProduct.isEmpty() && selectedProduct.get(0).getDisplay() != null) {
			data.put("ADM_impfstoff_code", selectedProduct.get(0).getCode());
			data.put("ADM_impfstoff_display", selectedProduct.get(0).getDisplay());
		}

		// Impfschema
		if (schema.getSelectedValue() != null && !schema.getSelectedValue().isEmpty()) {
			// A null schema code or display is written as "".
			data.put("ADM_impfschema_code", schema.getSelectedValue().get(0).getCode() == null ? "" : schema.getSelectedValue().get(0).getCode());
			data.put("ADM_impfschema_display", schema.getSelectedValue().get(0).getDisplay() == null ? "" : schema.getSelectedValue().get(0).getDisplay());
		}

		// Impfdosis
		if (dosis.getSelectedValue() != null && !dosis.getSelectedValue().isEmpty()) {
			data.put("ADM_impfdosis_code", dosis.getSelectedValue().get(0).getCode());
			data.put("ADM_impfdosis_display", dosis.getSelectedValue().get(0).getDisplay());
		}

		// Impfzeitraum
		data.put("ADM_zeitraum_start", DateTimeFormat.getFormat("yyyyMMdd").format(dateFrom.getValue()));
		data.put("ADM_zeitraum_ende", DateTimeFormat.getFormat("yyyyMMdd").format(dateTo.getValue()));

		return data;
	}

	/**
	 * The title follows the negation box: one label when negated, the other otherwise.
	 */
	public String getTitle() {
		if (negation.getValue()) {
			return "Impfausnahme";
		}
		return "Impfempfehlung";
	}
	
	/**
	 * Uses the first selected vaccination, with the same suffix stripping as the audit data.
	 */
	public String getDescription() {
		List<Code> vacc = vaccination.getSelectedValue();
		return vacc.get(0).getDisplay().replace(" Impfstoffkombination", "").replace(" Impfstoff", "");
	}
	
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
	 * Opens the collapsible panel that edit collapses.
	 */
	public void expand() {
		collapsibleItem.expand();
	}

    /**
     * Escapes a value for XML text or attributes. "\" and "$" are escaped first because the
     * results are passed to replaceAll as replacement strings, where a bare "$" would be read as a
     * group reference. "&" is escaped before "<", ">" and quotes so that the entities added later
     * are not escaped again. A null value becomes "".
     */
    private String escapeXML(String value) {
        if(value == null) {
            return "";
        }
        value = value.replace("\\", "\\\\" );
        value = value.replace("$", "\\$" );
        value = value.replace("&", "&amp;" );
        value = value.replace("<", "&lt;" );
        value = value.replace(">", "&gt;" );
        value = value.replace("\"", "&quot;" );
        value = value.replace("'", "&apos;" );
        return value;
    }
    
	/**
	 * JSNI call to a uuid function that the host page must define on its window; root and
	 * extension are passed through as given.
	 */
	public static native String uuid(String root, String extension) /*-{
		return $wnd.uuid(root, extension);
	}-*/;
}
