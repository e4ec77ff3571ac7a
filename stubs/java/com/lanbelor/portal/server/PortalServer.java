/* Stand-in for the portal's servlet container (the host program, not available here): serves the page, the GWT code and the servlets. */
package com.lanbelor.portal.server;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Jetty on context path "/": the web app stubs/webapp (web.xml maps the servlets under the GWT
 * module base /portal/) plus the GWT compiler's output target/gwt-war when it exists. Paths are
 * relative to the working directory (the repository root). The servlets come from this
 * program's classpath.
 */
public class PortalServer
{
    public static Server start(int port) throws Exception
    {
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/");
        webApp.setDescriptor("stubs/webapp/WEB-INF/web.xml");
        String[] resources = new File("target/gwt-war").isDirectory()
            ? new String[] {"stubs/webapp", "target/gwt-war"}
            : new String[] {"stubs/webapp"};
        webApp.setBaseResource(new ResourceCollection(resources));
        webApp.setParentLoaderPriority(true);
        webApp.setErrorHandler(new MessageErrorHandler());

        Server server = new Server(port);
        server.setHandler(webApp);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = start(port);
        System.out.println("Portal at http://localhost:" + port + "/");
        server.join();
    }

    /**
     * Error pages as plain HTML whose body is only the message, whatever the client accepts: the
     * upload view shows the text between the body tags.
     */
    private static class MessageErrorHandler extends ErrorHandler
    {
        @Override
        protected void generateAcceptableResponse(Request baseRequest, HttpServletRequest request, HttpServletResponse response,
            int code, String message) throws IOException
        {
            generateAcceptableResponse(baseRequest, request, response, code, message, "text/html");
        }

        /** An empty head: the file uploader shows its own text instead of a response containing "500". */
        @Override
        protected void writeErrorPageHead(HttpServletRequest request, Writer writer, int code, String message)
        {
        }

        @Override
        protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks)
            throws IOException
        {
            write(writer, message);
        }
    }
}
