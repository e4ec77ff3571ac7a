package com.lanbelor.gwt.module.vaccinationsubmit.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * Drives the VaccinationSubmit form as a user does: combo boxes, text fields and check boxes are
 * found by their visible labels; stored documents are read through their loader URI.
 */
public abstract class VaccinationSubmitBrowser extends PortalBrowser
{
    protected static final String SUCCESS = "Das Impfdokument wurde erfolgreich gespeichert.";

    /** Selects the option in the n-th (1-based) combo box whose label contains the text. */
    protected static void combo(String label, String option, int n)
    {
        click(By.xpath("(//div[contains(@class,'combobox')][label[contains(.,'" + label + "')]])[" + n
            + "]//span[contains(@class,'select2-selection--single')]"));
        click(By.xpath("//li[contains(@class,'select2-results__option')][contains(.,'" + option + "')]"));
    }

    /** The item selected in the n-th combo box whose label contains the text (also when hidden). */
    protected static String comboText(String label, int n)
    {
        return driver.findElement(By.xpath("(//div[contains(@class,'combobox')][label[contains(.,'" + label + "')]])[" + n
            + "]//span[contains(@class,'select2-selection__rendered')]")).getAttribute("textContent");
    }

    /** The n-th text field whose label contains the text. */
    protected static WebElement field(String label, int n)
    {
        return visible(By.xpath("(//div[contains(@class,'input-field')][label[contains(.,'" + label + "')]]/input)[" + n + "]"));
    }

    protected static void type(String label, int n, String text)
    {
        WebElement field = field(label, n);
        field.clear();
        field.sendKeys(text);
    }

    /** Clicks the n-th element (label, button, header) showing the text. */
    protected static void clickText(String text, int n)
    {
        click(By.xpath("(//*[self::label or self::button or self::a][contains(.,'" + text + "')])[" + n + "]"));
    }

    protected static void clickButton(String text)
    {
        click(By.xpath("//button[contains(.,'" + text + "')]"));
    }

    protected static void waitForText(String text)
    {
        wait.until(ExpectedConditions.textToBePresentInElementLocated(By.tagName("body"), text));
    }

    /** Opens the module for the patient with this SVNR (the first one found). */
    protected static void openFor(String svnr)
    {
        selectPatient(svnr, 0);
        openModule("VaccinationSubmit");
        visible(By.xpath("//button[contains(.,'Impfung hinzufügen')]"));
    }

    /**
     * Adds the n-th vaccination and fills it: the vaccine product (which selects "Impfung gegen"
     * and narrows schema and dose), lot number, schema, dose, amount and unit, person group, and
     * the user as performer (role from the configured mapping) who is also responsible; the
     * setting stays the configured one.
     */
    protected static void addVaccination(int n, String product, String lot, String schema, String dose)
    {
        clickText("Impfung hinzufügen", 1);
        expand(n);
        combo("Impfstoff *", product, n);
        if (lot != null)
        {
            type("Chargennummer", n, lot);
        }
        combo("Impfschema", schema, n);
        combo("Dosis", dose, n);
        type("Menge", n, "0.5");
        combo("Mengenart", "Milliliter", n);
        combo("Personengruppe", "Sonstige Person", n);
        clickText("Impfende Person und verantwortlicher", n);
        clickText("Ich bin die impfende Person", n);
        clickText("Die impfende Person ist verantwortlich", n);
    }

    /** Opens the n-th vaccination entry by its header unless its form is shown already. */
    protected static void expand(int n)
    {
        By productBox = By.xpath("(//div[contains(@class,'combobox')][label[contains(.,'Impfstoff *')]])[" + n + "]");
        if (!driver.findElement(productBox).isDisplayed())
        {
            click(By.xpath("(//div[contains(@class,'collapsible-header')][contains(.,'Impfung')])[" + n + "]"));
            visible(productBox);
        }
    }

    /** Sets the first date picker shown to today. */
    protected static void pickToday()
    {
        driver.findElements(By.cssSelector("input.picker__input")).stream().filter(WebElement::isDisplayed).findFirst().get().click();
        click(By.cssSelector(".picker--opened .picker__today"));
        click(By.cssSelector(".picker--opened .picker__close"));
    }

    /** The texts of the module's tabs. */
    protected static List<String> tabs()
    {
        return driver.findElements(By.cssSelector("#moduleContent ul.tabs li")).stream().map(li -> li.getAttribute("textContent").trim())
            .collect(Collectors.toList());
    }

    /** The user is the document's author and legal authenticator (the data enterer is preset). */
    protected static void userSigns()
    {
        clickText("Ich bin der Autor", 1);
        clickText("Ich bin der rechtliche Unterzeichner", 1);
    }

    protected static void submit()
    {
        clickText("Impfdokument speichern", 1);
    }

    /** The rows of the portal's document list (newest first). */
    protected static List<WebElement> documents()
    {
        return driver.findElements(By.xpath("//div[@id='documents']/div"));
    }

    /** The unique id shown in the i-th row of the portal's document list. */
    protected static String documentId(int i)
    {
        String[] parts = visible(By.id("document-" + i)).getText().split("\n")[0].split(" \\| ");
        return parts[3].trim();
    }

    /** The stored CDA of the document, read through its loader URI. */
    protected static String storedCda(String uniqueId) throws Exception
    {
        URL loader = new URL(url + "portal/xdsdocument?id=" + URLEncoder.encode(uniqueId, "UTF-8") + "&renderType=XML");
        HttpURLConnection connection = (HttpURLConnection) loader.openConnection();
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The part of the CDA from the section with this template id to the end of that section. */
    protected static String section(String cda, String templateId)
    {
        int start = cda.indexOf("<templateId root=\"" + templateId + "\"/>");
        return start < 0 ? "" : cda.substring(start, cda.indexOf("</section>", start));
    }
}
