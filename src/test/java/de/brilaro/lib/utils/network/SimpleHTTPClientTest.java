/*
 * Runs postMultipart2orig against a one-shot server thread on a free local port and collects what
 * the client hands to onResultReceived. The server reads request headers up to the blank line and
 * skips the body by its Content-Length. It then answers with a status line plus the test's headers
 * and body. This lets a fixed-length answer and a chunked one each be compared with the body the
 * callback got.
 */
package de.brilaro.lib.utils.network;

import static org.junit.Assert.assertEquals;

import de.brilaro.lib.utils.ProgressStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The multipart upload over a plain socket, against a server on this machine that answers with a
 * plain Content-Length body or a chunked one.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleHTTPClientTest {

    @Test
    public void uploadHandsTheWholeResponseBodyToTheCallback() throws Exception {
        // 13 is the length of first\n0\nlast\n; its line holding only 0 must come through as data,
        // since this answer is not chunked.
        assertEquals("first\n0\nlast\n", upload("Content-Length: 13\r\n\r\nfirst\n0\nlast\n"));
        // b is the hex chunk size 11, the length of hello world, and the zero-size chunk after it
        // ends the body.
        assertEquals("hello world\n", upload("Transfer-Encoding: chunked\r\n\r\nb\r\nhello world\r\n0\r\n\r\n"));
    }

    /** Uploads a small text file and returns the body the callback receives for the given answer. */
    private static String upload(final String answer) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort then puts into the URL.
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread() {
            @Override
            public void run() {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    int length = 0;
                    // Ends at the empty line after the headers. A connection closed earlier gives
                    // null, and the resulting exception ends the thread through the catch.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.startsWith("Content-Length: ")) {
                            // 16 is the length of the Content-Length: prefix.
                            length = Integer.parseInt(line.substring(16).trim());
                        }
                    }
                    in.skip(length);
                    OutputStream out = s.getOutputStream();
                    // The answer string supplies the remaining headers, the blank line and the
                    // body.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n" + answer).getBytes("ISO-8859-1"));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        SimpleHTTPClient.MultipartFile file = new SimpleHTTPClient.MultipartFile();
        file.dataStream = new ByteArrayInputStream("a log".getBytes("ISO-8859-1"));
        // size matches the 5 bytes of a log.
        file.size = 5;
        file.inputName = "log";
        file.filename = "log.txt";
        file.mimeType = "text/plain";
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            new SimpleHTTPClient(null).postMultipart2orig(new URL("http://127.0.0.1:" + server.getLocalPort() + "/upload"),
                    Collections.singletonMap("app", "pc"), file, new SimpleHTTPClient.UploadProcessCallback<SimpleHTTPClient.MultipartFile>() {
                        @Override
                        public void onProgress(ProgressStatus<SimpleHTTPClient.MultipartFile> p) {
                        }

                        @Override
                        public void onResultReceived(InputStream stream) throws Exception {
                            // Reads single bytes to the end of the stream, so the body is whatever
                            // the client exposes after its own header and chunk handling.
                            for (int b = stream.read(); b != -1; b = stream.read()) {
                                body.write(b);
                            }
                        }
                    });
        } finally {
            // Waits up to 10 seconds for the server thread, and closes the server socket even when
            // the upload threw.
            t.join(10000);
            server.close();
        }
        // ISO-8859-1 maps each byte to one char, so the string holds exactly the bytes received.
        return body.toString("ISO-8859-1");
    }
}
