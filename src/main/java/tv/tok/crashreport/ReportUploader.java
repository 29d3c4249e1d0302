/*
 * POSTs one report's JSON to the endpoint URL taken from resources and treats only HTTP 200 as
 * success. Any other code or I/O failure is thrown, so CrashReportQueue can schedule a retry.
 */
package tv.tok.crashreport;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.tok.R;
import tv.tok.util.IoUtils;

class ReportUploader {

    public static void upload(Context context, CrashReport report) throws Exception {
        final String endpointUrl = context.getString(R.string.toktv_cr_endpointUrl);
        final String userAgent = System.getProperty("http.agent");
        final String reportJson = report.toJson();
        // setFollowRedirects is a static setting, so it applies to every HttpURLConnection in the
        // process.
        HttpURLConnection.setFollowRedirects(true);

        HttpURLConnection conn;
        conn = (HttpURLConnection)(new URL(endpointUrl).openConnection());
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Cache-Control", "max-age=0");
        conn.setRequestProperty("Content-Type", "application/json");

        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            writer.write(reportJson);
            writer.flush();
        } finally {
            // The writer is closed even if writing fails, and the exception still propagates.
            IoUtils.closeQuietly(writer);
        }

        // Reading the response code completes the request. A 201 or 204, for example, is still
        // treated as a failure.
        int respCode = conn.getResponseCode();
        if(respCode != 200)
            throw new IOException("response code " + respCode);
    }
}
