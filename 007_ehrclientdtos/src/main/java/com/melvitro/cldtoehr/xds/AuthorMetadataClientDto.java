package com.melvitro.cldtoehr.xds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The author metadata of an XDS document.
 */
public class AuthorMetadataClientDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The author's institutions as XON strings (fields separated by "^"). */
    private ArrayList<String> institution = new ArrayList<String>();

    public AuthorMetadataClientDto()
    {
    }

    public ArrayList<String> getInstitution()
    {
        return institution;
    }

}
