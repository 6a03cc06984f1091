/*
 * Reads resources from the system class loader's class path, either streaming their bytes into a
 * file or decoding them as UTF-8 text. Both public methods open the resource through one helper,
 * which turns an absent resource into a FileNotFoundException before any output exists, and both
 * drain it through the same 8192-byte buffer loop.
 */
package com.evsalia.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /**
     * Copies a class path resource's bytes into the target file; throws,
     * creating nothing, when the resource is missing.
     */
    public static void copyResourceFile(String resource, File target) throws IOException
    {
        InputStream in = openResource(resource);
        try
        {
            // The nested finally blocks close the output before the input, and they still close
            // the input when the target file can't be opened.
            OutputStream out = new FileOutputStream(target);
            try
            {
                copy(in, out);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Returns a class path resource's text, read as UTF-8.
     */
    public static String resourceContents(String resource) throws IOException
    {
        InputStream in = openResource(resource);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    private static InputStream openResource(String resource) throws FileNotFoundException
    {
        InputStream in = ClassLoader.getSystemResourceAsStream(resource);
        if (in == null)
        {
            throw new FileNotFoundException("Resource not found: " + resource);
        }
        return in;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream, and a short read writes just the bytes it got, so
        // a 100-byte resource gives one write of 100 bytes from the 8192-byte buffer.
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
}
