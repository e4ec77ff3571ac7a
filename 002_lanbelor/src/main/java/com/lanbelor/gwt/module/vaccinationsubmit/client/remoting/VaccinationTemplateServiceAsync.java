/*
 * Async twin of VaccinationTemplateService for client code. Each call sends its arguments to the
 * server and delivers the result, or a thrown exception, to its AsyncCallback; the write and
 * delete calls report completion as Void.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.remoting;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.HashMap;
import java.util.List;

@RemoteServiceRelativePath("VaccinationTemplateService")
public interface VaccinationTemplateServiceAsync
{

	public void getVaccinationTemplates (String organizationID, AsyncCallback<List<String>> asyncCallback);
	public void getVaccinationTemplate (String organizationID, String templateName, AsyncCallback<HashMap<String, String>> asyncCallback);
	public void writeVaccinationTemplate (String organizationID, String templateName, HashMap<String, String> templateData, AsyncCallback<Void> asyncCallback);
	public void deleteVaccinationTemplate (String organizationID, String templateName, AsyncCallback<Void> asyncCallback);
	
}
