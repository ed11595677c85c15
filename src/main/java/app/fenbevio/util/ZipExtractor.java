package app.fenbevio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor
{
    private static boolean ensureDirectory(File directory)
    {
        if (directory == null)
        {
            return true;
        }
        else if (!directory.exists())
        {
            return ensureDirectory(directory.getParentFile()) && directory.mkdirs();
        }
        else
        {
            return directory.isDirectory();
        }
    }

    public static void extractZip(InputStream zipStream, String destinationDirectory) throws IOException, SecurityException
    {
        String canonicalDestinationPath = new File(destinationDirectory).getCanonicalPath();
        // entries must resolve to the destination itself or to a path below it
        String destinationPrefix = canonicalDestinationPath.endsWith(File.separator) ? canonicalDestinationPath : canonicalDestinationPath + File.separator;
        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry entry;

        byte[] buffer = new byte[100 * 1024];
        int size;

        try
        {
        while ((entry = zis.getNextEntry()) != null)
        {
            File file = new File(canonicalDestinationPath, entry.getName());
            String canonicalPath = file.getCanonicalPath();

            if (canonicalPath.equals(canonicalDestinationPath) || canonicalPath.startsWith(destinationPrefix))
            {
                if (entry.isDirectory())
                {
                    ensureDirectory(file);
                }
                else if (ensureDirectory(file.getParentFile()))
                {
                    FileOutputStream outStream = new FileOutputStream(file);
                    try
                    {
                        while ((size = zis.read(buffer, 0, buffer.length)) > 0)
                        {
                            outStream.write(buffer, 0, size);
                        }
                        zis.closeEntry();
                    }
                    finally
                    {
                        outStream.close();
                    }
                }
            }
            else
            {
                throw new SecurityException();
            }
        }

        }
        finally
        {
            zis.close();
        }
    }
}
