/*
 * Builds and reads the vaccination section of a CDA XML document from a list of Vaccination
 * widgets held in rootPanel. The add button's handler creates one Vaccination per click, while
 * edit rebuilds the list from an existing section element. getData parses the CDA string, swaps
 * the section's first entry for one entry per widget and fills the narrative placeholder. If there
 * are no widgets, it writes a single "not done" entry instead. setPresenter and onLanguageChange
 * store state that each Vaccination created later receives, so they should be called before
 * entries are added.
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

public class VaccinationView extends Composite {
	/**
	 * Passed to every Vaccination created by the add handler or by edit; it is null until
	 * setPresenter runs.
	 */
	protected VaccinationSubmitPresenter presenter = null;

	@UiField
	public MaterialPanel rootPanel = null;

	@UiField
	public MaterialButton buttonAddVaccination = null;

	/**
	 * Read only by reset: when false, reset adds one empty Vaccination straight away.
	 */
	private boolean userHasPermissionForAdvice = false;

	/**
	 * Kept so that Vaccination widgets created later get the current language; it stays null until
	 * onLanguageChange is first called.
	 */
	private LanguageEvent languageEvent = null;

	/**
	 * ClickEvent, der programmatisch auf dem Hinzufügen-Button ausgelöst wird
	 */
	class MyClickEvent extends ClickEvent {}

	private static VaccinationViewUiBinder uiBinder = GWT.create(VaccinationViewUiBinder.class);

	interface VaccinationViewUiBinder extends UiBinder<IsWidget, VaccinationView> {}

	public VaccinationView() {
		// createAndBindUi fills the @UiField fields, so rootPanel and buttonAddVaccination are
		// null before this line and the handler below must be registered after it.
		initWidget(uiBinder.createAndBindUi(this).asWidget());

		// Each click appends one new Vaccination at the end of rootPanel; an exception is only
		// logged, and the list is left as it was.
		buttonAddVaccination.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				try {
					Vaccination vaccination = new Vaccination();
					vaccination.setPresenter(presenter);
					vaccination.onLanguageChange(languageEvent);
					rootPanel.add(vaccination);
				} catch (Exception e) {
					GWT.log("", e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the DOM id attribute on the root element of this composite.
	 */
	public void setId(String id) {
		getElement().setAttribute("id", id);
	}

	/**
	 * Only stores both values; nothing already in rootPanel is updated with the new presenter.
	 */
	public void setPresenter(VaccinationSubmitPresenter presenter, boolean userHasPermissionForAdvice) throws Exception {
		this.presenter = presenter;
		this.userHasPermissionForAdvice = userHasPermissionForAdvice;
	}

	public void addClickHandler(ClickHandler handler) {
		buttonAddVaccination.addClickHandler(handler);
	}

	/**
	 * Clears all entries and shows the add button again; handlers added through addClickHandler
	 * also run when the synthetic click below fires.
	 */
	public void reset() {
		removeVaccination();
		buttonAddVaccination.setVisible(true);
		// Firing the click runs the constructor's handler, so without advice permission the view
		// starts with one empty Vaccination instead of none.
		if (!userHasPermissionForAdvice)
			buttonAddVaccination.fireEvent(new MyClickEvent());
	}
	
	/**
	 * Removal happens in a second pass so the panel's child list is not changed while it is being
	 * iterated.
	 */
	private void removeVaccination() {
		List<Widget> toRemove = new ArrayList<Widget>();
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				toRemove.add(w);
		}
		
		for (Widget w : toRemove)
			w.removeFromParent();
	}
	
	public void setEnabled(boolean enabled) {
		buttonAddVaccination.setEnabled(enabled);
		
		for(Widget w : rootPanel.getChildrenList()) {
			if(w instanceof Vaccination)
				((Vaccination)w).setEnabled(enabled);
		}
	}

	/**
	 * Prueft ob alle Daten korrekt eingetragen sind
	 * @return boolean
	 */
	private boolean validateSubmitData() {
		// The call comes before "&& isValid" so validateSubmitData runs on every Vaccination even
		// after an earlier one has failed.
		boolean isValid = true;
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				isValid = ((Vaccination)w).validateSubmitData() && isValid;
		}
		return isValid;
		
	}

	/**
	 * Returns the updated CDA string, or null when validation fails or any Vaccination returns
	 * null XML. The first entry found under the section acts as a template: it is taken out of the
	 * section, and its serialised text is handed to each Vaccination.
	 */
	public String getData(String cdaString) {
		// The template root passed below selects the vaccination component; getElement returns the
		// first matching descendant at each step.
		Document cdaXml = XMLParser.parse(cdaString);
		Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.1");
		Element section = getElement(component, "section");
		Element entry = getElement(section, "entry");
		// Removing the template keeps it out of the output; the detached node can still be
		// serialised in the loop below.
		section.removeChild(entry);
		// With no widgets the method skips validation and writes one fixed entry whose text
		// references #sbdm-1, which matches the content ID written in place of the placeholder.
		if (!hasData()) {
			String noVaccinationEntry = 
			 "<entry typeCode=\"DRIV\"><substanceAdministration moodCode=\"EVN\" negationInd=\"false\" classCode=\"SBADM\"><templateId root=\"1.2.40.0.34.6.0.11.3.28\"/><templateId root=\"2.16.840.1.113883.10.20.1.24\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.12\"/><id root=\"1.2.40.0.34.99.4613.3.5\" extension=\"1\"/><code code=\"90351000119108\" displayName=\"Vaccination not done (situation)\" codeSystem=\"2.16.840.1.113883.6.96\" codeSystemName=\"SNOMED CT\"/><text><reference value=\"#sbdm-1\"/></text><statusCode code=\"completed\"/><effectiveTime nullFlavor=\"UNK\"/><routeCode nullFlavor=\"NA\"/><approachSiteCode nullFlavor=\"NA\"/><consumable typeCode=\"CSM\"><manufacturedProduct xmlns:pharm=\"urn:ihe:pharm:medication\" classCode=\"MANU\"><templateId root=\"1.2.40.0.34.6.0.11.9.31\"/><templateId root=\"2.16.840.1.113883.10.20.1.53\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.7.2\"/><manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><code nullFlavor=\"NA\"/></manufacturedMaterial></manufacturedProduct></consumable></substanceAdministration></entry>";
			Element importedEntry = (Element)section.getOwnerDocument().importNode(XMLParser.parse(noVaccinationEntry).getDocumentElement(), true);
			// The entry is parsed on its own, and the document may then serialise it with an empty
			// xmlns attribute, so that attribute is removed here and again from the string two
			// lines below.
			importedEntry.removeAttribute("xmlns");
			section.appendChild(importedEntry);
			cdaString = cdaXml.toString();			
			cdaString = cdaString.replace("xmlns=\"\"", "");
			// Both spellings of the self-closing placeholder are replaced because the serialiser's
			// output form is not fixed.
			cdaString = cdaString.replaceAll("<vaccination.table/>", "<content ID=\"sbdm-1\">Keine Impfungen durchgeführt.</content>");	
			cdaString = cdaString.replaceAll("<vaccination.table />", "<content ID=\"sbdm-1\">Keine Impfungen durchgeführt.</content>");	
			return cdaString;
		}
		
		// Validation happens only after the empty case, so an empty list never returns null.
		if (!validateSubmitData())
			return null;
		
		int counter = 0;
		String trVaccination = "";
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination) {
				counter++;
				Vaccination vaccination = ((Vaccination) w);
				// counter starts at 1, so the entries and the table IDs below follow the same
				// numbering sbdm-1, sbdm-2, and so on.
				String xmlEntry = vaccination.getData(entry.toString(), counter);
				if (xmlEntry == null)
					return null;
				
				// Entries are appended in the order the widgets appear in rootPanel.
				section.appendChild(cdaXml.importNode(XMLParser.parse(xmlEntry).getDocumentElement(), true));
				String vaccinationText = vaccination.getVaccinationText();
				String product = vaccination.getProductText() == null ? "nicht anwendbar" : vaccination.getProductText();
				String schema = null;

				// The schema default depends on product and dose: with product "X", dose "1" and
				// no schema it is "Normschema", but if either product or dose is missing it is
				// "unbekannt".
				if (vaccination.getProductText() == null || vaccination.getDosisText() == null) {
					schema = vaccination.getSchemaText() == null ? "unbekannt" : vaccination.getSchemaText();
				} else {
					schema = vaccination.getSchemaText() == null ? "Normschema" : vaccination.getSchemaText();
				}

				String dosis = vaccination.getDosisText() == null ? "unbekannt" : vaccination.getDosisText();
				
				// One narrative table per vaccination; the IDs target-n, criterion-n, dosenr-n and
				// prodName-n use the same counter as the entry passed to getData.
				trVaccination += "<table ID=\"sbdm-" + counter + "\"><tbody><tr><td styleCode=\"xELGA_colw:20\">Impfung gegen:</td><td><content ID=\"target-" + counter + "\">" + vaccinationText + "</content></td></tr><tr><td>Impfschema:</td><td><content ID=\"criterion-"+ counter + "\">" + schema + "</content></td></tr><tr><td>Dosis:</td><td><content ID=\"dosenr-" + counter + "\">" + dosis + "</content></td></tr><tr><td>Impfstoff:</td><td><content ID=\"prodName-" + counter + "\">" + product + "</content></td></tr></tbody></table>";

			}
		}
		if (counter == 0) {
			String noVaccinationEntry = 
					 "<entry typeCode=\"DRIV\"><substanceAdministration moodCode=\"EVN\" negationInd=\"false\" classCode=\"SBADM\"><templateId root=\"1.2.40.0.34.6.0.11.3.28\"/><templateId root=\"2.16.840.1.113883.10.20.1.24\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.12\"/><id root=\"1.2.40.0.34.99.4613.3.5\" extension=\"1\"/><code code=\"90351000119108\" displayName=\"Vaccination not done (situation)\" codeSystem=\"2.16.840.1.113883.6.96\" codeSystemName=\"SNOMED CT\"/><text><reference value=\"#sbdm-1\"/></text><statusCode code=\"completed\"/><effectiveTime nullFlavor=\"UNK\"/><routeCode nullFlavor=\"NA\"/><approachSiteCode nullFlavor=\"NA\"/><consumable typeCode=\"CSM\"><manufacturedProduct xmlns:pharm=\"urn:ihe:pharm:medication\" classCode=\"MANU\"><templateId root=\"1.2.40.0.34.6.0.11.9.31\"/><templateId root=\"2.16.840.1.113883.10.20.1.53\"/><templateId root=\"1.3.6.1.4.1.19376.1.5.3.1.4.7.2\"/><manufacturedMaterial classCode=\"MMAT\" determinerCode=\"KIND\"><code nullFlavor=\"NA\"/></manufacturedMaterial></manufacturedProduct></consumable></substanceAdministration></entry>";
					Element importedEntry = (Element)section.getOwnerDocument().importNode(XMLParser.parse(noVaccinationEntry).getDocumentElement(), true);
					importedEntry.removeAttribute("xmlns");
					section.appendChild(importedEntry);
					cdaString = cdaXml.toString();			
					cdaString = cdaString.replace("xmlns=\"\"", "");			
					cdaString = cdaString.replaceAll("<vaccination.table/>", "<content ID=\"sbdm-1\">Keine Impfungen durchgeführt.</content>");	
					cdaString = cdaString.replaceAll("<vaccination.table />", "<content ID=\"sbdm-1\">Keine Impfungen durchgeführt.</content>");	
					
		} else {
			// The concatenated tables for all vaccinations replace the placeholder in a single
			// step.
			cdaString = cdaXml.toString();
			cdaString = cdaString.replaceAll("<vaccination.table/>", trVaccination);
			cdaString = cdaString.replaceAll("<vaccination.table />", trVaccination);
		}

		return cdaString;
	}
	
	/**
	 * Each Vaccination can contribute up to two parameters, first for the entry key and then for
	 * the statistics key; null results are dropped, so the list may be empty.
	 */
	public List<A2R2AuditParameter> getA2R2AuditDates() {
		List<A2R2AuditParameter> audits = new ArrayList<A2R2AuditParameter>();
		String auditKey;
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination) {
				Vaccination vaccination = (Vaccination)w;
				// Audit-Daten für Impfeintrag
				auditKey = "A2R2-VACCINATIONADD-AUDIT";
				
				A2R2AuditParameter a2r2Audit = vaccination.getA2R2AuditData(auditKey);
				if (a2r2Audit != null)
					audits.add(a2r2Audit);
				
				// Audit-Daten für Statistik
				auditKey = "A2R2-VACCINATIONSTATISTIK-AUDIT";
				
				a2r2Audit = vaccination.getA2R2AuditData(auditKey);
				if (a2r2Audit != null)
					audits.add(a2r2Audit);
			}
		}
		
		return audits;
	}

	
	 
	/**
	 * Scans only the direct component children of the first structuredBody. A component matches
	 * when the first section found inside it has a direct templateId child whose root equals the
	 * value. Returns null when no component matches.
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
					if (root != null && root.equals(templateIdValue))
						return component;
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
			if (nl != null && nl.getLength() != 0) {
				for (String templateIdValue : templateIdValues)
					containsTemplateIDs = containsTemplateID(nl, templateIdValue) && containsTemplateIDs;
				
				if (containsTemplateIDs)
					return component;
			} else {
				return null;
			}
		}
		
		return null;
	}
	
	/** Gibt true zurück, wenn die übergebene TemplateID in der Knotenliste vorhanden ist
	 * 
	 * @param nl
	 * @param templateIdValue
	 * @return boolean
	 */
	private boolean containsTemplateID(NodeList nl, String templateIdValue) {
		for (int i = 0; i < nl.getLength(); i++) {
			Element templateId = (Element) nl.item(i);
			String root = templateId.getAttribute("root");
			if (root != null && root.equals(templateIdValue))
				return true;
		}
		
		return false;
	}
	

	/**
	 * Übergibt die vorhandenen Daten zum anzeigen an Vaccination.java
	 * 
	 * @param vaccinationComponent
	 * @return Anzahl der übernommenen Einträge
	 */
	public int edit(Element vaccinationComponent) {
		// Returns the number of entry children placed in the view, or 0 for a null component, a
		// missing section, no entries, or a failure while loading.
		GWT.log("vaccinationComponent " + vaccinationComponent);
		if (vaccinationComponent == null)		
			return 0;

		// The add button is hidden even when nothing is loaded; reset or setAddButonVisible shows
		// it again.
		buttonAddVaccination.setVisible(false);
		Element section = getElement(vaccinationComponent, "section");
		if (section != null) {
			List<Element> entries = getElementList(section, "entry");

			if (entries != null && !entries.isEmpty()) {
				// Existing entries are cleared only when the section really has entries, so an
				// empty section leaves the current list unchanged.
				removeVaccination();
				for (Element entry : entries) {
					try {
						Vaccination vaccination = new Vaccination();
						vaccination.setPresenter(presenter);
						vaccination.edit(entry);
						// The language is applied after edit, so fields filled from the entry get
						// the current language as well.
						vaccination.onLanguageChange(languageEvent);
						rootPanel.add(vaccination);
						// A single entry is expanded at once; with two or more, all stay
						// collapsed.
						if (entries.size() == 1)
							vaccination.expand();
					} catch (Exception e) {
						GWT.log("", e);
						// Returning 0 leaves any Vaccination widgets already added for earlier
						// entries in the panel.
						return 0;
					}
				}
				return entries.size();
			}
		}
		return 0;
	}

	/**
	 * Searches all descendants, not only direct children, and returns the first match in document
	 * order, or null if there is none.
	 */
	private Element getElement(Element root, String find) {
		NodeList nl = root.getElementsByTagName(find);

		if (nl == null || nl.getLength() == 0)
			return null;

		return (Element) nl.item(0);
	}
	
	/**
	 * Checks only direct children, and matches by substring of the node name, so a name such as
	 * "hl7:entry" also matches "entry".
	 */
	private List<Element> getElementList(Element root, String find) {
		List<Element> elementList = new ArrayList<Element>();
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
		
		return elementList;
	}

	
	/**
	 * Stores the event for widgets created later and passes it to every current Vaccination.
	 */
	public void onLanguageChange(LanguageEvent languageEvent) {
		this.languageEvent = languageEvent;
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				((Vaccination)w).onLanguageChange(languageEvent);
		}

	}

	/**
	 * Gibt den Datetimeparseformatter zurück welcher für DateTimeFormat benötigt wird.
	 * 
	 * @param dateTime
	 * @return
	 */
	private static String getDateTimeParseFormat(String dateTime) {
		if (dateTime == null)
			return null;

		if (dateTime.length() < 4)			
			return null;

		switch (dateTime.length()) {
		case 4: // YYYY
			return "yyyy";
		case 6: // YYYYMM
			return "yyyyMM";
		case 8: // YYYYMMDD
			return "yyyyMMdd";
		case 10: // YYYYMMDDHH
			return "yyyyMMddHH";
		case 12: // YYYYMMDDHHMM
			return "yyyyMMddHHmm";
		case 14: // YYYYMMDDHHMMSS
			return "yyyyMMddHHmmss";
		default: // YYYYMMDDHHMMSS+Offset
			return "yyyyMMddHHmmssZ";
		}
	}

	/**
	 * True as soon as rootPanel holds any Vaccination, whether or not its fields are filled.
	 */
	public boolean hasData() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				return true;
		}
		return false;
	}

	public String getTitle() {
		return "Immunisierungseintrag";
	}

	/**
	 * Gibt die Beschreibung der ersten vorhandenen Impfung zurueck
	 * @return String
	 */
	public String getDescription() {
		// Only the first Vaccination in panel order is read; the method returns null when there
		// are none.
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				return ((Vaccination)w).getDescription();
		}
		return null;
	}


	/**
	 * Gibt das Namenspraefix der Person zurueck, welche geimpft wurde
	 */
	public String getPersonPrefix() {
		// Unlike getDescription, the person getters return an empty string when there is no
		// Vaccination.
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				return ((Vaccination)w).getPersonPrefix();
		}
		return "";
	}
	
	public String getPersonSurname() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				return ((Vaccination)w).getPersonSurname();
		}
		return "";
	}
	
	public String getPersonGiven() {
		for (Widget w : rootPanel.getChildrenList()) {
			if (w instanceof Vaccination)
				return ((Vaccination)w).getPersonGiven();
		}
		return "";
	}

	/**
	 * Only changes visibility; the button's enabled state is set separately by setEnabled.
	 */
	public void setAddButonVisible(boolean isVisible) {
		buttonAddVaccination.setVisible(isVisible);
	}
}
