/*
 * Keeps vaccination templates as Java properties files, one per template, in a per-organization
 * folder below the configured vaccination directory. A file is named after its template, with
 * every character other than letters, digits, dot, hyphen and underscore replaced by '#'; the real
 * name stays in the templateName property. Reading and deleting first look for a file under the
 * raw name and then under the sanitized one. Listing loads every file to show the stored names,
 * and each organization or template name goes through resolveChild before use.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.server;

import com.lanbelor.ehr.gwt.remoting.server.SpiritRemoteServiceServlet;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationTemplateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class VaccinationTemplateServiceImpl
extends
SpiritRemoteServiceServlet
implements
VaccinationTemplateService
{
	private static final long serialVersionUID = 6400106740244966439L;

	/**
	 * The child's canonical path must lie under the base path plus a separator; otherwise an
	 * exception rejects the name.
	 */
	private static File resolveChild (File baseDir, String name) throws Exception
	{
		File child = new File (baseDir, name);
		String basePath = baseDir.getCanonicalPath ();
		String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
		if (!child.getCanonicalPath ().startsWith (prefix))
			throw new Exception ("Invalid name: " + name);
		return child;
	}

	@Override
	public List<String> getVaccinationTemplates (String organizationID) throws Exception
	{
		File vaccinationDir = SSysCfgImpl.instance ().getCfgDirFor ("vaccination", "vaccination");
		File vaccinationOrganizationDir = resolveChild (vaccinationDir, organizationID);
		if (vaccinationOrganizationDir.exists ())
		{
			List<String> realNameList = new ArrayList<> ();
			
			String[] filenameList = vaccinationOrganizationDir.list ();
			if (filenameList != null) {
				for (String filename : filenameList) {
					// Each file is loaded to get its stored display name, so the list shows
					// "Grippe Impfung" rather than the file name "Grippe#Impfung".
					HashMap map = getVaccinationTemplate (organizationID, filename);
					if (map.get ("templateName") == null && ((String)map.get ("templateName")).isEmpty ()) {
						realNameList.add (filename);
					}
					else {
						realNameList.add ((String)map.get ("templateName"));
					}
				}
				// Sorts with the server's default-locale Collator, so the order follows language
				// rules rather than raw character codes.
				realNameList.sort (Collator.getInstance ());
			}
			
			return realNameList;
		}
		
		// A missing organization folder is created here, and the call returns an empty list.
		vaccinationOrganizationDir.mkdirs ();
		return new ArrayList<> ();
	}
	
	@Override
	public HashMap getVaccinationTemplate (String organizationID, String templateName) throws Exception
	{
		File vaccinationDir = SSysCfgImpl.instance ().getCfgDirFor ("vaccination", "vaccination");
		File vaccinationOrganizationDir = resolveChild (vaccinationDir, organizationID);
		if (!vaccinationOrganizationDir.exists ())
			vaccinationOrganizationDir.mkdirs ();
		File templateFile = resolveChild (vaccinationOrganizationDir, templateName);
		if (!templateFile.exists ()) {
			// Falls back to the sanitized name, for example "Grippe Impfung" to "Grippe#Impfung".
			// If neither file exists, opening the stream throws FileNotFoundException.
			String systemSaveFilename = templateName.replaceAll ("[^a-zA-Z0-9.\\-_]", "#");
			templateFile = resolveChild (vaccinationOrganizationDir, systemSaveFilename);
		}
		
		FileInputStream fis = new FileInputStream (templateFile);
		Properties properties = new Properties ();
		properties.load (fis);
		fis.close ();
		
		// A missing or empty templateName is filled in with the requested name, so the returned
		// map has a display name for listing.
		if (properties.getProperty ("templateName") == null || properties.getProperty ("templateName").isEmpty ()) {
			properties.put ("templateName", templateName);
		}
		
		HashMap map = new HashMap<> ();
		map.putAll (properties);
		
		return map;
	}
	
	@Override
	public void writeVaccinationTemplate (String organizationID, String templateName, HashMap<String, String> templateData) throws Exception
	{
		// Stores the requested name in templateData when the entry is absent or empty, so the
		// written file carries its display name.
		if (templateData.get ("templateName") == null || templateData.get ("templateName").isEmpty ())
		{
			templateData.put ("templateName", templateName);
		}
		
		File vaccinationDir = SSysCfgImpl.instance ().getCfgDirFor ("vaccination", "vaccination");
		File vaccinationOrganizationDir = resolveChild (vaccinationDir, organizationID);
		if (!vaccinationOrganizationDir.exists ())
			vaccinationOrganizationDir.mkdirs ();
		
		String systemSaveFilename = templateName.replaceAll ("[^a-zA-Z0-9.\\-_]", "#");
		File systemSaveFile = resolveChild (vaccinationOrganizationDir, systemSaveFilename);
		File templateFile = resolveChild (vaccinationOrganizationDir, templateName);
		if (!templateFile.exists ()) {
			// no old file under the raw name to move
		}
		else
		{
			// A file found under the raw name is moved to the sanitized name. If it can be neither
			// renamed nor deleted, the method returns without writing.
			if (!templateFile.renameTo (systemSaveFile))
			{
				if (!templateFile.delete ())
				{
					return;
				}
			}
		}
		
		// Properties.store writes every entry into the sanitized file and replaces whatever it
		// held before.
		FileOutputStream fos = new FileOutputStream (systemSaveFile);
		Properties properties = new Properties ();
		properties.putAll (templateData);
		properties.store (fos, "");
		fos.close ();
		
	}
	
	@Override
	public void deleteVaccinationTemplate (String organizationID, String templateName) throws Exception
	{
		File vaccinationDir = SSysCfgImpl.instance ().getCfgDirFor ("vaccination", "vaccination");
		File vaccinationOrganizationDir = resolveChild (vaccinationDir, organizationID);
		if (!vaccinationOrganizationDir.exists ())
			vaccinationOrganizationDir.mkdirs ();
		File templateFile = resolveChild (vaccinationOrganizationDir, templateName);
		// Uses the same raw-then-sanitized lookup as getVaccinationTemplate. A template found
		// under neither name is skipped without an error.
		if (!templateFile.exists ()) {
			String systemSaveFilename = templateName.replaceAll ("[^a-zA-Z0-9.\\-_]", "#");
			templateFile = resolveChild (vaccinationOrganizationDir, systemSaveFilename);
		}
		
		if (templateFile.exists ())
			templateFile.delete ();
	}
	
}
