/*
 * GWT RPC contract for listing, reading, saving and deleting vaccination templates per
 * organization. A template travels as a map of string keys to string values.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.remoting;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.HashMap;
import java.util.List;

@RemoteServiceRelativePath("VaccinationTemplateService")
public interface VaccinationTemplateService
extends
RemoteService
{

	public List<String> getVaccinationTemplates (String organizationID) throws Exception;
	public HashMap<String, String> getVaccinationTemplate (String organizationID, String templateName) throws Exception;
	/**
	 * templateData holds the template's key-value pairs, and the server stores them under
	 * templateName for the given organization.
	 */
	public void writeVaccinationTemplate (String organizationID, String templateName, HashMap<String, String> templateData) throws Exception;
	public void deleteVaccinationTemplate (String organizationID, String templateName) throws Exception;
	
	public static class Util
	{
		private static VaccinationTemplateServiceAsync instance;

		/**
		 * Returns the shared instance of the async service.
		 */
		public static VaccinationTemplateServiceAsync getInstance()
		{
			// Builds the async proxy lazily with GWT.create and reuses it for every later call.
			if (instance == null)
			{
				instance = GWT.create (VaccinationTemplateService.class);
			}
			return instance;
		}
	}

}
