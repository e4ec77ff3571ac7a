/*
 * Test-side GWT RPC client: call puts every string once into a string table, writes the call as a
 * stream of 1-based table indexes and literal numbers, posts it with the permutation and module
 * base headers and returns the raw body. Answer parses an //OK reply into nested lists and reads
 * the values backwards from the end. It resolves strings through the reply's string table and
 * back-references through the objects it has already read. Callers must read the values in the
 * order the server wrote them.
 */
package com.lanbelor.gwt.module.vaccinationsubmit.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gwt.user.server.rpc.impl.LegacySerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

/**
 * A minimal GWT RPC client (protocol version 7) for tests: it writes the request text a compiled
 * client would send for String, int and HashMap&lt;String,String&gt; arguments, posts it, and
 * reads String, ArrayList and HashMap answers. With no serialization policy file the servlet
 * uses the legacy policy.
 */
final class GwtRpc
{
    /**
     * Sent both inside the payload and in the X-GWT-Permutation header, so the two agree.
     */
    private static final String STRONG_NAME = "0123456789ABCDEF0123456789ABCDEF";

    private final String moduleBase;
    private final String serviceInterface;
    private final String path;

    GwtRpc(String moduleBase, Class<?> serviceInterface, String path)
    {
        this.moduleBase = moduleBase;
        this.serviceInterface = serviceInterface.getName();
        this.path = path;
    }

