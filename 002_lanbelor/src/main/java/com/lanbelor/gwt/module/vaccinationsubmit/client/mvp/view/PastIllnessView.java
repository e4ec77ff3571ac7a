/*
 * Manages a panel of PastIllness sub-forms for a vaccination submission: the add button appends a
 * blank sub-form, edit rebuilds sub-forms from an existing CDA component, and getData writes them
 * back into a CDA XML string. The presenter and the last language event are kept in fields so each
 * sub-form created later gets them too. Every aggregate method (validation, enabling, audits,
 * person fields, description) walks the panel's children and acts only on PastIllness instances,
 * skipping any other widget in the panel.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;
import com.lanbelor.a2r2.common.ehr.A2R2AuditParameter;
import com.lanbelor.gwt.events.language.LanguageEvent;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.presenter.VaccinationSubmitPresenter;

import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialPanel;

import java.util.ArrayList;
import java.util.List;

public class PastIllnessView extends Composite {
    /**
     * Read when a sub-form is created, so sub-forms added before setPresenter is called get null.
     */
    protected VaccinationSubmitPresenter presenter = null;

    @UiField
    public MaterialPanel rootPanel = null;

    @UiField
    public MaterialButton buttonAddPastIllness = null;

    /**
     * Last event given to onLanguageChange; null until the first call, and handed to each new
     * sub-form so it starts in the current language.
     */
    private LanguageEvent languageEvent = null;

    interface PastIllnessViewUiBinder extends UiBinder<IsWidget, PastIllnessView> {
    }

    private static PastIllnessViewUiBinder uiBinder = GWT.create(PastIllnessViewUiBinder.class);

    public PastIllnessView() {
        // createAndBindUi fills the @UiField members, so this must run before buttonAddPastIllness
        // is used below.
        initWidget(uiBinder.createAndBindUi(this).asWidget());

        buttonAddPastIllness.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // The presenter and language are read from the fields at click time, not when the
                // handler was registered.
                PastIllness pastIllness = new PastIllness();
                pastIllness.setPresenter(presenter);
                pastIllness.onLanguageChange(languageEvent);
                rootPanel.add(pastIllness);
            }
        });
    }

    public void setId(String id) {
        getElement().setAttribute("id", id);
    }

    public void setPresenter(VaccinationSubmitPresenter presenter) throws Exception {
        this.presenter = presenter;
    }

    /**
     * Adds a handler alongside the one set in the constructor, so both run on each click.
     */
    public void addClickHandler(ClickHandler handler) {
        buttonAddPastIllness.addClickHandler(handler);
    }

    /**
     * Clears every sub-form and shows the add button again, which edit hides.
     */
    public void reset() {
        removePastIllness();
        buttonAddPastIllness.setVisible(true);
    }

    private void removePastIllness() {
        // Matches are collected first and removed afterwards, so the children list is not changed
        // while it is being iterated.
        List<Widget> toRemove = new ArrayList<Widget>();
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                toRemove.add(w);
            }
        }

        for (Widget w : toRemove) {
            w.removeFromParent();
        }
    }

    public void setEnabled(boolean enabled) {
        buttonAddPastIllness.setEnabled(enabled);
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                ((PastIllness) w).setEnabled(enabled);
            }
        }
    }

    private boolean validateSubmitData() {
        boolean isValid = true;
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                // The call comes before the &&, so every sub-form is validated even after one has
                // failed.
                isValid = ((PastIllness) w).validateSubmitData() && isValid;
            }
        }
        return isValid;
    }

    /**
     * Returns the updated CDA string, or null when any sub-form fails validation or yields no
     * entry XML.
     */
    public String getData(String cdaString) {
        Document cdaXml = XMLParser.parse(cdaString);

        Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.5");

        // With no sub-forms the whole section component is dropped from the document rather than
        // left empty.
        if (!hasData()) {
            component.getParentNode().removeChild(component);
            return cdaXml.toString();
        }

        if (!validateSubmitData()) {
            return null;
        }

        // The first entry element in the section serves as a template: it is detached here, and
        // its serialized form is passed to each sub-form to fill in.
        Element section = getElement(component, "section");
        Element entry = getElement(section, "entry");
        section.removeChild(entry);

        // One-based position of the sub-form, used for the narrative IDs; with two sub-forms the
        // text holds problem-1 and problem-2 plus matching problemCode IDs.
        int counter = 0;
        String textPastIllness = "";
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                counter++;
                PastIllness pastIllness = (PastIllness) w;
                String xmlEntry = pastIllness.getData(entry.toString(), counter);
                if (xmlEntry == null) {
                    return null;
                }
                // The entry is parsed as a separate document, so it must be imported into cdaXml
                // before it can be appended.
                section.appendChild(cdaXml.importNode(XMLParser.parse(xmlEntry).getDocumentElement(), true));

                // User text is escaped because it is pasted into the XML string as raw markup
                // after serialization.
                String text = escapeXml(pastIllness.getIllnessText());
                String date = escapeXml(pastIllness.getIllnessDate());
                textPastIllness += "<text><content ID=\"problem-" + (counter) + "\">Der Patient hatte <content ID=\"problemCode-" + (counter) + "\">" + text + "</content>(" + date + ").</content></text>";
            }
        }

        if (counter == 0) {
            component.getParentNode().removeChild(component);
            cdaString = cdaXml.toString();
        } else {
            cdaString = cdaXml.toString();
            // the template carries a placeholder element for the narrative text
            cdaString = cdaString.replace("<textPastIllness/>", textPastIllness);
            cdaString = cdaString.replace("<textPastIllness />", textPastIllness);
        }

        return cdaString;
    }

    /**
     * Replaces the five XML special characters with entities; for example A&B <x> becomes A&amp;B
     * &lt;x&gt;. Null is returned unchanged.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Looks only at direct component children of the first structuredBody and returns the first
     * whose section has a direct templateId child with a matching root attribute; null if none
     * matches.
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

    private Element getComponent(Document cdaXml, String[] templateIdValues) {
        Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
        List<Element> components = getElementList(structuredBody, "component");
        boolean containsTemplateIDs = true;
        for (Element component : components) {
            Element section = getElement(component, "section");
            NodeList nl = section.getElementsByTagName("templateId");
            if (nl == null || nl.getLength() == 0) {
                return null;
            }
            for (String templateIdValue : templateIdValues) {
                containsTemplateIDs &= containsTemplateID(nl, templateIdValue);
            }
            if (containsTemplateIDs) {
                return component;
            }
        }
        return null;
    }

    /**
     * True when any templateId element in the list has a root attribute equal to the given value.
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
     * Replaces the current sub-forms with one per direct entry child of the section and returns
     * how many were created; a null component, missing section or no entries returns 0.
     */
    public int edit(Element pastIllnessComponent) {
        if (pastIllnessComponent == null)
            return 0;

        // The add button is hidden even when no entries are found.
        buttonAddPastIllness.setVisible(false);

        Element section = getElement(pastIllnessComponent, "section");
        if (section != null) {
            List<Element> entries = getElementList(section, "entry");

            if (entries != null && !entries.isEmpty()) {
                // Existing sub-forms are cleared only once entries are known to exist, so an empty
                // component leaves them in place.
                removePastIllness();

                for (Element entry : entries) {
                    PastIllness pastIllness = new PastIllness();
                    // Each sub-form is attached to the panel before it is filled from its entry.
                    rootPanel.add(pastIllness);
                    pastIllness.edit(entry);
                    pastIllness.setPresenter(presenter);
                    pastIllness.onLanguageChange(languageEvent);
                    // Only a single loaded entry is expanded; with several, all stay collapsed.
                    if (entries.size() == 1) {
                        pastIllness.expand();
                    }
                }
                return entries.size();
            }

        }
        return 0;
    }

    /**
     * Searches all descendants, not just direct children, and returns the first match in document
     * order, or null.
     */
    private Element getElement(Element root, String find) {
        NodeList nl = root.getElementsByTagName(find);
        if (nl == null || nl.getLength() == 0) {
            return null;
        }
        return (Element) nl.item(0);
    }

    /**
     * Takes only direct element children, matching any node name that contains the text, so a
     * prefixed name such as hl7:entry also matches entry.
     */
    private List<Element> getElementList(Element root, String find) {
        List<Element> elementList = new ArrayList<Element>();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element node = (Element) child;
                if (node.getNodeName().contains(find)) {
                    elementList.add(node);
                }
            }
        }

        return elementList;
    }

    /**
     * Stores the event for sub-forms created later and forwards it to the existing ones.
     */
    public void onLanguageChange(LanguageEvent languageEvent) {
        this.languageEvent = languageEvent;

        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                ((PastIllness) w).onLanguageChange(languageEvent);
            }
        }
    }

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
     * Each sub-form can add up to two audit records, the add audit and then the statistics audit;
     * null results are skipped, so the list may be empty.
     */
    public List<A2R2AuditParameter> getA2R2AuditDates() {
        List<A2R2AuditParameter> audits = new ArrayList<A2R2AuditParameter>();
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                PastIllness pastIllness = (PastIllness) w;
                A2R2AuditParameter a2r2Audit = pastIllness.getA2R2AuditData("A2R2-VACCINATION-PASTILLNESS-ADD-AUDIT");
                if (a2r2Audit != null) {
                    audits.add(a2r2Audit);
                }
                a2r2Audit = pastIllness.getA2R2AuditData("A2R2-VACCINATION-PASTILLNESS-STATISTIK-AUDIT");
                if (a2r2Audit != null) {
                    audits.add(a2r2Audit);
                }
            }
        }
        return audits;
    }

    /**
     * True as soon as one PastIllness sub-form is present, whether or not it has been filled in.
     */
    public boolean hasData() {
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                return true;
            }
        }
        return false;
    }

    public String getTitle() {
        return "Impfrelevante Erkrankung";
    }

    /**
     * Only the first sub-form is consulted; with none, this returns null while the person getters
     * below return an empty string.
     */
    public String getDescription() {
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                return ((PastIllness) w).getDescription();
            }
        }
        return null;
    }

    public String getPersonPrefix() {
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                return ((PastIllness) w).getPersonPrefix();
            }
        }
        return "";
    }

    public String getPersonSurname() {
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                return ((PastIllness) w).getPersonSurname();
            }
        }
        return "";
    }

    public String getPersonGiven() {
        for (Widget w : rootPanel.getChildrenList()) {
            if (w instanceof PastIllness) {
                return ((PastIllness) w).getPersonGiven();
            }
        }
        return "";
    }

    public void setAddButonVisible(boolean isVisible) {
        buttonAddPastIllness.setVisible(isVisible);
    }
}
