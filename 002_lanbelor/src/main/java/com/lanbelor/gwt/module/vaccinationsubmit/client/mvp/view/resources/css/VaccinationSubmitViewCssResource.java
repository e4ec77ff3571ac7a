/*
 * Typed access to the CSS classes of VaccinationSubmitView.gss. Each @ClassName binds a method to
 * a hyphenated selector, and the method returns the class name GWT assigns to it.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.resources.css;

import com.google.gwt.resources.client.CssResource;

public interface VaccinationSubmitViewCssResource
extends
CssResource
{

	@ClassName ("root-margin")
	String rootMargin ();
	
	@ClassName ("display-none")
	String displayNone ();
	
	@ClassName ("combobox")
	String combobox ();
	
	@ClassName ("clearfilter-button")
	String clearFilterButton ();
	
	@ClassName ("organization-table")
	String organizationTable ();
	
}
