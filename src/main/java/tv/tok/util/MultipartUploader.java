/*
 * Sends one file and optional text fields as a multipart/form-data POST over HttpURLConnection and
 * returns the response body as a string. The upload overloads wrap a byte array in a stream and
 * delegate to uploadStream. uploadStream writes each field with writeFormField, then the file with
 * writeFilePart, then the closing boundary, and finally reads the reply with readResponse.
 * checkInterrupted runs between stages and per chunk, so interrupting the thread cancels the
 * upload with InterruptedException.
 */
package tv.tok.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Properties;

import tv.tok.progress.ProgressListener;

public class MultipartUploader
{

    /**
     * Prefixed to every boundary line, and also appended after the final one to mark the end of
     * the body.
     */
    private static String boundaryPrefix = "--";

    public static String upload(String serverUrl, Properties properties, String fileName, String mimeType, byte[] data)
        throws InterruptedException, IOException
    {
        return upload(serverUrl, properties, fileName, mimeType, data, null);
    }
    
    public static String upload(String serverUrl, Properties properties, String fileName, String mimeType, byte[] data, ProgressListener progressListener)
        throws InterruptedException, IOException
    {
        InputStream stream = null;
        try
        {
            stream = new ByteArrayInputStream(data);
            return uploadStream(serverUrl, properties, fileName, mimeType, stream, data.length, progressListener);
        }
        finally
        {
            IoUtils.closeQuietly(stream);
        }
    }

    public static String uploadStream(String serverUrl, Properties properties, String fileName, String mimeType, InputStream stream, long length, ProgressListener progressListener)
        throws InterruptedException, IOException
    {
        // A random 34-character tail keeps the boundary unlikely to appear inside the file bytes.
        String boundary = "----" + RandomStrings.randomString(34);
        String response;
        OutputStream writer = null;

        checkInterrupted();

        try
        {
            HttpURLConnection connection = (HttpURLConnection)(new URL(serverUrl)).openConnection();
            // Connect and read timeouts are 30 seconds each. A stalled server surfaces as an
            // IOException.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            connection.connect();

            checkInterrupted();
            
            writer = connection.getOutputStream();

            if (properties != null)
            {
                for (Iterator<?> keysIt = properties.keySet().iterator(); keysIt.hasNext(); )
                {
                            String key = (String)keysIt.next();
                            String value = properties.getProperty(key);
                            
                            // A field is skipped when StringUtils.isEmpty flags either its key or
                            // its value, so blank properties never reach the body.
                            if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value))
                                    continue;

                            writeFormField(writer, boundary, key, value);
                }
            }

            // Progress starts at 1 after the fields are written. The file part then reports its
            // own 0–100 percentage to the sub-listener created with the arguments 1 and 98.
            if (progressListener != null)
                    progressListener.setProgress(1);
            
            ProgressListener miniProgressListener = null;
            if (progressListener != null)
                    miniProgressListener = progressListener.subListener(1, 98);
            
            writeFilePart(writer, boundary, fileName, mimeType, stream, length, miniProgressListener);

            // The closing delimiter is "--" + boundary + "--", which tells the server no parts
            // follow.
            writeString(writer, boundaryPrefix + boundary + boundaryPrefix + "\r\n");

            // The request body must be closed before getResponseCode. The second close in the
            // finally block is harmless because closeQuietly ignores errors.
            writer.close();

            checkInterrupted();

            int code = connection.getResponseCode();
            checkInterrupted();
            // Any status other than 200 is treated as failure, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP server response code " + code);
            }

            response = readResponse(connection);
        }            
        finally
        {
            IoUtils.closeQuietly(writer);
        }
        
        // Progress is set to 100 only after a successful response has been fully read.
        if (progressListener != null)
                progressListener.setProgress(100);
        
        checkInterrupted();
        
        return response;
    }

    private static void writeFilePart(OutputStream stream, String boundary, String fileName, String mimeType, InputStream data, long progressMax, ProgressListener progressListener)
        throws InterruptedException, IOException
    {
        writeString(stream, boundaryPrefix + boundary + "\r\n");
        // The file part always has the form name "file". fileName is inserted into the quotes as
        // given.
        writeString(stream, "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
                
        if (mimeType != null)
        {
            writeString(stream, "Content-Type: " + mimeType + "\r\n");
        }

        writeString(stream, "Content-Transfer-Encoding: binary\r\n");

        writeString(stream, "\r\n");

        long progressCurrent = 0;
        int read;
        byte[] buffer = new byte[1024];
        while ((read = data.read(buffer)) != -1)
        {
            stream.write(buffer, 0, read);
            
            progressCurrent += read;
            checkInterrupted();
            // Percentage is bytes sent over the length argument. For example, 512 of 2048 bytes
            // reports 25. A length of 0 or less skips reporting.
            if (progressMax > 0 && progressListener != null)
            	progressListener.setProgress(Math.round(progressCurrent * 100.0F / progressMax));
        }

        writeString(stream, "\r\n");
        
    }

    private static void writeFormField(OutputStream stream, String boundary, String name, String value) throws IOException
    {
        writeString(stream, boundaryPrefix + boundary + "\r\n");
        writeString(stream, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        // The blank line separates the part headers from the value, and the trailing CRLF comes
        // before the next boundary.
        writeString(stream, "\r\n" + value + "\r\n");
    }

    private static void writeString(OutputStream stream, String value) throws IOException
    {
        // Uses the platform default charset, so non-ASCII field values and file names are encoded
        // with that setting.
        stream.write(value.getBytes());
    }

    private static String readResponse(HttpURLConnection connection) throws InterruptedException, IOException
    {
        InputStream stream = null;
        try
        {
            stream = connection.getInputStream();
            // The reply is decoded as UTF-8 no matter what Content-Type the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            int read;
            char[] buffer = new char[1024];

            StringBuilder result = new StringBuilder();

            while ((read = reader.read(buffer)) != -1)
            {
                checkInterrupted();

                result.append(buffer, 0, read);
            }

            return result.toString();
        }
        finally
        {
            IoUtils.closeQuietly(stream);
        }
    }

    private static void checkInterrupted() throws InterruptedException
    {
        // Uses isInterrupted, which leaves the flag set, so later checks and the caller still see
        // the interrupt.
        if (!Thread.currentThread().isInterrupted())
            return;

        throw new InterruptedException();
    }

}
