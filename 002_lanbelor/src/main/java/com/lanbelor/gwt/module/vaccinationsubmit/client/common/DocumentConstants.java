/*
 * Holds string constants for document metadata: an IHE signing association type, ebXML registry
 * status values, workflow and query URNs, and the short codes APND, RPLC, XFRM and XFRM_RPLC for
 * how one document relates to another.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.client.common;

public class DocumentConstants
{
    public static final String SIGNS = "urn:ihe:iti:2007:AssociationType:signs";
    public static final String APPROVED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved";
    public static final String DEPRECATED = "urn:oasis:names:tc:ebxml-regrep:StatusType:Deprecated";
    public static final String ONDEMAND = "urn:uuid:34268e47-fdf5-41a6-ba33-82133c465248";
    public static final String WORKFLOW_CLOSED = "urn:ihe:iti:xdw:2011:eventCode:closed";

    /**
     * A URN of the form urn:spirit, unlike the IHE and ebXML values above it.
     */
    public static final String SCORE = "urn:spirit:query:score";

    public static final String APND = "APND";
    public static final String RPLC = "RPLC";
    public static final String XFRM = "XFRM";
    public static final String XFRM_RPLC = "XFRM_RPLC";
}