    /** Calls the method and returns the raw answer, "//OK[...]" or "//EX[...]". */
    String call(String method, Object... args) throws Exception
    {
        // table holds each distinct string once; tokens is the stream written after the table,
        // made of table indexes and literal numbers.
        List<String> table = new ArrayList<String>();
        List<String> tokens = new ArrayList<String>();
        add(tokens, table, moduleBase);
        add(tokens, table, STRONG_NAME);
        add(tokens, table, serviceInterface);
        add(tokens, table, method);
        // The argument count goes in as a literal number, not as a table reference.
        tokens.add(String.valueOf(args.length));
        for (Object arg : args)
        {
            // All parameter types are written before any value; an Integer is declared as the
            // primitive int signature I, anything else by the signature of its runtime class.
            add(tokens, table, arg instanceof Integer ? "I" : signature(arg.getClass()));
        }
        for (Object arg : args)
        {
            if (arg instanceof Integer)
            {
                // An int value goes inline as its decimal text.
                tokens.add(arg.toString());
            }
            else if (arg instanceof String)
            {
                add(tokens, table, (String) arg);
            }
            else
            {
                // Any other argument is cast to a map of strings and written as a HashMap instance
                // reference, its size, then for each key and each value a String instance
                // reference followed by that string's table index.
                Map<?, ?> map = (Map<?, ?>) arg;
                add(tokens, table, signature(HashMap.class));
                tokens.add(String.valueOf(map.size()));
                for (Map.Entry<?, ?> e : map.entrySet())
                {
                    add(tokens, table, signature(String.class));
                    add(tokens, table, (String) e.getKey());
                    add(tokens, table, signature(String.class));
                    add(tokens, table, (String) e.getValue());
                }
            }
        }
        // The header is version 7, flags 0 and the size of the string table, followed by the
        // strings themselves.
        StringBuilder payload = new StringBuilder("7|0|" + table.size() + "|");
        for (String s : table)
        {
            // Backslashes are doubled first and only then is '|' turned into \!, so no separator
            // is left inside a string; in the other order the backslash of \! would be doubled
            // too. For example a|b is written as a\!b.
            payload.append(s.replace("\\", "\\\\").replace("|", "\\!")).append('|');
        }
        for (String t : tokens)
        {
            payload.append(t).append('|');
        }

        // path is appended directly to moduleBase, so moduleBase has to end with '/'.
        HttpURLConnection con = (HttpURLConnection) new URL(moduleBase + path).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        con.setRequestProperty("X-GWT-Permutation", STRONG_NAME);
        con.setRequestProperty("X-GWT-Module-Base", moduleBase);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For any status other than 200 the error stream is read, so a failed call still hands its
        // body back to the caller.
        InputStream in = con.getResponseCode() == 200 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;)
        {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    /**
     * Looks s up in the table, adding it only if it is new, and writes its 1-based index. The
     * first string gets 1, and a string that is already there reuses its earlier index instead of
     * being added again.
     */
    private static void add(List<String> tokens, List<String> table, String s)
    {
        int index = table.indexOf(s);
        if (index < 0)
        {
            table.add(s);
            index = table.size() - 1;
        }
        tokens.add(String.valueOf(index + 1));
    }

    private static String signature(Class<?> type)
    {
        // Encodes the class as its name and its serialization signature computed under the legacy
        // policy; readObject relies on the '/' that separates the two.
        return SerializabilityUtil.encodeSerializedInstanceReference(type, LegacySerializationPolicy.getInstance());
    }

    /** Reads a "//OK[...]" answer: the values come last-written-first, the string table is third from the end. */
    static final class Answer
    {
        /**
         * data is the whole parsed reply, strings is its string table, seen lists the objects read
         * so far in back-reference order, and next is the index of the next value, moving towards
         * 0.
         */
        private final List<Object> data;
        private final List<?> strings;
        private final List<Object> seen = new ArrayList<Object>();
        private int next;

        Answer(String raw)
        {
            if (!raw.startsWith("//OK"))
            {
                throw new AssertionError("RPC failed: " + raw);
            }
            // Index 4 is the '[' right after //OK; pos is a one-element array so that parseArray
            // can advance it through its recursion.
            int[] pos = {4};
            data = parseArray(raw, pos);
            // The entry just before the string table is the last value written. For example, for
            // [1,["x"],0,7] the size is 4, the table is at index 1 and reading starts at index 0.
            strings = (List<?>) data.get(data.size() - 3);
            next = data.size() - 4;
        }

        private int readInt()
        {
            return ((Number) data.get(next--)).intValue();
        }

        String readString()
        {
            int index = readInt();
            // Index 0 stands for a null string; any other index is 1-based into the table.
            return index == 0 ? null : (String) strings.get(index - 1);
        }

        Object readObject()
        {
            // A negative token refers back to an object already read (-1 is the first one), 0 is
            // null, and a positive token is the 1-based table index of the type's name/signature
            // entry.
            int token = readInt();
            if (token < 0)
            {
                return seen.get(-token - 1);
            }
            if (token == 0)
            {
                return null;
            }
            String type = ((String) strings.get(token - 1)).split("/")[0];
            // The slot is reserved before the contents are read, so the objects read inside it get
            // later numbers and back-references still line up.
            int id = seen.size();
            seen.add(null);
            Object result;
            if (type.equals("java.lang.String"))
            {
                result = readString();
            }
            else if (type.equals("java.util.ArrayList"))
            {
                List<Object> list = new ArrayList<Object>();
                // The container is registered before its elements are read, so an element that
                // refers back to the container resolves to it.
                seen.set(id, list);
                for (int n = readInt(); n > 0; n--)
                {
                    list.add(readObject());
                }
                result = list;
            }
            else if (type.equals("java.util.HashMap"))
            {
                Map<Object, Object> map = new HashMap<Object, Object>();
                seen.set(id, map);
                for (int n = readInt(); n > 0; n--)
                {
                    // The key is read before the value, matching the order in which they were
                    // written.
                    map.put(readObject(), readObject());
                }
                result = map;
            }
            else
            {
                throw new AssertionError("Type not handled: " + type);
            }
            seen.set(id, result);
            return result;
        }

        /** Numbers, strings and nested arrays of the answer text. */
        private static List<Object> parseArray(String s, int[] pos)
        {
            List<Object> list = new ArrayList<Object>();
            // pos must point at '['; on return it points just past the matching ']'.
            pos[0]++; // '['
            while (s.charAt(pos[0]) != ']')
            {
                char c = s.charAt(pos[0]);
                if (c == ',')
                {
                    pos[0]++;
                }
                else if (c == '[')
                {
                    list.add(parseArray(s, pos));
                }
                else if (c == '"')
                {
                    StringBuilder sb = new StringBuilder();
                    for (pos[0]++; (c = s.charAt(pos[0]++)) != '"';)
                    {
                        if (c == '\\')
                        {
                            c = s.charAt(pos[0]++);
                            if (c == 'u' || c == 'x')
                            {
                                int len = c == 'u' ? 4 : 2;
                                c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + len), 16);
                                pos[0] += len;
                            }
                            else if (c == 'n')
                            {
                                c = '\n';
                            }
                            else if (c == 't')
                            {
                                c = '\t';
                            }
                            else if (c == 'r')
                            {
                                c = '\r';
                            }
                            else if (c == '0')
                            {
                                c = '\0';
                            }
                        }
                        sb.append(c);
                    }
                    list.add(sb.toString());
                }
                else
                {
                    // Anything else is a number that runs to the next ',' or ']' and is kept as a
                    // Double; readInt later narrows it with intValue.
                    int end = pos[0];
                    while (",]".indexOf(s.charAt(end)) < 0)
                    {
                        end++;
                    }
                    list.add(Double.valueOf(s.substring(pos[0], end)));
                    pos[0] = end;
                }
            }
            pos[0]++; // ']'
            return list;
        }
    }
}
