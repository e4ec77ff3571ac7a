/* Stand-in for the EHR services of the portal (not available here): the CDA service, creating documents from the templates in stubs/data/cda and binding their XDS metadata. */
package com.lanbelor.ehr.base.plugin.cda.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.ehr.base.plugin.cda.data.CdaCreationRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRq;
import com.lanbelor.ehr.base.plugin.cda.data.CdaMetadataBindingRsp;
import com.lanbelor.ehr.base.plugin.cda.data.CdaTemplateRq;
import com.lanbelor.ehr.base.plugin.cda.gwt.remoting.client.EhrRS_Cda;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.cldtoehr.xds.AuthorMetadataClientDto;
import com.melvitro.cldtoehr.xds.DocumentClientDto;
import com.melvitro.cldtoehr.xds.IHEClassificationClientDto;
import com.melvitro.cldtoehr.xds.SourceSubmissionClientDto;
import com.melvitro.cldtoehr.xds.SubmissionSetClientDto;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * createCDA reads the template cda/&lt;cdaType&gt;.xml from the class path and fills what the service
 * knows: the patient (record target), the organisation (cda/organisation.properties), a new
 * document id and set id, the creation time and, when the request names a creator person, the data
 * enterer and legal authenticator. All other ${...} placeholders are left to the client.
 * getCdaMetadataBinding reads the XDS metadata of one document from the filled CDA.
 */
public class EhrRS_CdaImpl extends RemoteServiceServlet implements EhrRS_Cda
{
    private static final long serialVersionUID = 1L;

    private static final String PATIENT_ID = "<id root=\"${patient.id.root}\" extension=\"${patient.id.extension}\"/>";
    private static final String PATIENT_BIRTH = "<birthTime value=\"${patient.birthtime}\"/>";

    /** Makes the document ids unique within one millisecond. */
    private static final AtomicLong COUNTER = new AtomicLong();

    @Override
    public CdaCreationRsp createCDA(CdaTemplateRq request) throws Exception
    {
        String type = request.getCdaType();
        if (type == null || !type.matches("[A-Za-z0-9_-]+"))
        {
            throw new Exception("Unbekannter CDA-Typ: " + type);
        }
        String cda = new String(readResource("cda/" + type + ".xml"), StandardCharsets.UTF_8);
        // The file starts with its stand-in comment, which is not part of the document.
        if (cda.startsWith("<!--"))
        {
            cda = cda.substring(cda.indexOf("-->") + 3).trim();
        }
        cda = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + cda;

        cda = fillPatient(cda, request.getPatient());

        Properties organisation = new Properties();
        organisation.load(new ByteArrayInputStream(readResource("cda/organisation.properties")));
        for (String name : organisation.stringPropertyNames())
        {
            cda = cda.replace("${" + name + "}", escapeXml(organisation.getProperty(name)));
        }

        String extension = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "." + COUNTER.incrementAndGet();
        cda = cda.replace("${document.id.extension}", extension);
        cda = cda.replace("${document.setId.extension}", extension);
        cda = cda.replace("${document.creationTime}", new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date()));

        if (notEmpty(request.getCreatorPersonTitle()) || notEmpty(request.getCreatorPersonName()) || notEmpty(request.getCreatorPersonSurname()))
        {
            cda = fillPerson(cda, "data.enterer", request);
            cda = fillPerson(cda, "legal.authenticator", request);
        }

