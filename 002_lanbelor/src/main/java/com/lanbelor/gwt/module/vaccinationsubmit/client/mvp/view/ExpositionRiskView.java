/*
 * Lets the user add, edit and remove exposition-risk entries and writes them into a CDA XML
 * document. The entries are the ExpositionRisk widgets held as children of rootPanel, which act as
 * the shared state: the add button and edit() create them, while getData, validation, audits and
 * the description getters read them back in panel order. Each new entry copies the presenter and
 * language event held at the moment it is created, so setPresenter and onLanguageChange should run
 * before entries are added. getData takes the section's first entry as a template, fills one copy
 * per widget and swaps a text placeholder for a generated item list.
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

public class ExpositionRiskView extends Composite {
	protected VaccinationSubmitPresenter presenter = null;
	@UiField
	public MaterialPanel rootPanel = null;
	@UiField
	public MaterialButton buttonAddExpositionRisk = null;
	/**
	 * Kept so that entries created later get the current language; it stays null until
	 * onLanguageChange is first called.
	 */
	private LanguageEvent languageEvent = null;
	
	private static ExpositionRiskViewUiBinder uiBinder = GWT.create(ExpositionRiskViewUiBinder.class);

	interface ExpositionRiskViewUiBinder extends UiBinder<IsWidget, ExpositionRiskView> {
	}

	public ExpositionRiskView() {
		// Binding must come first, because the @UiField button is still null until createAndBindUi
		// fills it.
		initWidget(uiBinder.createAndBindUi(this).asWidget());
		buttonAddExpositionRisk.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Each click adds one entry, wired with the presenter and language current at
				// click time; later calls to setPresenter do not reach entries that already exist.
				ExpositionRisk expositionRisk = new ExpositionRisk();
				expositionRisk.setPresenter(presenter);
				expositionRisk.onLanguageChange(languageEvent);
				rootPanel.add(expositionRisk);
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
	 * Extra handlers run alongside the constructor's handler, so each click still adds an entry.
	 */
	public void addClickHandler(ClickHandler handler) {
		buttonAddExpositionRisk.addClickHandler(handler);
	}
	
	public void reset() {
		// Shows the button again, since edit() hides it when it loads a stored component.
		removeExpositionRisk();
		buttonAddExpositionRisk.setVisible(true);
	}
	
	private void removeExpositionRisk() {
		List<Widget> toRemove = new ArrayList<Widget>();
		for (Widget w : rootPanel.getChildrenList()) {
			// Only entry widgets are removed; any other children of rootPanel stay.
			if (w instanceof ExpositionRisk) {
				toRemove.add(w);
			}
		}
		// nicht an der Liste arbeiten über die iteriert wird
		for (Widget w : toRemove) {
			w.removeFromParent();
		}
	}
	
	public void setEnabled(boolean enabled) {
		buttonAddExpositionRisk.setEnabled(enabled);
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				((ExpositionRisk) w).setEnabled(enabled);
			}
		}
	}
	
	private boolean validateSubmitData() {
		boolean isValid = true;
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				// The call comes before isValid so every entry runs its validation even after an
				// earlier one has failed; with the operands swapped, checking would stop at the
				// first failure.
				isValid = ((ExpositionRisk) w).validateSubmitData() && isValid;
			}
		}
		return isValid;
	}
	
	/**
	 * Returns the updated CDA string, or null when validation fails or an entry cannot produce its
	 * data. With no entries the whole component is removed, and validation is skipped entirely.
	 */
	public String getData(String cdaString) {
		Document cdaXml = XMLParser.parse(cdaString);
		Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.4");
		if (!hasData()) {
			// kein Expositionsrisiko vorhanden
			component.getParentNode().removeChild(component);
			return cdaXml.toString();
		}
		if (!validateSubmitData()) {
			return null;
		}
		// es gibt ein Expositionsrisiko
		// den Mustereintrag aus der Blanko-Section entnehmen
		Element section = getElement(component, "section");
		Element entry = getElement(section, "entry");
		// The template entry is taken out of the section, so it appears in the output only as the
		// filled copies appended below.
		section.removeChild(entry);
		int counter = 0;
		String textExpositionRisk = "";
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				counter++;
				// Entry Mustereintrag in einen String umwandeln
				ExpositionRisk expositionRisk = ((ExpositionRisk) w);
				// The counter is 1-based, so the second entry gets 2 and its text IDs become
				// ExpRisk-2 and ExpRiskCode-2.
				String xmlEntry = expositionRisk.getData(entry.toString(), counter);
				if (xmlEntry == null) {
					// die Daten eines Eintrages konnten nicht gelesen werden
					return null;
				}
				// The filled entry is parsed as a separate document, so importNode is needed
				// before it can be appended to cdaXml.
				section.appendChild(cdaXml.importNode(XMLParser.parse(xmlEntry).getDocumentElement(), true));
				// text für das Expositionsrisiko (wird später für den Platzhalter textExpositionRisk eingefügt)
				String text = expositionRisk.getExpositionRiskText();
				expositionRisk.getExpositionRiskDate();
				// Builds one item per entry; two entries yield two items whose IDs end in -1 and
				// -2.
				textExpositionRisk += "<item><content ID=\"ExpRisk-"+counter+"\"><content ID=\"ExpRiskCode-"+counter+"\">Expositionsrisiko " + text+"</content></content></item>";
			}
		}
		if (counter == 0) {
			// kein Expositionsrisiko vorhanden
			component.getParentNode().removeChild(component);
			cdaString = cdaXml.toString();
		}
		else {
			// section mit einem Expositionsrisiko oder mehreren
			cdaString = cdaXml.toString();
			// The placeholder is matched in both self-closing forms, with and without a space,
			// since either spelling may be written.
			cdaString = cdaString.replaceAll("<textExpositionRisk/>", textExpositionRisk);
			cdaString = cdaString.replaceAll("<textExpositionRisk />", textExpositionRisk);
		}
		return cdaString;
	}
	
	// returns der Component in welchem die Section mit dem Template Identifier enthalten ist
	private Element getComponent(Document cdaXml, String templateIdValue) {
		// structuredBody is the first match among all descendants, but only its direct component
		// children are checked.
		Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
		List<Element> components = getElementList(structuredBody, "component");
		for (Element component : components) {
			Element section = getElement(component, "section");
			if (section != null) {
				List<Element> templateIds = getElementList(section, "templateId");
				for (Element templateId : templateIds) {
					String root = templateId.getAttribute("root");
					// The first component whose section has a direct templateId with this root
					// wins; null if none matches.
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
		for (Element component : components) {
			boolean containsTemplateIDs = true;
			Element section = getElement(component, "section");
			NodeList nl = section.getElementsByTagName("templateId");
			// Returns null at once when a section has no templateId, even if a later component
			// would match.
			if (nl == null || nl.getLength() == 0) {
				// section ohne template identifier ist nicht möglich
				return null;
			}
			// Prüfen ob alle gesuchten TemplateIDs in der Section zu finden sind
			for (String templateIdValue : templateIdValues) {
				// A component matches only if every requested id is found; for {"a","b"} against a
				// section holding only "a" the result is false and the next component is tried.
				containsTemplateIDs = containsTemplateID(nl, templateIdValue) && containsTemplateIDs;
			}
			if (containsTemplateIDs) {
				// alle Template Identifier sind gefunden
				return component;
			}
			// nächste Component prüfen
		}
		// die Elemente konnten nicht gefunden werden
		return null;
	}

	/**
	 * Checks the root attribute of every templateId in the list, including nested ones, returning
	 * on the first equal value.
	 */
	private boolean containsTemplateID(NodeList nl, String templateIdValue) {
		for (int i = 0; i < nl.getLength(); i++) {
			// alle Elemente der Element Liste durchlaufen
			Element templateId = (Element) nl.item(i);
			String root = templateId.getAttribute("root");
			if (root != null && root.equals(templateIdValue)) {
				return true;
			}
		}
		return false;
	}
	
	// Anzahl der ExpositionRisk zurück. 0 = keine ExpositionRisk vorhanden oder gesetzt
	public int edit(Element expositionRiskComponent) {
		if (expositionRiskComponent == null) {
			return 0;
		}
		// The button is hidden as soon as a non-null component arrives, even if no entries are
		// found later and 0 is returned.
		buttonAddExpositionRisk.setVisible(false);
		Element section = getElement(expositionRiskComponent, "section");
		if (section == null) {
			return 0;
		}
		List<Element> entries = getElementList(section, "entry");
		if (entries == null || entries.isEmpty()) {
			return 0;
		}
		// Expositionsrisiken wurden gefunden
		removeExpositionRisk();
		for (Element entry : entries) {
			// Expositionsrisiko editieren
			ExpositionRisk expositionRisk = new ExpositionRisk();
			// The widget is attached before being filled, and gets the presenter and language only
			// after edit(entry).
			rootPanel.add(expositionRisk);
			expositionRisk.edit(entry);
			expositionRisk.setPresenter(presenter);
			expositionRisk.onLanguageChange(languageEvent);
			if (entries.size() == 1) {
				// ein einzelnes Expositionsrisiko direkt ausklappen
				expositionRisk.expand();
			}
		}
		return entries.size();
	}
	
	/**
	 * Returns the first descendant with this tag name in document order, at any depth, or null.
	 */
	private Element getElement(Element root, String find) {
		NodeList nl = root.getElementsByTagName(find);
		if (nl == null || nl.getLength() == 0) {
			return null;
		}
		return (Element) nl.item(0);
	}
	
	private List<Element> getElementList(Element root, String find) {
		List<Element> elementList = new ArrayList<Element>();
		Node child = root.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element node = (Element) child;
                // Matches by substring on the node name, so a prefixed name such as hl7:component
                // also matches; only direct children are checked and the list is never null.
                if (node.getNodeName().contains(find)) {
                	elementList.add(node);
                }
            }
            child = child.getNextSibling();
        }
        return elementList;
	}
	
	/**
	 * Stores the event for future entries and passes it on to every existing one.
	 */
	public void onLanguageChange(LanguageEvent languageEvent) {
		this.languageEvent = languageEvent;
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				((ExpositionRisk) w).onLanguageChange(languageEvent);
			}
		}
	}
	
	public List<A2R2AuditParameter> getA2R2AuditDates() {
		List<A2R2AuditParameter> audits = new ArrayList<A2R2AuditParameter>();
		// alle Expositionsrisiken durchgehen und deren Audits sammeln und in einer Liste zurück geben
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				ExpositionRisk expositionRisk = ((ExpositionRisk) w);
				// Each entry gives up to two audit parameters, the add audit before the statistics
				// audit; null results are skipped.
				A2R2AuditParameter a2r2Audit = expositionRisk.getA2R2AuditData("A2R2-VACCINATION-EXPOSITIONRISK-ADD-AUDIT");
				if (a2r2Audit != null) {
					audits.add(a2r2Audit);
				}
				a2r2Audit = expositionRisk.getA2R2AuditData("A2R2-VACCINATION-EXPOSITIONRISK-STATISTIK-AUDIT");
				if (a2r2Audit != null) {
					audits.add(a2r2Audit);
				}
			}
		}
		return audits;
	}
	
	public boolean hasData() {
		// prüfen ob mindestens ein Expositionsrisiko vorhanden ist
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				// Returns true as soon as any entry widget exists, whatever its contents.
				return true;
			}
		}
		return false;
	}
	
	public String getTitle() {
		return "Expositionsrisiko";
	}
	
	public String getDescription() {
		// Only the first entry is asked; the result is null when there is none, whereas the person
		// getters below return an empty string in that case.
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				return ((ExpositionRisk) w).getDescription();
			}
		}
		return null;
	}
	
	public String getPersonPrefix() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				return ((ExpositionRisk) w).getPersonPrefix();
			}
		}
		return "";
	}
	
	public String getPersonSurname() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				return ((ExpositionRisk) w).getPersonSurname();
			}
		}
		return "";
	}

	public String getPersonGiven() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof ExpositionRisk) {
				return ((ExpositionRisk) w).getPersonGiven();
			}
		}
		return "";
	}
	
	public void setAddButonVisible(boolean isVisible) {
		buttonAddExpositionRisk.setVisible(isVisible);
	}
}
