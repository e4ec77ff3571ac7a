/*
 * Servlet that takes a multipart upload, saves the single file in a fresh random folder under the
 * user's home, and checks it before answering. doPost parses the request with Commons FileUpload
 * and copies the part to disk. It then rereads the file, skips three header lines, and checks each
 * row's columns for presence, length and date or time format, and against ELGA scheme sets that
 * the constructor loads; getCode does those lookups. The first failed check goes out through
 * sendError and ends the request. If every row passes, the folder name and the row count are
 * written back.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.server;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Accepts one CSV upload and stores it in a new per-upload directory. It validates every data row
 * and answers "uuid|rowCount", or a message naming the first bad line or the upload error.
 */
public class CSVUploadService
extends
	HttpServlet
{
	private static final long serialVersionUID = -6212673292347147782L;

	/**
	 * Shared by all requests to this servlet instance. The constructor fills it and the scheme
	 * sets once; getCode reads the sets afterwards.
	 */
	private SchemeSetAccess access = null;
	private SchemeSet impfstoffSS = null;
	private SchemeSet impfungGegenSS = null;
	private SchemeSet schemaSS = null;
	private SchemeSet dosisSS = null;
	private SchemeSet mengeSS = null;
	private SchemeSet rolleSS = null;
	
	/**
	 * Loads each scheme set by its identifier from the ELGA code system with language "de". A
	 * CodeSystemException here keeps the servlet from being constructed.
	 */
	public CSVUploadService() throws CodeSystemException
	{
		this.access = new SchemeSetAccess (new CodeSystemDef (CSDefinition.ELGACodes), "de");
		this.impfstoffSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.4.16.1");
		this.impfungGegenSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.6.0.10.4");
		this.schemaSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.6.0.10.5");
		this.dosisSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.6.0.10.6");
		this.mengeSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.6.0.10.74");
		this.rolleSS = this.access.cs ().schemeSetNN ("1.2.40.0.34.6.0.10.11");
	}
	
	@Override
	public void doGet (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// GET requests go through the same path as POST, so both reach the multipart parsing.
		doPost (req, res);
	}
	
	@Override
	public void doPost (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// DiskFileItemFactory keeps small parts in memory and larger ones in temporary files,
		// which item.delete() removes later.
		FileItemFactory factory = new DiskFileItemFactory ();
		ServletFileUpload upload = new ServletFileUpload (factory);
		
		List<FileItem> items = null;
		try
		{
			items = upload.parseRequest (req);
		}
		catch (FileUploadException e)
		{
			e.printStackTrace ();
			sendError (res, "Upload fehlerhaft: " + e.getMessage ());
			return;
		}
		
		// Exactly one part is accepted. Any other count ends the request with an empty response.
		if (items == null || items.size () != 1)
			return;
		
		// VaccinationImportServiceImpl builds the same base path, so it can find this upload again
		// by the uuid sent back to the client.
		String path = System.getProperty ("user.home") + File.separator + ".Tiani-Spirit" + File.separator + "csv";
		File dir = new File (path);
		if (!dir.exists ())
		{
			dir.mkdirs ();
		}
		
		// A random UUID names the working directory. This gives each upload its own folder and
		// gives the client a key it can later pass as directoryID.
		String uuid = UUID.randomUUID ().toString ();
		
		File workingDir = new File (dir, uuid);
		if (!workingDir.exists ())
		{
			workingDir.mkdirs ();
		}
		
		FileItem item = items.get (0);
		// strip any path parts so the upload stays inside the working directory
		String fileName = new File (item.getName ()).getName ();
		InputStream in = item.getInputStream ();
		// The file is copied and checked only when the stream is non-null. Otherwise the request
		// ends without a response body.
		if (in != null)
		{
			FileOutputStream bout = new FileOutputStream (new File (workingDir, fileName));
			try
			{
				// Copies in 64 KiB chunks. read returns -1 at end of stream, and only the bytes
				// actually read are written.
				byte[] buffer = new byte[65536];
				int bytes = 0;
				while ((bytes = in.read (buffer)) != -1)
				{
					bout.write (buffer, 0, bytes);
				}
			}
			finally
			{
				// Closing the output stream here flushes the copy before it is reopened for
				// reading. The temporary upload item is discarded whether or not the copy
				// succeeded.
				bout.close ();
				in.close ();
				item.delete ();
			}
			
			// Validation reads the saved copy, not the upload stream. FileReader decodes it with
			// the platform default charset.
			BufferedReader br = new BufferedReader (new FileReader (new File (workingDir, fileName)));
			try
			{
				// The first three lines count as header and are skipped. lineCounter keeps
				// counting physical lines, so the line numbers in error messages match the file.
				int csvHeaderSize = 3;
				
				String line = null;
				int lineCounter = 0;
				while ((line = br.readLine ()) != null)
				{
					++lineCounter;
					if (lineCounter <= csvHeaderSize)
						continue;
					
					// Fields are separated by semicolons. The limit -1 keeps trailing empty fields,
					// so a row ending in blank columns still has all its parts. A blank line yields
					// a single part and aborts the upload.
					String parts[] = line.split (";", -1);
					if (parts != null)
					{
						// A row needs at least 25 fields, although the highest index read is 21.
						// Rows with more fields are accepted.
						if (parts.length >= 25)
						{
							// Only the length of column 0 is checked: any 10-character text
							// passes, and a 9-character value fails.
							String svnr = parts[0];
							if (svnr == null || svnr.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": SVNR nicht vorhanden");
								return;
							}
							if (svnr.length () != 10)
							{
								sendError (res, "Zeile " + lineCounter + ": SVNR nicht 10 stellig");
								return;
							}
							
							String impfstoff = parts[5];
							if (impfstoff == null || impfstoff.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfstoff nicht vorhanden");
								return;
							}
							// Vaccine, schema, dose, amount kind and role must exactly equal, case
							// and spaces included, the display text of a code in their scheme set.
							Code impfstoffCode = getCode (impfstoffSS, impfstoff);
							if (impfstoffCode == null)
							{
								sendError (res, "Zeile " + lineCounter + ": Impfstoff " + impfstoff + " nicht im ELGA ValueSet gefunden");
								return;
							}
							
							String charge = parts[6];
							if (charge == null || charge.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Chargennummer nicht vorhanden");
								return;
							}
							
							String schema = parts[7];
							if (schema == null || schema.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfschema nicht vorhanden");
								return;
							}
							Code schemaCode = getCode (schemaSS, schema);
							if (schemaCode == null)
							{
								sendError (res, "Zeile " + lineCounter + ": Impfschema " + schema + " nicht im ELGA ValueSet gefunden");
								return;
							}
							
							String dosis = parts[8];
							if (dosis == null || dosis.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfdosis nicht vorhanden");
								return;
							}
							Code dosisCode = getCode (dosisSS, dosis);
							if (dosisCode == null)
							{
								sendError (res, "Zeile " + lineCounter + ": Impfdosis " + dosis + " nicht im ELGA ValueSet gefunden");
								return;
							}
							
							String datum = parts[9];
							if (datum == null || datum.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Datum nicht vorhanden");
								return;
							}
							try
							{
								// The parse result is discarded, so only the shape is checked. dd
								// needs two digits, so a day written as 5 instead of 05 fails.
								DateTimeFormatter.ofPattern ("dd.MM.yyyy").parse (datum);
							}
							catch (Exception e)
							{
								sendError (res, "Zeile " + lineCounter + ": Datum nicht g\u00fcltig");
								return;
							}
							
							String uhrzeit = parts[10];
							if (uhrzeit == null || uhrzeit.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Uhrzeit nicht vorhanden");
								return;
							}
							try
							{
								// Also checks only the shape: HH:mm needs a two-digit 24-hour hour
								// and minute, so 9:30 fails and 09:30 passes.
								DateTimeFormatter.ofPattern ("HH:mm").parse (uhrzeit);
							}
							catch (Exception e)
							{
								sendError (res, "Zeile " + lineCounter + ": Uhrzeit nicht g\u00fcltig");
								return;
							}
							
							// Only presence is checked here; the amount does not have to be
							// numeric.
							String menge = parts[11];
							if (menge == null || menge.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Menge nicht vorhanden");
								return;
							}
							
							String mengenArt = parts[12];
							if (mengenArt == null || mengenArt.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Mengenart nicht vorhanden");
								return;
							}
							Code mengeCode = getCode (mengeSS, mengenArt);
							if (mengeCode == null)
							{
								sendError (res, "Zeile " + lineCounter + ": Mengenart " + mengenArt + " nicht im ELGA ValueSet gefunden");
								return;
							}
							
							String impfenderRolle = parts[15];
							if (impfenderRolle == null || impfenderRolle.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfende Person Rolle nicht vorhanden");
								return;
							}
							Code rolleCode = getCode (rolleSS, impfenderRolle);
							if (rolleCode == null)
							{
								sendError (res, "Zeile " + lineCounter + ": Impfende Person Rolle " + impfenderRolle + " nicht im ELGA ValueSet gefunden");
								return;
							}
							
							// The titles in columns 16 and 19 are optional and not checked.
							String impfenderTitel = parts[16];
							
							String impfenderVorname = parts[17];
							if (impfenderVorname == null || impfenderVorname.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfende Person Vorname nicht vorhanden");
								return;
							}
							
							String impfenderNachname = parts[18];
							if (impfenderNachname == null || impfenderNachname.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Impfende Person Nachname nicht vorhanden");
								return;
							}

							String verantwortlicherTitel = parts[19];
							
							String verantwortlicherVorname = parts[20];
							if (verantwortlicherVorname == null || verantwortlicherVorname.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Verantwortliche Person Vorname nicht vorhanden");
								return;
							}
							
							String verantwortlicherNachname = parts[21];
							if (verantwortlicherNachname == null || verantwortlicherNachname.isEmpty ())
							{
								sendError (res, "Zeile " + lineCounter + ": Verantwortliche Person Nachname nicht vorhanden");
								return;
							}

						}
						else
						{
							// The message gives the actual field count; for example, a row with 20
							// fields reports "20 != 25".
							sendError (res, "Zeile " + lineCounter + ": Zu wenige Daten vorhanden " + parts.length + " != 25");
							return;
						}
					}
				}
				
				OutputStream out = res.getOutputStream ();
				// Replies with the folder name and the number of data rows: 3 header lines plus 5
				// rows end with lineCounter 8 and a body of "<uuid>|5". Earlier error returns
				// leave the saved file in its folder.
				out.write ((uuid + "|" + (lineCounter - csvHeaderSize)).getBytes ());
				out.flush ();
			}
			finally
			{
				br.close ();
			}
		}
	}
	
	/**
	 * Puts the message into the body, then sends status 500 with the same text. Every caller
	 * returns right after this call.
	 */
	private void sendError (HttpServletResponse res, String error) throws IOException
	{
		res.getOutputStream ().write (error.getBytes ());
		res.sendError (javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
	}
	
	/**
	 * Scans the set's codes in order and returns the first whose display equals the given text. It
	 * returns null when the set has no code list or nothing matches, and callers turn that into a
	 * "not found" error.
	 */
	private Code getCode (SchemeSet ss, String display)
	{
		List<Code> codes = ss.getCodes ();
		if (codes == null)
			return null;
		
		for (Code code : codes)
		{
			if (code.getDisplay () != null && code.getDisplay ().equals (display))
				return code;
		}
		
		return null;
	}
	
}
