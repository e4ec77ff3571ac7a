/*
 * Client bundle that gives GWT code the SVG icon of the vaccination submit module through the
 * shared ACCESS instance.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.resources.images;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;

import org.vectomatic.dom.svg.ui.SVGResource;

/**
 * Bildressourcen (SVGs)
 */
public interface ResourceImagesVaccinationSubmit
extends
ClientBundle
{

	public static final ResourceImagesVaccinationSubmit		ACCESS			= GWT.create(ResourceImagesVaccinationSubmit.class);

	@Source("iconVaccinationSubmit.svg")
	SVGResource moduleIcon();

}
