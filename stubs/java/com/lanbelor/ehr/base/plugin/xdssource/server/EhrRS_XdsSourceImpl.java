/* Stand-in for the EHR services of the portal (not available here): the XDS document source, keeping the stored documents per patient in memory. */
package com.lanbelor.ehr.base.plugin.xdssource.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.ehr.base.plugin.cda.server.EhrRS_CdaImpl;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcApRpReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitReq;
import com.lanbelor.ehr.base.plugin.xdssource.data.XdsSrcSubmitRsp;
import com.lanbelor.ehr.base.plugin.xdssource.gwt.remoting.client.EhrRS_XdsSource;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stores each submitted CDA document with its metadata for its patient. A new version (append,
 * replace, transform) is stored related to the old document; replace and transformAndReplace
 * deprecate the old one. A document is refused when one of its immunization entries (date,
 * vaccine, dose, lot) is already held for the patient by a valid document outside its own set.
 * Stored documents are served by XdsDocumentServlet at their loaderUri.
 */
public class EhrRS_XdsSourceImpl extends RemoteServiceServlet implements EhrRS_XdsSource
{
    private static final long serialVersionUID = 1L;

    private static final String IMMUNIZATION_SECTION = "1.2.40.0.34.6.0.11.2.1";

    /** All stored documents, oldest first. */
    private static final List<StoredDocument> DOCUMENTS = new ArrayList<StoredDocument>();

    @Override
    public XdsSrcSubmitRsp submit(XdsSrcSubmitReq request) throws Exception
    {
        return store(request, null, null, false);
    }

    @Override
    public XdsSrcSubmitRsp append(XdsSrcApRpReq request) throws Exception
    {
        return store(request, request.getOldDocument(), "APND", false);
    }

    @Override
    public XdsSrcSubmitRsp replace(XdsSrcApRpReq request) throws Exception
    {
        return store(request, request.getOldDocument(), "RPLC", true);
    }

    @Override
    public XdsSrcSubmitRsp transform(XdsSrcApRpReq request) throws Exception
    {
        return store(request, request.getOldDocument(), "XFRM", false);
    }

    @Override
    public XdsSrcSubmitRsp transformAndReplace(XdsSrcApRpReq request) throws Exception
    {
        return store(request, request.getOldDocument(), "XFRM_RPLC", true);
    }

    @Override
    public ArrayList<DocumentClientDto> listDocuments(EhrPatientClientDto patient) throws Exception
    {
        Set<String> pids = pidKeys(patient);
        ArrayList<DocumentClientDto> documents = new ArrayList<DocumentClientDto>();
        synchronized (DOCUMENTS)
        {
            // newest first
            for (int i = DOCUMENTS.size() - 1; i >= 0; i--)
            {
                StoredDocument stored = DOCUMENTS.get(i);
                if (shares(stored.pids, pids))
                {
                    documents.add(copyWithoutContent(stored.document));
                }
            }
        }
        return documents;
    }

    /**
     * The stored document (with its content) of that unique id, or null.
     */
    static DocumentClientDto findDocument(String uniqueId)
    {
        synchronized (DOCUMENTS)
        {
            StoredDocument stored = find(uniqueId);
            return stored == null ? null : stored.document;
        }
    }

