/*
 * Feeds CSV files to the import module by sending their paths to the page's file input, then
 * checks the result screens and the stored documents. Each CSV is the fixed header plus semicolon
 * rows, and rows are varied by string replacement on two sample rows. Stored documents are fetched
 * as XML from the portal's loader URL and searched as text, and the upload folder left on disk is
 * found by walking the test's home. The tests share the class's browser, and each one opens the
 * import afresh through upload or openModule.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * VaccinationImport as the portal opens it: a CSV of five rows is uploaded and processed (two
 * documents stored, without unfilled placeholders, two patient errors, one refused by the XDS
 * source), "Fertig" removes the upload; a CSV with a row lacking its lot number is refused as a
 * structural error; a file of another type is refused in the browser, and a CSV picked next is
 * taken; a row without the optional recorder columns is stored, its time with the zone offset of
 * its own date.
 */
public class VaccinationImportTest extends PortalBrowser
{
    /**
     * The structural error counts file lines, so the second data row after these three header
     * lines is Zeile 5, while the processing errors count data rows, so the third data row is
     * Zeile 3.
     */
    private static final String HEADER = "Impfungen Import\nVersion;1\n"
        + "SVNR;Nachname;Vorname;Geburtsdatum;Geschlecht;Impfstoff;Charge;Impfschema;Dosis;Datum;Uhrzeit;Menge;Mengenart;;;Rolle;Titel;Vorname;Nachname;Titel;Vorname;Nachname;Titel;Vorname;Nachname\n";
    /**
     * Test rows are built from this row and the next by replacing the SVNR, date, lot or recorder
     * names, so each replaced substring must appear only once in the row.
     */
    private static final String ANNA_FLU = "3456030790;Beispiel;Anna;03.07.1990;F;Vaxigrip Tetra Injektionssuspension in einer Fertigspritze;V1A23;"
        + "Standardschema;1. Dosis;15.10.2021;09:30;0,5;Milliliter;;;Ärztin/Arzt für Allgemeinmedizin;Dr.;Hans;Huber;;Eva;Berger;;Anna;Schmid";
    private static final String ANNA_COVID = "3456030790;Beispiel;Anna;03.07.1990;F;Comirnaty 30 Mikrogramm/Dosis Injektionsdispersion;FK1234;"
        + "Standardschema;2. Dosis;16.10.2021;14:05;0,3;Milliliter;;;Apothekerin/Apotheker;Mag.;Petra;Lang;;Eva;Berger;;Anna;Schmid";

