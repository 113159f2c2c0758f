/*
 * Stand-in for Amazon S3 (the bucket "shoppingair" the app uploads its pictures and videos to),
 * which can't be had. A small working replacement on the JDK's com.sun.net.httpserver.HttpsServer,
 * reached by the real AWS Android SDK through its own settings (a region file that points s3 in
 * ap-southeast-1 here, a trust store holding this server's throwaway certificate). It serves the
 * few calls the SDK and Picasso make, path style (/shoppingair/<key>), and keeps the objects in
 * memory: PUT (plain or aws-chunked body), multipart upload (initiate, parts in any order,
 * complete, abort), GET and DELETE. Signatures are not checked.
 *
 * Settings (JVM system properties): standin.s3.port, standin.s3.keystore (PKCS12 with the key and
 * certificate), standin.s3.password.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * @ClassName : S3
 * @Description : The S3 stand-in: objects of bucket shoppingair over HTTPS on 127.0.0.1.
 */
public final class S3 {

    public static final String BUCKET = "shoppingair";
    /** Where the server that holds the port is kept, for every class loader of this JVM to find. */
    private static final String RUNNING = "standin.s3.running";

    /** @ClassName : Item  @Description : A stored object. */
    static final class Item {
        final byte[] data;
        final String type, etag;

        Item(byte[] faData, String fsType, String fsEtag) {
            data = faData;
            type = fsType;
            etag = fsEtag;
        }
    }

    private final int miPort;
    private final SSLContext moContext;
    private HttpsServer moServer;
    private final Map<String, Item> moObjects = new LinkedHashMap<>();
    /** Multipart uploads in progress: upload id → key, type and the parts by number. */
    private final Map<String, String[]> moUploads = new LinkedHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> moParts = new LinkedHashMap<>();
    /** Every call as it arrived and was answered: "VERB /bucket/key?query status". */
    private final List<String> moRequests = new ArrayList<>();
    private volatile boolean mbDown;

    private S3(int fiPort, String fsKeyStore, char[] faPassword) throws Exception {
        miPort = fiPort;
        KeyStore loKeys = KeyStore.getInstance("PKCS12");
        try (InputStream loIn = new FileInputStream(fsKeyStore)) {
            loKeys.load(loIn, faPassword);
        }
        KeyManagerFactory loFactory = KeyManagerFactory.getInstance("SunX509");
        loFactory.init(loKeys, faPassword);
        // Under Robolectric, Conscrypt is the first security provider: the JDK's TLS then fails to set
        // up its EC groups. The server takes Conscrypt's TLS when it is there, else sets the JDK's up now.
        Provider loConscrypt = Security.getProvider("Conscrypt");
        moContext = loConscrypt != null ? SSLContext.getInstance("TLS", loConscrypt) : SSLContext.getInstance("TLS");
        moContext.init(loFactory.getKeyManagers(), null, null);
        moContext.createSSLEngine();
    }

    /**
     * @MethodName : start
     * @Description : The stand-in for the port of the system properties, serving; null when they
     * are not set.
     */
    static synchronized S3 start() {
        String lsPort = System.getProperty("standin.s3.port");
        if (lsPort == null || lsPort.isEmpty()) return null;
        try {
            S3 loS3 = new S3(Integer.parseInt(lsPort), System.getProperty("standin.s3.keystore"),
                    System.getProperty("standin.s3.password", "").toCharArray());
            loS3.serve();
            return loS3;
        } catch (Exception e) {
            throw new IllegalStateException("S3 stand-in could not start on port " + lsPort, e);
        }
    }

