/* Stand-in for the portal framework (the host program, not available here): the value-set RPC servlet; it reads the value sets through the terminology stand-in. */
package com.lanbelor.gwt.valueset.server;

import java.util.ArrayList;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.gwt.valueset.client.remoting.ValueSetService;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.impl.CodeImpl;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

public class ValueSetServiceImpl extends RemoteServiceServlet implements ValueSetService
{
    private static final long serialVersionUID = 1L;

    @Override
    public ArrayList<CodeImpl> getCodes(String oid, String lang) throws Exception
    {
        ArrayList<CodeImpl> result = new ArrayList<CodeImpl>();
        try
        {
            SchemeSetSystem system = new SchemeSetAccess(new CodeSystemDef(CSDefinition.ELGACodes), lang).cs();
            for (Code code : system.schemeSetNN(oid).getCodes())
            {
                // The terminology's codes are CodeImpl with their attributes; any other Code is
                // copied without them (Code does not list its attribute names).
                if (code instanceof CodeImpl)
                {
                    result.add((CodeImpl) code);
                }
                else
                {
                    result.add(new CodeImpl(code.getCode(), code.getDisplay(), code.getCodingScheme()));
                }
            }
        }
        catch (CodeSystemException e)
        {
            // CodeSystemException is not known to the client; send a plain exception.
            throw new Exception(e.getMessage());
        }
        return result;
    }
}
