// Stand-in for the cloud object store (Aliyun OSS) and the STS token service in front of it, on
// the object-store setting (AppInfo.OSS_ENDPOINT). GET /api/app/ali/token issues a fresh temporary
// key id, secret and security token with an expiration. To an IP endpoint the SDK sends the object
// key alone as the request target ("//" + key; the bucket is only inside the signature), so the
// endpoint is served like a host bound to one bucket: objects by key. (JDK HttpServer cannot route
// a "//name" target, hence OkHttp's MockWebServer.) Object requests must carry an issued, unexpired
// security token and its key id: PUT stores an object, POST ?append&position= appends at the
// object's length, GET (with Range) serves it. A GET without credentials ("/" + key) is a public
// read, as the avatar URL is. Objects are kept in memory; reset() clears them.
package loopback;

import com.caldato.AppInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ObjectStoreServer extends Dispatcher implements Loopback.StandIn {

    private static final long TOKEN_LIFE_MS = 60 * 60 * 1000;
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();
    /** Issued security token -> {key id, secret, expiry in ms}. */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    private static final AtomicLong REQUESTS = new AtomicLong();
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());

    /** The stored bytes of the object, or null. */
    public static byte[] object(String key) {
        return OBJECTS.get(key);
    }

    @Override
    public void start() throws IOException {
        URI uri = URI.create(AppInfo.OSS_ENDPOINT);
        LOG.setLevel(Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
    }

    @Override
    public void reset() {
        OBJECTS.clear();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String target = request.getPath();
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        String method = request.getMethod();
        String requestId = "req-" + REQUESTS.incrementAndGet();
        if (path.equals("/api/app/ali/token")) {
            return issueToken().addHeader("x-oss-request-id", requestId);
        }
        String name = URLDecoder.decode(path.replaceFirst("^/+", ""), StandardCharsets.UTF_8);
        MockResponse response;
        if (name.isEmpty()) {
            response = error(400, "InvalidObjectName", "No object key: " + target);
        } else if ((request.getHeader("Authorization") != null || !method.equals("GET"))
                && !authorized(request)) {
            response = error(403, "InvalidAccessKeyId", "No valid security token and key id.");
        } else if (method.equals("PUT")) {
            // A Content-MD5 header is ignored here, while OSS refuses a body whose digest does not
            // match it.
            byte[] body = request.getBody().readByteArray();
            OBJECTS.put(name, body);
            response = new MockResponse().addHeader("ETag", etag(body));
        } else if (method.equals("POST") && query.startsWith("append")) {
            response = append(name, query, request.getBody().readByteArray());
        } else if (method.equals("GET")) {
            response = get(name, request.getHeader("Range"));
        } else {
            response = error(405, "MethodNotAllowed", method + " " + target);
        }
        return response.addHeader("x-oss-request-id", requestId);
    }

    private static MockResponse issueToken() {
        String keyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString();
        String token = UUID.randomUUID().toString() + UUID.randomUUID();
        long expiry = System.currentTimeMillis() + TOKEN_LIFE_MS;
        TOKENS.put(token, new String[] {keyId, secret, String.valueOf(expiry)});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new MockResponse().addHeader("Content-Type", "application/json")
                .setBody("{\"StatusCode\":200,\"AccessKeyId\":\"" + keyId
                        + "\",\"AccessKeySecret\":\"" + secret + "\",\"SecurityToken\":\"" + token
                        + "\",\"Expiration\":\"" + iso.format(new Date(expiry)) + "\"}");
    }

    /** The request names an issued, unexpired security token and signs with its key id. */
    private static boolean authorized(RecordedRequest request) {
        String token = request.getHeader("x-oss-security-token");
        String auth = request.getHeader("Authorization");
        String[] issued = token == null ? null : TOKENS.get(token);
        // Only the key id in the Authorization header and the token's expiry are checked here. The
        // signature after the colon is never verified, and the issued secret is never used. OSS,
        // unlike this stub, recomputes the request signature with the secret and refuses a
        // mismatch.
        return issued != null && auth != null && auth.startsWith("OSS " + issued[0] + ":")
                && Long.parseLong(issued[2]) > System.currentTimeMillis();
    }

    private static MockResponse append(String name, String query, byte[] body) {
        long position = -1;
        for (String param : query.split("&")) {
            if (param.startsWith("position=")) {
                position = Long.parseLong(param.substring(9));
            }
        }
        synchronized (OBJECTS) {
            // Any stored object can be appended to here, including one stored by a plain PUT. OSS
            // refuses to append to an object that was not created by appending, with
            // ObjectNotAppendable.
            byte[] old = OBJECTS.getOrDefault(name, new byte[0]);
            if (position != old.length) {
                return error(409, "PositionNotEqualToLength",
                        "Position is not equal to file length: " + old.length)
                        .addHeader("x-oss-next-append-position", old.length);
            }
            byte[] now = Arrays.copyOf(old, old.length + body.length);
            System.arraycopy(body, 0, now, old.length, body.length);
            OBJECTS.put(name, now);
            return new MockResponse().addHeader("ETag", etag(now))
                    .addHeader("x-oss-next-append-position", now.length);
        }
    }

    private static MockResponse get(String name, String range) {
        byte[] data = OBJECTS.get(name);
        if (data == null) {
            return error(404, "NoSuchKey", "The specified key does not exist.");
        }
        int start = 0;
        int end = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            if (ends[0].isEmpty()) {
                start = Math.max(0, data.length - Integer.parseInt(ends[1]));
            } else {
                start = Integer.parseInt(ends[0]);
                if (!ends[1].isEmpty()) {
                    end = Math.min(end, Integer.parseInt(ends[1]));
                }
            }
        }
        if (start > end) {
            return error(416, "InvalidRange", "The requested range cannot be satisfied.");
        }
        MockResponse response = new MockResponse().addHeader("ETag", etag(data))
                .addHeader("Content-Type", "application/octet-stream")
                .setBody(new Buffer().write(Arrays.copyOfRange(data, start, end + 1)));
        if (range != null) {
            response.setResponseCode(206)
                    .addHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        return response;
    }

    private static MockResponse error(int status, String code, String message) {
        return new MockResponse().setResponseCode(status).addHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                        + "</Code><Message>" + message + "</Message><HostId>"
                        + URI.create(AppInfo.OSS_ENDPOINT).getHost() + "</HostId></Error>");
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
