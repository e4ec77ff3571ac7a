/* Stand-in for the portal framework (the host program, not available here): the base of its GWT RPC servlets. */
package com.lanbelor.ehr.gwt.remoting.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

public class SpiritRemoteServiceServlet extends RemoteServiceServlet
{
    private static final long serialVersionUID = 1L;
}
