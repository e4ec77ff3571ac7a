package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.openqa.selenium.By;

/**
 * The module and the portal's patient: a patient outside the ELGA context is refused, also when
 * chosen while the module is shown; another ELGA patient keeps the form; resetting the selection
 * closes the module, which starts anew when opened again.
 */
public class VaccinationPatientTest extends VaccinationSubmitBrowser
{
    private static final By ENTRY = By.xpath("//div[contains(@class,'collapsible-header')][contains(.,'Impfung')]");

    @Test
    public void patientChangesAskTheModuleAgain()
    {
        selectPatient("6789020252", 0);
        openModule("VaccinationSubmit");
        waitForText("Bitte wählen Sie einen Patienten aus!");
        assertEquals("", moduleText());

        openFor("2345150575");
        startEntry();
        selectPatient("1234010180", 0);
        assertEquals(1, driver.findElements(ENTRY).size());

        click(By.id("patientReset"));
        wait.until(d -> moduleText().isEmpty());

        openFor("2345150575");
        assertEquals(0, driver.findElements(ENTRY).size());
        startEntry();
        selectPatient("6789020252", 0);
        wait.until(d -> moduleText().isEmpty());
    }

    private static void startEntry()
    {
        clickText("Impfung hinzufügen", 1);
        expand(1);
        combo("Impfstoff *", "Vaxigrip", 1);
    }

    private static String moduleText()
    {
        return driver.findElement(By.id("moduleContent")).getText();
    }
}
