/*
 * Splits a file's name, without its folder, at the last dot into a base name and an extension.
 */
package unnamed;

import java.io.File;

public final class FileNameUtils {
    /** The file name before its last dot, or the whole name when it has none. */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For archive.tar.gz the base is archive.tar; a dotfile such as .nomedia gives an empty
        // base.
        return dot == -1 ? name : name.substring(0, dot);
    }

    /** The text after the file name's last dot, or "" when it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // For archive.tar.gz this gives gz; a name ending in a dot gives an empty extension.
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
