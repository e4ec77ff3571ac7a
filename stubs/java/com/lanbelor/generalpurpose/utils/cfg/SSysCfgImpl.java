/* Stand-in for the portal's system configuration library (not available here): configuration folders. */
package com.lanbelor.generalpurpose.utils.cfg;

import java.io.File;
import java.io.IOException;

public class SSysCfgImpl
{
    /** System property naming the base folder; relative paths count from the working directory. */
    public static final String CFG_DIR_PROPERTY = "spirit.cfg.dir";

    private static final SSysCfgImpl INSTANCE = new SSysCfgImpl();

    public static SSysCfgImpl instance()
    {
        return INSTANCE;
    }

    /**
     * The folder {base}/{area}/{name}, where base is the system property spirit.cfg.dir (default
     * target/cfg); it is created when missing. The property is read on every call.
     */
    public File getCfgDirFor(String area, String name) throws IOException
    {
        File dir = new File(new File(System.getProperty(CFG_DIR_PROPERTY, "target/cfg"), area), name);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create configuration folder " + dir.getAbsolutePath());
        }
        return dir;
    }
}
