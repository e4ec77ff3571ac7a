/*
 * Integration test that starts the portal's Jetty server on a free port, with spirit.cfg.dir and
 * user.home moved into a temporary folder, and drives the CSV upload, template and import servlets
 * over HTTP. upload posts a three-line header plus data rows as multipart; the RPC services are
 * called through GwtRpc and their replies decoded with GwtRpc.Answer. The upload folder is found
 * by searching the temporary home for a directory named csv. All tests share the one server and
 * folder, which are removed after the class.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationImportService;
import com.lanbelor.gwt.module.vaccinationsubmit.client.remoting.VaccinationTemplateService;
import com.lanbelor.portal.server.PortalServer;

/**
 * The three servlets of the module as web.xml maps them under /portal/, called the way the client
 * calls them: the CSV upload as a multipart POST, templates and import rows over GWT RPC.
 */
public class VaccinationServletsTest
{
    private static final String[] HEADER = {"Impfungen Import", "Version;1", "SVNR;Nachname;Vorname;Geburtsdatum;Geschlecht;Impfstoff;Charge;Impfschema;Dosis;Datum;Uhrzeit;Menge;Mengenart;;;Rolle;Titel;Vorname;Nachname;Titel;Vorname;Nachname;Titel;Vorname;Nachname"};
    /**
     * A valid row of 25 fields, the same count as the header's column list; with() replaces one
     * field by its 0-based index, for example 5 for the vaccine and 12 for the unit.
     */
    private static final String[] ROW1 = {"1234010180", "Muster", "Maria", "01.01.1980", "F",
        "Vaxigrip Tetra Injektionssuspension in einer Fertigspritze", "V1A23", "Standardschema", "1. Dosis", "15.10.2021", "09:30",
        "0,5", "Milliliter", "", "", "Ärztin/Arzt für Allgemeinmedizin", "Dr.", "Hans", "Huber", "", "Eva", "Berger", "", "Anna", "Schmid"};
    /**
     * The second row is kept as one line so the tests can check that it is stored and returned
     * unchanged.
     */
    private static final String ROW2 = "2345020275;Beispiel;Max;02.02.1975;M;Comirnaty 30 Mikrogramm/Dosis Injektionsdispersion;FK1234;Standardschema;"
        + "2. Dosis;16.10.2021;14:05;0,3;Milliliter;;;Apothekerin/Apotheker;Mag.;Petra;Lang;;Eva;Berger;;Anna;Schmid";

    /**
     * Kept so that stopPortal can restore user.home after startPortal has replaced it.
     */
    private static final String USER_HOME = System.getProperty("user.home");

    private static File tmp;
    private static Server server;
    private static String base;

    @BeforeClass
    public static void startPortal() throws Exception
    {
        tmp = Files.createTempDirectory("vaccination-servlets").toFile();
        // Both properties are set before the server starts and are restored or cleared in
        // stopPortal.
        System.setProperty("spirit.cfg.dir", new File(tmp, "cfg").getPath());
        // the servlets keep the uploads below {user.home}
        System.setProperty("user.home", new File(tmp, "home").getPath());
        // Port 0 lets the system pick a free port; the real one is read back from the first
        // connector to build base.
        server = PortalServer.start(0);
        base = "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/portal/";
    }

    @AfterClass
    public static void stopPortal() throws Exception
    {
        server.stop();
        System.setProperty("user.home", USER_HOME);
        System.clearProperty("spirit.cfg.dir");
        FileSystemUtil.deleteDir(tmp);
    }

