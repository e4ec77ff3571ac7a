/*
 * Runs the release info entry point of each of nine parts with -t while System.out is redirected
 * into a buffer. The captured text must contain that part's project name, build number and time
 * stamp, as well as the version and build date prefix shared by all parts.
 */
package com.lanbelor.releaseinfo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the release info of each of the nine parts with "-t" and checks that it prints that part's
 * own values.
 */
public class AppReleaseInfoTest
{
    /**
     * Lets each static main be passed as a method reference; unlike Runnable, run may throw
     * checked exceptions.
     */
    private interface Main
    {
        void run(String[] args) throws Exception;
    }

    @Test
    public void textOfEveryPartShowsItsOwnValues() throws Exception
    {
        check(com.lanbelor.releaseinfo.userdtos.AppReleaseInfo::main,
            "UserDTOs", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.vaccinationsubmitgwtmodule.AppReleaseInfo::main,
            "VaccinationSubmitGwtModule", "255", "2024-10-14T22:55:08Z");
        check(com.lanbelor.releaseinfo.announcementsender.AppReleaseInfo::main,
            "AnnouncementSender", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.archivedtos.AppReleaseInfo::main,
            "ArchiveDTOs", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.dtosbase.AppReleaseInfo::main,
            "DtosBase", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.dtosclientbase.AppReleaseInfo::main,
            "DtosClientBase", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.ehrclientdtos.AppReleaseInfo::main,
            "EhrClientDTOs", "254", "2024-10-13T22:55:34Z");
        check(com.lanbelor.releaseinfo.eventdatagwtmodule.AppReleaseInfo::main,
            "EventDataGwtModule", "255", "2024-10-14T22:55:08Z");
        check(com.lanbelor.releaseinfo.hyperledgerclient.AppReleaseInfo::main,
            "HyperLedgerClient", "254", "2024-10-13T22:55:34Z");
    }

    private static void check(Main main, String project, String buildNumber, String timeStamp)
        throws Exception
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush is on so the buffer holds everything printed, and UTF-8 matches the decoding
        // below.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try
        {
            main.run(new String[] { "-t" });
        }
        finally
        {
            // Restored in finally, so a main that throws does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        // The line separator after the name and after the build number rules out prefix matches,
        // for example a build number 25 matching 254.
        assertTrue(text, text.contains("Project: " + project + System.lineSeparator()));
        assertTrue(text, text.contains("Version: 6.1.0"));
        assertTrue(text, text.contains("Build number: " + buildNumber + System.lineSeparator()));
        assertTrue(text, text.contains("Build time stamp: " + timeStamp));
        // Only the start of the date is checked, which fits both build days used above.
        assertTrue(text, text.contains("Build date: 2024-10-1"));
    }
}
