/*
 * Drives one patient's vaccination documents through steps that depend on each other.
 * NAME_ASCENDING runs the methods in the order of their letter prefixes, and each test starts from
 * the page and stored documents the one before it left, since the browser and server live for the
 * whole class. Stored documents are checked by fetching their XML through the portal's loader and
 * searching it as text. Running one test alone, or renaming one so the order changes, breaks the
 * tests after it.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;

/**
 * New vaccination documents for Erika Musterfrau, in order: a mandatory field left empty, a new
 * document with two vaccinations, the same vaccination stored again, the stored document edited
 * as a new version (RPLC) from a freshly loaded page, and, once leaving the module brought back
 * the tabs that document hid, a document with a past illness and an exposition risk edited, and a
 * new document after a stored one failed to load.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VaccinationDocumentTest extends VaccinationSubmitBrowser
{
    /**
     * Template id of the section holding the vaccination entries; section() cuts the document from
     * this id to the next closing section tag.
     */
    private static final String IMMUNIZATION_SECTION = "1.2.40.0.34.6.0.11.2.1";

    @Test
    public void a_emptyLotNumberIsMarkedAndNothingStored()
    {
        // The patient chosen here stays selected for the tests that follow until d reloads the
        // page.
        openFor("1234010180");
        // A null lot skips the lot number field, which is the mandatory field this test leaves
        // empty.
        addVaccination(1, "Vaxigrip", null, "Standardschema", "1. Dosis");
        // the configured setting, asked for before the value set was loaded
        wait.until(d -> "Ordination".equals(comboText("Impfstelle", 1)));
        userSigns();
        submit();
        visible(By.xpath("//div[contains(@class,'input-field')][label[contains(.,'Chargennummer')]]//*[contains(.,'Pflichtfeld')]"));
        // The save button turning enabled again marks the refused submit as finished, so the empty
        // document list is checked after it rather than during it.
        wait.until(d -> d.findElement(By.xpath("//button[contains(.,'Impfdokument speichern')]")).isEnabled());
        assertTrue(documents().isEmpty());
    }

    @Test
    public void b_newDocumentWithTwoVaccinations() throws Exception
    {
        // Continues a's form: entry 1 is still present and only needs its lot number, then a
        // second entry is added.
        type("Chargennummer", 1, "AB1234");
        addVaccination(2, "FSME", "FS77", "Standardschema", "2. Dosis");
        // the product chose what the vaccination is against
        assertEquals("Influenza", comboText("Impfung gegen", 1));
        assertEquals("Frühsommer-Meningoenzephalitis (FSME)", comboText("Impfung gegen", 2));
        submit();
        waitForText(SUCCESS);
        // The list is waited for rather than read once, since it may update after the success text
        // is shown.
        wait.until(d -> documents().size() == 1);
        // the form is reset
        wait.until(d -> d.findElements(By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Impfung')]")).isEmpty());

        // Row 0 is the top of the list, the document just stored.
        String cda = storedCda(documentId(0));
        String vaccinations = section(cda, IMMUNIZATION_SECTION);
        // A leftover "${" would be a template placeholder left unfilled; the section text serves
        // as the failure message.
        assertFalse(vaccinations, vaccinations.contains("${"));
        assertTrue(vaccinations.contains("<lotNumberText>AB1234</lotNumberText>"));
        assertTrue(vaccinations.contains("<lotNumberText>FS77</lotNumberText>"));
        assertTrue(vaccinations.contains("code=\"4709432\""));
        assertTrue(vaccinations.contains("<doseQuantity value=\"0.5\" unit=\"ml\"/>"));
        assertTrue(vaccinations.contains("displayName=\"Ärztin/Arzt für Allgemeinmedizin\""));
        assertTrue(vaccinations.contains("<family>Huber</family>"));
        assertTrue(vaccinations.contains("<content ID=\"target-2\">Frühsommer-Meningoenzephalitis (FSME)</content>"));
        assertTrue(cda.contains("<family>Musterfrau</family>"));
    }

    @Test
    public void c_sameVaccinationAgainIsRefusedAsDuplicate()
    {
        // Same product, lot, schema and dose as entry 1 in b, so the portal answers with the
        // duplicate message and the document count stays at 1.
        addVaccination(1, "Vaxigrip", "AB1234", "Standardschema", "1. Dosis");
        userSigns();
        submit();
        waitForText("wurde für diese Person bereits dokumentiert!");
        clickText("OK", 1);
        assertEquals(1, documents().size());
    }

    @Test
    public void d_storedDocumentReplacedAsVersionTwo() throws Exception
    {
        // Reloading drops the form state c left, so the replace starts from a fresh page and the
        // patient must be chosen again.
        driver.navigate().refresh();
        selectPatient("1234010180", 0);
        // The old id is kept to check the new document's parent reference and setId against it.
        String oldId = documentId(0);
        // the portal opens VaccinationSubmit with the document
        click(By.id("document-0-RPLC"));
        // both entries are shown (collapsed, under their vaccination); the first lot number is changed
        visible(By.xpath("//a[contains(.,'Impfung Frühsommer-Meningoenzephalitis (FSME)')]"));
        expand(1);
        expand(2);
        // The lot fields are filled once the document has loaded, so the first one is waited for;
        // after that the second is read directly.
        wait.until(d -> "AB1234".equals(field("Chargennummer", 1).getAttribute("value")));
        assertEquals("FS77", field("Chargennummer", 2).getAttribute("value"));
        wait.until(d -> "Ärztin/Arzt für Allgemeinmedizin".equals(comboText("Rolle der impfenden", 1)));
        type("Chargennummer", 1, "AB9999");
        for (int n = 1; n <= 2; n++)
        {
            // the person group is not part of the document
            combo("Personengruppe", "Sonstige Person", n);
        }
        userSigns();
        submit();
        waitForText(SUCCESS);
        wait.until(d -> documents().size() == 2);

        // After the replacement the old document moves down to row 1 and is marked Deprecated.
        assertTrue(visible(By.id("document-1")).getText().contains("Deprecated"));
        String cda = storedCda(documentId(0));
        // The unique id is root^extension; both parts are split off and their dots escaped to
        // match literally in the regex, and (?s) lets .* span line breaks.
        String[] old = oldId.split("\\^");
        assertTrue(cda, cda.matches("(?s).*<relatedDocument\\s+typeCode=\"RPLC\"><parentDocument><id root=\"" + old[0].replace(".", "\\.")
            + "\" extension=\"" + old[1].replace(".", "\\.") + "\"/>.*"));
        assertTrue(cda.contains("<versionNumber value=\"2\"/>"));
        // An identical setId element in the old and the new document shows the new one is a
        // version in the same set.
        assertEquals(element(storedCda(oldId), "setId"), element(cda, "setId"));
        assertTrue(cda.contains("<lotNumberText>AB9999</lotNumberText>"));
        assertTrue(cda.contains("<lotNumberText>FS77</lotNumberText>"));
    }

    @Test
    public void e_pastIllnessAndExpositionRiskEdited()
    {
        // Switching to the import module and back rebuilds the form; the four-tab list below is
        // waited for as the sign of it.
        openModule("VaccinationImport");
        waitForText("CSV");
        openModule("VaccinationSubmit");
        // the tabs that the vaccination-only document hid are back
        wait.until(d -> tabs().equals(Arrays.asList("Impfung", "Impfrelevante Erkrankungen", "Expositionsrisiko", "Impfpflichtausnahme")));

        addVaccination(1, "FSME", "FS88", "Standardschema", "1. Dosis");
        clickText("Impfrelevante Erkrankungen", 1);
        clickButton("Impfrelevante Erkrankung hinzufügen");
        // A new entry appears collapsed, so its header is clicked open before its fields are used.
        click(By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Impfrelevante Erkrankung')]"));
        combo("Impfrelevante Erkrankung *", "Masern", 1);
        pickToday();
        // clickText counts matches over the whole page, so the later author check boxes are
        // reached with indices 2 and 3.
        clickText("Ich bin der Autor", 1);
        clickText("Expositionsrisiko", 1);
        clickButton("Expositionsrisiko hinzufügen");
        click(By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Expositionsrisiko')]"));
        combo("Expositionsrisiko *", "Diabetes", 1);
        pickToday();
        clickText("Ich bin der Autor", 2);
        clickText("Ich bin der Autor", 3);
        clickText("Ich bin der rechtliche Unterzeichner", 1);
        submit();
        // No success text is waited for here; a third row in the list is the sign that the save
        // has finished.
        wait.until(d -> documents().size() == 3);

        click(By.id("document-0-RPLC"));
        // A loaded document shows only the tabs that have entries, each with its count.
        wait.until(d -> tabs().equals(Arrays.asList("Impfung (1)", "Impfrelevante Erkrankungen (1)", "Expositionsrisiko (1)")));
        wait.until(d -> "Masern".equals(comboText("Impfrelevante Erkrankung *", 1)));
        // combo matches options by contained text, so picking "Diabetes" selected the option whose
        // full label is read back here.
        wait.until(d -> "Diabetes mellitus".equals(comboText("Expositionsrisiko *", 1)));
    }

    @Test
    public void f_documentThatFailsToLoadLeavesANewDocument() throws Exception
    {
        // After a fresh page the list is waited for, so all three documents are present before one
        // is opened.
        driver.navigate().refresh();
        selectPatient("1234010180", 0);
        wait.until(d -> documents().size() == 3);
        ((ChromeDriver) driver).executeCdpCommand("Network.enable", new HashMap<>());
        ((ChromeDriver) driver).executeCdpCommand("Network.setBlockedURLs", Map.of("urls", Arrays.asList("*xdsdocument*")));
        // With URLs containing xdsdocument blocked in the browser, the document chosen for
        // replacement cannot load there, while storedCda still reads through Java's own
        // connection.
        click(By.id("document-0-RPLC"));
        addVaccination(1, "FSME", "FS99", "Standardschema", "3. Dosis");
        userSigns();
        submit();
        // The form falls back to a new document, so the stored one has no relatedDocument, is
        // version 1, and the row below it is not marked Deprecated.
        wait.until(d -> documents().size() == 4);

        String cda = storedCda(documentId(0));
        assertFalse(cda.contains("relatedDocument"));
        assertTrue(cda.contains("<versionNumber value=\"1\"/>"));
        assertFalse(visible(By.id("document-1")).getText().contains("Deprecated"));
    }

    /** The first empty element with this name, as written in the document. */
    private static String element(String cda, String name)
    {
        // Searches for "<name " with a trailing space so longer names sharing the prefix do not
        // match, and the result runs to the first "/>" after it, so only empty elements fit; a
        // name that is absent gives -1 and substring throws.
        int start = cda.indexOf("<" + name + " ");
        return cda.substring(start, cda.indexOf("/>", start) + 2);
    }
}
