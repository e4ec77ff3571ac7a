/*
 * A GWT form for one exposition-risk entry: a status checkbox, a value-set combo box, a date
 * picker and author name fields. The constructor builds the combo box, binds the UI and attaches
 * the validators. setPresenter must run before the author checkbox is ticked, and onLanguageChange
 * must run before any validation message is built. getData validates the fields, then fills
 * ${expositionrisk.*} placeholders in a template string. edit reads an existing XML entry back
 * into the fields and into three stored time strings, which getData then reuses in place of the
 * current time; reset clears them again.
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
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtouser.SpiritUserClientDto;

import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.base.validator.Validator;
import gwt.material.design.client.ui.MaterialCheckBox;
import gwt.material.design.client.ui.MaterialCollapsibleBody;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;

import java.util.Date;
import java.util.List;

public class ExpositionRisk extends Composite {

	/**
	 * Stays null until setPresenter; the author checkbox handler dereferences it to reach the
	 * logged-in user.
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
	
	@UiField
	public MaterialCheckBox status = null;
	@UiField(provided = true)
	public SpiritValueSetMaterialComboBox expositionRisk = null;
	
	@UiField
	public SpiritMaterialDatePicker date = null;
	@UiField
	public MaterialCheckBox userIsAuthor = null;
	@UiField
	public SpiritMaterialTextBox authorPrefix = null;
	@UiField
	public SpiritMaterialTextBox authorGiven = null;
	@UiField
	public SpiritMaterialTextBox authorSurname = null;

	/**
	 * Null until onLanguageChange; every validator message lookup reads its language properties,
	 * so messages cannot be built before a language event arrives.
	 */
	private LanguageEvent languageEvent = null;
	
	/**
	 * Times read from an edited entry by editExpositionRisk and written back unchanged by getData;
	 * while null, getData substitutes the current time. reset sets all three back to null.
	 */
	private String actTimeLow = null;
	private String actTimeHigh = null;
	private String authorTime = null;

	public ExpositionRisk() {
		// Created before initWidget because the field is UiField(provided = true), so UiBinder
		// takes this instance instead of creating its own; the value-set id is passed through as
		// given.
		expositionRisk = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.15");
		this.expositionRisk.changeLanguage("en");
		this.expositionRisk.setSpiritValueSetListener(new SpiritValueSetListener() {

			public void onInitializationFinished(List<Code> codes) {
				// The list is rebuilt from scratch once the codes arrive, with a blank first
				// entry; reset selects index 0, which is this blank entry.
				ExpositionRisk.this.expositionRisk.clear();
				ExpositionRisk.this.expositionRisk.addItem("", new CodeImpl() {
					@Override
					public String toString() {
						return "";
					}
				});
				for (Code code : codes) {
					String display = code.getDisplay();
					ExpositionRisk.this.expositionRisk.addItem(display, code);
				}
			}

		});
		this.expositionRisk.addValidator(getListBoxValidator());
		
		// The remaining UiFields are only filled by createAndBindUi, so the date and author setup
		// below must come after this line.
		initWidget(uiBinder.createAndBindUi(this).asWidget());
		
		date.addValidator(getDateValidator());
		// The picker caps choices at today; the date validator enforces the same bound for typed
		// values.
		date.setDateMax(new Date());
		date.setYearsToDisplay(100);
		authorGiven.addValidator(getTextBoxValidator());
		authorSurname.addValidator(getTextBoxValidator());
		
		userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
			
			public void onValueChange(ValueChangeEvent<Boolean> event) {
				// Only ticking the box copies data; unticking leaves the text as it is. Each name
				// uses the first array element and is skipped when the array is null or empty.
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
	}
	
	public void setPresenter(VaccinationSubmitPresenter presenter) {
		this.presenter = presenter;
	}
	
	/**
	 * Restores defaults: the status is active, the blank code and today's date are selected, names
	 * are emptied, stored times are cleared and validation marks are removed.
	 */
	public void reset(boolean resetLivecylce) {
		status.setValue(true);
		expositionRisk.setSelectedIndex(0);
		date.setDate(new Date());
		
		userIsAuthor.setValue(false);
		authorPrefix.setText("");
		authorGiven.setText("");
		authorSurname.setText("");
		actTimeLow = null;
		actTimeHigh = null;
		authorTime = null;
		
		expositionRisk.clearErrorOrSuccess();
		date.clearErrorOrSuccess();
		authorPrefix.clearErrorOrSuccess();
		authorSurname.clearErrorOrSuccess();
		authorGiven.clearErrorOrSuccess();
	}
	
	public void setEnabled(boolean enabled) {
		status.setEnabled(enabled);
		expositionRisk.setEnabled(enabled);
		date.setEnabled(enabled);
		
		userIsAuthor.setEnabled(enabled);
		authorPrefix.setEnabled(enabled);
		authorGiven.setEnabled(enabled);
		authorSurname.setEnabled(enabled);
	}

	/**
	 * The birthdate's length picks the parse pattern, so an eight-character birthdate is read as
	 * yyyyMMdd and becomes the earliest selectable date. A birthdate with no pattern, or one that
	 * fails to parse, removes the lower bound instead.
	 */
	public void onPatientSelection(EhrPatientClientDto patient, boolean resetLivecylce) {
		try {
			String format = ExpositionRisk.getDateTimeParseFormat(patient.getBirthdate());
			if (format != null) {
				Date min = DateTimeFormat.getFormat(format).parse(patient.getBirthdate());
				date.setDateMin(min);
			} else {
				date.setDateMin(null);
			}
		} catch (Exception e) {
			date.setDateMin(null);
			date.setYearsToDisplay(100);
		}
	}
	
	/**
	 * Valid only when a code is selected and the first selected code has a non-null code value.
	 * isValid keeps the checked value in a field so that getInvalidMessage can pick its message
	 * afterwards.
	 */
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

			public String getInvalidMessage(String key) {
				if (value == null || value.size() == 0 || value.get(0).getCode() == null) {
					return ExpositionRisk.this.languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return "";
				}
			}
		};
	}
	
	/**
	 * Used for given name and surname only, not for the prefix; text that is only whitespace
	 * fails.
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

			public String getInvalidMessage(String key) {
				if (value == null || value.trim().length() == 0) {
					return ExpositionRisk.this.languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return "";
				}
			}
		};
	}

	/**
	 * Both sides are cut to whole days, so any date up to the end of today passes and a missing
	 * date fails.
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
				// Formatting as yyyyMMdd and parsing it back truncates both dates to midnight, so
				// only a later day is rejected while any time today passes.
				DateTimeFormat dateFormater = DateTimeFormat.getFormat("yyyyMMdd");
				String nowDateString = dateFormater.format(new Date());
				Date nowDate = dateFormater.parse(nowDateString);
				if (nowDate.compareTo(dateFormater.parse(dateFormater.format(value))) >= 0) {
					return true;
				} else {
					value = null;
					return false;
				}
			}

			// The field is only null when no date was given, which yields the mandatory message. A
			// later date leaves the field holding that date, so it yields the not-valid message.
			public String getInvalidMessage(String key) {
				if (value == null) {
					return ExpositionRisk.this.languageEvent.getLanguageProperties().getString("general.field.mandatory");
				} else {
					return ExpositionRisk.this.languageEvent.getLanguageProperties().getString("general.field.not.valid");
				}
			}
		};
	}
	
	/**
	 * Each validate() call sits before the && so it always runs; every field shows its own error
	 * mark instead of stopping at the first failure.
	 */
	public boolean validateSubmitData() {
		boolean isValid = true;
		isValid = expositionRisk.validate() && isValid;
		isValid = date.validate() && isValid;
		isValid = authorGiven.validate() && isValid;
		isValid = authorSurname.validate() && isValid;
		return isValid;
	}
	
	/**
	 * Returns null when validation fails. Otherwise every placeholder is replaced through
	 * replaceAll, which is why the names are regex-escaped and why display texts go through
	 * escapeXML.
	 */
	public String getData(String componentSectionEntry, int counter) {
		if (!validateSubmitData()) {
			return null;
		}
		
		// A checked status writes "active" and an unchecked one writes "completed";
		// editExpositionRisk maps these back the same way.
		if (status.getValue()) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.status\\}", "active");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.status\\}", "completed");
		}
		
		List<Code> selectedCodes = expositionRisk.getSelectedValue();
		// Code, system and display are filled only when exactly one code is selected; in any other
		// case their placeholders stay in the text.
		if (selectedCodes != null && selectedCodes.size() == 1) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.code\\}", selectedCodes.get(0).getCode());
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.system\\}", selectedCodes.get(0).getCodingScheme());
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
		}
		
		// The clinical date is written as eight digits: year, month and day.
		String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(date.getValue());
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.time\\}", dateTime);
		
		// An empty prefix removes the whole prefix element, but only when the template writes it
		// exactly as <prefix>${expositionrisk.author.prefix}</prefix>.
		if (authorPrefix.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("<prefix>\\$\\{expositionrisk.author.prefix\\}</prefix>", "");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.prefix\\}", escapeXML(authorPrefix.getText().trim()));
		}
		
		// A blank surname or given name becomes a single dash.
		if (authorSurname.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.surname\\}", "-");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.surname\\}", escapeXML(authorSurname.getText().trim()));
		}
		
		if (authorGiven.getText().trim().isEmpty()) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.givenname\\}", "-");
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.givenname\\}", escapeXML(authorGiven.getText().trim()));
		}
		
		// An edited entry keeps its original author time; a new one gets the current time with a
		// zone offset.
		if (authorTime != null) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.time\\}", authorTime);
		} else {
			Date now = new Date();
			String nowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(now);
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.author.time\\}", nowDateTime);
		}
		
		if (actTimeLow != null) {
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.act.time.low\\}", actTimeLow);
		} else {
			Date now = new Date();
			String nowDateTime = DateTimeFormat.getFormat("yyyyMMdd").format(now);
			componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.act.time.low\\}", nowDateTime);
		}
		
		// Completed entries need a high bound, taken from the edited entry or set to today. Active
		// entries have the high element removed, and both the spaced and unspaced self-closing
		// forms are matched.
		if (!status.getValue()) {
			if (actTimeHigh != null) {
				componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.act.time.high\\}", actTimeHigh);
			} else {
				Date now = new Date();
				String nowDateTime = DateTimeFormat.getFormat("yyyyMMdd").format(now);
				componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.act.time.high\\}", nowDateTime);
			}
		} else {
			componentSectionEntry = componentSectionEntry.replaceAll("<high value=\"\\$\\{expositionrisk.act.time.high\\}\"/>", "");
			componentSectionEntry = componentSectionEntry.replaceAll("<high value=\"\\$\\{expositionrisk.act.time.high\\}\" />", "");
		}
		
		// The counter fills both problem references, so each entry written in one submission gets
		// its own number.
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.problem\\}", "" + counter);
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.problemCode\\}", "" + counter);

		// The id extension is the page's uuid result followed by "." and the counter.
		componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{expositionrisk.id.extension\\}", uuid("", "") + "." + counter);
		
		return componentSectionEntry;
	}
	
	/**
	 * The display text is escaped the same way as in getData. An empty string is returned unless
	 * exactly one code is selected.
	 */
	public String getExpositionRiskText() {
		List<Code> selectedCodes = expositionRisk.getSelectedValue();
		if (selectedCodes != null && selectedCodes.size() == 1) {
			return escapeXML(selectedCodes.get(0).getDisplay());
		}
		return "";
	}
	
	/**
	 * Year and month only, joined by a dash.
	 */
	public String getExpositionRiskDate() {
		return DateTimeFormat.getFormat("yyyy-MM").format(date.getValue());
	}

	public void edit(Element entry) {
		editExpositionRisk(entry);
	}
	
	/**
	 * Fills the form from a stored entry. Every lookup goes through getElement, which returns null
	 * for a null parent, so missing sections are skipped rather than throwing.
	 */
	private void editExpositionRisk(Element entry) {
		if (entry == null) {
			return;
		}
		
		// "completed" in any letter case unchecks the status; any other value checks it.
		Element statusCode = getElement(entry, "statusCode");
		if (statusCode != null) {
			String value = statusCode.getAttribute("value");
			if (value.equalsIgnoreCase("completed")) {
				status.setValue(false);
			} else {
				status.setValue(true);
			}
		}
		
		// getElement searches all descendants, so this finds the first effectiveTime in document
		// order under the entry. A single value attribute wins; otherwise low and high are read.
		Element effectiveTime = getElement(entry, "effectiveTime");
		if (effectiveTime != null && effectiveTime.getAttribute("value") != null && !effectiveTime.getAttribute("value").isEmpty()) {
			actTimeLow = effectiveTime.getAttribute("value");
		} else {
			Element low = getElement(effectiveTime, "low");
			if (low != null && low.getAttribute("value") != null) {
				actTimeLow = low.getAttribute("value");
			}
			// active entries are stored without a high element
			Element high = getElement(effectiveTime, "high");
			if (high != null && high.getAttribute("value") != null) {
				actTimeHigh = high.getAttribute("value");
			}
		}

		Element observation = getElement(entry, "observation");
		
		// The observation's own date drives the picker. The string's length chooses the pattern,
		// both for a single value and for a low bound.
		effectiveTime = getElement(observation, "effectiveTime");
		if (effectiveTime != null) {
			if (effectiveTime.getAttribute("value") != null && !effectiveTime.getAttribute("value").isEmpty()) {
				String value = effectiveTime.getAttribute("value");
				String format = getDateTimeParseFormat(value);
				Date dateTime = DateTimeFormat.getFormat(format != null ? format : value).parse(value);
				date.setDate(dateTime);
			} else {
				Element low = getElement(effectiveTime, "low");
				if (low != null && low.getAttribute("value") != null) {
					String lowValue = low.getAttribute("value"); // yyyyMM
					// The low value (year and month, or the full date getData writes) is used.
					if (lowValue != null) {
						Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(lowValue)).parse(lowValue);
						date.setDate(dateTime);
					}
				}
			}
		}
		
		// Each name is taken from the first child node of the matching element, which is expected
		// to be its text.
		Element author = getElement(observation, "author");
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
		
		// Looked up under author; when author is null, time is null too and authorTime stays
		// unchanged.
		Element time = getElement(author, "time");
		if (time != null && time.getAttribute("value") != null && !time.getAttribute("value").isEmpty()) {
			authorTime = time.getAttribute("value");
		} else {
			Element low = getElement(time, "low");
			if (low != null && low.getAttribute("value") != null) {
				authorTime = low.getAttribute("value");
			}
		}
		
		Element entryRelationship = getElement(observation, "entryRelationship");
		
		// The code attribute selects the combo entry. The collapsible header shows the display
		// name, and the item is collapsed so edited entries start closed.
		Element value = getElement(entryRelationship, "value");
		if (value != null) {
		expositionRisk.setSelectedCode(value.getAttribute("code"));
			collapsibleText.setText("Expositionsrisiko " + value.getAttribute("displayName"));
			collapsibleItem.collapse();
		}
	}
	
	/**
	 * Returns the first element with the given tag at any depth below root, in document order. It
	 * returns null for a null root or when no element matches.
	 */
	private Element getElement(Element root, String find) {
		if (root == null) {
			return null;
		}
		NodeList nl = root.getElementsByTagName(find);
		if (nl == null || nl.getLength() == 0) {
			return null;
		}
		return (com.google.gwt.xml.client.Element) nl.item(0);
	}

	/**
	 * Stores the event for the validators' messages and switches the combo box language.
	 */
	public void onLanguageChange(LanguageEvent languageEvent) {
		this.languageEvent = languageEvent;
		expositionRisk.changeLanguage(languageEvent.getLanguageCode());
	}
	
	/**
	 * Null or fewer than four characters yields null. Even lengths from 4 to 14 map to
	 * increasingly precise patterns. Any other length, such as fourteen digits plus a +hhmm
	 * offset, falls back to the pattern with a zone.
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
	 * The audit parameter carries only the event name passed in.
	 */
	public A2R2AuditParameter getA2R2AuditData(String a2r2AuditEvent) {
		return new A2R2AuditParameter(a2r2AuditEvent);
	}

	public String getDescription() {
		return "";
	}

	/**
	 * These getters return the trimmed field text, so whitespace-only names come back as empty
	 * strings.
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
	
	public void expand() {
		collapsibleItem.expand();
	}
	
	/**
	 * Null becomes an empty string. The result carries both XML entities and replaceAll backslash
	 * escapes, so it is meant to be used as a replacement string.
	 */
	private String escapeXML(String value) {
		if (value == null) {
			return "";
		}
		// "\" and "$" run first because every replaced value ends up as a replaceAll replacement,
		// where a bare "$" would be read as a group reference; "\$" yields a literal dollar sign. The "&"
		// step must come before the other entity steps, or the "&" inside "&lt;" would be escaped
		// again into "&amp;lt;".
		value = value.replace("\\", "\\\\");
		value = value.replace("$", "\\$");
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("\"", "&quot;");
		value = value.replace("'", "&apos;");
		return value;
	}
	
	/**
	 * JSNI call to a uuid function on the host page's window; the page has to define it, or the
	 * JavaScript call fails when getData runs.
	 */
	public static native String uuid(String format, String radix) /*-{
		return $wnd.uuid(format, radix);
	}-*/;

	/**
	 * The static binder is created when the class is first used, before any constructor runs.
	 */
	private static ExpositionRiskUiBinder uiBinder = GWT.create(ExpositionRiskUiBinder.class);

	/**
	 * The root type is IsWidget, which is why the constructor calls asWidget on the bound result.
	 */
	interface ExpositionRiskUiBinder extends UiBinder<IsWidget, ExpositionRisk> {
	}
}