    private XdsSrcSubmitRsp store(XdsSrcSubmitReq request, DocumentClientDto oldDocument, String relation, boolean deprecateOld) throws Exception
    {
        SourceSubmissionClientDto submission = request.getSrcSubmission();
        if (submission == null || submission.getDocuments() == null || submission.getDocuments().isEmpty())
        {
            throw new Exception("Die Einreichung enth\u00e4lt kein Dokument");
        }
        DocumentClientDto document = submission.getDocuments().get(0);
        if (document.getBytes() == null || document.getUniqueId() == null)
        {
            throw new Exception("Dem Dokument fehlen Inhalt oder uniqueId");
        }
        EhrPatientClientDto patient = request.getPatient();
        if (patient == null || patient.getPid() == null || patient.getPid().isEmpty())
        {
            patient = submission.getPatient();
        }
        Set<String> pids = pidKeys(patient);
        if (pids.isEmpty())
        {
            throw new Exception("Kein Patient f\u00fcr das Dokument angegeben");
        }

        Document cda = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(document.getBytes())));
        StoredDocument stored = new StoredDocument(document, pids, setId(cda), immunizations(cda));

        synchronized (DOCUMENTS)
        {
            if (find(document.getUniqueId()) != null)
            {
                throw new Exception("Ein Dokument mit der uniqueId " + document.getUniqueId() + " ist bereits gespeichert");
            }
            StoredDocument old = null;
            if (relation != null)
            {
                old = oldDocument == null ? null : find(oldDocument.getUniqueId());
                if (old == null)
                {
                    throw new Exception("Das Ausgangsdokument " + (oldDocument == null ? null : oldDocument.getUniqueId()) + " ist nicht gespeichert");
                }
            }

            for (StoredDocument other : DOCUMENTS)
            {
                if (other == old || "Deprecated".equals(other.document.getStatus()) || !shares(other.pids, pids)
                    || (stored.setId != null && stored.setId.equals(other.setId)))
                {
                    continue;
                }
                for (String immunization : stored.immunizations)
                {
                    if (other.immunizations.contains(immunization))
                    {
                        throw new Exception("spirit:xds.004.3.00085 XDSRegistryError InvalidDocumentContent: Duplicate immunization entry ("
                            + immunization + ") already registered in document " + other.document.getUniqueId());
                    }
                }
            }

            document.setStatus("Approved");
            document.setUsedXdsCons(request.getXdsSource());
            document.setMimeType(document.getMimeType() == null ? "text/xml" : document.getMimeType());
            document.setLoaderUri(contextPath() + "/portal/xdsdocument?id=" + URLEncoder.encode(document.getUniqueId(), "UTF-8"));
            DOCUMENTS.add(stored);
            if (deprecateOld)
            {
                old.document.setStatus("Deprecated");
            }
        }

        XdsSrcSubmitRsp response = new XdsSrcSubmitRsp();
        response.setUniqueId(document.getUniqueId());
        return response;
    }

    private String contextPath()
    {
        HttpServletRequest request = getThreadLocalRequest();
        return request == null ? "" : request.getContextPath();
    }

    private static StoredDocument find(String uniqueId)
    {
        for (StoredDocument stored : DOCUMENTS)
        {
            if (stored.document.getUniqueId().equals(uniqueId))
            {
                return stored;
            }
        }
        return null;
    }

    /** The patient's PIDs as "id^domain". */
    private static Set<String> pidKeys(EhrPatientClientDto patient)
    {
        Set<String> keys = new HashSet<String>();
        if (patient != null && patient.getPid() != null)
        {
            for (EhrPIDClientDto pid : patient.getPid())
            {
                if (pid.getPatientID() != null && pid.getDomain() != null)
                {
                    keys.add(pid.getPatientID() + "^" + pid.getDomain().getAuthUniversalID());
                }
            }
        }
        return keys;
    }

    private static boolean shares(Set<String> a, Set<String> b)
    {
        for (String key : a)
        {
            if (b.contains(key))
            {
                return true;
            }
        }
        return false;
    }

    private static DocumentClientDto copyWithoutContent(DocumentClientDto document)
    {
        DocumentClientDto copy = new DocumentClientDto();
        copy.setUniqueId(document.getUniqueId());
        copy.setSetId(document.getSetId());
        copy.setMimeType(document.getMimeType());
        copy.setLoaderUri(document.getLoaderUri());
        copy.setUsedXdsCons(document.getUsedXdsCons());
        copy.setName(document.getName());
        copy.setDescription(document.getDescription());
        copy.setCreationTime(document.getCreationTime());
        copy.setStatus(document.getStatus());
        copy.setClassCode(document.getClassCode());
        copy.setFormatCode(document.getFormatCode());
        copy.setHealthcareFacilityCode(document.getHealthcareFacilityCode());
        copy.setPracticeSettingCode(document.getPracticeSettingCode());
        copy.setAuthor(document.getAuthor());
        return copy;
    }

    // --- reading the CDA ---

    private static String setId(Document cda)
    {
        Element setId = EhrRS_CdaImpl.child(cda.getDocumentElement(), "setId");
        return setId == null ? null : setId.getAttribute("root") + "^" + setId.getAttribute("extension");
    }

    /**
     * The immunization entries of the document as "date|vaccine|dose|lot": the date (yyyyMMdd) of
     * the effectiveTime, the code of the manufactured material, the dose code of the precondition
     * and the lot number. Entries without a date or vaccine (no vaccination given) are skipped.
     */
    private static Set<String> immunizations(Document cda)
    {
        Set<String> immunizations = new HashSet<String>();
        NodeList sections = cda.getElementsByTagName("section");
        for (int i = 0; i < sections.getLength(); i++)
        {
            Element section = (Element) sections.item(i);
            if (!hasTemplateId(section, IMMUNIZATION_SECTION))
            {
                continue;
            }
            for (Node entry = section.getFirstChild(); entry != null; entry = entry.getNextSibling())
            {
                Element administration = entry instanceof Element && entry.getNodeName().equals("entry") ? EhrRS_CdaImpl.child((Element) entry, "substanceAdministration") : null;
                if (administration == null || !"EVN".equals(administration.getAttribute("moodCode")))
                {
                    continue;
                }
                String date = attribute(EhrRS_CdaImpl.child(administration, "effectiveTime"), "value");
                String vaccine = attribute(EhrRS_CdaImpl.child(first(administration, "manufacturedMaterial"), "code"), "code");
                if (date.length() < 8 || vaccine.isEmpty())
                {
                    continue;
                }
                String dose = attribute(first(EhrRS_CdaImpl.child(administration, "precondition"), "value"), "code");
                Element lotNumber = first(administration, "lotNumberText");
                String lot = lotNumber == null ? "" : lotNumber.getTextContent().trim();
                immunizations.add(date.substring(0, 8) + "|" + vaccine + "|" + dose + "|" + lot);
            }
        }
        return immunizations;
    }

    private static boolean hasTemplateId(Element element, String root)
    {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && node.getNodeName().equals("templateId") && root.equals(((Element) node).getAttribute("root")))
            {
                return true;
            }
        }
        return false;
    }

    /** The first descendant element with that name, or null. */
    private static Element first(Element parent, String name)
    {
        if (parent == null)
        {
            return null;
        }
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** The attribute's value, "" when the element or attribute is missing. */
    private static String attribute(Element element, String name)
    {
        return element == null ? "" : element.getAttribute(name);
    }

    /** A stored document with what the service needs to know about it. */
    private static class StoredDocument
    {
        final DocumentClientDto document;
        final Set<String> pids;
        final String setId;
        final Set<String> immunizations;

        StoredDocument(DocumentClientDto document, Set<String> pids, String setId, Set<String> immunizations)
        {
            this.document = document;
            this.pids = pids;
            this.setId = setId;
            this.immunizations = immunizations;
        }
    }
}