    /**
     * @MethodName : serve
     * @Description : Binds the port and serves, unless this stand-in does already. The port is fixed
     * (the SDK's region file names it), while Robolectric loads these classes again in each sandbox:
     * the server of another class loader, kept in the system properties, gives the port up first.
     */
    public synchronized void serve() {
        Object loRunning = System.getProperties().get(RUNNING);
        if (loRunning != null && loRunning == moServer) return;
        if (loRunning instanceof HttpServer) ((HttpServer) loRunning).stop(0);
        try {
            moServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), miPort), 0);
            moServer.setHttpsConfigurator(new HttpsConfigurator(moContext));
            moServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread loThread = new Thread(r, "s3-standin");
                loThread.setDaemon(true);
                return loThread;
            }));
            moServer.createContext("/", this::answer);
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread loStarter = new Thread(moServer::start, "s3-standin-start");
            loStarter.setDaemon(true);
            loStarter.start();
            loStarter.join();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("S3 stand-in could not serve on port " + miPort, e);
        }
        System.getProperties().put(RUNNING, moServer);
    }

    public String host() {
        return "https://127.0.0.1:" + miPort;
    }

    /** The stored object's bytes, or null. */
    public synchronized byte[] object(String fsKey) {
        Item lo = moObjects.get(fsKey);
        return lo == null ? null : lo.data;
    }

    public synchronized List<String> keys() {
        return new ArrayList<>(moObjects.keySet());
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(moRequests);
    }

    /** An outage, as the host sees one: while down every call answers 503 ServiceUnavailable. */
    public void down(boolean fbDown) {
        mbDown = fbDown;
    }

    // ------------------------------------------------------------------------------------ HTTP

    private void answer(HttpExchange foExchange) throws IOException {
        try {
            byte[] laBody = readAll(foExchange.getRequestBody());
            String lsPath = foExchange.getRequestURI().getRawPath();
            Map<String, String> loQuery = query(foExchange.getRequestURI().getRawQuery());
            String lsVerb = foExchange.getRequestMethod().toUpperCase();
            int i = lsPath.indexOf('/', 1);
            String lsBucket = decode(i < 0 ? lsPath.substring(1) : lsPath.substring(1, i));
            String lsKey = i < 0 ? "" : decode(lsPath.substring(i + 1));
            if (mbDown) {
                error(foExchange, 503, "ServiceUnavailable", "Please reduce your request rate.");
            } else if (!BUCKET.equals(lsBucket)) {
                error(foExchange, 404, "NoSuchBucket", "The specified bucket does not exist");
            } else if (lsKey.isEmpty()) {
                error(foExchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            } else {
                synchronized (this) {
                    handle(foExchange, lsVerb, lsKey, loQuery, decoded(foExchange, laBody));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            error(foExchange, 500, "InternalError", String.valueOf(e));
        } finally {
            String lsQuery = foExchange.getRequestURI().getRawQuery();
            synchronized (this) {
                moRequests.add(foExchange.getRequestMethod() + " " + foExchange.getRequestURI().getRawPath()
                        + (lsQuery == null ? "" : "?" + lsQuery) + " " + foExchange.getResponseCode());
            }
            foExchange.close();
        }
    }

    private void handle(HttpExchange foExchange, String fsVerb, String fsKey, Map<String, String> foQuery, byte[] faData)
            throws IOException {
        String lsUpload = foQuery.get("uploadId");
        String lsType = foExchange.getRequestHeaders().getFirst("Content-Type");
        if (fsVerb.equals("POST") && foQuery.containsKey("uploads")) {
            String lsId = UUID.randomUUID().toString().replace("-", "");
            moUploads.put(lsId, new String[]{fsKey, lsType});
            moParts.put(lsId, new TreeMap<>());
            xml(foExchange, 200, "<InitiateMultipartUploadResult>" + tag("Bucket", BUCKET) + tag("Key", fsKey)
                    + tag("UploadId", lsId) + "</InitiateMultipartUploadResult>");
        } else if (lsUpload != null && !fsKey.equals(moUploads.getOrDefault(lsUpload, new String[1])[0])) {
            error(foExchange, 404, "NoSuchUpload", "The specified upload does not exist.");
        } else if (fsVerb.equals("PUT") && lsUpload != null) {
            int liPart = Store.toInt(foQuery.get("partNumber"));
            if (liPart < 1 || liPart > 10000) {
                error(foExchange, 400, "InvalidArgument", "Part number must be an integer between 1 and 10000.");
                return;
            }
            moParts.get(lsUpload).put(liPart, faData);
            empty(foExchange, 200, quoted(md5(faData)));
        } else if (fsVerb.equals("POST") && lsUpload != null) {
            complete(foExchange, fsKey, lsUpload, new String(faData, StandardCharsets.UTF_8));
        } else if (fsVerb.equals("DELETE") && lsUpload != null) {
            moUploads.remove(lsUpload);
            moParts.remove(lsUpload);
            empty(foExchange, 204, null);
        } else if (fsVerb.equals("PUT")) {
            Item lo = new Item(faData, lsType, quoted(md5(faData)));
            moObjects.put(fsKey, lo);
            empty(foExchange, 200, lo.etag);
        } else if (fsVerb.equals("GET")) {
            Item lo = moObjects.get(fsKey);
            if (lo == null) {
                error(foExchange, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            foExchange.getResponseHeaders().set("ETag", lo.etag);
            if (lo.type != null) foExchange.getResponseHeaders().set("Content-Type", lo.type);
            foExchange.sendResponseHeaders(200, lo.data.length == 0 ? -1 : lo.data.length);
            try (OutputStream loOut = foExchange.getResponseBody()) {
                loOut.write(lo.data);
            }
        } else if (fsVerb.equals("DELETE")) {
            moObjects.remove(fsKey);
            empty(foExchange, 204, null);
        } else {
            error(foExchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** Joins the listed parts in part-number order; the ETag is S3's: MD5 of the parts' MD5s, "-" count. */
    private void complete(HttpExchange foExchange, String fsKey, String fsUpload, String fsXml) throws IOException {
        TreeMap<Integer, byte[]> loParts = moParts.get(fsUpload);
        TreeMap<Integer, String> loListed = new TreeMap<>();
        Matcher loPart = Pattern.compile("<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>\\s*</Part>")
                .matcher(fsXml);
        while (loPart.find()) loListed.put(Integer.parseInt(loPart.group(1)), loPart.group(2).replace("&quot;", "\""));
        ByteArrayOutputStream loData = new ByteArrayOutputStream();
        ByteArrayOutputStream loDigests = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> loEntry : loListed.entrySet()) {
            byte[] laPart = loParts.get(loEntry.getKey());
            if (laPart == null || !loEntry.getValue().replace("\"", "").equalsIgnoreCase(md5(laPart))) {
                error(foExchange, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                return;
            }
            loData.write(laPart);
            loDigests.write(digest(laPart));
        }
        if (loListed.isEmpty()) {
            error(foExchange, 400, "MalformedXML", "The XML you provided was not well-formed.");
            return;
        }
        String lsEtag = quoted(hex(digest(loDigests.toByteArray())) + "-" + loListed.size());
        moObjects.put(fsKey, new Item(loData.toByteArray(), moUploads.get(fsUpload)[1], lsEtag));
        moUploads.remove(fsUpload);
        moParts.remove(fsUpload);
        xml(foExchange, 200, "<CompleteMultipartUploadResult>" + tag("Location", host() + "/" + BUCKET + "/" + fsKey)
                + tag("Bucket", BUCKET) + tag("Key", fsKey) + tag("ETag", lsEtag) + "</CompleteMultipartUploadResult>");
    }

    /**
     * The data of an aws-chunked body ("<hexlen>;chunk-signature=<sig>\r\n<data>\r\n ... 0;...\r\n\r\n"),
     * or the body as it came.
     */
    private static byte[] decoded(HttpExchange foExchange, byte[] faBody) {
        String lsSha = foExchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String lsEncoding = foExchange.getRequestHeaders().getFirst("Content-Encoding");
        boolean lbChunked = (lsSha != null && lsSha.startsWith("STREAMING-"))
                || (lsEncoding != null && lsEncoding.contains("aws-chunked"));
        if (!lbChunked) return faBody;
        ByteArrayOutputStream loOut = new ByteArrayOutputStream();
        int liPos = 0;
        while (liPos < faBody.length) {
            int liEol = liPos;
            while (liEol + 1 < faBody.length && !(faBody[liEol] == '\r' && faBody[liEol + 1] == '\n')) liEol++;
            String lsHead = new String(faBody, liPos, liEol - liPos, StandardCharsets.US_ASCII);
            int liLength = Integer.parseInt(lsHead.split(";")[0].trim(), 16);
            if (liLength == 0) break;
            loOut.write(faBody, liEol + 2, liLength);
            liPos = liEol + 2 + liLength + 2;
        }
        return loOut.toByteArray();
    }

    private static void empty(HttpExchange foExchange, int fiStatus, String fsEtag) throws IOException {
        if (fsEtag != null) foExchange.getResponseHeaders().set("ETag", fsEtag);
        foExchange.sendResponseHeaders(fiStatus, -1);
    }

    private static void xml(HttpExchange foExchange, int fiStatus, String fsXml) throws IOException {
        byte[] laBody = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + fsXml).getBytes(StandardCharsets.UTF_8);
        foExchange.getResponseHeaders().set("Content-Type", "application/xml");
        foExchange.sendResponseHeaders(fiStatus, laBody.length);
        try (OutputStream loOut = foExchange.getResponseBody()) {
            loOut.write(laBody);
        }
    }

    private static void error(HttpExchange foExchange, int fiStatus, String fsCode, String fsMessage) throws IOException {
        xml(foExchange, fiStatus, "<Error>" + tag("Code", fsCode) + tag("Message", fsMessage)
                + tag("RequestId", UUID.randomUUID().toString()) + "</Error>");
    }

    private static String tag(String fsName, String fsValue) {
        String ls = fsValue.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
        return "<" + fsName + ">" + ls + "</" + fsName + ">";
    }

    private static Map<String, String> query(String fsQuery) {
        Map<String, String> lo = new LinkedHashMap<>();
        if (fsQuery == null) return lo;
        for (String lsPair : fsQuery.split("&")) {
            if (lsPair.isEmpty()) continue;
            int i = lsPair.indexOf('=');
            lo.put(decode(i < 0 ? lsPair : lsPair.substring(0, i)), i < 0 ? "" : decode(lsPair.substring(i + 1)));
        }
        return lo;
    }

    private static String decode(String fs) {
        try {
            return URLDecoder.decode(fs.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return fs;
        }
    }

    private static byte[] readAll(InputStream foIn) throws IOException {
        ByteArrayOutputStream loOut = new ByteArrayOutputStream();
        byte[] laBuf = new byte[65536];
        for (int n; (n = foIn.read(laBuf)) > 0; ) loOut.write(laBuf, 0, n);
        return loOut.toByteArray();
    }

    private static byte[] digest(byte[] faData) {
        try {
            return MessageDigest.getInstance("MD5").digest(faData);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] faData) {
        return hex(digest(faData));
    }

    private static String hex(byte[] fa) {
        StringBuilder lo = new StringBuilder();
        for (byte b : fa) lo.append(String.format("%02x", b));
        return lo.toString();
    }

    private static String quoted(String fs) {
        return "\"" + fs + "\"";
    }
}
