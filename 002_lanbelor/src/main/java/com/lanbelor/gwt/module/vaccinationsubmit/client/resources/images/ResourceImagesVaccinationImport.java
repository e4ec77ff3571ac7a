/*
 * Client bundle that gives GWT code the SVG icon of the vaccination import module through the
 * shared ACCESS instance.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.resources.images;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;

import org.vectomatic.dom.svg.ui.SVGResource;

/**
 * Bildressourcen (SVGs)
 */
public interface ResourceImagesVaccinationImport
extends
ClientBundle
{

	public static final ResourceImagesVaccinationImport		ACCESS			= GWT.create(ResourceImagesVaccinationImport.class);

	@Source("iconVaccinationImport.svg")
	SVGResource moduleIcon();

}
