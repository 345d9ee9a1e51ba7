/*
 * Stand-in for the host (Atlassian core): only what the plug-in calls. Not the real API.
 */
package com.atlassian.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /** Copies the file's content over the destination, which is made or replaced. */
    public static void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
