/*
 * Client bundle for the vaccination submit view: it exposes the view's GSS stylesheet as a typed
 * CSS resource through the INSTANCE that GWT.create builds.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.lanbelor.gwt.module.vaccinationsubmit.client.mvp.view.resources.css.VaccinationSubmitViewCssResource;

public interface ResourcesVaccinationSubmitView
extends
ClientBundle
{
	ResourcesVaccinationSubmitView				INSTANCE				= GWT.create (ResourcesVaccinationSubmitView.class);

	@Source ("css/VaccinationSubmitView.gss")
	VaccinationSubmitViewCssResource			gss();

}
