/* Stand-in for the EHR services of the portal (not available here): the document loader behind the loaderUri of the documents the XDS source stores. */
package com.lanbelor.ehr.base.plugin.xdssource.server;

import com.melvitro.cldtoehr.xds.DocumentClientDto;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET ?id=&lt;uniqueId&gt; answers the stored document: with renderType=XML its CDA as text/xml,
 * otherwise a simple HTML page with its metadata and the CDA text.
 */
public class XdsDocumentServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        DocumentClientDto document = EhrRS_XdsSourceImpl.findDocument(request.getParameter("id"));
        if (document == null)
        {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Dokument nicht gefunden");
            return;
        }

        if ("XML".equalsIgnoreCase(request.getParameter("renderType")))
        {
            response.setContentType("text/xml;charset=UTF-8");
            response.getOutputStream().write(document.getBytes());
            return;
        }

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(document.getName()) + "</title></head><body>");
        out.println("<h1>" + escape(document.getName()) + "</h1>");
        out.println("<p>" + escape(document.getDescription()) + "</p>");
        out.println("<p>uniqueId: " + escape(document.getUniqueId()) + ", Status: " + escape(document.getStatus()) + "</p>");
        out.println("<pre>" + escape(new String(document.getBytes(), StandardCharsets.UTF_8)) + "</pre>");
        out.println("</body></html>");
    }

    private static String escape(String text)
    {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
