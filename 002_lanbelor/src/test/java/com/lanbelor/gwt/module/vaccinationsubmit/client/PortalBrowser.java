/*
 * Serves as the base for browser tests. Once per test class it starts the portal server on a free
 * port, with its configuration and home folders in a fresh temp directory, opens headless Chrome
 * on the start page, and stops both afterwards. The static server, url, driver and wait are shared
 * by every test of a subclass, so those tests run in one browser session and see the page state
 * earlier tests left. The helpers all use the same 20-second wait.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.openqa.selenium.By;
import org.openqa.selenium.ElementClickInterceptedException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.lanbelor.portal.server.PortalServer;

/**
 * Starts the program as the README does (the portal page with the compiled module and all
 * servlets) and drives it in headless Chromium with Debian's chromium-driver.
 */
public abstract class PortalBrowser
{
    protected static Server server;
    protected static String url;
    protected static WebDriver driver;
    protected static WebDriverWait wait;

    @BeforeClass
    public static void startPortal() throws Exception
    {
        // The config dir and user.home point into a new temp directory so a run neither reads nor
        // leaves files in the real home; both are set before PortalServer.start.
        File tmp = Files.createTempDirectory("portal-browser").toFile();
        System.setProperty("spirit.cfg.dir", new File(tmp, "cfg").getPath());
        System.setProperty("user.home", new File(tmp, "home").getPath());
        // Port 0 lets the server take any free port; the port actually bound is read back from the
        // first connector to build the url.
        server = PortalServer.start(0);
        url = "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/";
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--window-size=1300,1000",
            "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");
        driver = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File("/usr/bin/chromedriver")).build(),
            options);
        wait = new WebDriverWait(driver, Duration.ofSeconds(20));
        // the module rebuilds parts of the page while a test waits for them, and an opening entry
        // moves the ones below it while they are clicked
        wait.ignoring(StaleElementReferenceException.class).ignoring(ElementClickInterceptedException.class);
        // Waiting for the modules element makes sure the portal page has loaded before any test
        // runs.
        driver.get(url);
        visible(By.id("modules"));
    }

    @AfterClass
    public static void stopPortal() throws Exception
    {
        driver.quit();
        server.stop();
    }

    protected static WebElement visible(By by)
    {
        return wait.until(ExpectedConditions.visibilityOfElementLocated(by));
    }

    protected static void click(By by)
    {
        // Finding and clicking inside one wait condition retries the whole step: a null from
        // elementToBeClickable, or a stale or intercepted click, which the wait ignores, makes it
        // try again until the 20 seconds run out.
        wait.until(d -> {
            WebElement element = ExpectedConditions.elementToBeClickable(by).apply(d);
            if (element != null)
            {
                element.click();
            }
            return element;
        });
    }

    /** Searches the SVNR in the portal and selects the n-th patient found. */
    protected static void selectPatient(String svnr, int n)
    {
        // Clearing first keeps an earlier search's text out of the field.
        WebElement field = visible(By.id("svnr"));
        field.clear();
        field.sendKeys(svnr);
        click(By.id("patientSearch"));
        // Patient rows carry ids patient-0, patient-1 and so on, so n is 0-based.
        click(By.id("patient-" + n));
    }

    protected static void openModule(String displayName)
    {
        click(By.id("module-" + displayName));
    }
}
