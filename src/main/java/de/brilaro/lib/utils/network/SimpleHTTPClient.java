/*
 * Sends HTTP requests for an Android app; most request methods hand the response body to a
 * caller-supplied callback as an InputStream, while downloadFile writes it to a file. Form GETs
 * and POSTs, one multipart POST and downloads use HttpURLConnection; the XML and SOAP posts build
 * a fresh Apache DefaultHttpClient per call; postMultipart2 and postText delegate to the shared
 * core HTTPClient. postMultipart2orig writes the HTTP request itself over a socket, from a list of
 * Writeable parts whose summed sizes become the Content-Length. Uploads and downloads report
 * progress through a ProgressStatus object that the receiver can also use to request cancellation,
 * which is checked after each chunk. Instances share the timeout fields, the BrowserSettings used
 * for browser-like headers, and one HTTPClient.
 */
package de.brilaro.lib.utils.network;

import android.content.Context;
import android.util.Log;

import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.ProgressByteStream;
import de.brilaro.core.lang.ProgressCallback;
import de.brilaro.core.net.HTTPClient;
import de.brilaro.lib.utils.ProgressStatus;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class SimpleHTTPClient {

    /**
     * getURL and postForm call these in a fixed order: onResponseCode, then onRedirect with the
     * Location header value (null when the response has none), then onResultReceived with the body
     * stream; anything thrown from onResultReceived reaches the caller wrapped in a
     * RuntimeException.
     */
    public interface HTTPCallback {
        void onResponseCode(int rc);
        void onRedirect(String url);
        void onResultReceived(InputStream stream) throws Exception;
    }

    /**
     * Multipart uploads pass the same ProgressStatus object to onProgress after every chunk, so a
     * cancel requested on it is seen at the next chunk; onResultReceived gets the server's
     * response body.
     */
    public interface UploadProcessCallback<E> {
        void onProgress(ProgressStatus<E> p);
        void onResultReceived(InputStream stream) throws Exception;
    }

    /**
     * downloadFile calls only onProgress on this; it reports cancellation through its false return
     * value and failures through thrown exceptions.
     */
    public interface DownloadProcessCallback<E> {
        void onProgress(ProgressStatus<E> p);

        void onFailed(Exception e);

        void onAborted();

        void onFinished();
    }

    /**
     * For postTextOld and postSoapText the stream is closed, or its client shut down, once
     * onResultReceived returns, so the body must be consumed inside the call.
     */
    public static interface ProcessResultCallback {
        public void onResultReceived(InputStream is) throws Exception;
    }

    /**
     * postMultipart2 reads only inputName and file; postMultipart and postMultipart2orig read
     * dataStream, size, inputName, filename and mimeType. In the socket path size is added to the
     * announced Content-Length, so it must equal the number of bytes dataStream yields.
     */
    public static class MultipartFile {
        public InputStream dataStream;
        public int size;
        public String inputName;
        public String filename;
        public String mimeType;
        public File file;
    }

    /**
     * getURL, postForm and getHTML copy these public fields into request headers at each call, and
     * the client keeps the instance by reference, so changes made to it later affect later
     * requests.
     */
    public static class BrowserSettings {
        public String userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)";
        public String acceptLanguage = "de";
        public String connection = "keep-alive";
    }

    /**
     * One piece of a multipart body for the socket upload; size must match exactly what write
     * emits, because the sum of all sizes is sent as Content-Length. write returns false when the
     * upload was cancelled, which stops the remaining parts.
     */
    private interface Writeable {
        /**
         * @return the number of bytes this part writes
         */
        public long size();
        public boolean write(OutputStream os, UploadProcessCallback up) throws IOException;
    }

    private static final String BOUNDARY = "----------hjutafdsaKfwe231QDad2a";
    private static final String VERSION = "1.0";
    private static final boolean DEBUG = true;
    /**
     * Timeouts are in milliseconds: getClient applies the connection and socket timeouts to each
     * DefaultHttpClient, and the socket upload uses mSocketTimeout both for connecting and for
     * reads.
     */
    private int mConnectionTimeout = 30* 1000;
    private int mSocketTimeout = 30 * 1000;
    private int mReadTimeout = 25 * 1000;
    private Context mContext;
    private String mUserAgent = "acme-mps-android-http-" + VERSION;
    /**
     * Field initializers run in declaration order, so mUserAgent is already set when this
     * HTTPClient is built with it.
     */
    private HTTPClient mClient = new HTTPClient(mUserAgent);
    private BrowserSettings mBrowserSettings = new BrowserSettings();

    public SimpleHTTPClient(Context context) {
        mContext = context;
    }

    /**
     * Each call creates a new client with its own connection manager; every caller shuts that
     * manager down in a finally block.
     */
    private DefaultHttpClient getClient()
    {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, mConnectionTimeout );
        HttpConnectionParams.setSoTimeout(params, mSocketTimeout);
        return client;
    }

    public BrowserSettings getBrowserSettings() {
        return mBrowserSettings;
    }

    public void setBrowserSettings(BrowserSettings browserSettings) {
        mBrowserSettings = browserSettings;
    }

    /**
     * post the given form fields together with one file as multipart form data
     */
    public void postMultipart2(URL url, Map<String, String> fields, MultipartFile file, final UploadProcessCallback<MultipartFile> cb) throws Exception {
        // Each field becomes a text part and the file is added as a file part read from file.file,
        // then mClient sends the entity, reporting progress to callback and handing the response
        // stream to read.
        HTTPClient.MultiPartEntity en = new HTTPClient.MultiPartEntity();
        for(Map.Entry<String, String> entry : fields.entrySet())
        {
            en.add(new HTTPClient.PartText(entry.getKey(), entry.getValue()));
        }
        en.add(new HTTPClient.PartFile(file.inputName, file.file));
        en.getContentLength();
        // cb receives this object's ProgressStatus in onProgress, so a cancel requested on it is
        // noticed at the next notification, which then throws CancellationException to abort the
        // transfer from inside the progress report.
        ProgressCallback callback = new ProgressCallback<ProgressByteStream.ProgressBytes>() {
            private ProgressStatus<MultipartFile> pg = new ProgressStatus<>();
            @Override
            public void notifyProgress(ProgressByteStream.ProgressBytes t) {
                if(pg.isCancelProgress())
                {
                    throw new CancellationException();
                }
                // Totals are cast to int, so a transfer above Integer.MAX_VALUE bytes (about 2
                // GiB) would report wrapped, negative counts.
                pg.update(0, (int)t.getTotal(), (int)t.getTransferred());
                cb.onProgress(pg);
            }

            // Interruption is never reported here; cancellation happens only through the exception
            // in notifyProgress.
            @Override
            public void interrupt() {

            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        };
        // Exceptions thrown by cb.onResultReceived are printed and swallowed, so postMultipart2
        // itself does not see them.
        Function<InputStream, Void> read = new Function<InputStream, Void>() {
            private ProgressStatus<MultipartFile> pg = new ProgressStatus<>();
            @Override
            public Void apply(InputStream in) {
                try {
                    cb.onResultReceived(in);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        };
        mClient.postMultipart(url, en, callback, read);
    }

    /**
     * post the given form fields together with one file as multipart form data over a plain socket
     */
    public void postMultipart2orig(URL url, Map<String, String> fields, MultipartFile file, UploadProcessCallback<MultipartFile> up) throws IOException {
        // encode must run before getSize and getMultiPartFormData, because the part list they read
        // is only built there.
        ArrayList<MultipartFile> files = new ArrayList<MultipartFile>(1);
        files.add(file);
        MultipartFormDataHelper formData = new MultipartFormDataHelper(fields, files);
        // setup form data parts
        formData.encode();

        final String protocol = url.getProtocol();
        // Any other protocol is rejected before a socket is opened.
        if ((!protocol.equals("http")) && (!protocol.equals("https"))) {
            throw new IllegalArgumentException("URL must use 'http:' or 'https:' protocol");
        }

        final String host = url.getHost();
        // getPort() returns -1 when the URL names no port, and the protocol's default port is
        // used in that case.
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }

        // getFile returns the path together with the query string, which is what the request line
        // needs.
        final String abspath = url.getFile();

        final InetSocketAddress address = new InetSocketAddress(host, port);
        WatchDogSocket sock = new WatchDogSocket();
        sock.setSoTimeout(mSocketTimeout);
        sock.setSoLinger(true, 5000); // 5 seconds
        sock.setKeepAlive(true);
        sock.setPerformancePreferences(10, 100, 10);
        sock.connect(address, mSocketTimeout);
        Socket conn = sock;
        // For https, TLS is layered over the already connected socket with autoClose true, so
        // closing ssl also closes sock; after the handshake the default hostname verifier must
        // accept the session, otherwise the socket is closed and an exception is thrown.
        if (protocol.equals("https")) {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(sock, host, port, true);
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
            conn = ssl;
        }

        final InputStream sis = file.dataStream;

        final OutputStream os = conn.getOutputStream();
        // The header block ends with an empty line before the body. Connection: close makes the
        // server close the socket after its reply, which is what ends the readLine loop below.
        String str = ("POST " + abspath + " HTTP/1.1" + "\n"); // NON-NLS

        str += "Host: " + host + "\n"; // NON-NLS
        str += "Connection: close \n"; // NON-NLS

        str += "Content-Type: " + formData.getContentType() + "\n";
        str += "Content-Length: " + formData.getSize() + "\n";
        str += "\n";

        Log.d("" + getClass(), str);
        os.write(str.getBytes());
        // Only text parts are logged verbatim; file parts log their placeholder from
        // WriteableFile.toString, so logging does not consume the file stream.
        print(formData.getMultiPartFormData());


        // On cancellation the method returns here, so no response is read and up.onResultReceived
        // is never called.
        if(!write(os, up, formData.getMultiPartFormData())) return;
        final InputStream iS = conn.getInputStream();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(iS));
            String rLine;
            ArrayList<String> resultArr = new ArrayList<String>();
            // The whole raw response, status line and headers included, is collected until the
            // server closes the connection.
            while ((rLine = br.readLine()) != null) {
                Log.d("" + getClass(), rLine);
                resultArr.add(rLine);
            }
            // skip the headers; a chunked body also skips its first chunk size line and ends at the "0" line
            StringBuilder winnerResult = new StringBuilder();
            boolean append = false;
            boolean chunked = false;
            // Example: lines "HTTP/1.1 200 OK", "Transfer-Encoding: chunked", "", "1a", "<ok/>",
            // "0" set chunked on the second line; the blank line turns on append and skips "1a";
            // "<ok/>" is appended and "0" stops the loop, leaving "<ok/>\n".
            for (int i = 0; i < resultArr.size(); i++) {
                String resultLine = resultArr.get(i);
                // The "0" terminator is honoured only after the headers and only for chunked
                // responses, so a body line "0" in a plain response is kept.
                if (resultLine.trim().equals("0") && append && chunked) {
                    break;
                }
                if (append) {
                    winnerResult.append(resultLine).append("\n");
                }
                // The lowercased line must match the whole pattern, so any Transfer-Encoding
                // header naming chunked counts.
                if (!append && resultLine.toLowerCase().matches("transfer-encoding:.*chunked.*")) {
                    chunked = true;
                }
                // The first blank line ends the headers; continue keeps that blank line out of the
                // result.
                if (!append && resultLine.trim().length() == 0) {
                    if (chunked) {
                        i++;
                    }
                    append = true;
                    continue;
                }
            }
            Log.d("" + getClass(), "my response looks like: " + winnerResult);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // readLine strips the original line terminators, so the body handed on has "\n" line
            // ends and is re-encoded with the platform default charset.
            bos.write(winnerResult.toString().getBytes());
            up.onResultReceived(new ByteArrayInputStream(bos.toByteArray()));
            return;
        } catch (final IOException e) {
            throw e;

        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            iS.close();
            os.close();
            try {
                // A failure while closing the socket is only logged, so it cannot mask the
                // exception or result of the try block.
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (Exception e) {
                Log.e("" + getClass(), "finally tried to end socket", e);
            }
        }
    }

    /**
     * Parts are written in list order; the first part that reports cancellation stops the loop
     * before the final flush.
     */
    private static boolean write(OutputStream os, UploadProcessCallback up, List<Writeable> list) throws IOException {
        for(Writeable w : list) {
            if(!w.write(os, up)) {
                return false;
            }
        }
        os.flush();
        return true;
    }


    /**
     * All parts are joined into one debug entry, using each part's toString.
     */
    private static void print(List<Writeable> list) {
        StringBuilder tmp = new StringBuilder();
        for(Writeable w : list) {
            tmp.append(w.toString());
        }
        Log.d("" + SimpleHTTPClient.class, tmp.toString());
    }
    
    /**
     * Shows how to construct a multipart message without using httpclient.
     * */
    @Deprecated
    public void postMultipart(URL url, Map<String, String> fields, MultipartFile file, UploadProcessCallback up) throws IOException
    {
        // pg is passed to up.onProgress after every 8 KB chunk, so a cancel requested on it is
        // checked after the next chunk is written.
        ProgressStatus<MultipartFile> pg = new ProgressStatus<MultipartFile>();
        // This value must equal the boundary announced in the Content-Type header below and used
        // in the closing delimiter.
        final String m_strBoundary = "----------hjutafdsaKfwe231QDad2a";

        final String msgStart = getBoundaryMessage(m_strBoundary, fields, file.inputName, file.filename, file.mimeType);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Content-Type","multipart/form-data; boundary=" + m_strBoundary);

        OutputStream out = con.getOutputStream();
        InputStream dataStream = file.dataStream;
        out.write(msgStart.getBytes());

        byte[] buffer = new byte[8192];
        int readTotal = 0;
        pg.update(0, file.size, readTotal);
        for(int read=dataStream.read(buffer); read!=-1; read= dataStream.read(buffer))
        {
            readTotal += read;
            out.write(buffer,0,read);
            // On cancel the connection and both streams are closed and the method returns without
            // calling onResultReceived; the chunk just written has already been sent.
            if(pg.isCancelProgress())
            {
                con.disconnect();
                out.close();
                dataStream.close();
                return;
            }
            out.flush();
            pg.update(0,file.size,readTotal);
            up.onProgress(pg);
        }

        // The leading CRLF ends the file content, and the trailing "--" marks the boundary as the
        // last one of the body.
        out.write("\r\n--".getBytes());
        out.write(m_strBoundary.getBytes());
        out.write("--\r\n".getBytes());
        dataStream.close();
        out.flush();
        // Exceptions from onResultReceived are wrapped in a RuntimeException; the streams are
        // closed after the callback returns.
        InputStream inputStream = con.getInputStream();
        try {
            up.onResultReceived(inputStream);
        } catch(Exception ex)
        {
            throw new RuntimeException(ex);
        }
        finally{
            inputStream.close();
            out.close();
        }
    }

    /**
     * The URL must carry a query: getQuery returns null otherwise, and parseQuery would then fail
     * with a NullPointerException at split.
     */
    public static Map<String, List<String>> getParameter(URL url)
    {
        String query = url.getQuery();
        return parseQuery(query);
    }

    /**
     * Example: "a=1&b=x%20y&a=2" gives {a=[1, 2], b=[x y]}, repeated keys collecting their values
     * in order. A pair without "=" leaves parts with one element, so parts[1] throws
     * ArrayIndexOutOfBoundsException, which is not caught; in "a=b=c" only "b" is kept as the
     * value.
     */
    private static Map<String, List<String>> parseQuery(String query)
    {
        Map<String, List<String>> parms = new HashMap<String, List<String>>();

        String pairs[] = query.split("&");

        String key,value;
        for(final String pair : pairs) {
            String parts[] = pair.split("=");
            try {
                key = URLDecoder.decode(parts[0], "UTF-8");
                value = URLDecoder.decode(parts[1], "UTF-8");

                List<String> list = parms.get(key);
                if(list == null) {
                    list = new ArrayList<String>();
                    parms.put(key, list);
                }
                list.add(value);
            } catch(UnsupportedEncodingException ex) {
                // skip pairs that cannot be decoded
            }

        }
        return parms;
    }

    /**
     * Example: {q="a b", x="&"} gives "q=a+b&x=%26", in the map's iteration order. A null value
     * makes encode throw; the exception is logged and the text "null" is appended as the value.
     */
    private String getPostData(Map<String, String> fields)
    {
        StringBuilder b = new StringBuilder();
        String key;
        String value;

        for(Iterator<String> iter = fields.keySet().iterator(); iter.hasNext(); )
        {
            key = iter.next();
            value = fields.get(key);

            try {
                key = URLEncoder.encode(key, "UTF-8");
                value = URLEncoder.encode(value, "UTF-8");
            }catch(final Exception e)
            {
                Log.e("" + getClass(), "getPostData", e);
            }

            b.append(key);
            b.append("=");
            b.append(value);

            if(iter.hasNext())
            {
                b.append("&");
            }
        }
        return b.toString();
    }

    public void getURL(URL url, URL referer, Map<String, String> fields, HTTPCallback callback) throws IOException
    {
        if (fields != null && !fields.isEmpty()) {
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(),
                    url.getFile() + (url.getQuery() == null ? "?" : "&") + getPostData(fields));
        }
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setDoInput(true);
        con.setRequestMethod("GET");
        // send the headers of a regular browser

        con.setRequestProperty("user-agent", mBrowserSettings.userAgent);
        con.setRequestProperty("Accept-Language", mBrowserSettings.acceptLanguage);
        con.setRequestProperty("Connection", mBrowserSettings.connection);
        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        con.setRequestProperty("Content-Length", "0");
        con.setRequestProperty("Accept","*/*");
        // Reading a header field sends the request. HttpURLConnection follows same-protocol
        // redirects by default, so Location is mostly non-null only for redirects it did not
        // follow.
        String location = con.getHeaderField("Location");
        int responseCode = con.getResponseCode();
        Log.w("" + getClass(), "postForm() ===== > rescode: " + responseCode);
        callback.onResponseCode(responseCode);
        callback.onRedirect(location);
        try {
            // For error statuses getInputStream throws (FileNotFoundException for 404), and that
            // is rethrown wrapped after onResponseCode has already received the code.
            callback.onResultReceived(con.getInputStream());
        }catch(FileNotFoundException e)
        {
            Log.w("" + getClass(), "Got the strange filenotfound exception");
            throw new RuntimeException(e);
        }catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The connection is released only after the callback returns, so the body must be read
            // inside onResultReceived.
            con.disconnect();
        }
    }

    public void postForm(URL url, URL referer, Map<String, String> fields, HTTPCallback callback) throws IOException
    {
        String formData = getPostData(fields);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        // forward parameters to process
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        // send the headers of a regular browser

        con.setRequestProperty("user-agent", mBrowserSettings.userAgent);
        con.setRequestProperty("Accept-Language", mBrowserSettings.acceptLanguage);
        con.setRequestProperty("Connection", mBrowserSettings.connection);
        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        // The character count equals the byte count because URLEncoder output is plain ASCII.
        con.setRequestProperty("Content-Length", ""+formData.length());
        con.setRequestProperty("Accept","*/*");
        // Opening the output stream connects; the body is written before any response header is
        // read, and getHeaderField then completes the request.
        final OutputStream out = con.getOutputStream();
        out.write(formData.getBytes());
        String location = con.getHeaderField("Location");
        int responseCode = con.getResponseCode();
        Log.w("" + getClass(), "postForm() ===== > rescode: " + responseCode);
        callback.onResponseCode(responseCode);
        callback.onRedirect(location);
        try {
            callback.onResultReceived(con.getInputStream());
        }catch(FileNotFoundException e)
        {
            Log.w("" + getClass(), "Got the strange filenotfound exception");
            // The form data is rebuilt only for this log entry.
            Log.w("" + getClass(), "my formdata was: " + getPostData(fields));
            throw new RuntimeException(e);
        }catch(final Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // The connection is disconnected before out is closed, after the callback has
            // returned.
            con.disconnect();
            out.close();
        }
    }

    /**
     * Builds every part up to the file content. Example with fields {a=1}: "--B\r\n", the a
     * header, blank line, "1\r\n--B\r\n", then the file part headers ending in "\r\n\r\n". Each
     * field part ends with the next delimiter, so the file part follows directly.
     */
    @Deprecated
    private static String getBoundaryMessage(final String boundary, final Map<String, String> fields, final String inputname, final String filename, final String mimeType) {
        StringBuffer res = new StringBuffer("--").append(boundary).append("\r\n");

        for (final Iterator<String> it = fields.keySet().iterator(); it.hasNext();) {
            final String key = it.next();
            final String value = fields.get(key);

            res.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n").append("\r\n").append(value).append("\r\n")
            .append("--").append(boundary).append("\r\n");
        }
        res.append("Content-Disposition: form-data; name=\"").append(inputname).append("\"; filename=\"")
        .append(filename).append("\"\r\n")
        .append("Content-Type: ").append(mimeType).append("\r\n\r\n");

        return res.toString();
    }

    public boolean downloadFile(URL url, String targetPath, DownloadProcessCallback<Object> pr) throws IOException
    {
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;
        ProgressStatus<Object> p = new ProgressStatus<>();
        try
        {
            urlConnection = (HttpURLConnection)url.openConnection();
            // getContentLength is -1 when the server sends no length, and that value is then
            // reported as the progress total.
            int contentLength = urlConnection.getContentLength();
            // The target file is opened before the response stream, so it is created or truncated
            // even if the request then fails.
            os = new BufferedOutputStream(new FileOutputStream(targetPath));
            is = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            int transmittedBytes = 0;
            p.update(0, contentLength, transmittedBytes);
            while((bytesRead = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, bytesRead);
                // p is handed to pr in onProgress, so pr can cancel on the object it receives; the
                // check follows each write, and a cancel returns false after closing everything.
                if(p.isCancelProgress())
                {
                    urlConnection.disconnect();
                    os.close();
                    is.close();
                    return false;
                }
                transmittedBytes += bytesRead;
                // Progress is reported after each non-empty read, at most every 1 KB.
                if(bytesRead != 0)
                {
                    p.update(0, contentLength, transmittedBytes);
                    pr.onProgress(p);
                }
            }
        }
        finally
        {
            if(urlConnection!=null) urlConnection.disconnect();
            if(os!=null) os.close();
            if(is!=null) is.close();
        }
        // true means the whole stream was copied; read or write errors leave through exceptions
        // after the finally block has closed the resources.
        return true;
    }

    public Document getHTML(URL url) throws IOException, SAXException, ParserConfigurationException, URISyntaxException
    {
        DefaultHttpClient httpClient = getClient();
        HttpGet get = new HttpGet(url.toURI());
        get.addHeader("user-agent", mBrowserSettings.userAgent);
        get.addHeader(  "Accept-Language", mBrowserSettings.acceptLanguage);

        HttpResponse response = httpClient.execute(get);
        response.getEntity().getContent();
        try
        {
            throw new NotYetImplementedException();
        }
        finally
        {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Deprecated
    public void postText(URL url, String postText, final ProcessResultCallback p) throws Exception
    {
        // Exceptions thrown by p are wrapped in a RuntimeException inside the function passed to
        // postXML.
        mClient.postXML(url, postText, new Function<InputStream, Void>() {
            @Override
            public Void apply(InputStream in) {
                try {
                    p.onResultReceived(in);
                    return null;
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @Deprecated
    public void postTextOld(URL url, String postText, ProcessResultCallback p) throws URISyntaxException, ClientProtocolException, IOException
    {
        DefaultHttpClient client = getClient();
        HttpParams params = client.getParams();
        // HttpHost receives getPort() as is, where -1 means the scheme's default port; the request
        // target is the path with its query.
        HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        HttpPost request = new HttpPost(url.getFile());

        request.addHeader("Accept", "text/xml");
        request.addHeader("Accept-Encoding", "gzip");
        request.addHeader("Content-Type", "text/xml");

        InputStream in = null;
        try {
            if (params != null)
                request.setParams(params);
            StringEntity e = new StringEntity(postText, "UTF-8");
            e.setContentType("text/xml");
            request.setEntity(e);
            HttpResponse response = client.execute(host, request);

            in = response.getEntity().getContent();

            GZIPInputStream gzin = null;
            try {
                Header hs = response.getFirstHeader("Content-Encoding");
                String headerValue = null;
                if(hs != null)
                {
                    headerValue = hs.getValue();
                }
                // equalsIgnoreCase on a null header value is false, so without a Content-Encoding
                // header the raw stream is passed on; only a gzip value wraps it in
                // GZIPInputStream.
                if("gzip".equalsIgnoreCase(headerValue))
                {
                    // response is gzipped
                    gzin = new GZIPInputStream(in);
                    de.brilaro.core.log.Log.w(getClass(), "got gzip response from " + url);
                }
                try {
                    if(gzin != null)
                        p.onResultReceived(gzin);
                    else
                        p.onResultReceived(in);
                }catch(final IOException exc)
                {
                    throw exc;
                }catch(final Exception exc)
                {
                    throw new RuntimeException(exc);
                }
            }
            finally
            {
                // The gzip wrapper is closed first, then the underlying entity stream.
                if(gzin !=null) gzin.close();
                in.close();
            }
        }
        finally{
            // Shutting down the per-call client's manager releases its connections even when the
            // request or callback failed.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends postText as a UTF-8 text/xml POST with an empty SOAPAction header, using the same host
     * and target setup as postTextOld. The entity stream goes to p as received, and every
     * exception from p, IOExceptions included, is wrapped in a RuntimeException.
     */
    public void postSoapText(URL url, String postText, ProcessResultCallback p) throws URISyntaxException, ClientProtocolException, IOException {
        DefaultHttpClient client = getClient();
        HttpParams params = client.getParams();
        HttpHost host = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
        HttpPost request = new HttpPost(url.getFile());

        request.addHeader("Accept", "text/xml");
        request.addHeader("Accept-Encoding", "deflate");
        request.addHeader("Content-Type", "text/xml");
        request.addHeader("SOAPAction", "");
        try {
            if (params != null)
                request.setParams(params);

            StringEntity e = new StringEntity(postText, "UTF-8");
            e.setContentType("text/xml");
            request.setEntity(e);
            HttpResponse response = client.execute(host, request);
            InputStream in = response.getEntity().getContent();


            try {
                p.onResultReceived(in);
            }catch(final Exception exc)
            {
                throw new RuntimeException(exc);
            }
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }

    public OutputStream preparePost(URL url) throws URISyntaxException, ClientProtocolException, IOException
    {

        return null;
    }

    public InputStream finishPost()
    {
        return null;
    }

    /**
     * Turns fields and files into an ordered list of Writeable parts for the socket upload.
     * getContentType announces this class's own BOUNDARY, and encode writes the same value, so
     * header and body agree.
     */
    private static class MultipartFormDataHelper {
        private static String BOUNDARY = "----------ThIs_Is_tHe_bouNdaRY_$";
        /**
         * One shared CRLF instance is appended wherever a line ends; it only holds bytes, so
         * sharing it between bodies is harmless.
         */
        private static WriteableString CRLF = new WriteableString("\r\n");
        private List<Writeable> mContent;
        private List<MultipartFile> mFiles;
        private Map<String, String> mFields;

        public MultipartFormDataHelper(Map<String, String> fields, List<MultipartFile> files) {
            mFiles = files;
            mFields = fields;
        }

        public List<Writeable> getMultiPartFormData() {
            return mContent;
        }

        /**
         * adds the non-empty strings followed by a line break
         */
        private void w(String... strings) {
            for(String s : strings) {
                if(s.length() != 0) {
                    mContent.add(new WriteableString(s));
                }
            }
            mContent.add(CRLF);
        }

        public String getContentType() {
            return "multipart/form-data; boundary=" + BOUNDARY;
        }

        /**
         * Example for field a=1: "--B\r\n", the Content-Disposition line, "\r\n", then "1\r\n".
         * Each file part ends with its bytes plus CRLF, and the body ends with "--B--\r\n" and an
         * extra "\r\n". Each call rebuilds mContent from scratch.
         */
        public void encode() {
            mContent = new ArrayList<Writeable>();
            for(String key : mFields.keySet()) {
                w("--", BOUNDARY);
                w("Content-Disposition: form-data; name=\"" + key + "\"");
                w("");
                w(mFields.get(key));
            }
            for(MultipartFile file : mFiles) {
                w("--", BOUNDARY);
                w("Content-Disposition: form-data; name=\"" + file.inputName + "\"; filename=\"" + file.filename + "\"");
                w("Content-Type: " + file.mimeType);
                w("");
                mContent.add(new WriteableFile(file));
                w("");
            }
            w("--" + BOUNDARY + "--");
            w("");
        }

        /**
         * Text parts count the bytes of their default-charset encoding and file parts count
         * MultipartFile.size, so the total is correct only if size matches the stream's actual
         * length.
         */
        public long getSize() {
            long size = 0;
            for(Writeable w : mContent) {
                size += w.size();
            }
            return size;
        }
    }

    /**
     * The bytes are computed once at construction with the platform default charset; size and
     * write both use that array, so the counted length matches what is written.
     */
    private static class WriteableString implements Writeable {
        private String mString;
        private byte[] mText;

        public WriteableString(String string) {
            mString = string;
            mText = string.getBytes();
        }

        @Override
        public long size() {
            return mText.length;
        }

        @Override
        public boolean write(OutputStream os, UploadProcessCallback up) throws IOException {
            os.write(mText);
            return true;
        }

        @Override
        public String toString() {
            return mString;
        }
    }

    private static class WriteableFile implements Writeable {
        private MultipartFile mFile;

        public WriteableFile(MultipartFile file) {
            mFile = file;
        }

        @Override
        public long size() {
            return mFile.size;
        }

        /**
         * Copies the stream in 1 KB chunks, flushing and reporting progress after each one. On
         * cancellation both streams are closed and false stops the whole upload; on success the
         * data stream is closed and the output is left open for the following parts.
         */
        @Override
        public boolean write(OutputStream os, UploadProcessCallback up) throws IOException {
            ProgressStatus pg = new ProgressStatus<>();
            byte[] buffer = new byte[1024];
            InputStream dataStream = mFile.dataStream;
            pg.update(0, mFile.size, 0);
            int readTotal = 0;
            for(int read = dataStream.read(buffer); read != -1; read = dataStream.read(buffer))
            {
                readTotal += read;
                os.write(buffer, 0, read);
                if(pg.isCancelProgress())
                {
                    dataStream.close();
                    os.close();
                    return false;
                }
                os.flush();
                pg.update(0, mFile.size, readTotal);
                up.onProgress(pg);
            }
            dataStream.close();
            os.flush();
            return true;
        }

        @Override
        public String toString() {
            // This placeholder keeps file content out of the debug log produced by print.
            return "<BLOB file=" + mFile.filename + ", size=" + mFile.size + "/>";
        }
    }

}
