/*
 * Browser test of the template round trip on the vaccination form: it fills one vaccination, saves
 * it as a template and checks the file under the spirit.cfg.dir folder, resets the form and loads
 * the template from the combo to check the restored fields, then deletes it and checks that both
 * the file and the combo entry are gone. All steps share the one browser session of
 * VaccinationSubmitBrowser and must run in this order, because each stage needs the template left
 * by the stage before.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * Form templates of the user's organisation (Max Mustermann): saved from the filled form, loaded
 * from the template combo after starting again, deleted after the confirmation.
 */
public class VaccinationTemplateTest extends VaccinationSubmitBrowser
{
    @Test
    public void templateIsSavedLoadedAndDeleted()
    {
        // The File is built before anything is saved so the same path can be checked after saving
        // and again after deleting; the blank in the template name appears as '#' in the file
        // name.
        File file = new File(System.getProperty("spirit.cfg.dir"), "vaccination/vaccination/1.2.40.0.34.99.4613.3.1/FSME#Erwachsene");
        openFor("2345150575");
        addVaccination(1, "FSME", "FS77", "Standardschema", "2. Dosis");
        type("Name der neuen Vorlage", 1, "FSME Erwachsene");
        clickButton("Vorlage speichern");
        waitForText("Die Vorlage wurde gespeichert.");
        assertTrue(file.isFile());

        clickButton("Zurück");
        // Waits until no vaccination section header is left, so the form really is reset before a
        // new vaccination is added; otherwise index 1 could still address the old section.
        wait.until(d -> d.findElements(By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Impfung')]")).isEmpty());
        clickText("Impfung hinzufügen", 1);
        expand(1);
        combo("Vorlage", "FSME Erwachsene", 1);
        // Loading the template fills the fields asynchronously, so the batch number is awaited
        // before the other fields are read.
        wait.until(d -> "FS77".equals(field("Chargennummer", 1).getAttribute("value")));
        assertTrue(comboText("Impfstoff *", 1).startsWith("FSME-Immun"));
        wait.until(d -> "2. Dosis".equals(comboText("Dosis", 1)));
        assertEquals("Ärztin/Arzt für Allgemeinmedizin", comboText("Rolle der impfenden", 1));

        clickButton("Vorlage löschen");
        waitForText("Wollen Sie die Vorlage wirklich löschen?");
        clickButton("Ja");
        waitForText("Die Vorlage wurde gelöscht.");
        assertFalse(file.exists());
        // textContent of the select joins all option labels, so this checks that the deleted name
        // is no longer offered anywhere in the combo.
        assertFalse(driver.findElement(By.xpath("//div[contains(@class,'combobox')][label[contains(.,'Vorlage')]]//select"))
            .getAttribute("textContent").contains("FSME Erwachsene"));
    }
}