        CdaCreationRsp response = new CdaCreationRsp();
        response.setCdaString(cda);
        return response;
    }

    @Override
    public CdaMetadataBindingRsp getCdaMetadataBinding(CdaMetadataBindingRq request) throws Exception
    {
        Element root = parse(request.getCdaString()).getDocumentElement();

        DocumentClientDto document = new DocumentClientDto();
        Element id = child(root, "id");
        if (id == null || id.getAttribute("root").isEmpty())
        {
            throw new Exception("Das CDA-Dokument hat keine id");
        }
        document.setUniqueId(id.getAttribute("root") + "^" + id.getAttribute("extension"));
        Element setId = child(root, "setId");
        if (setId != null)
        {
            document.setSetId(setId.getAttribute("root") + "^" + setId.getAttribute("extension"));
        }
        document.setMimeType("text/xml");
        document.setName(text(child(root, "title")));
        document.setCreationTime(toUtc(attribute(child(root, "effectiveTime"), "value")));
        document.setStatus("Approved");

        Element code = child(root, "code");
        if (code != null)
        {
            IHEClassificationClientDto classCode = new IHEClassificationClientDto();
            classCode.setNodeRepresentation(code.getAttribute("code"));
            classCode.setValue(code.getAttribute("displayName"));
            classCode.setSchema(new String[] {code.getAttribute("codeSystem")});
            document.setClassCode(classCode);
        }

        Element organisation = child(child(child(root, "author"), "assignedAuthor"), "representedOrganization");
        if (organisation != null)
        {
            AuthorMetadataClientDto author = new AuthorMetadataClientDto();
            author.getInstitution().add(text(child(organisation, "name")) + "^^^^^^^^^" + attribute(child(organisation, "id"), "root"));
            document.getAuthor().add(author);
        }

        SubmissionSetClientDto submissionSet = new SubmissionSetClientDto();
        submissionSet.setName(document.getName());

        SourceSubmissionClientDto submission = new SourceSubmissionClientDto();
        submission.getDocuments().add(document);
        submission.setSubmissionSet(submissionSet);
        submission.setPatient(readPatient(child(child(root, "recordTarget"), "patientRole")));

        CdaMetadataBindingRsp response = new CdaMetadataBindingRsp();
        response.setSrcSubmission(submission);
        return response;
    }

    // --- createCDA ---

    private static String fillPatient(String cda, EhrPatientClientDto patient)
    {
        if (patient == null)
        {
            patient = new EhrPatientClientDto();
        }

        StringBuilder ids = new StringBuilder();
        if (patient.getPid() != null)
        {
            for (EhrPIDClientDto pid : patient.getPid())
            {
                String domain = pid.getDomain() == null ? "" : pid.getDomain().getAuthUniversalID();
                ids.append(ids.length() == 0 ? "" : "\n      ").append("<id root=\"").append(escapeXml(domain)).append("\" extension=\"").append(escapeXml(pid.getPatientID())).append("\"/>");
            }
        }
        cda = cda.replace(PATIENT_ID, ids.length() == 0 ? "<id nullFlavor=\"NI\"/>" : ids.toString());

        cda = cda.replace("${patient.givenname}", escapeXml(patient.getGivenName()));
        cda = cda.replace("${patient.familyname}", escapeXml(patient.getFamilyName()));

        String sex = patient.getSex() == null ? "" : patient.getSex().toUpperCase();
        String genderDisplay = "Undifferentiated";
        if (sex.equals("F"))
        {
            genderDisplay = "Female";
        }
        else if (sex.equals("M"))
        {
            genderDisplay = "Male";
        }
        else
        {
            sex = "UN";
        }
        cda = cda.replace("${patient.gender.code}", sex);
        cda = cda.replace("${patient.gender.display}", genderDisplay);

        if (notEmpty(patient.getBirthdate()))
        {
            cda = cda.replace("${patient.birthtime}", escapeXml(patient.getBirthdate()));
        }
        else
        {
            cda = cda.replace(PATIENT_BIRTH, "<birthTime nullFlavor=\"UNK\"/>");
        }
        return cda;
    }

    /**
     * Fills one person (prefix, given name, family name) from the request's creator person, as the
     * views do: an empty title removes the prefix element, an empty name becomes "-".
     */
    private static String fillPerson(String cda, String person, CdaTemplateRq request)
    {
        if (notEmpty(request.getCreatorPersonTitle()))
        {
            cda = cda.replace("${" + person + ".prefix}", escapeXml(request.getCreatorPersonTitle().trim()));
        }
        else
        {
            cda = cda.replace("<prefix>${" + person + ".prefix}</prefix>", "");
        }
        cda = cda.replace("${" + person + ".givenname}", notEmpty(request.getCreatorPersonName()) ? escapeXml(request.getCreatorPersonName().trim()) : "-");
        cda = cda.replace("${" + person + ".surname}", notEmpty(request.getCreatorPersonSurname()) ? escapeXml(request.getCreatorPersonSurname().trim()) : "-");
        return cda;
    }

    private static byte[] readResource(String name) throws Exception
    {
        InputStream in = EhrRS_CdaImpl.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
        {
            throw new Exception("Vorlage " + name + " nicht gefunden");
        }
        try (InputStream input = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static boolean notEmpty(String value)
    {
        return value != null && !value.trim().isEmpty();
    }

    private static String escapeXml(String value)
    {
        if (value == null)
        {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    // --- getCdaMetadataBinding ---

    private static EhrPatientClientDto readPatient(Element patientRole)
    {
        EhrPatientClientDto patient = new EhrPatientClientDto();
        ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
        if (patientRole != null)
        {
            for (Node node = patientRole.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element && node.getNodeName().equals("id") && !((Element) node).getAttribute("extension").isEmpty())
                {
                    EhrDomainClientDto domain = new EhrDomainClientDto();
                    domain.setAuthUniversalID(((Element) node).getAttribute("root"));
                    EhrPIDClientDto pid = new EhrPIDClientDto();
                    pid.setPatientID(((Element) node).getAttribute("extension"));
                    pid.setDomain(domain);
                    pids.add(pid);
                }
            }
            Element person = child(patientRole, "patient");
            patient.setGivenName(text(child(child(person, "name"), "given")));
            patient.setFamilyName(text(child(child(person, "name"), "family")));
            patient.setSex(attribute(child(person, "administrativeGenderCode"), "code"));
            patient.setBirthdate(attribute(child(person, "birthTime"), "value"));
        }
        patient.setPid(pids);
        return patient;
    }

    /** HL7 time with zone (yyyyMMddHHmmss+zzzz) to XDS time in UTC (yyyyMMddHHmmss). */
    private static String toUtc(String time)
    {
        if (time == null || time.length() < 14)
        {
            return time;
        }
        try
        {
            Date date = new SimpleDateFormat("yyyyMMddHHmmssZ").parse(time);
            SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            return utc.format(date);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static Document parse(String xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The first direct child element with that name, or null (also for a null parent). */
    public static Element child(Element parent, String name)
    {
        if (parent == null)
        {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && node.getNodeName().equals(name))
            {
                return (Element) node;
            }
        }
        return null;
    }

    static String text(Element element)
    {
        return element == null ? null : element.getTextContent().trim();
    }

    static String attribute(Element element, String name)
    {
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }
}
