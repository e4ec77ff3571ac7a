/* Stand-in for the portal framework (the host program, not available here): the client-side logger. */
package com.lanbelor.gwt.clientfactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through java.util.logging, which GWT maps to the browser console.
 */
public class ClientLogger
{
    private static final Logger LOGGER = Logger.getLogger("portal");

    public void error(String message, Throwable caught)
    {
        LOGGER.log(Level.SEVERE, message, caught);
    }
}
