/*
 * GWT RPC contract, served at the relative path VaccinationImportService, for reading single rows
 * of an uploaded CSV and for removing its upload directory.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.remoting;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("VaccinationImportService")
public interface VaccinationImportService
extends
RemoteService
{

	public String getVaccinationEntry (String directoryID, int lineNumber) throws Exception;
	public String removeCSV (String directoryID) throws Exception;
	
	public static class Util
	{
		private static VaccinationImportServiceAsync instance;

		/**
		 * Returns the shared instance of the async service.
		 */
		public static VaccinationImportServiceAsync getInstance()
		{
			// Creates the async proxy on first use and caches it in the static field, so every
			// caller shares the same instance.
			if (instance == null)
			{
				instance = GWT.create (VaccinationImportService.class);
			}
			return instance;
		}
	}

}
