/*
 * Keeps a laboratory component element captured by edit() and, in getData, puts it into a CDA
 * string in place of the component whose section has the matching template id. When nothing has
 * been captured, that component is deleted instead. If no such component exists, the document
 * comes back parsed and serialized again, otherwise unchanged.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view;

import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.List;

public class LaborDataStorage {
	/**
	 * Null until edit() is called; edit(null) returns to the state where getData deletes the
	 * component.
	 */
	private Element laborComponent = null;
	
	public void edit(Element laborComponent) {
		this.laborComponent = laborComponent;
	}
	
	public String getData(String cdaString) {
		Document cdaXml = XMLParser.parse(cdaString);
		Element component = getComponent(cdaXml, "1.2.40.0.34.6.0.11.2.7");
		if (component == null) {
			// Returns the serialized parsed document rather than the input string.
			return cdaXml.toString();
		}
		// component entfernen oder ersetzen
		if (laborComponent == null) {
			component.getParentNode().removeChild(component);
		}
		else {
			// The stored element belongs to another document, so a deep import is needed before it
			// can replace the node here.
			Node importedlaborComponent = cdaXml.importNode(laborComponent, true);
			component.getParentNode().replaceChild(importedlaborComponent, component);
		}
		return cdaXml.toString();
	}

	// returns der Component in welchem die Section mit dem Template Identifier enthalten ist
	private Element getComponent(Document cdaXml, String templateIdValue) {
		Element structuredBody = getElement(cdaXml.getDocumentElement(), "structuredBody");
		// Without a structuredBody there is nothing to match, so getData passes the document
		// through.
		if (structuredBody == null) {
			return null;
		}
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
                // Matches by substring on the node name and only among direct children; the list
                // is empty, never null, when nothing matches.
                if (node.getNodeName().contains(find)) {
                	elementList.add(node);
                }
            }
            child = child.getNextSibling();
        }
        return elementList;
	}
}
