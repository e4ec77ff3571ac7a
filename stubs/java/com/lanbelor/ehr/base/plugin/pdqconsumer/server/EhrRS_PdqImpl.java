/* Stand-in for the EHR services of the portal (not available here): the PDQ patient query, answered from the patients file stubs/data/patients.csv. */
package com.lanbelor.ehr.base.plugin.pdqconsumer.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.ehr.base.plugin.pdqconsumer.gwt.remoting.client.EhrRS_Pdq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRq;
import com.lanbelor.ehr.shared.transfer.pixpat.EhrPatientRsp;
import com.lanbelor.gwt.module.clientconfiguration.module.patientsearch.PatientSearchDestination;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the patients of the patients file whose PIDs match a PID of the query (same patient ID,
 * and the same domain when the query names one). Each patient found is returned with his search
 * destination, at the same index in EhrPatientRsp.getSearchDestinations().
 */
public class EhrRS_PdqImpl extends RemoteServiceServlet implements EhrRS_Pdq
{
    private static final long serialVersionUID = 1L;

    /** The patients file on the class path. */
    static final String PATIENTS_FILE = "patients.csv";

    @Override
    public EhrPatientRsp queryForPatients(EhrPatientRq request) throws Exception
    {
        EhrPatientRsp response = new EhrPatientRsp();
        if (request == null || request.getRequestData() == null || request.getRequestData().getPid() == null)
        {
            return response;
        }

        for (PatientEntry entry : readPatients())
        {
            if (matches(entry.patient, request.getRequestData().getPid()))
            {
                response.getResponseData().add(entry.patient);
                response.getSearchDestinations().add(entry.destination);
            }
        }
        return response;
    }

    private static boolean matches(EhrPatientClientDto patient, List<EhrPIDClientDto> wanted)
    {
        for (EhrPIDClientDto query : wanted)
        {
            if (query == null || query.getPatientID() == null)
            {
                continue;
            }
            String domain = query.getDomain() == null ? null : query.getDomain().getAuthUniversalID();
            for (EhrPIDClientDto pid : patient.getPid())
            {
                if (pid.getPatientID().equals(query.getPatientID().trim())
                    && (domain == null || domain.equals(pid.getDomain().getAuthUniversalID())))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the file anew on each query, so edits of the data show at once. Lines starting with
     * '#' and blank lines are skipped.
     */
    static List<PatientEntry> readPatients() throws Exception
    {
        List<PatientEntry> entries = new ArrayList<PatientEntry>();
        InputStream in = EhrRS_PdqImpl.class.getClassLoader().getResourceAsStream(PATIENTS_FILE);
        if (in == null)
        {
            throw new Exception("Patientendatei " + PATIENTS_FILE + " nicht gefunden");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] parts = line.split(";", -1);
                EhrPatientClientDto patient = new EhrPatientClientDto();
                patient.setGivenName(parts[0].trim());
                patient.setFamilyName(parts[1].trim());
                patient.setBirthdate(parts[2].trim());
                patient.setSex(parts[3].trim());
                ArrayList<EhrPIDClientDto> pids = new ArrayList<EhrPIDClientDto>();
                for (String value : parts[4].split("\\|"))
                {
                    String[] idAndDomain = value.trim().split("\\^");
                    EhrDomainClientDto domain = new EhrDomainClientDto();
                    domain.setAuthUniversalID(idAndDomain[1]);
                    EhrPIDClientDto pid = new EhrPIDClientDto();
                    pid.setPatientID(idAndDomain[0]);
                    pid.setDomain(domain);
                    pids.add(pid);
                }
                patient.setPid(pids);
                entries.add(new PatientEntry(patient, new PatientSearchDestination(parts[5].trim(), Boolean.parseBoolean(parts[6].trim()))));
            }
        }
        return entries;
    }

    /** One line of the patients file. */
    static class PatientEntry
    {
        final EhrPatientClientDto patient;
        final PatientSearchDestination destination;

        PatientEntry(EhrPatientClientDto patient, PatientSearchDestination destination)
        {
            this.patient = patient;
            this.destination = destination;
        }
    }
}
