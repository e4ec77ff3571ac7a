/*
 * Provides one collapsible form card for a past illness relevant to vaccination: a status
 * checkbox, a value-set combo box of illnesses, a date and the author's prefix, given name and
 * surname. The owner injects a presenter, passes language and patient changes in, and may load an
 * existing XML entry through edit, which fills the widgets and remembers the entry's act and
 * author times. On submit, getData validates the fields and fills ${pastIllness.*} placeholders in
 * a caller-supplied XML snippet with the entered values, times, a counter and a random identifier.
 * reset returns the card to a new-entry state.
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

public class PastIllness extends Composite
{
    /**
     * The presenter
     */
    protected VaccinationSubmitPresenter presenter = null;
    /**
     * The root panel
     */
    @UiField
    public MaterialPanel rootPanel = null;
    /**
     * The collapsible item
     */
    @UiField
    public SpiritMaterialCollapsibleItem collapsibleItem = null;
    /**
     * The collapsible header title
     */
    @UiField
    public MaterialLink collapsibleText = null;
    /**
     * The collapsible body
     */
    @UiField
    public MaterialCollapsibleBody collapsibleBody = null;
    /**
     * The status of the past illness (active or completed)
     */
    @UiField
    public MaterialCheckBox status = null;
    /**
     * The past Illness
     */
    @UiField(provided = true)
    public SpiritValueSetMaterialComboBox pastIllness = null;
    /**
     * The date
     */
    @UiField
    public SpiritMaterialDatePicker date = null;
    /**
     * THe signature will be set by the user
     */
    @UiField
    public MaterialCheckBox userIsAuthor = null;
    /**
     * The signature prefix
     */
    @UiField
    public SpiritMaterialTextBox authorPrefix = null;
    /**
     * The authors given name
     */
    @UiField
    public SpiritMaterialTextBox authorGiven = null;
    /**
     * The authors sur name
     */
    @UiField
    public SpiritMaterialTextBox authorSurname = null;
    /**
     * The current selected language
     */
    private LanguageEvent languageEvent = null;
    /**
     * The act time of an edited entry
     */
    private String actTime = null;
    /**
     * The author time of an edited entry
     */
    private String authorTime = null;
    /**
     *
     * @param presenter
     */
    public void setPresenter(VaccinationSubmitPresenter presenter)
    {
        // Must be set before the author checkbox is ticked, because its change handler reads the
        // current user through this presenter.
        this.presenter = presenter;
    }
    /**
     * Resets the module for a new entry
     */
    public void reset(boolean resetLivecylce)
    {
        // A checked status box is written as active by getData, an unchecked one as completed.
        status.setValue(true);
        // After the value set has loaded, index 0 is the blank placeholder item the listener
        // inserts first, so the illness is cleared and the list validator fails until a real one
        // is chosen.
        pastIllness.setSelectedIndex(0);
        date.setDate(new Date());
        // Unticking does not empty the author fields by itself, so they are cleared explicitly
        // below.
        userIsAuthor.setValue(false);
        authorPrefix.setText("");
        authorGiven.setText("");
        authorSurname.setText("");
        // Null times mark a new entry: getData then stamps the current time instead of reusing
        // times loaded by edit.
        actTime = null;
        authorTime = null;
        // Removes error or success markers left from an earlier validation so the fresh form shows
        // none.
        pastIllness.clearErrorOrSuccess();
        date.clearErrorOrSuccess();
        authorPrefix.clearErrorOrSuccess();
        authorSurname.clearErrorOrSuccess();
        authorGiven.clearErrorOrSuccess();
    }
    /**
     * Set the cimponent enabled or disabled
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
        // Only the input widgets are toggled; the collapsible header and card stay usable either
        // way.
        status.setEnabled(enabled);
        pastIllness.setEnabled(enabled);
        date.setEnabled(enabled);
        userIsAuthor.setEnabled(enabled);
        authorPrefix.setEnabled(enabled);
        authorGiven.setEnabled(enabled);
        authorSurname.setEnabled(enabled);
    }
    /**
     * The patient has changed
     * @param patient
     */
    public void onPatientSelection(final EhrPatientClientDto patient, boolean resetLivecylce)
    {
        try
        {
            // The birthdate's length selects the pattern, so a partial birthdate such as a year
            // alone still sets a lower bound, keeping the illness date from lying before the
            // patient's birth.
            String format = getDateTimeParseFormat(patient.getBirthdate());
            if(format != null)
            {
                Date min = DateTimeFormat.getFormat(format).parse(patient.getBirthdate());
                date.setDateMin(min);
            }
            else
                date.setDateMin(null);
        }
        catch(Exception e)
        {
            // Any failure, including a null patient or a birthdate the pattern cannot parse, drops
            // the lower bound and restores the 100-year range the constructor sets.
            date.setDateMin(null);
            date.setYearsToDisplay(100);
        }
    }
    /**
     * UIBinder implementation
     */
    interface PastIllnessUiBinder extends UiBinder<IsWidget, PastIllness>
    {
    }
    /**
     * Generated through GWT deferred binding from the matching UiBinder template.
     */
    private static PastIllnessUiBinder uiBinder = GWT.create(PastIllnessUiBinder.class);
    /**
     * The combo box is built before createAndBindUi because its field is marked provided, so the
     * binder uses this instance; the other widgets exist only after binding, which is why their
     * validators and limits are set afterwards.
     */
    public PastIllness()
    {
        //Default
        pastIllness = new SpiritValueSetMaterialComboBox(CSDefinition.ELGACodes, "1.2.40.0.34.6.0.10.2");
        //Default
        pastIllness.changeLanguage("en");
        // Runs once the value set has loaded its codes: the list is rebuilt so index 0 is a blank
        // entry, followed by one item per code labelled with its display text.
        pastIllness.setSpiritValueSetListener(new SpiritValueSetListener()
        {
            @Override
            public void onInitializationFinished(List<Code> codes)
            {
                pastIllness.clear();
                // The anonymous code's toString returns the empty string so the blank entry shows
                // no text.
                pastIllness.addItem("", new CodeImpl()
                {
                    @Override
                    public String toString()
                    {
                        return "";
                    }
                });
                for(Code code : codes)
                {
                    String display = code.getDisplay();
                    //Create a new item in the combobox
                    pastIllness.addItem(display, code);
                }
            }
        });
        pastIllness.addValidator(getListBoxValidator());
        initWidget(uiBinder.createAndBindUi(this).asWidget());
        date.addValidator(getDateValidator());
        // Days after today cannot be picked; the date validator checks the same bound by day.
        date.setDateMax(new Date());
        date.setYearsToDisplay(100);
        // Only given name and surname get a validator, so the prefix may stay empty.
        authorGiven.addValidator(getTextBoxValidator());
        authorSurname.addValidator(getTextBoxValidator());
        //Listen to author change
        userIsAuthor.addValueChangeHandler(new ValueChangeHandler<Boolean>()
        {
            @Override
            public void onValueChange(ValueChangeEvent<Boolean> event)
            {
                // Only ticking the box fills the name fields; unticking leaves whatever text is
                // there.
                if(event.getValue())
                {
                    // Dereferences presenter, so setPresenter must have been called before the
                    // user ticks the box.
                    SpiritUserClientDto user = presenter.getModule().getModuleManager().getUser();
                    //Author name
                    if(user.getTitle() != null && user.getTitle().length != 0)
                        authorPrefix.setText(user.getTitle()[0]);
                    // Each name part takes only the first element of the user's array, and a null
                    // or empty array leaves that field untouched.
                    if(user.getSurname() != null && user.getSurname().length != 0)
                        authorSurname.setText(user.getSurname()[0]);
                    if(user.getGivenName() != null && user.getGivenName().length != 0)
                        authorGiven.setText(user.getGivenName()[0]);
                }
            }
        });
    }
    /**
     * Validates that a code other than the empty first entry is selected
     *
     * @return
     */
    private Validator<List<Code>> getListBoxValidator()
    {
        // A selection passes only when it holds at least one code and the first one has a non-null
        // code value.
        return new AbstractValidator<List<Code>>("")
        {
            // Caches the last value checked so getInvalidMessage can choose its text without being
            // given the value again.
            private List<Code> value = null;

            @Override
            public int getPriority()
            {
                return 0;
            }

            @Override
            public boolean isValid(List<Code> value)
            {
                this.value = value;
                if(value == null || value.size() == 0 || value.get(0).getCode() == null)
                    return false;
                return true;
            }

            // Reads languageEvent, so onLanguageChange must have run before a message is
            // requested, or this dereferences null.
            @Override
            public String getInvalidMessage(String controlPrefix)
            {
                //Value not valid
                if(value == null || value.size() == 0 || value.get(0).getCode() == null)
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                return "";
            }
        };
    }
    /**
     * get validator
     *
     * @return
     */
    private AbstractValidator<String> getTextBoxValidator()
    {
        // Whitespace-only input counts as empty, so a name made of spaces fails with the
        // mandatory-field message.
        return new AbstractValidator<String>("")
        {
            private String value = null;

            @Override
            public int getPriority()
            {
                return 0;
            }

            @Override
            public boolean isValid(String value)
            {
                this.value = value;
                if(value == null || value.trim().length() == 0)
                    return false;
                return true;
            }

            @Override
            public String getInvalidMessage(String controlPrefix)
            {
                //Value not valid
                if(value == null || value.trim().length() == 0)
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                return "";
            }
        };
    }
    /**
     * get validator
     *
     * @return
     */
    private AbstractValidator<Date> getDateValidator()
    {
        // Follows the same value-caching pattern as the other validators, so the message depends
        // on the last date checked.
        return new AbstractValidator<Date>("")
        {
            Date value = null;

            @Override
            public int getPriority()
            {
                return 0;
            }

            @Override
            public boolean isValid(Date value)
            {
                this.value = value;
                //Incorrect entrie
                if(value == null)
                    return false;
                //If the date is above the actual
                final DateTimeFormat dateFormater = DateTimeFormat.getFormat("yyyyMMdd");
                String nowDateString = dateFormater.format(new Date());
                //Compare against today without the time of day
                Date nowDate = dateFormater.parse(nowDateString);
                // Compares the days only, so any time today passes and only a later
                // day fails. A later day leaves this.value non-null, so getInvalidMessage reports
                // "general.field.not.valid" rather than "general.field.mandatory".
                if(nowDate.compareTo(dateFormater.parse(dateFormater.format(value))) < 0)
                {
                    value = null;
                    return false;
                }
                return true;
            }

            @Override
            public String getInvalidMessage(String controlPrefix)
            {
                //No value given
                if(value == null)
                    return languageEvent.getLanguageProperties().getString("general.field.mandatory");
                return languageEvent.getLanguageProperties().getString("general.field.not.valid");
            }
        };
    }
    /**
     * Validate the entries
     * @return
     */
    public boolean validateSubmitData()
    {
        // Each validate() call is the left operand of the conjunction, so every field is validated
        // and marked even after an earlier one fails, instead of stopping at the first error.
        boolean isValid = true;
        isValid = pastIllness.validate();
        isValid = date.validate() && isValid;
        isValid = authorGiven.validate() && isValid;
        isValid = authorSurname.validate() && isValid;
        return isValid;
    }
    /**
     * Return the data for final flatten the final template
     * @return
     */
    public String getData(String componentSectionEntry, int counter)
    {
        //The entry is not valid
        if(!validateSubmitData())
            return null;
        //Set the status code
        if(status.getValue())
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.status\\}", "active");
        else
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.status\\}", "completed");
        //Setting the illness
        List<Code> selectedCodes = pastIllness.getSelectedValue();
        // With no selection or several, the code, system and display placeholders stay in the
        // snippet unreplaced.
        if(selectedCodes != null && selectedCodes.size() == 1)
        {
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.code\\}", selectedCodes.get(0).getCode());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.system\\}", selectedCodes.get(0).getCodingScheme());
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.display\\}", escapeXML(selectedCodes.get(0).getDisplay()));
        }
        // Only the day is written; a time of day on the picked date is dropped in the eight-digit
        // result.
        String dateTime = DateTimeFormat.getFormat("yyyyMMdd").format(date.getValue());
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.time\\}", dateTime);
        //Set the signature
        if(authorPrefix.getText().trim().isEmpty())
            componentSectionEntry = componentSectionEntry.replaceAll("<prefix>\\$\\{pastIllness.author.prefix\\}</prefix>", "");
        else
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.prefix\\}", escapeXML(authorPrefix.getText().trim()));
        // An empty surname or given name is written as a dash, whereas an empty prefix removes its
        // whole prefix element; validation normally keeps these two non-empty.
        if(authorSurname.getText().trim().isEmpty())
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.surname\\}", "-");
        else
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.surname\\}", escapeXML(authorSurname.getText().trim()));
        if(authorGiven.getText().trim().isEmpty())
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.givenname\\}", "-");
        else
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.givenname\\}", escapeXML(authorGiven.getText().trim()));
        //If edited
        if(authorTime != null)
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.time\\}", authorTime);
        else
        {
            // A new entry gets the current moment down to seconds, with time-zone offset, as its
            // author time.
            Date now = new Date();
            String nowDateTime = DateTimeFormat.getFormat("yyyyMMddHHmmssZ").format(now);
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.author.time\\}", nowDateTime);
        }
        if(actTime != null)
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.act.time\\}", actTime);
        else
        {
            // The act time of a new entry is only the current day, unlike the author time above.
            Date now = new Date();
            String nowDateTime = DateTimeFormat.getFormat("yyyyMMdd").format(now);
            componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.act.time\\}", nowDateTime);
        }
        //Set the problem text
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.problem\\}", "" + counter);
        // The counter fills problem and problemCode and suffixes the id, so with counter 3 the
        // extension is a fresh random UUID followed by ".3"; each call makes a new UUID, even for
        // an edited entry.
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.problemCode\\}", "" + counter);
        componentSectionEntry = componentSectionEntry.replaceAll("\\$\\{pastIllness.id.extension\\}", uuid("", "") + "." + counter);
        return componentSectionEntry;
    }
    public String getIllnessText()
    {
        List<Code> selectedCodes = pastIllness.getSelectedValue();
        // Returns the escaped display text when exactly one code is selected, otherwise the empty
        // string.
        if(selectedCodes != null && selectedCodes.size() == 1)
            return escapeXML(selectedCodes.get(0).getDisplay());
        return "";
    }
    public String getIllnessDate()
    {
        // Year and month joined by a dash, unlike the eight-digit day getData writes.
        return DateTimeFormat.getFormat("yyyy-MM").format(date.getValue());
    }
    /**
     * Edit the class entries with the given entry
     * @param entry
     */
    public void edit(Element entry)
    {
        // A null entry leaves the form unchanged.
        editPastIllness(entry);
    }
    /**
     * Edit the class entries with the given entry
     * @param entry
     */
    private void editPastIllness(Element entry)
    {
        //No entry to edit
        if(entry == null)
            return;
        // getElement searches all descendants, so this takes the first statusCode anywhere inside
        // the entry.
        Element statusCode = getElement(entry, "statusCode");
        if(statusCode != null)
        {
            String value = statusCode.getAttribute("value");
            // Only a case-insensitive completed unticks the box; every other value marks the entry
            // active, and a missing statusCode leaves the box as it was.
            if(value.equalsIgnoreCase("completed"))
                status.setValue(false);
            else
                status.setValue(true);
        }
        // The time is kept verbatim for getData: a non-empty value wins, otherwise the low bound;
        // with neither, actTime keeps its earlier value. Because the search reaches descendants,
        // this can be the observation's effectiveTime when the entry has none of its own.
        Element effectiveTime = getElement(entry, "effectiveTime");
        if(effectiveTime != null && effectiveTime.getAttribute("value") != null && !effectiveTime.getAttribute("value").isEmpty())
            actTime = effectiveTime.getAttribute("value");
        else
        {
            Element low = getElement(effectiveTime, "low");
            if(low != null && low.getAttribute("value") != null)
                actTime = low.getAttribute("value");
        }
        // When absent, observation is null and getElement returns null for a null root, so the
        // lookups below find nothing.
        Element observation = getElement(entry, "observation");
        //Date
        effectiveTime = getElement(observation, "effectiveTime");
        if(effectiveTime != null)
        {
            //We have direct a date set
            if(effectiveTime.getAttribute("value") != null && !effectiveTime.getAttribute("value").isEmpty())
            {
                //Parse the date that we get what is excpected by the parser
                final String value = effectiveTime.getAttribute("value");
                // The parse pattern follows the value's length, so an eight-character value is
                // read as yyyyMMdd.
                final Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(value)).parse(value);
                //set the date
                date.setDate(dateTime);
            }
            else
            {
                //Set the value low or high
                Element low = getElement(effectiveTime, "low");
                if(low != null && low.getAttribute("value") != null)
                {
                    final String lowValue = low.getAttribute("value");

                    // The low bound (year and month, or the full date getData writes) is applied
                    // to the picker.
                    if(lowValue != null)
                    {
                        final Date dateTime = DateTimeFormat.getFormat(getDateTimeParseFormat(lowValue)).parse(lowValue);
                        //Set the low date
                        date.setDate(dateTime);
                    }
                }
            }
        }
        // Each name part is taken from the text of the matching element's first child.
        Element author = getElement(observation, "author");
        if(author != null)
        {
            if(getElement(author, "prefix") != null)
                authorPrefix.setText(getElement(author, "prefix").getFirstChild().getNodeValue());
            if(getElement(author, "given") != null)
                authorGiven.setText(getElement(author, "given").getFirstChild().getNodeValue());
            if(getElement(author, "family") != null)
                authorSurname.setText(getElement(author, "family").getFirstChild().getNodeValue());
        }
        //Save the time entry
        Element time = getElement(author, "time");
        // With no author, getElement returns null for time as well, so authorTime keeps its
        // earlier value.
        if(time != null && time.getAttribute("value") != null && !time.getAttribute("value").isEmpty())
            authorTime = time.getAttribute("value");
        else
        {
            Element low = getElement(time, "low");
            if(low != null && low.getAttribute("value") != null)
                authorTime = low.getAttribute("value");
        }
        // The illness comes from the first value element under the first entryRelationship.
        Element entryRelationship = getElement(observation, "entryRelationship");
        Element value = getElement(entryRelationship, "value");
        if(value != null)
        {
            // Selects the combo item with this code, labels the header with a fixed German text
            // plus the display name, and collapses the card so loaded entries start closed.
            pastIllness.setSelectedCode(value.getAttribute("code"));
            collapsibleText.setText("Impfrelevante Erkrankung " + value.getAttribute("displayName"));
            //Auto colllapse
            collapsibleItem.collapse();
        }
    }
    /**
     * Returns the root element with the given name
     *
     * @param root
     * @param find
     * @return
     */
    private Element getElement(Element root, String find)
    {
        // Returns the first matching descendant in document order at any depth, not only a direct
        // child, or null when root is null or nothing matches.
        if(root == null)
            return null;
        NodeList nl = root.getElementsByTagName(find);
        if(nl == null || nl.getLength() == 0)
            return null;
        return (Element) nl.item(0);
    }
    /**
     *
     * @param languageEvent
     */
    public void onLanguageChange(LanguageEvent languageEvent)
    {
        // Kept for the validators, which read their messages from it when a field fails.
        this.languageEvent = languageEvent;
        //Change the language by valueset
        pastIllness.changeLanguage(languageEvent.getLanguageCode());
    }
    /**
     * Return the format of the datetime string for parsing
     *
     * @param dateTime
     * @return
     */
    private static String getDateTimeParseFormat(String dateTime)
    {
        // Null, or fewer than 4 characters, yields null, and onPatientSelection then clears the
        // minimum date.
        if(dateTime == null)
            return null;
        else if(dateTime.length() < 4)
            return null;
        else
        {
            // Only the exact lengths listed get a partial pattern; any other length of four or
            // more, such as five or nine, falls to the full pattern with a zone offset.
            switch(dateTime.length())
            {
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
    }
    public A2R2AuditParameter getA2R2AuditData(String a2r2AuditEvent)
    {
        // Carries only the event name; this card adds no further audit details.
        return new A2R2AuditParameter(a2r2AuditEvent);
    }
    public String getDescription()
    {
        return "";
    }
    /**
     * Return the signature prefix
     *
     * @return
     */
    public String getPersonPrefix()
    {
        // Trimmed the same way as the prefix getData writes, so the caller sees the same text.
        return authorPrefix.getText().trim();
    }
    /**
     * Return the signature sur name
     *
     * @return
     */
    public String getPersonSurname()
    {
        return authorSurname.getText().trim();
    }
    /**
     * Return the signature given name
     *
     * @return
     */
    public String getPersonGiven()
    {
        return authorGiven.getText().trim();
    }
    /**
     * Expands the collapsible item
     */
    public void expand()
    {
        // Opens the card again after edit has collapsed it.
        collapsibleItem.expand();
    }
    /**
     * escape xml specific symbols
     *
     * @param value
     * @return
     */
    private String escapeXML(String value)
    {
        if(value == null)
        {
            return "";
        }
        // Escaped values are used as replaceAll replacement strings, where a bare "$" would be
        // read as a group reference, so it (and a backslash) is backslash-escaped before the XML
        // entities are applied.
        value = value.replace("\\", "\\\\");
        value = value.replace("$", "\\$");
        // The ampersand is replaced first so the entities added after it are not escaped a second
        // time.
        value = value.replace("&", "&amp;");
        value = value.replace("<", "&lt;");
        value = value.replace(">", "&gt;");
        value = value.replace("\"", "&quot;");
        value = value.replace("\'", "&apos;");
        return value;
    }
    /**
     * Builds 32 random hex digits in the browser with a dash after the 8th, 12th, 16th and 20th
     * digits, giving the 8-4-4-4-12 layout, then wraps them in prefix and suffix; getData passes
     * empty strings for both.
     */
    public static native String uuid(String prefix, String suffix)
    /*-{
    var uuid = "";
    for (var i = 0; i < 32; i++) {
        uuid += Math.floor(Math.random() * 16).toString(16);
        if (i == 7 || i == 11 || i == 15 || i == 19) {
        uuid += "-";
        }
    }
    return prefix + uuid + suffix;
    }-*/;
}
