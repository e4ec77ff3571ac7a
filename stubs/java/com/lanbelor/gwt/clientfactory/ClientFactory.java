/* Stand-in for the portal framework (the host program, not available here): the shared client factory (created with GWT.create). */
package com.lanbelor.gwt.clientfactory;

public class ClientFactory
{
    private final ClientLogger logger = new ClientLogger();

    public ClientLogger getLogger()
    {
        return logger;
    }
}