    @Test
    public void rowsAreProcessedAndFertigRemovesTheUpload() throws Exception
    {
        List<File> before = uploadFolders();
        // Five rows: two for one patient, an SVNR with no patient, one matching more than one
        // patient, and the first row again, which the XDS source refuses as a duplicate.
        upload(ANNA_FLU, ANNA_COVID, ANNA_FLU.replace("3456030790", "9999999999"), ANNA_FLU.replace("3456030790", "5678101000"), ANNA_FLU);
        // The count screen appears before any row is processed; processing starts only when the
        // button is pressed.
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "CSV beinhaltet 5 Einträge"));
        visible(button("Zurück"));
        click(button("Verarbeitung starten"));

        visible(button("Fertig"));
        // The bracketed numbers count outcomes: 2 stored, 2 patient errors and 1 store error,
        // which add up to the 5 rows.
        assertTrue(textOf(By.id("moduleContent")).contains("CSV beinhaltet 5 Einträge (2)"));
        assertTrue(textOf(By.id("moduleContent")).contains("Patientenfehler (2)"));
        assertTrue(textOf(By.id("moduleContent")).contains("Speicherfehler (1)"));
        String patientErrors = textOf(By.id("Patientenfehler"));
        assertTrue(patientErrors, patientErrors.contains("Fehler Zeile 3") && patientErrors.contains("Patient nicht gefunden"));
        assertTrue(patientErrors, patientErrors.contains("Fehler Zeile 4") && patientErrors.contains("Mehr als 1 Patient"));
        String storeErrors = textOf(By.id("Speicherfehler"));
        assertTrue(storeErrors, storeErrors.contains("Fehler Zeile 5") && storeErrors.contains("Duplicate immunization entry"));

        // Listing upload folders before and after isolates the one this upload created; exactly
        // one must be new, and Fertig must delete it.
        List<File> folders = uploadFolders();
        folders.removeAll(before);
        assertEquals(1, folders.size());
        File folder = folders.get(0);
        click(button("Fertig"));
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "Hier klicken um CSV auszuwählen"));
        // The folder's removal is polled by the wait rather than checked once.
        wait.until(d -> !folder.exists());

        // the two stored documents hold the values of rows 1 and 2
        selectPatient("3456030790", 0);
        // Rows 1 and 2 give two documents; a third would mean the duplicate row was stored too.
        visible(By.id("document-1"));
        assertTrue(driver.findElements(By.id("document-2")).isEmpty());
        List<String> documents = new ArrayList<String>();
        for (String id : Arrays.asList("document-0", "document-1"))
        {
            // The row's first div ends with " | " and the unique id, which is cut after the last
            // separator and URL-encoded for the loader.
            String label = driver.findElement(By.cssSelector("#" + id + " > div")).getText();
            documents.add(read(url + "portal/xdsdocument?renderType=XML&id=" + URLEncoder.encode(label.substring(label.lastIndexOf(" | ") + 3), "UTF-8")));
        }
        // Newest first: row 0 holds the second CSV row's document and row 1 the first row's.
        String covid = documents.get(0), flu = documents.get(1);
        // The CSV's 16.10.2021 and 14:05 become effectiveTime 20211016140500, and 0,3 with
        // Milliliter becomes value 0.3 with unit ml.
        assertTrue(covid.contains("<lotNumberText>FK1234</lotNumberText>") && covid.contains("effectiveTime value=\"20211016140500"));
        assertTrue(covid.contains("displayName=\"2. Dosis\"") && covid.contains("<doseQuantity value=\"0.3\" unit=\"ml\"/>"));
        assertTrue(flu.contains("<lotNumberText>V1A23</lotNumberText>") && flu.contains("effectiveTime value=\"20211015093000"));
        assertTrue(flu.contains("<family>Huber</family>") && flu.contains("<given>Anna</given>"));
        assertFalse(covid + flu, (covid + flu).contains("${"));
    }

    @Test
    public void rowWithoutLotNumberIsAStructuralError() throws Exception
    {
        // Blanking the lot leaves the second row an empty field between product and schema.
        upload(ANNA_FLU, ANNA_COVID.replace(";FK1234;", ";;"));
        visible(By.xpath("//*[contains(text(), 'Struktureller Fehler')]"));
        visible(By.xpath("//span[contains(@class, 'material-label')][normalize-space()='Zeile 5: Chargennummer nicht vorhanden']"));
        click(button("OK"));
        wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//*[contains(text(), 'Struktureller Fehler')]")));
        // a new upload area, without the refused file
        String content = textOf(By.id("moduleContent"));
        assertTrue(content, content.contains("Hier klicken um CSV auszuwählen") && !content.contains(".csv") && !content.contains("Zeile 5"));
    }

    @Test
    public void otherFileTypeIsRefusedAndACsvPickedNextIsTaken() throws Exception
    {
        openModule("VaccinationImport");
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "Hier klicken um CSV auszuwählen"));
        // The file holds valid CSV text, so only its .txt name makes the page refuse it.
        pick(Files.write(Files.createTempFile("impfungen", ".txt"), ANNA_FLU.getBytes(StandardCharsets.UTF_8)));
        visible(By.xpath("//*[text()='Dateien dieses Typs können nicht hochgeladen werden.']"));
        // The next pick goes to the last file input on the page, the same way as the first.
        pick(csv(ANNA_FLU));
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "CSV beinhaltet 1 Einträge"));
    }

    @Test
    public void rowWithoutRecorderIsStoredWithTheOffsetOfItsDate() throws Exception
    {
        // the browser in Vienna's zone, the vaccination date on the other side of a daylight-saving
        // change than today
        boolean summer = ZoneId.of("Europe/Vienna").getRules().isDaylightSavings(Instant.now());
        ((ChromeDriver) driver).executeCdpCommand("Emulation.setTimezoneOverride", Map.of("timezoneId", "Europe/Vienna"));
        try
        {
            // A separate SVNR makes the stored document row 0 for its own patient, and replacing
            // ";Anna;Schmid" with ";;" blanks the last recorder's given and family name.
            upload(ANNA_FLU.replace("3456030790", "4567241260").replace("15.10.2021", summer ? "15.01.2021" : "15.07.2021").replace(";Anna;Schmid", ";;"));
            wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "CSV beinhaltet 1 Einträge"));
            click(button("Verarbeitung starten"));
            visible(button("Fertig"));
            assertTrue(textOf(By.id("moduleContent")), textOf(By.id("moduleContent")).contains("CSV beinhaltet 1 Einträge (1)"));
            click(button("Fertig"));
            wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "Hier klicken um CSV auszuwählen"));

            selectPatient("4567241260", 0);
            String label = visible(By.cssSelector("#document-0 > div")).getText();
            String document = read(url + "portal/xdsdocument?renderType=XML&id=" + URLEncoder.encode(label.substring(label.lastIndexOf(" | ") + 3), "UTF-8"));
            // 09:30 on 15.01.2021 is written with +0100 and on 15.07.2021 with +0200, the
            // Europe/Vienna offsets for those dates, whatever today's offset is.
            assertTrue(document, document.contains("effectiveTime value=\"" + (summer ? "20210115093000+0100" : "20210715093000+0200")));
        }
        finally
        {
            ((ChromeDriver) driver).executeCdpCommand("Emulation.setTimezoneOverride", Map.of("timezoneId", ""));
        }
    }

    /** Opens the import and uploads the header lines and rows as a CSV file. */
    private static void upload(String... rows) throws Exception
    {
        openModule("VaccinationImport");
        // Waiting for the picker text makes sure the file input exists before pick sends the path.
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "Hier klicken um CSV auszuwählen"));
        pick(csv(rows));
    }

    /** A CSV file of the header lines and rows. */
    private static Path csv(String... rows) throws Exception
    {
        // Rows are joined with line breaks and the file ends with one, giving the three header
        // lines plus one line per row.
        return Files.write(Files.createTempFile("impfungen", ".csv"), (HEADER + String.join("\n", rows) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void pick(Path file)
    {
        List<WebElement> inputs = driver.findElements(By.cssSelector("input[type=file]"));
        // Sending a path to a file input uploads that file without a dialog; the last input on the
        // page is the one used.
        inputs.get(inputs.size() - 1).sendKeys(file.toString());
    }

    /** The upload folders: the folders in the servlets' csv folder below the test's home. */
    private static List<File> uploadFolders() throws Exception
    {
        Path home = new File(System.getProperty("user.home")).toPath();
        // A home that does not exist yet, before the server has written anything, gives an empty
        // list instead of an error from Files.walk.
        if (!Files.exists(home))
        {
            return new ArrayList<File>();
        }
        try (Stream<Path> paths = Files.walk(home))
        {
            // Every directory whose parent is named csv counts, at any depth below home.
            return paths.filter(p -> p.getParent().endsWith("csv") && Files.isDirectory(p)).map(Path::toFile).collect(Collectors.toList());
        }
    }

    private static By button(String text)
    {
        // Matches the whole trimmed button text, so "OK" does not also hit a longer label that
        // contains it.
        return By.xpath("//button[normalize-space()='" + text + "']");
    }

    /** The element's text as in the page source (the material styles show some in capitals). */
    private static String textOf(By by)
    {
        return driver.findElement(by).getAttribute("textContent").trim();
    }

    private static String read(String address) throws Exception
    {
        // Reads the whole response as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = new URL(address).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
