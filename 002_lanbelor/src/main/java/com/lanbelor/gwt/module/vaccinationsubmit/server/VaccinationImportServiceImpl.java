/*
 * Server side of VaccinationImportService. It finds, by its id, an upload folder that
 * CSVUploadService created under the user's home, and then either returns one raw data row of the
 * CSV in it or deletes the folder. Both methods pass the id through resolveChild, which rejects
 * names that resolve outside the csv base folder.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.server;

import com.lanbelor.ehr.gwt.remoting.server.SpiritRemoteServiceServlet;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationImportService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class VaccinationImportServiceImpl
extends
SpiritRemoteServiceServlet
implements
VaccinationImportService
{
	private static final long serialVersionUID = 6400106740244966439L;

	/**
	 * Canonicalises both paths and requires the child to start with the base path plus a
	 * separator. For example, "../other" resolves next to csv and throws, and a sibling such as
	 * "csv2" cannot pass on a bare prefix match.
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
	public String getVaccinationEntry (String directoryID, int lineNumber) throws Exception
	{
		String path = System.getProperty ("user.home") + File.separator + ".Tiani-Spirit" + File.separator + "csv";
		File dir = new File (path);
		
		File workingDir = resolveChild (dir, directoryID);
		File[] files = workingDir.listFiles ();
		if (files == null || files.length == 0) { throw new Exception ("No File found in " + workingDir.getAbsolutePath ()); }
		
		// Reads the first listed file; CSVUploadService writes the upload as the one file in this
		// folder.
		BufferedReader br = new BufferedReader (new FileReader (new File (workingDir, files[0].getName ())));
		try
		{
			int csvHeaderSize = 3;
			
			String line = null;
			int lineCounter = 0;
			while ((line = br.readLine ()) != null)
			{
				++lineCounter;
				if (lineCounter <= csvHeaderSize)
					continue;
				
				// lineNumber counts data rows from 1, so 1 returns the fourth physical line.
				// Values below 1 or past the last row return null.
				if (lineCounter - csvHeaderSize == lineNumber) {
					return line;
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace ();
			throw e;
		}
		finally
		{
			br.close ();
		}
		
		return null;
	}
	
	@Override
	public String removeCSV (String directoryID) throws Exception
	{
		String path = System.getProperty ("user.home") + File.separator + ".Tiani-Spirit" + File.separator + "csv";
		
		FileSystemUtil.deleteDir (resolveChild (new File (path), directoryID));
		
		return null;
	}
	
}
