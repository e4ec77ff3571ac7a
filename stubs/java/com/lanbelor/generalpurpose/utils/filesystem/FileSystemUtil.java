/* Stand-in for the portal's file system utilities (not available here). */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;

public class FileSystemUtil
{
    /** Deletes a folder with all its content (or a single file); true when it is gone afterwards. */
    public static boolean deleteDir(File dir)
    {
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteDir(child);
            }
        }
        dir.delete();
        return !dir.exists();
    }
}
