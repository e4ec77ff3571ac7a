/* Stand-in for the terminology library of the portal (not available here): reads the value sets from /valuesets.csv. */
package com.lanbelor.valueset.model.access;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.valueset.model.impl.CodeImpl;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;

/**
 * Value sets from the classpath file /valuesets.csv (UTF-8), one code a line:
 * {@code oid;code;codeSystem;display;attr1=val1|attr2=val2}. Blank lines and lines starting with
 * '#' are skipped. Only German data exists; the language is ignored.
 */
public class SchemeSetAccess
{
    private final Map<String, List<Code>> valueSets = new LinkedHashMap<String, List<Code>>();

    public SchemeSetAccess(CodeSystemDef def, String lang) throws CodeSystemException
    {
        InputStream in = SchemeSetAccess.class.getResourceAsStream("/valuesets.csv");
        if (in == null)
        {
            throw new CodeSystemException("/valuesets.csv not found on the classpath");
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            int lineNumber = 0;
            while ((line = br.readLine()) != null)
            {
                ++lineNumber;
                if (line.trim().isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String[] parts = line.split(";", -1);
                if (parts.length != 5)
                {
                    throw new CodeSystemException("valuesets.csv line " + lineNumber + ": 5 fields expected");
                }
                CodeImpl code = new CodeImpl(parts[1], parts[3], parts[2]);
                for (String attr : parts[4].split("\\|"))
                {
                    int eq = attr.indexOf('=');
                    if (eq > 0)
                    {
                        code.setAttrVal(attr.substring(0, eq), attr.substring(eq + 1));
                    }
                }
                List<Code> codes = valueSets.get(parts[0]);
                if (codes == null)
                {
                    codes = new ArrayList<Code>();
                    valueSets.put(parts[0], codes);
                }
                codes.add(code);
            }
        }
        catch (IOException e)
        {
            throw new CodeSystemException("Cannot read /valuesets.csv: " + e.getMessage());
        }
    }

    /** The value sets of the catalogue. */
    public SchemeSetSystem cs()
    {
        return new SchemeSetSystem()
        {
            @Override
            public SchemeSet schemeSetNN(String oid) throws CodeSystemException
            {
                final List<Code> codes = valueSets.get(oid);
                if (codes == null)
                {
                    throw new CodeSystemException("Unknown value set " + oid);
                }
                return new SchemeSet()
                {
                    @Override
                    public List<Code> getCodes()
                    {
                        return new ArrayList<Code>(codes);
                    }
                };
            }
        };
    }
}
