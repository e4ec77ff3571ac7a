/* Stand-in for the EHR services of the portal (not available here): the treatment-relationship service, keeping the contacts per patient in memory. */
package com.lanbelor.ehr.base.plugin.trsclient.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.ehr.base.plugin.trsclient.data.TreatmentData;
import com.lanbelor.ehr.base.plugin.trsclient.gwt.remoting.client.EhrRS_TrsClient;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientAddContactRq;
import com.lanbelor.ehr.base.plugin.trsclient.request.TrsClientListContactsRq;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientAddContactRsp;
import com.lanbelor.ehr.base.plugin.trsclient.response.TrsClientListContactsRsp;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts of the patients with the logged-in organisation, keyed by the patient's SVNR (or, without
 * one, by his first PID). A contact is valid for a period from its start: the request's validity,
 * or, when that is negative, the system property trs.validity.millis (default 90 days).
 */
public class EhrRS_TrsClientImpl extends RemoteServiceServlet implements EhrRS_TrsClient
{
    private static final long serialVersionUID = 1L;

    private static final String SVNR_DOMAIN = "1.2.40.0.10.1.4.3.1";
    private static final long DEFAULT_VALIDITY_MILLIS = 90L * 24 * 60 * 60 * 1000;

    /** Patient key -> contacts (type and start), in the order they were started. */
    private static final Map<String, List<Contact>> CONTACTS = new HashMap<String, List<Contact>>();

    @Override
    public TrsClientListContactsRsp listContactsGdaLastActive(TrsClientListContactsRq request) throws Exception
    {
        String key = patientKey(request.getPatient());
        long validity = request.getValidityInMillis() < 0 ? defaultValidity() : request.getValidityInMillis();

        TrsClientListContactsRsp response = new TrsClientListContactsRsp();
        synchronized (CONTACTS)
        {
            List<Contact> contacts = CONTACTS.get(key);
            if (contacts != null && !contacts.isEmpty())
            {
                response.getContacts().add(contacts.get(contacts.size() - 1).toTreatmentData(validity));
            }
        }
        return response;
    }

    @Override
    public TrsClientAddContactRsp addContactAmbulant(TrsClientAddContactRq request) throws Exception
    {
        String key = patientKey(request.getPatient());
        Contact contact = new Contact(request.getContactType(), request.getStartTime() == null ? new Date() : request.getStartTime());
        synchronized (CONTACTS)
        {
            List<Contact> contacts = CONTACTS.get(key);
            if (contacts == null)
            {
                contacts = new ArrayList<Contact>();
                CONTACTS.put(key, contacts);
            }
            contacts.add(contact);
        }

        return new TrsClientAddContactRsp();
    }

    private static long defaultValidity()
    {
        return Long.parseLong(System.getProperty("trs.validity.millis", "" + DEFAULT_VALIDITY_MILLIS));
    }

    private static String patientKey(EhrPatientClientDto patient) throws Exception
    {
        if (patient == null || patient.getPid() == null || patient.getPid().isEmpty())
        {
            throw new Exception("Kein Patient angegeben");
        }
        for (EhrPIDClientDto pid : patient.getPid())
        {
            if (pid.getDomain() != null && SVNR_DOMAIN.equals(pid.getDomain().getAuthUniversalID()))
            {
                return pid.getPatientID();
            }
        }
        EhrPIDClientDto first = patient.getPid().get(0);
        return first.getPatientID() + "^" + (first.getDomain() == null ? "" : first.getDomain().getAuthUniversalID());
    }

    /** A started contact. */
    private static class Contact
    {
        final String type;
        final Date start;

        Contact(String type, Date start)
        {
            this.type = type;
            this.start = start;
        }

        TreatmentData toTreatmentData(long validityMillis)
        {
            return new TreatmentData(type, start, new Date(start.getTime() + validityMillis));
        }
    }
}
