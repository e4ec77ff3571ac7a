package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * The module and the portal's patient: a patient outside the ELGA context is refused; choosing
 * another patient, resetting the selection and leaving the module each reset the form.
 */
public class VaccinationPatientTest extends VaccinationSubmitBrowser
{
    private static final By ENTRY = By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Impfung')]");

    @Test
    public void patientChangesResetTheForm()
    {
        selectPatient("6789020252", 0);
        openModule("VaccinationSubmit");
        waitForText("Bitte wählen Sie einen Patienten aus!");
        assertEquals("", driver.findElement(By.id("moduleContent")).getText());

        openFor("2345150575");
        startEntry();
        selectPatient("1234010180", 0);
        wait.until(d -> d.findElements(ENTRY).isEmpty());

        startEntry();
        click(By.id("patientReset"));
        wait.until(d -> d.findElements(ENTRY).isEmpty());

        openFor("2345150575");
        startEntry();
        openModule("VaccinationImport");
        waitForText("CSV");
        openModule("VaccinationSubmit");
        visible(By.xpath("//button[contains(.,'Impfung hinzufügen')]"));
        assertEquals(0, driver.findElements(ENTRY).size());
    }

    private static void startEntry()
    {
        clickText("Impfung hinzufügen", 1);
        expand(1);
        combo("Impfstoff *", "Vaxigrip", 1);
    }
}
