package com.lanbelor.gwt.module.vaccinationsubmit.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * The start: both modules are listed; VaccinationSubmit refuses without a patient and opens with
 * its value sets loaded after one is chosen; VaccinationImport shows its upload area.
 */
public class PortalStartTest extends PortalBrowser
{
    @Test
    public void modulesOpenAsThePortalStartsThem()
    {
        visible(By.id("module-VaccinationSubmit"));
        visible(By.id("module-VaccinationImport"));

        openModule("VaccinationSubmit");
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.tagName("body"), "Bitte wählen Sie einen Patienten aus!"));
        assertEquals("", driver.findElement(By.id("moduleContent")).getText());

        selectPatient("1234010180", 0);
        openModule("VaccinationSubmit");
        click(By.xpath("//button[contains(., 'Impfung hinzufügen')]"));
        // the new entry (collapsed until its header is opened): its vaccine combo box holds the
        // products of value set 1.2.40.0.34.4.16.1
        wait.until(d -> d.findElement(By.id("moduleContent")).getAttribute("innerHTML").contains("Vaxigrip Tetra"));

        openModule("VaccinationImport");
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.id("moduleContent"), "CSV"));
    }
}
