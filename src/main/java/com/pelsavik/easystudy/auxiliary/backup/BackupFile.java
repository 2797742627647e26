/*
 * A package-private File subtype built from a path string; it adds no behavior.
 */
package com.pelsavik.easystudy.auxiliary.backup;

import java.io.File;

class BackupFile extends File
{
    BackupFile(String path)
    {
        super(path);
    }
}
