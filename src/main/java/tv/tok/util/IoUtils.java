/*
 * Small blocking I/O helpers: closing without errors, copying streams and files, reading and
 * writing whole files as bytes or text, and deleting directory trees. The file-level methods open
 * their own streams and always release them through closeQuietly in a finally block. The
 * stream-level methods copyStream and readText leave closing to the caller.
 */
package tv.tok.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoUtils
{

    /**
     * Ignores null and swallows any Throwable from close, so it can sit in a finally block without
     * hiding the original exception.
     */
    public static void closeQuietly(InputStream x)
    {
        if (x == null) return;

        try
        {
            x.close();
        }
        catch (Throwable ex)
        {
        }
    }

    public static void closeQuietly(OutputStream x)
    {
        if (x == null) return;

        try
        {
            x.close();
        }
        catch (Throwable ex)
        {
        }
    }

    public static void closeQuietly(Reader x)
    {
        if (x == null) return;

        try
        {
            x.close();
        }
        catch (Throwable ex)
        {
        }
    }

    public static void closeQuietly(Writer x)
    {
        if (x == null) return;

        try
        {
            x.close();
        }
        catch (Throwable ex)
        {
        }
    }

    public static void copyFile(File from, File to) throws IOException
    {
        FileInputStream in = null;
        FileOutputStream out = null;

        try
        {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            copyStream(in, out);
        }
        finally
        {
            // Both streams are closed even if opening one fails, because closeQuietly skips the
            // one still null. A destination that already exists is overwritten.
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and closes neither stream. Example: 2500
     * bytes take three writes of 1024, 1024 and 452.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];

        int read;

        while((read = in.read(buffer)) != -1)
        {
              out.write(buffer, 0, read);
        }
    }

    /**
     * The caller still owns the input stream. Only the in-memory output is closed, and its bytes
     * stay readable afterwards.
     */
    public static byte[] readBytes(InputStream stream) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        
        try
        {
            copyStream(stream, output);
        }
        finally
        {
            IoUtils.closeQuietly(output);
        }

        return output.toByteArray();
    }

    public static byte[] readFileBytes(File file) throws IOException
    {
        FileInputStream streamReader = null;

        try
        {
            streamReader = new FileInputStream(file);
            return readBytes(streamReader);
        }
        finally
        {
            IoUtils.closeQuietly(streamReader);
        }
    }
    
    /**
     * Reads to end of stream without closing the reader.
     */
    public static String readText(Reader stream) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int read;
        char[] buffer = new char[1024];
        while ((read = stream.read(buffer)) != -1)
        {
            sb.append(buffer, 0, read);
        }
        
        return sb.toString();
    }
    
    public static String readFileText(File file) throws IOException
    {
        FileReader streamReader = null;
        
        try
        {
            // FileReader decodes with the platform default charset, so the text depends on the
            // device setting.
            streamReader = new FileReader(file);
            return readText(streamReader);
        }
        finally
        {
            IoUtils.closeQuietly(streamReader);
        }
    }
    
    public static void writeBytes(byte[] data, File file) throws IOException
    {
        FileOutputStream streamWriter = null;
        
        try
        {
            // FileOutputStream truncates an existing file before writing.
            streamWriter = new FileOutputStream(file);
            streamWriter.write(data);
        }
        finally
        {
            IoUtils.closeQuietly(streamWriter);
        }
    }
    
    public static void writeText(String text, File file) throws IOException
    {
        FileWriter streamWriter = null;
        
        try
        {
            // Encodes with the platform default charset and replaces any existing content.
            streamWriter = new FileWriter(file);
            streamWriter.write(text);
        }
        finally
        {
            IoUtils.closeQuietly(streamWriter);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A null or missing
     * file is a no-op, and any entry that can't be deleted stays without raising an error.
     */
    public static void deleteRecursively(File file)
    {
        if (file == null) return;
        if (!file.exists()) return;
        
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            
            if (children != null && children.length > 0)
            {
                for (File child : children)
                {
                    deleteRecursively(child);
                }
            }
        }

        file.delete();
    }
    
}
