/*
 * Static file helpers that read a file to text, list and delete folder trees, copy files, and
 * unzip into a folder with a path check. They also gzip a file and then hash the result. Reads and
 * copies go through StreamUtils. The hash is computed in BUFFER_SIZE chunks through
 * BinaryFileReader and returned as URL-safe base64. The helpers share no state, so they can be
 * called in any order.
 */
package com.daldalia.capi.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    public static String readToString(File file) throws IOException {

        try (FileInputStream fi = new FileInputStream(file))
        {
            return StreamUtils.readToString(fi);
        }
    }

    /**
     * Returns null when the start is not a folder. Any name ending in a given suffix is skipped,
     * and the filter also applies to folders, so a folder with such a name is skipped along with
     * everything it holds; with ".tmp", both a.tmp and cache.tmp/x.txt are left out.
     */
    public static List<String> ListFilesRecursively(File startDirectory, final String... skipFilesEndingIn)
    {
        if (startDirectory.isDirectory()) {
            return ListFilesRecursively(startDirectory, new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    /* check if it ends with the particular extension */
                    for(String skip : skipFilesEndingIn)
                    {
                        if (pathname.getName().endsWith(skip)) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }
        else {
            return null;
        }
    }

    /**
     * Walks depth first. Each path is built on the given folder's path, so the results are
     * relative or absolute just as the start folder was.
     */
    private static List<String> ListFilesRecursively(File directory, FileFilter fileFilter)
    {
        List<String> result = new ArrayList<>();
        File[] fList = directory.listFiles(fileFilter);
        if (fList == null) {
            // A folder that can't be read adds nothing.
            return result;
        }

        for (File file : fList) {
            if (file.isFile())
            {
                result.add(file.getPath());
            }
            else if (file.isDirectory())
            {
                result.addAll(ListFilesRecursively(file, fileFilter));
            }
        }
        return result;
    }

    /**
     * The deque acts as a stack. Children are pushed ahead of their folder, and the folder is
     * deleted when it comes up again, once each child was tried. A file or folder that can't be
     * deleted stays, and so do the folders above it.
     */
    public static void deleteDirectory(File directory)
    {
        if (!directory.exists())
        {
            return;
        }
        LinkedList<File> deleteQueue = new LinkedList<File>();
        Set<File> listedDirectories = new HashSet<File>();
        deleteQueue.addFirst(directory);
        while (deleteQueue.size() > 0)
        {
            // Peeks rather than pops so a folder comes up again after its children. On that second
            // visit it is already in listedDirectories, counts as empty and is deleted. For D
            // holding f, the deque goes [D], [f, D], [D], [].
            File currentFile = deleteQueue.getFirst();
            if (currentFile.isDirectory())
            {
                // A folder is listed once; one that can't be read is treated as empty.
                File[] contents = listedDirectories.add(currentFile) ? currentFile.listFiles() : null;
                boolean isDirEmpty = true;
                for (File file : contents == null ? new File[0] : contents)
                {
                    deleteQueue.addFirst(file);
                    isDirEmpty = false;
                }
                if (isDirEmpty)
                {
                    currentFile.delete();
                    deleteQueue.removeFirst();
                }
            }
            else
            {
                currentFile.delete();
                deleteQueue.removeFirst();
            }
        }
    }

    /**
     * This form always overwrites an existing destination.
     */
    public static void copy(String sourcePath, String destinationPath) throws IOException {
        File source = new File(sourcePath);
        File destination = new File(destinationPath);

        copy(source, destination, true);
    }

    public static void copy(String sourcePath, String destinationPath, boolean overwrite) throws IOException {
        File source = new File(sourcePath);
        File destination = new File(destinationPath);

        copy(source, destination, overwrite);
    }

    /**
     * Throws FileNotFoundException when the source is missing, and IOException when the
     * destination exists and either overwrite is off or the old file can't be deleted.
     */
    public static void copy(File source, File destination, boolean overwrite) throws IOException {
        if(!source.exists()) {
            throw new FileNotFoundException(source.toString());
        }
        if(destination.exists()) {
            if(!overwrite || !destination.delete()) {
                throw new IOException("Can't overwrite destination file " + destination.toString());
            }
        }


        try (FileInputStream fi = new FileInputStream(source))
        {
            FileOutputStream fo = new FileOutputStream(destination);

            StreamUtils.copyTo(fi, fo);
        }
    }

    public static void unzip(File zipFile, File targetFolder) throws Exception {
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile))))
        {
            String targetPath = targetFolder.getCanonicalPath();
            // The trailing separator stops a sibling such as out2 from passing as inside out. With
            // target /x/out, the entry ../out2/a resolves to /x/out2/a, which fails the check and
            // aborts the unzip.
            String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
            ZipEntry entry;

            while((entry = zin.getNextEntry()) != null)
            {
                String name = entry.getName();

                File destinationFile = new File(targetFolder, name);
                String destinationPath = destinationFile.getCanonicalPath();
                if (!destinationPath.equals(targetPath) && !destinationPath.startsWith(targetPrefix))
                {
                    // Entries written before a rejected one stay on disk.
                    throw new IOException("Zip entry is outside of the target folder: " + name);
                }

                if(entry.isDirectory())
                {
                    if(!destinationFile.exists())
                    {
                        destinationFile.mkdirs();
                    }
                    SetFilePermissions(destinationFile);
                }
                else
                {
                    // Missing parent folders are created for file entries that arrive before, or
                    // without, their folder entry; only the nearest parent gets its permissions
                    // set.
                    if (!destinationFile.getParentFile().exists())
                    {
                        destinationFile.getParentFile().mkdirs();
                        SetFilePermissions(destinationFile.getParentFile());
                    }

                    StreamUtils.copyTo(zin, new FileOutputStream(destinationFile), true, false);
                }
            }
        }
    }

    public static String GZipAndChecksumFile(File inputFile, File outputFile) throws Exception {
        try (FileInputStream fi = new FileInputStream(inputFile))
        {
            try (FileOutputStream fo = new FileOutputStream(outputFile))
            {
                // The gzip stream is closed before hashing, because closing writes the gzip
                // trailer; a hash taken earlier would miss it.
                try (GZIPOutputStream gzo = new GZIPOutputStream(fo))
                {
                    StreamUtils.copyTo(fi, gzo, true, true);
                }
            }
        }

        return FileUtils.ComputeSha256Hash(outputFile);
    }

    public static String ComputeSha256Hash(File inputFile) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fi = new FileInputStream(inputFile))
        {
            try (BinaryFileReader bfr = new BinaryFileReader(fi))
            {
                // isEOF is checked first because readBytes throws at the end. An empty file skips
                // the loop and yields the digest of no bytes. The 32-byte SHA-256 digest encodes
                // to 43 characters.
                while (!bfr.isEOF())
                {
                    md.update(bfr.readBytes(Utils.BUFFER_SIZE));
                }
            }
        }

        return ByteArrayUtils.base64Url(md.digest());
    }

    /**
     * Sets execute, read and write permission for the owner only, since each one-argument call
     * defaults to owner only.
     */
    public static void SetFilePermissions(File file) {
        file.setExecutable(true);
        file.setReadable(true);
        file.setWritable(true, true);
    }
}
