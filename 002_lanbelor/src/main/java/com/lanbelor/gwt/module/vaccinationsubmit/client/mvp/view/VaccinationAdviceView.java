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

import gwt.material.design.client.base.validator.AbstractValidator;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * View holding the list of vaccination advices.
 */
public class VaccinationAdviceView
  extends Composite
{
  protected VaccinationSubmitPresenter presenter = null;

  @UiField
  public MaterialPanel rootPanel = null;

  @UiField
  public MaterialButton buttonAddVaccinationAdvice = null;

  @UiField
  public MaterialPanel advicePanel = null;

  /**
   * View reference for target language switch.
   */
  private LanguageEvent           languageEvent = null;

  /**
   * Interface definition for ui binder.
   */
  interface VaccinationAdviceViewUiBinder extends UiBinder<IsWidget, VaccinationAdviceView>
  {
  }

  /**
   * The ui binder instance for this view.
   */
  private static VaccinationAdviceViewUiBinder uiBinder     = GWT.create(VaccinationAdviceViewUiBinder.class);

  public VaccinationAdviceView()
  {
    // createAndBindUi fills the @UiField fields, so handlers can only be attached after this call.
    initWidget(uiBinder.createAndBindUi(this).asWidget());
    
    buttonAddVaccinationAdvice.addClickHandler(new ClickHandler()
    {
      @Override
      public void onClick(ClickEvent event)
      {
        /*
         * Create advice.
         */
        VaccinationAdvice vaccinationAdvice = new VaccinationAdvice();
        vaccinationAdvice.setPresenter(presenter);
        // A new advice takes the language last passed to onLanguageChange, which is null before
        // the first call.
        vaccinationAdvice.onLanguageChange(languageEvent);
        
        /*
         * Add advice at the end.
         */
        advicePanel.add(vaccinationAdvice);
      }
    });
  }

  /**
   * Sets the panel id through {@link com.google.gwt.user.client.Element} attribute.
   * 
   * @param id
   *          the panel id
   */
  public void setId(String id)
  {
    getElement().setAttribute("id", id);
  }

  /**
   * Set presenter.
   * 
   * @param presenter
   *          current presenter
   * @throws Exception
   */
  public void setPresenter(VaccinationSubmitPresenter presenter)
    throws Exception
  {
    // Only advices created after this call receive the presenter; existing advices keep the one
    // they were given.
    this.presenter = presenter;
  }
  
  /**
   * Adds a click handler to the add button.
   */
  public void addClickHandler(ClickHandler handler)
  {
    // This handler runs in addition to the built-in one, which appends an advice.
    buttonAddVaccinationAdvice.addClickHandler(handler);
  }

  /**
   * Reset current view.
   */
  public void reset()
  {
    /*
     * Remove current Advices.
     */
    removeVaccinationAdvice();

    /*
     * To Beginn: Add button visible.
     */
    buttonAddVaccinationAdvice.setVisible(true);
  }

  /**
   * Provide a validator for mandatory text boxes.
   */
  private AbstractValidator<String> getTextBoxValidator()
  {
    return new AbstractValidator<String>("")
    {
      // isValid stores the value so that getInvalidMessage reports on the last value checked. The
      // message therefore depends on isValid having run first.
      private String value;

      @Override
      public int getPriority()
      {
        return 0;
      }

      @Override
      public boolean isValid(String value)
      {
        this.value = value;

        if ((value == null) || (value.trim().length() == 0))
          return false;
        return true;
      }

      @Override
      public String getInvalidMessage(String key)
      {
        if ((value == null) || (value.trim().length() == 0))
          return languageEvent.getLanguageProperties().getString("general.field.mandatory");
        return "";
      }
    };
  }

  /**
   * Remove all Advices from advicePanel.
   */
  private void removeVaccinationAdvice()
  {
    // Removal happens after the loop so the loop never runs over a child list that is changing.
    List<Widget> toRemove = new ArrayList<Widget>();
    
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        toRemove.add(w);
      }
    }
    
    for (Widget w: toRemove)
    {
      w.removeFromParent();
    }
  }

  /**
   * Enables or disables the add button and all advices.
   */
  public void setEnabled(boolean enabled)
  {
    buttonAddVaccinationAdvice.setEnabled(enabled);
    
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        ((VaccinationAdvice)w).setEnabled(enabled);
      }
    }
  }

  /**
   * Validate all material inputs.
   * 
   * @return true, if all data is valid
   */
  private boolean validateSubmitData()
  {
    boolean isValid = true;
    
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        // The advice's check runs before the && so that every advice is validated even after one
        // has failed; swapping the operands would stop at the first failure.
        isValid = ((VaccinationAdvice)w).validateSubmitData() && isValid;
      }
    }
    
    return isValid;
  }

  /**
   * Inserts the vaccination advice entries and their narrative rows into the given CDA document.
   *
   * @param cdaString
   * @return the resulting CDA string, or null if the data is invalid
   */
  public String getData(String cdaString)
  {
    Document cdaXml = XMLParser.parse(cdaString);
    Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.2");           
   
    // Without any advice, the whole advice component is removed and nothing is validated.
    if (!hasData())
    {
      component.getParentNode().removeChild(component);
      return cdaXml.toString();
    }

    // Null means invalid input; the template is left unchanged for the caller.
    if (!validateSubmitData())
      return null;
    
    Element section = getElement(component, "section");
    Element entry = getElement(section, "entry");
    // The section's first entry is a template: it is detached here, and each advice fills a fresh
    // copy of its text, so earlier appends never change it.
    section.removeChild(entry);
    
    int counter = 0;
    
    String trVaccinationAdvice = "";
    String negationReason      = "";
    
    VaccinationAdvice firstVaccinationAdvice = null;
    
    /*
     * For all advices - append a vaccination advice entry to the cda document.
     */
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        // The counter is 1-based and counts only advice widgets. The same number goes into the
        // advice entry and into the row IDs, so the second advice gives "sbdmrec-2",
        // "vadvice.target-2" and "commentRef-2".
        counter++;
        VaccinationAdvice vaccinationAdvice = (VaccinationAdvice)w;
        
        if (firstVaccinationAdvice == null)
          firstVaccinationAdvice = vaccinationAdvice;
        
        String xmlEntry = vaccinationAdvice.getData(entry.toString(), counter);

        // One advice returning null aborts the whole document with null.
        if (xmlEntry == null)
          return null;
        
        // The parsed entry belongs to another document, so it must be imported before appending.
        // Entries land at the end of the section, in panel order.
        section.appendChild(cdaXml.importNode(XMLParser.parse(xmlEntry).getDocumentElement(), true));

        /*
         * Extract strings that are necessary for narrativeText of entry.
         */
        String vaccination  = vaccinationAdvice.getVaccinationText();
        String product      = vaccinationAdvice.getProductText() == null ? "nicht anwendbar" : vaccinationAdvice.getProductText();
        
        String schema       = null;
        // With product or dose missing, a missing schema reads "unbekannt". With both present it
        // reads "Normschema".
        if (vaccinationAdvice.getProductText() == null || vaccinationAdvice.getDosisText() == null)
          schema = vaccinationAdvice.getSchemaText() == null ? "unbekannt" : vaccinationAdvice.getSchemaText();
        else
          schema = vaccinationAdvice.getSchemaText() == null ? "Normschema" : vaccinationAdvice.getSchemaText();

        String dosis        = vaccinationAdvice.getDosisText() == null ? "unbekannt" : vaccinationAdvice.getDosisText();
        
        String dateFrom     = vaccinationAdvice.getVaccinationAdviceDateFrom();
        String dateTo       = vaccinationAdvice.getVaccinationAdviceDateTo();
        
        boolean negation = vaccinationAdvice.getVaccinationAdviceNegation();
        
        /*
         * Create row information for narrative section in cda String.
         */
        trVaccinationAdvice += "<tr ID=\"sbdmrec-" +
                                counter + "\"><td>" +
                                dateFrom + " bis " +
                                dateTo + "</td><td ID=\"vadvice.target-" +
                                counter + "\">" +
                                vaccination + "</td><td ID=\"vadvice.dosenr-" +
                                counter + "\">" +
                                dosis + "</td><td ID=\"vadvice.criterion-" +
                                counter + "\">" +
                                schema + "</td><td ID=\"vadvice.prodName-" +
                                counter + "\">" +
                                product + "</td></tr>";
        
        
        if (negation)
        {
          String negationText = vaccinationAdvice.getVaccinationAdviceNegationReason();
          // An empty reason is replaced by the fixed default text.
          if (negationText.isEmpty())
            negationText = "Ausnahme COVID-19-Impfung";

          negationReason += "<content ID=\"commentRef-" + counter + "\">" + negationText + "</content>";
        }        
      }
    }
    
    if (counter == 0)
    {
      component.getParentNode().removeChild(component);
      cdaString = cdaXml.toString();
    }
    else
    {
      /*
       * Rebuild string with replaced rows.
       */
      cdaString = cdaXml.toString();
      
      // The rows are raw markup, so they go in by string replacement after serialising. Both
      // self-closing forms of the placeholder are replaced.
      cdaString = cdaString.replaceAll("<trVaccinationAdvice/>", trVaccinationAdvice);
      cdaString = cdaString.replaceAll("<trVaccinationAdvice />", trVaccinationAdvice);
      
      if (negationReason != null)
      {
        // With no negated advice, negationReason stays empty, and the placeholder is replaced by
        // nothing.
        cdaString = cdaString.replaceAll("<negation.content/>", negationReason);
        cdaString = cdaString.replaceAll("<negation.content />", negationReason);
      }
    }

    return cdaString;
  }

  /**
   * Finds the body component whose section has the given templateId.
   *
   * @param cdaXml
   * @param templateIdValue
   * @return the component, or null if none matches
   */
  private Element getComponent(Document cdaXml, String templateIdValue)
  {
    // The first component whose section lists the templateId root is returned, otherwise null.
    Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");

    /*
     * Get all components.
     */
    List<Element> components = getElementList(structuredBody, "component");

    /*
     * Find component with correct templateId.
     */
    for (Element component : components)
    {

      Element section = getElement(component, "section");

      if (section != null)
      {
        List<Element> templateIds = getElementList(section, "templateId");

        for (Element templateId : templateIds)
        {
          String root = templateId.getAttribute("root");

          if (root != null && root.equals(templateIdValue))
            return component;
        }
      }
    }

    return null;
  }
  
  
  /**
   * Finds the body component whose section contains all given templateIds.
   *
   * @param cdaXml
   * @param templateIdValues
   * @return the component, or null if none matches
   */
  private Element getComponent(Document cdaXml, String [] templateIdValues)
  {
    Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
    
    boolean containsTemplateIDs = true;
    
    for (Element component: getElementList(structuredBody, "component"))
    {
      Element section = getElement(component, "section");
      NodeList nl = section.getElementsByTagName("templateId");
      
      if (nl == null || nl.getLength() == 0)
        return null;
      
      for (String templateIdValue: templateIdValues)
      {
        // A component can match only if every given root occurs among its templateIds.
        containsTemplateIDs = containsTemplateID(nl, templateIdValue) && containsTemplateIDs;
      }
      
      if (containsTemplateIDs)
        return component;
    }
    
    return null;
  }
  
  /**
   * Checks whether one of the templateId nodes has the given root.
   *
   * @param nl
   * @param templateIdValue
   * @return true, if found
   */
  private boolean containsTemplateID(NodeList nl, String templateIdValue)
  {
    for (int i=0; i<nl.getLength(); i++)
    {
      Element templateId = ((Element)nl.item(i));
      String root = templateId.getAttribute("root");
      
      if (root != null && root.equals(templateIdValue))
        return true;
    }
    
    return false;    
  }

  /**
   * @param vaccinationAdviceComponent
   * @return number of loaded entries
   */
  public int edit(Element vaccinationAdviceComponent)
  {
    // On null the button stays as it is and 0 is returned.
    if (vaccinationAdviceComponent == null)
      return 0;
    
    /*
     * Edit modus: Button is not Visible
     */
    buttonAddVaccinationAdvice.setVisible(false);
    
    Element section = getElement(vaccinationAdviceComponent, "section");

    if (section != null)
    {
      List<Element> entries = getElementList(section, "entry");
      
      if (entries != null && !entries.isEmpty())
      {
        /*
         * Remove Advices from advicePanel
         */
        removeVaccinationAdvice();
        
        for (Element entry: entries)
        {
          /*
           * Create Advice and open it if single.
           */
          VaccinationAdvice vaccinationAdvice = new VaccinationAdvice();
          advicePanel.add(vaccinationAdvice);
          vaccinationAdvice.setPresenter(presenter);
          vaccinationAdvice.edit(entry);
          vaccinationAdvice.onLanguageChange(languageEvent);
          
          // Only a single loaded entry is expanded.
          if (entries.size() == 1)
          {
            vaccinationAdvice.expand();
          }
        }
        
        /*
         * Return number of entries.
         */
        return entries.size();
      }
    }
    
    return 0;
  }

  /**
   * Retrieve an element out of a root element by its name
   * 
   * @param root
   *          root element
   * @param find
   *          searchname
   * 
   * @return single element
   */
  private Element getElement(Element root, String find)
  {
    // getElementsByTagName searches all descendants, not only children. The first match in
    // document order wins, and null is returned when there is none.
    NodeList nl = root.getElementsByTagName(find);

    if (nl == null || nl.getLength() == 0)
      return null;

    return (Element) nl.item(0);
  }

  /**
   * Retrieve the direct child elements of a root element whose name contains the search name
   * 
   * @param root
   *          root element
   * @param find
   *          searchname
   * 
   * @return elements
   */
  private List<Element> getElementList(Element root, String find)
  {
    List<Element> elementList = new ArrayList<Element>();

    for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element node = (Element) child;

        // Matching uses contains, not equality, so a name that merely includes the search text
        // also matches. Only direct children are scanned.
        if ((node.getNodeName()).contains(find))
        {
          elementList.add(node);
        }
      }
    }

    return elementList;
  }

  public void onLanguageChange(LanguageEvent languageEvent)
  {
    this.languageEvent = languageEvent;
    
    // The event is also kept so that advices added later get the same language.
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        ((VaccinationAdvice)w).onLanguageChange(languageEvent);
      }
    }
  }

  /**
   * Get a specific format to parse a dateTime string.
   * 
   * @param dateTime
   *          A string containing a dateTime in CDA format.
   * @return The specific date format pattern
   */
  private static String getDateTimeParseFormat(String dateTime)
  {
    if (dateTime == null)
    {
      return null;
    }

    // Values shorter than four characters, and null, get no pattern.
    if (dateTime.length() < 4)
    {
      return null;
    }

    // Examples: "2021" gives "yyyy", "20210315" gives "yyyyMMdd". Lengths other than 4, 6, 8, 10,
    // 12 and 14, such as 5 or 19, fall through to the zoned pattern.
    switch (dateTime.length())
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
    }

    return "yyyyMMddHHmmssZ";
  }

  /**
   * @return audit parameters of all advices
   */
  public List<A2R2AuditParameter> getA2R2AuditDates()
  {
    List<A2R2AuditParameter> audits = new ArrayList<A2R2AuditParameter>();
    
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        VaccinationAdvice vaccinationAdvice = (VaccinationAdvice)w;
        
        // Each advice yields up to two audit records, the add audit before the statistics audit.
        // Null results are skipped.
        A2R2AuditParameter a2r2Audit = vaccinationAdvice.getA2R2AuditData("A2R2-VACCINATION-ADVICE-ADD-AUDIT");
        
        if (a2r2Audit != null)
          audits.add(a2r2Audit);
        
        a2r2Audit = vaccinationAdvice.getA2R2AuditData("A2R2-VACCINATION-ADVICE-STATISTIK-AUDIT");
        
        if (a2r2Audit != null)
          audits.add(a2r2Audit);        
      }
    }
    
    return audits;
  }

  /**
   * @return true, if at least one advice exists
   */
  public boolean hasData()
  {
    // Only advice widgets count; other children of advicePanel are ignored.
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return true;
      }
    }
    
    return false;
  }

 /**
  * @return title of the first advice
  */
  public String getTitle()
  {
    // Only the first advice is read. The title and description getters return null without an
    // advice, while the person getters return "".
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return ((VaccinationAdvice)w).getTitle();
      }
    }
    
    return null;
  }

 /**
  * @return description of the first advice
  */
  public String getDescription()
  {
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return ((VaccinationAdvice)w).getDescription();
      }
    }
    
    return null;
  }

  /**
   * @return person prefix of the first advice
   */
  public String getPersonPrefix()
  {
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return ((VaccinationAdvice)w).getPersonPrefix();
      }
    }
    
    return "";    
  }

  /**
   * @return person surname of the first advice
   */
  public String getPersonSurname()
  {
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return ((VaccinationAdvice)w).getPersonSurname();
      }
    }
    
    return ""; 
  }

  /**
   * @return person given name of the first advice
   */
  public String getPersonGiven()
  {
    for (Widget w: advicePanel.getChildrenList())
    {
      if (w instanceof VaccinationAdvice)
      {
        return ((VaccinationAdvice)w).getPersonGiven();
      }
    }
    
    return ""; 
  }

  /**
   * @param isVisible
   */
  public void setAddButonVisible(boolean isVisible)
  {
    buttonAddVaccinationAdvice.setVisible(isVisible);
  }
}
