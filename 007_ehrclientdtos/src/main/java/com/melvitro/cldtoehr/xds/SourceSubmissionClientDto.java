/*
 * Groups what one XDS source transaction carries: a submission set, the patient and a list of
 * document entries. The document list starts empty and has no setter, so callers fill it through
 * getDocuments().add. The set and the patient are set by setters and may stay null. toString
 * builds a short log line from these parts and allows a null at every level, so logging an
 * incomplete submission does not throw.
 */
package com.melvitro.cldtoehr.xds;

import com.melvitro.cldtoehr.pat.EhrPatientClientDto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What an XDS source submits in one transaction: the submission set, its documents and the patient.
 */
public class SourceSubmissionClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ArrayList<DocumentClientDto> documents = new ArrayList<DocumentClientDto>();
    private SubmissionSetClientDto submissionSet;
    private EhrPatientClientDto patient;

    public SourceSubmissionClientDto()
    {
    }

    public ArrayList<DocumentClientDto> getDocuments()
    {
        return documents;
    }

    public SubmissionSetClientDto getSubmissionSet()
    {
        return submissionSet;
    }

    public void setSubmissionSet(SubmissionSetClientDto submissionSet)
    {
        this.submissionSet = submissionSet;
    }

    public EhrPatientClientDto getPatient()
    {
        return patient;
    }

    public void setPatient(EhrPatientClientDto patient)
    {
        this.patient = patient;
    }

    /**
     * Summary for the log: submission set name, patient and each document's id, mime type, class
     * code and size.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("SourceSubmission[");
        sb.append("submissionSet=").append(submissionSet == null ? null : submissionSet.getName());
        if (patient != null)
        {
            // Family and given name are joined by one space. A null part appears as the text null,
            // because StringBuilder.append writes "null" for a null String.
            sb.append(", patient=").append(patient.getFamilyName()).append(' ').append(patient.getGivenName());
        }
        sb.append(", documents=[");
        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                DocumentClientDto document = documents.get(i);
                // The separator goes before every entry except the first, so two documents give
                // "{...}, {...}" with no trailing comma.
                if (i > 0)
                {
                    sb.append(", ");
                }
                if (document == null)
                {
                    // A null entry is logged as the word null. The continue skips the field reads
                    // below, which would throw on it.
                    sb.append("null");
                    continue;
                }
                sb.append("{uniqueId=").append(document.getUniqueId());
                sb.append(", mimeType=").append(document.getMimeType());
                sb.append(", classCode=").append(document.getClassCode() == null ? null : document.getClassCode().getNodeRepresentation());
                // Only the content length is logged, never the bytes. A 2048-byte document shows
                // bytes=2048, and one without content shows bytes=0.
                sb.append(", bytes=").append(document.getBytes() == null ? 0 : document.getBytes().length);
                sb.append('}');
            }
        }
        // Closes both the document list and the outer SourceSubmission bracket.
        sb.append("]]");
        return sb.toString();
    }
}
