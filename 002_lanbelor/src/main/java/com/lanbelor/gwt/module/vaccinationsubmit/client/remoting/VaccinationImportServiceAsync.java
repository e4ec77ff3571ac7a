/*
 * Async counterpart used by client code: each call returns at once and hands the server's String
 * result, or its failure, to the AsyncCallback.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.remoting;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath("VaccinationTemplateService")
public interface VaccinationImportServiceAsync
{

	public void getVaccinationEntry (String directoryID, int lineNumber, AsyncCallback<String> asyncCallback);
	public void removeCSV (String directoryID, AsyncCallback<String> asyncCallback);
	
}
