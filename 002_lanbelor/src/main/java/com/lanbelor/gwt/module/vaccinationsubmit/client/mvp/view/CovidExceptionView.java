/*
 * A GWT widget that holds a panel of CovidException forms and moves their data to and from a CDA
 * XML document. Forms are added one per click of the add button or rebuilt from an existing CDA
 * component by edit, and the parent class's getData writes them back into a CDA string. The
 * presenter and the last LanguageEvent are stored here and handed to every form created later, so
 * setPresenter and onLanguageChange need to run before forms are added. Enable state, language
 * changes, validation, audit data and the summary getters are all forwarded to the CovidException
 * children found in advicePanel.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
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

import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialPanel;

import java.util.ArrayList;
import java.util.List;

public class CovidExceptionView extends Composite
{
	/**
	 * Handed to each CovidException created by a click or by edit; it is null until setPresenter
	 * runs.
	 */
	protected VaccinationSubmitPresenter presenter = null;
	
	/**
	 * The three UiField widgets are filled by createAndBindUi in the constructor and are null
	 * before that call.
	 */
	@UiField public MaterialPanel rootPanel = null;
	@UiField public MaterialButton buttonAddVaccinationAdvice = null;
	@UiField public MaterialPanel advicePanel = null;
	
	/**
	 * Kept so that forms added later get the current language. It is also read by the validator's
	 * message lookup.
	 */
	private LanguageEvent languageEvent = null;
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	
	public CovidExceptionView() 
	{						
		// Binding must come first, because the click handler below is registered on
		// buttonAddVaccinationAdvice, which is only set once binding is done.
		initWidget(uiBinder.createAndBindUi(this).asWidget());
		buttonAddVaccinationAdvice.addClickHandler(new ClickHandler() {
		    @Override
		    public void onClick(ClickEvent event) {
		    	// presenter and languageEvent are read when the click happens, not when the
		    	// handler is registered, so a form added before setPresenter or onLanguageChange
		    	// receives null for them.
		    	CovidException vaccinationAdvice = new CovidException();
       	    	vaccinationAdvice.setPresenter(presenter);
       	    	vaccinationAdvice.onLanguageChange(languageEvent);
       	    	advicePanel.add(vaccinationAdvice);
			}
		});
	}
	
	// ===============================================================================================================================================
	
	public void setId(final String id)
	{
		// Writes the id onto the root DOM element of the composite rather than onto any inner
		// widget.
		this.getElement().setAttribute("id", id);
	}
	
	public void setPresenter(VaccinationSubmitPresenter presenter) throws Exception 
	{
		this.presenter = presenter;
	}
	
	public void addClickHandler(ClickHandler handler)
	{
		// Adds a second handler next to the one from the constructor, so each click still adds a
		// form and also runs this handler.
		buttonAddVaccinationAdvice.addClickHandler(handler);
	}
	
	// ===============================================================================================================================================
	
	public void reset()
	{
		// Also shows the add button again, which edit may have hidden.
		removeVaccinationAdvice();
		buttonAddVaccinationAdvice.setVisible(true);
	}
	
	// ===============================================================================================================================================
	
	private AbstractValidator<String> getTextBoxValidator() 
	{
		return new AbstractValidator<String>("") 
		{
	        private String value;
	        
	        public int getPriority() 
	        {
	            return 0;
	        }

	        @Override
	        public boolean isValid(String value) 
	        {
	            this.value = value;
	            if (value == null || value.trim().length() == 0) 
	            	return false;
	            else
	            	return true;
	        }
	        
	        public String getInvalidMessage(String name) 
	        {
	            if (this.value == null || this.value.trim().length() == 0) 
	            	return languageEvent.getLanguageProperties().getString("general.field.mandatory");
	            else
	            	return "";
	        }
	    };
	}
	
	// ===============================================================================================================================================
	
	private void removeVaccinationAdvice()
	{
		// Matches are collected first and removed afterwards, so the panel's child list is not
		// changed while it is being iterated.
		List<Widget> toRemove = new ArrayList<Widget>();
		for(Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
				toRemove.add(w);
		}
		for (Widget w : toRemove) w.removeFromParent();
	}
	
	// ===============================================================================================================================================
	
	public void setEnabled(boolean enabled)
	{
		buttonAddVaccinationAdvice.setEnabled(enabled);
		
		// Only CovidException children are touched; any other widget in advicePanel keeps its
		// state.
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
				((CovidException)w).setEnabled(enabled);
		}
	}
	
	// ===============================================================================================================================================
	
	private boolean validateSubmitData()
	{
		boolean isValid = true;
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
				isValid = ((CovidException)w).validateSubmitData() && isValid;
		}
		
		return isValid;
	}
	
	// ===============================================================================================================================================
	
	public String getData(String cdaString)
	{
		// Parses the CDA template, finds the component whose section carries the given template
		// id, and fills it with one entry and one table row per form.
		Document cdaXml = XMLParser.parse(cdaString);
		
		Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.2");
		
		// With no forms present, the whole component is removed and the rest of the document is
		// returned unchanged.
		if(!hasData())
		{
			component.getParentNode().removeChild(component);
			return cdaXml.toString();
		}
		
		if(!validateSubmitData())
		{
			// null tells the caller that at least one form failed validation and that no XML was
			// produced.
			return null;
		}
		
		Element section = getElement(component, "section");
		
		// The first entry element below the section is used as a template: it is detached here,
		// and each form fills its own copy, taken from entry.toString().
		Element entry = getElement(section, "entry");
		section.removeChild(entry);
		
		int counter = 0;
		String trVaccinationAdvice = "";
		String negationReason = "";
		CovidException firstVaccinationAdvice = null;
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
			{
				counter++;
				CovidException vaccinationAdvice = (CovidException)w;
				if(firstVaccinationAdvice == null)
					firstVaccinationAdvice = vaccinationAdvice;
				
				// counter numbers the forms from 1 in panel order and is passed on so that each
				// entry's IDs match the row IDs built below.
				String xmlEntry = vaccinationAdvice.getData(entry.toString(), counter);
				// If any form returns null, the whole result is null and no partial document comes
				// back.
				if(xmlEntry == null)
					return null;
				
				// The form's XML belongs to a separately parsed document, so it has to go through
				// importNode before it can be appended to this one.
				section.appendChild(cdaXml.importNode(XMLParser.parse(xmlEntry).getDocumentElement(), true));
				
				String vaccination = vaccinationAdvice.getVaccinationText();
				String product = (vaccinationAdvice.getProductText()==null ?  "nicht anwendbar" : vaccinationAdvice.getProductText());
				String schema = null;
				
				// Schema default: with both a product and a dose present, an empty schema becomes
				// "Normschema"; otherwise it becomes "unbekannt". A schema the user entered is
				// always kept.
				if(vaccinationAdvice.getProductText()!=null && vaccinationAdvice.getDosisText()!=null) 
				{
					schema = (vaccinationAdvice.getSchemaText() == null) ? "Normschema" : vaccinationAdvice.getSchemaText();
				}
				else
				{
					schema = (vaccinationAdvice.getSchemaText() == null) ? "unbekannt" : vaccinationAdvice.getSchemaText();
				}

				String dosis = (vaccinationAdvice.getDosisText() == null) ? "unbekannt" : vaccinationAdvice.getDosisText();	
				String dateFrom = vaccinationAdvice.getVaccinationAdviceDateFrom();
				String dateTo = vaccinationAdvice.getVaccinationAdviceDateTo();
				boolean negation = vaccinationAdvice.getVaccinationAdviceNegation();
				
				// For the second form the row gets the ID "sbdmrec-2" and cells such as
				// "vadvice.target-2". Every text passes through escapeXml before it is inserted
				// into raw markup.
				trVaccinationAdvice += "<tr ID=\"sbdmrec-" + counter + "\">" +
										"<td>" + escapeXml(dateFrom) + " bis " + escapeXml(dateTo)  + "</td>" + 
										"<td ID=\"vadvice.target-" + counter + "\">" + escapeXml(vaccination) + "</td>" + 
										"<td ID=\"vadvice.dosenr-" + counter + "\">" + escapeXml(dosis) + "</td>" + 
										"<td ID=\"vadvice.criterion-" + counter + "\">" + escapeXml(schema) + "</td>" + 
										"<td ID=\"vadvice.prodName-" + counter + "\">" + escapeXml(product) + "</td>" + 
										"</tr>";
				
				if (negation)
				{
					String negationText = vaccinationAdvice.getVaccinationAdviceNegationReason();
					// An empty negation reason is replaced by the default "Ausnahme
					// COVID-19-Impfung" so that the content element is not left empty.
					if (negationText.isEmpty())
						negationText = "Ausnahme COVID-19-Impfung";
					
		            negationReason += "<content ID=\"commentRef-" + counter + "\">" + escapeXml(negationText) + "</content>";
				}
			}
		}
		
		if(counter == 0)
		{
			component.getParentNode().removeChild(component);
			cdaString = cdaXml.toString();
		}
		else
		{
			// literal replacement, so '$' or '\' in the entered texts are kept as they are
			cdaString = cdaXml.toString();
			// The serializer may write the placeholder with or without a space before "/>", so
			// both forms are replaced.
			cdaString = cdaString.replace("<trVaccinationAdvice/>", trVaccinationAdvice);
			cdaString = cdaString.replace("<trVaccinationAdvice />", trVaccinationAdvice);
			if (negationReason!=null)
				cdaString = cdaString.replace("<negation.content/>", negationReason);
			cdaString = cdaString.replace("<negation.content />", negationReason);
		}
		
    	return cdaString;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	private static String escapeXml(String text)
	{
		// htmlEscape turns &, <, >, quotes and apostrophes into entities, so the inserted text
		// cannot break the markup; null stays null.
		return text == null ? null : SafeHtmlUtils.htmlEscape(text);
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	private Element getComponent(Document cdaXml, String templateIdValue)
	{
		// Only the first structuredBody is searched, and only its direct component children.
		// Within a component, the first section found at any depth is checked for a direct
		// templateId child whose root attribute equals the value; null is returned when none
		// matches.
		Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
    	List<Element> components = getElementList(structuredBody, "component");
    	for(Element component : components)
    	{
    		Element section = getElement(component, "section");
    		if(section != null)
    		{
    			List<Element> templateIds = getElementList(section, "templateId");
    			for(Element templateId : templateIds)
    			{
    				String root = templateId.getAttribute("root");
    				if(root != null && root.equals(templateIdValue))
    					return component;
    			}
    		}
    	}
    	
    	return null;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	private Element getComponent(Document cdaXml, String[] templateIdValues)
	{
		Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
    	List<Element> components = getElementList(structuredBody, "component");
    	
    	boolean containsTemplateIDs = true;
    	for(Element component : components)
    	{
    		Element section = getElement(component, "section");
    		NodeList nl = section.getElementsByTagName("templateId");
    		if(nl ==null || nl.getLength() == 0) return null;
			for(String templateIdValue : templateIdValues)
				containsTemplateIDs &= containsTemplateID(nl, templateIdValue);
			if (containsTemplateIDs) return component;
    	}
    	
    	return null;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	private boolean containsTemplateID(NodeList nl, String templateIdValue)
	{
		for(int i=0;i<nl.getLength();i++)
		{
			Element templateId = (Element) nl.item(i);
			String root = templateId.getAttribute("root");
			if(root != null && root.equals(templateIdValue))
				return true;
		}
		
		return false;
	}
	
	// ===============================================================================================================================================
	
	public int edit(Element vaccinationAdviceComponent)
	{
		// A null component returns before the add button is hidden; the other zero results below
		// leave the button hidden.
		if(vaccinationAdviceComponent == null)
			return 0;
		
		buttonAddVaccinationAdvice.setVisible(false);
		
		Element section = getElement(vaccinationAdviceComponent, "section");
		if(section != null)
		{
			List<Element> entries = getElementList(section, "entry");
			if(entries != null && !entries.isEmpty())
			{
				// Any forms already in the panel are replaced, not added to.
				removeVaccinationAdvice();
				for(Element entry : entries)
				{
					CovidException vaccinationAdvice = new CovidException();
					// The form is added to the panel before the presenter and entry data are set,
					// and the language is applied last, after edit has filled it.
					advicePanel.add(vaccinationAdvice);
					vaccinationAdvice.setPresenter(presenter);
					vaccinationAdvice.edit(entry);
					vaccinationAdvice.onLanguageChange(languageEvent);
					if (entries.size()==1) // expand when there is a single entry
						vaccinationAdvice.expand();
				}
				// Returns the number of forms created; for example, a section with three entries
				// gives 3 and leaves all three collapsed.
				return entries.size();
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	private Element getElement(Element root, String find)
	{    	
		// getElementsByTagName searches every descendant, so this returns the first match in
		// document order at any depth, or null.
		NodeList nl = root.getElementsByTagName(find);
		if(nl == null || nl.getLength() == 0)
			return null;
		else
			return (Element) nl.item(0);
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	private List<Element> getElementList(Element root, String find)
	{
		List<Element> elementList = new ArrayList<Element>();
		// Only direct children are scanned, and the name test uses contains, so a prefixed name
		// such as "x:entry" also matches "entry".
		for(Node child = root.getFirstChild(); child!= null; child = child.getNextSibling())
		{
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				Element node = (Element) child;
				if(node.getNodeName().contains(find))
					elementList.add(node);
			}
		}
		
		return elementList;
	}
	
	// ===============================================================================================================================================
	
	public void onLanguageChange(LanguageEvent languageEvent) 
	{
		// Stored first so that forms created later get this event, then pushed to the forms that
		// already exist.
		this.languageEvent = languageEvent;
		
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
				((CovidException)w).onLanguageChange(languageEvent);
		}
	}
	
	// ===============================================================================================================================================
	
	private static String getDateTimeParseFormat(String dateTime)
	{
		if(dateTime == null)
			return null;

		if(dateTime.length()<4)
			return null;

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

	// ===============================================================================================================================================
	
	public List<A2R2AuditParameter> getA2R2AuditDates()
	{
		// Each form adds at most two entries, the ADD audit before the STATISTIK audit, and a null
		// result is skipped.
		List<A2R2AuditParameter> audits = new ArrayList<A2R2AuditParameter>();
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
			{
				CovidException vaccinationAdvice = (CovidException)w;
				
				A2R2AuditParameter a2r2Audit = vaccinationAdvice.getA2R2AuditData("A2R2-VACCINATION-ADVICE-ADD-AUDIT");
				if (a2r2Audit != null) audits.add(a2r2Audit);
				a2r2Audit = vaccinationAdvice.getA2R2AuditData("A2R2-VACCINATION-ADVICE-STATISTIK-AUDIT");
				if (a2r2Audit!=null) audits.add(a2r2Audit);
			}
		}
		return audits;
	}
	
	// ===============================================================================================================================================
	
	public boolean hasData()
	{
		// True as soon as one CovidException is in the panel, whatever its fields contain.
		for (Widget w : this.advicePanel.getChildrenList())
		{
			if (w instanceof CovidException)
			{
				return true;
			}
		}
		return false;
	}
	
	// ===============================================================================================================================================
	
	public String getTitle()
	{
		// The summary getters read only the first form; with no forms, title and description give
		// null while the person getters give "".
		for (Widget w : this.advicePanel.getChildrenList())
			if (w instanceof CovidException)
				return ((CovidException)w).getTitle();
		return null;
	}
	
	public String getDescription()
	{
		for (Widget w : this.advicePanel.getChildrenList())
			if (w instanceof CovidException)
				return ((CovidException)w).getDescription();
		return null;
	}
	
	public String getPersonPrefix()
	{
		for (Widget w : this.advicePanel.getChildrenList())
			if (w instanceof CovidException)
				return ((CovidException)w).getPersonPrefix();
		return "";
	}
	
	public String getPersonSurname()
	{
		for (Widget w : this.advicePanel.getChildrenList())
			if (w instanceof CovidException)
				return ((CovidException)w).getPersonSurname();
		return "";
	}
	
	public String getPersonGiven()
	{
		for (Widget w : this.advicePanel.getChildrenList())
			if (w instanceof CovidException)
				return ((CovidException)w).getPersonGiven();
		return "";
	}

	public void setAddButonVisible(boolean isVisible) {
		// Only sets visibility; existing forms and the enabled state stay as they are.
		buttonAddVaccinationAdvice.setVisible(isVisible);
	}
	
	// ===============================================================================================================================================
	
	interface CovidExceptionViewUiBinder extends UiBinder<IsWidget, CovidExceptionView> {}
	/**
	 * GWT.create builds the binder for this view's ui.xml template, and the constructor's
	 * createAndBindUi uses it to fill the UiField members.
	 */
	private static CovidExceptionViewUiBinder uiBinder = GWT.create(CovidExceptionViewUiBinder.class);
	
	// -------------------------------------------------------------------------------------------------------------------------------

}