    @Test
    public void uploadKeepsTheFileAndCountsTheRows() throws Exception
    {
        String[] answer = upload(line(ROW1), ROW2);
        assertEquals("200", answer[0]);
        // The body is the upload's id (36 characters of hex digits and dashes), then '|' and the
        // number of data rows, here 2.
        assertTrue(answer[1], answer[1].matches("[0-9a-f-]{36}\\|2"));
        File stored = new File(csvDir(answer[1].split("\\|")[0]), "impfungen.csv");
        assertTrue(stored.isFile());
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains(ROW2));
    }

    @Test
    public void uploadNamesTheFirstBadLine() throws Exception
    {
        assertRejected("Zeile 5: SVNR nicht 10 stellig", line(ROW1), ROW2.replace("2345020275", "234502027"));
        assertRejected("Zeile 4: Impfstoff Grippeimpfstoff XY nicht im ELGA ValueSet gefunden", line(with(5, "Grippeimpfstoff XY")));
        // codes match by the exact display text
        assertRejected("Zeile 4: Impfschema standardschema nicht im ELGA ValueSet gefunden", line(with(7, "standardschema")));
        // The trailing blank is kept in the lookup, which is why the message shows two blanks
        // after the unit.
        assertRejected("Zeile 4: Mengenart Milliliter  nicht im ELGA ValueSet gefunden", line(with(12, "Milliliter ")));
        // missing fields
        assertRejected("Zeile 4: Chargennummer nicht vorhanden", line(with(6, "")));
        assertRejected("Zeile 4: Impfende Person Vorname nicht vorhanden", line(with(17, "")));
        // date dd.MM.yyyy and time HH:mm, two digits each
        assertRejected("Zeile 4: Datum nicht g\u00fcltig", line(with(9, "5.3.2021")));
        assertRejected("Zeile 4: Uhrzeit nicht g\u00fcltig", line(with(10, "9:30")));
        // too few fields; trailing empty fields count
        assertRejected("Zeile 4: Zu wenige Daten vorhanden 21 != 25", line(Arrays.copyOf(ROW1, 21)));
        assertRejected("Zeile 4: Zu wenige Daten vorhanden 24 != 25", line(Arrays.copyOf(ROW1, 24)));
        // The full row with an empty last field passes where 24 fields fail, because the line ends
        // in ';' and the empty 25th field still counts.
        assertEquals("200", upload(line(with(24, "")))[0]);
    }

    @Test
    public void templatesAreWrittenListedReadAndDeleted() throws Exception
    {
        // The service name is appended to base, the /portal/ prefix under which the service is
        // mapped.
        GwtRpc rpc = new GwtRpc(base, VaccinationTemplateService.class, "VaccinationTemplateService");
        String org = "1.2.40.0.34.99.4711";
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("product", "4709432");
        data.put("schema", "1");
        // Constructing the Answer is the check here, since it throws unless the reply starts with
        // //OK.
        new GwtRpc.Answer(rpc.call("writeVaccinationTemplate", org, "Grippe 2021", data));
        new GwtRpc.Answer(rpc.call("writeVaccinationTemplate", org, "COVID 2022", new HashMap<String, String>()));
        File orgDir = new File(tmp, "cfg/vaccination/vaccination/" + org);
        assertTrue(new File(orgDir, "Grippe#2021").isFile());

        // The names come back in a different order from the one in which they were written, and
        // the assertion needs exactly this order.
        assertEquals(Arrays.asList("COVID 2022", "Grippe 2021"), new GwtRpc.Answer(rpc.call("getVaccinationTemplates", org)).readObject());

        Object read = new GwtRpc.Answer(rpc.call("getVaccinationTemplate", org, "Grippe 2021")).readObject();
        // The stored template comes back with its own name added under templateName, so the
        // expected map gets that entry too.
        data.put("templateName", "Grippe 2021");
        assertEquals(data, read);

        new GwtRpc.Answer(rpc.call("deleteVaccinationTemplate", org, "Grippe 2021"));
        assertFalse(new File(orgDir, "Grippe#2021").exists());
        assertEquals(Arrays.asList("COVID 2022"), new GwtRpc.Answer(rpc.call("getVaccinationTemplates", org)).readObject());
        // An organisation id that climbs out of the folder is refused, and no folder may appear
        // one level up.
        assertRefused(rpc.call("getVaccinationTemplates", "../x"));
        assertFalse(new File(tmp, "cfg/vaccination/x").exists());
    }

    @Test
    public void importRowsAreReadAndTheUploadRemoved() throws Exception
    {
        String uuid = upload(line(ROW1), ROW2)[1].split("\\|")[0];
        GwtRpc rpc = new GwtRpc(base, VaccinationImportService.class, "VaccinationImportService");
        // Entries are numbered by data row from 1, leaving out the header lines, so 2 is ROW2 and
        // 3 lies beyond the end and gives null.
        assertEquals(ROW2, new GwtRpc.Answer(rpc.call("getVaccinationEntry", uuid, 2)).readString());
        assertEquals(null, new GwtRpc.Answer(rpc.call("getVaccinationEntry", uuid, 3)).readString());

        // a folder beside the upload folder stays out of reach
        File outside = new File(uploads().getParentFile(), "x");
        outside.mkdirs();
        // Three lines come before a fourth, the shape of an upload with one data row, so a lookup
        // that got out of the upload folder would find an entry there.
        Files.write(new File(outside, "other.csv").toPath(), Arrays.asList("1", "2", "3", "secret"));
        assertRefused(rpc.call("getVaccinationEntry", "../x", 1));
        assertRefused(rpc.call("removeCSV", "../x"));
        // removeCSV with the escaping id must leave the outside file where it is.
        assertTrue(new File(outside, "other.csv").exists());

        new GwtRpc.Answer(rpc.call("removeCSV", uuid));
        // Removing the upload deletes its whole folder, not just the CSV file.
        assertFalse(csvDir(uuid).exists());
    }

    /**
     * The servlet threw. Without the client's serialization policy file the legacy policy cannot
     * send the Exception itself, so the answer is the generic failure instead of "//EX".
     */
    private static void assertRefused(String answer)
    {
        assertTrue(answer, answer.startsWith("//EX") || answer.equals("The call failed on the server; see server log for details"));
    }

    private static File csvDir(String uuid) throws Exception
    {
        return new File(uploads(), uuid);
    }

    /** The servlets' upload folder: the folder named csv below the test's home. */
    private static File uploads() throws Exception
    {
        try (Stream<Path> paths = Files.walk(new File(tmp, "home").toPath()))
        {
            // The try closes the stream that Files.walk opens; get throws if there is no csv
            // folder, and every test here calls this only after an upload.
            return paths.filter(p -> p.endsWith("csv") && Files.isDirectory(p)).findFirst().get().toFile();
        }
    }

    private static String[] with(int index, String value)
    {
        // Works on a clone so that ROW1 stays unchanged for the other cases.
        String[] row = ROW1.clone();
        row[index] = value;
        return row;
    }

    private static String line(String[] fields)
    {
        return String.join(";", fields);
    }

    private static void assertRejected(String message, String... rows) throws Exception
    {
        String[] answer = upload(rows);
        // A rejection has status 500, and the expected message serves as the assertion text so
        // that a failing case names itself.
        assertEquals(message, "500", answer[0]);
        assertTrue(answer[1], answer[1].contains(message));
    }

    /** Posts the header lines and rows as impfungen.csv, multipart like the client's uploader; answers {status, body}. */
    private static String[] upload(String... rows) throws Exception
    {
        // Every line ends in CRLF, the last one included.
        String csv = String.join("\r\n", HEADER) + "\r\n" + String.join("\r\n", rows) + "\r\n";
        String boundary = "----h2boundary";
        HttpURLConnection con = (HttpURLConnection) new URL(base + "CSVUploadService").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"impfungen.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;)
        {
            body.write(buffer, 0, n);
        }
        String type = con.getContentType();
        // The body is decoded with the charset named in Content-Type if there is one, otherwise as
        // UTF-8; for example "text/plain; charset=ISO-8859-1" gives ISO-8859-1, so the umlauts in
        // the messages compare correctly.
        Charset charset = type != null && type.contains("charset=") ? Charset.forName(type.replaceAll(".*charset=", "")) : StandardCharsets.UTF_8;
        return new String[] {String.valueOf(status), new String(body.toByteArray(), charset)};
    }
}
