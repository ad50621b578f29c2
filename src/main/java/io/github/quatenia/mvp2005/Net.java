package io.github.quatenia.mvp2005;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Final-URL downloader with resume + retry semantics.
 * Cancellation is polled through the native cancelled() flag; once it's up, the
 * loop bails after the current 64 KB chunk and returns 42.
 *
 * Return codes:
 *   0    complete
 *   6    could not resolve host (DNS)
 *   7    could not connect, I/O error, or a redirect to a non-HTTPS URL, with no Location
 *        or past the limit of 10
 *   22   HTTP >=400 other than 416 on a resumed download
 *   28   operation timed out (read timeout or total deadline)
 *   33   server returned 416 (range not satisfiable) on a resumed download
 *   42   cancelled or interrupted
 *
 * Redirects are followed up to 10, but mustn't drop to plain HTTP.
 */
final class Net {
    private Net() {}

    static native boolean cancelled();

    static int fetch(String url, String outPath, boolean resume,
                     int connectTimeoutS, int maxTotalS, int retries) {
        int rc = 7;
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (attempt > 0) {
                try { Thread.sleep(3000); } catch (InterruptedException e) { return 42; }
                // Later attempts always resume, so bytes written by a failed attempt are kept.
                resume = true;
            }
            rc = once(url, outPath, resume, connectTimeoutS, maxTotalS);
            // Definitive outcomes — don't retry.
            if (rc == 0 || rc == 22 || rc == 33 || rc == 42 || rc == 6) return rc;
            // rc 7 / 28 are worth the retry loop.
        }
        return rc;
    }

    private static int once(String url, String outPath, boolean resume,
                            int connectTimeoutS, int maxTotalS) {
        // Deadline is per attempt and only checked between chunks; maxTotalS of zero or less means
        // no limit. The long literal keeps 120 s as 120_000_000_000 ns instead of overflowing int.
        long deadlineNs = maxTotalS > 0
            ? System.nanoTime() + maxTotalS * 1_000_000_000L
            : Long.MAX_VALUE;
        File out = new File(outPath);
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            int redir = 0;
            long rangeStart;
            int code;
            while (true) {
                conn = (HttpURLConnection) u.openConnection();
                // Redirects are followed by hand so each hop's protocol can be checked.
                conn.setInstanceFollowRedirects(false);
                // At least 1 s, since a timeout of 0 means wait forever.
                conn.setConnectTimeout(Math.max(1, connectTimeoutS) * 1000);
                conn.setReadTimeout(30_000);
                conn.setRequestProperty("User-Agent", "MVP2005-Android");
                // Recomputed on every hop because each redirect target gets a fresh request that
                // needs its own Range header.
                rangeStart = (resume && out.exists()) ? out.length() : 0L;
                if (rangeStart > 0) conn.setRequestProperty("Range", "bytes=" + rangeStart + "-");

                code = conn.getResponseCode();
                if (code < 300 || code >= 400) break;
                // A 3xx without Location, or past the redirect limit, fails like a non-HTTPS hop.
                String loc = conn.getHeaderField("Location");
                if (loc == null || redir++ >= 10) return 7;
                URL next = new URL(u, loc);
                conn.disconnect(); conn = null;
                if (!"https".equals(next.getProtocol())) return 7;
                u = next;
            }
            if (rangeStart > 0 && code == 416) return 33;
            if (code >= 400) return 22;

            // Append only when a range was asked for and the server answered 206; a 200 sends the
            // whole body, so the file is rewritten from the start.
            boolean append = (rangeStart > 0 && code == 206);
            byte[] buf = new byte[1 << 16];
            try (InputStream in = conn.getInputStream();
                 FileOutputStream fo = new FileOutputStream(out, append)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    fo.write(buf, 0, n);
                    // Checked after writing, so the chunk just read is already on disk.
                    if (cancelled()) return 42;
                    if (System.nanoTime() > deadlineNs) return 28;
                }
            }
            return 0;
        } catch (SocketTimeoutException e) {
            return 28;
        } catch (UnknownHostException e) {
            return 6;
        } catch (IOException | SecurityException e) {
            return 7;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
