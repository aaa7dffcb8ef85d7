/*
 * Runs OssApiClient and the OSSClient bean from OssClientConfig in a Spring test context against
 * the in-memory OSS stub, so each upload, download and delete is a real HTTP round trip. The stub
 * starts before the context is built, and its random port becomes the endpoint property. Static
 * state keeps that one server for the outer and nested contexts until all tests end. Tests check
 * results by reading objects back through fileDownload. Stored paths carry the current year and
 * month, so monthPath rebuilds them the same way.
 */
package com.zalravan.thirdparty.oss;

import static org.junit.jupiter.api.Assertions.*;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CannedAccessControlList;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Calendar;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import stubs.OssStub;

/**
 * The endpoint is absent from these properties because it is known only after the stub has picked
 * its port.
 */
@SpringJUnitConfig({OssClientConfig.class, OssApiClient.class})
@TestPropertySource(properties = {"aliyun.oss.accessKeyId=test-id", "aliyun.oss.accessKeySecret=test-secret",
        "aliyun.oss.bucketName=test-bucket", "aliyun.oss.projectName=proj"})
class OssApiClientTest {
    // Shared by every context this class builds, so objects left by one test stay visible to later
    // ones; tests therefore use distinct modules or keys.
    private static HttpServer stub;

    @Autowired
    private OssApiClient client;
    @Autowired
    private OSSClient ossClient;
    @TempDir
    private Path dir;

    @DynamicPropertySource
    static void endpoint(DynamicPropertyRegistry registry) throws IOException {
        // Spring calls this for each context it builds, here the outer one and the nested one, and
        // the null check makes both reuse one server.
        if (stub == null) {
            // Port 0 lets the OS choose a free port, which is read back below.
            stub = OssStub.start(0);
        }
        // The supplier runs when the property is read, after the server is up; plain http matches
        // the stub.
        registry.add("aliyun.oss.endpoint", () -> "http://localhost:" + stub.getAddress().getPort());
    }

    @AfterAll
    static void stopStub() {
        stub.stop(0);
    }

    // Rebuilds projectName/module/year/month, with a 1-based, unpadded month; for example, module
    // avatar in the third month of year Y gives proj/avatar/Y/3.
    private static String monthPath(String module) {
        Calendar now = Calendar.getInstance();
        return "proj/" + module + "/" + now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1);
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    // Reads the whole object into memory; a missing object surfaces as the OSSException that later
    // tests assert.
    private String stored(String objectPath, String objectName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.fileDownload(objectPath, objectName, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    // Writes into the per-test temporary directory that JUnit provides.
    private Path file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    @Test
    void startCreatesClientForConfiguredEndpointAndKeys() {
        assertEquals(stub.getAddress().getPort(), ossClient.getEndpoint().getPort());
        assertEquals("test-id", ossClient.getCredentialsProvider().getCredentials().getAccessKeyId());
        assertEquals("test-secret", ossClient.getCredentialsProvider().getCredentials().getSecretAccessKey());
    }

    @Test
    void uploadStreamStoresUnderMonthPathWithUniqueName() {
        // The name a/b.Photo.JPG checks that only the last dot after the last separator counts and
        // that the extension is lower-cased to .jpg.
        OssUploadResult result = client.upload(stream("photo"), "avatar", "a/b.Photo.JPG");

        assertEquals(monthPath("avatar"), result.getExtensionPath());
        assertTrue(result.getObjectName().matches("[0-9a-f]{32}\\.jpg"), result.getObjectName());
        assertEquals("a/b.Photo.JPG", result.getOriginalName());
        // The expected URL drops the endpoint's http scheme and port, uses https and puts the
        // bucket name before the host.
        assertEquals("https://test-bucket.localhost/" + monthPath("avatar") + "/" + result.getObjectName(),
                result.getUploadUrl());
        assertEquals("photo", stored(result.getExtensionPath(), result.getObjectName()));
        // A second upload with the same module gets a different object name, so repeated uploads
        // do not overwrite each other.
        assertNotEquals(result.getObjectName(), client.upload(stream("photo"), "avatar", "b.jpg").getObjectName());
    }

    @Test
    void uploadMultipartTakesFileNameAndGivesNullWhenUnreadable() {
        // The original name comes from the multipart file's filename, Doc.PDF, not from its field
        // name, file.
        OssUploadResult result = client.upload(new MockMultipartFile("file", "Doc.PDF", null,
                "pdf".getBytes(StandardCharsets.UTF_8)), "docs");

        assertEquals("Doc.PDF", result.getOriginalName());
        assertTrue(result.getObjectName().endsWith(".pdf"));
        assertEquals("pdf", stored(result.getExtensionPath(), result.getObjectName()));
        // The anonymous subclass makes getInputStream fail, and upload must return null rather
        // than throw.
        assertNull(client.upload(new MockMultipartFile("file", "x.txt", null, new byte[0]) {
            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException("unreadable");
            }
        }, "docs"));
    }

    @Test
    void uploadLocalFileDeletesItOnlyWhenAskedAndGivesNullWhenMissing() throws IOException {
        Path local = file("Report.TXT", "report");

        // The boolean chooses whether the local file is deleted after a successful upload.
        OssUploadResult kept = client.upload(local.toString(), "reports", false);
        assertEquals("Report.TXT", kept.getOriginalName());
        assertEquals("report", stored(kept.getExtensionPath(), kept.getObjectName()));
        assertTrue(Files.exists(local));

        assertNotNull(client.upload(local.toString(), "reports", true));
        assertFalse(Files.exists(local));
        // The previous call deleted the file, so the missing path gives null instead of an
        // exception.
        assertNull(client.upload(local.toString(), "reports", false));
    }

    @Test
    void uploadTmpKeysOnOriginalNameAndReplaces() {
        // Unlike upload, uploadTmp keeps the original name as the object name, so this second call
        // replaces the first object under the same key.
        client.uploadTmp(stream("first"), "tmp", "same.txt");
        OssUploadResult result = client.uploadTmp(stream("second"), "tmp", "same.txt");

        assertEquals(monthPath("tmp"), result.getExtensionPath());
        assertEquals("same.txt", result.getObjectName());
        assertEquals("second", stored(monthPath("tmp"), "same.txt"));
    }

    @Test
    void uploadCoverReplacesChosenKeyAndOnlyLogsFailures() throws IOException {
        // uploadCover takes the object path and name as given, with no month path; only the call
        // with true deletes its source, so one.txt survives and two.txt does not.
        client.uploadCover(file("one.txt", "one").toString(), "cover/dir", "a.txt", false);
        Path two = file("two.txt", "two");
        client.uploadCover(two.toString(), "cover/dir", "a.txt", true);

        assertEquals("two", stored("cover/dir", "a.txt"));
        assertFalse(Files.exists(two));
        assertTrue(Files.exists(dir.resolve("one.txt")));
        // two.txt is gone by now, so this upload fails inside uploadCover; it must only log the
        // failure, and the stored object keeps its earlier content.
        assertDoesNotThrow(() -> client.uploadCover(two.toString(), "cover/dir", "a.txt", false));
        assertEquals("two", stored("cover/dir", "a.txt"));
    }

    @Test
    void fileDownloadToFileWritesObjectBytesAndThrowsWhenMissing() throws IOException {
        client.uploadTmp(stream("download me"), "dl", "file.txt");
        Path target = dir.resolve("copy.txt");

        client.fileDownload(monthPath("dl"), "file.txt", target.toString());

        assertEquals("download me", Files.readString(target));
        // The SDK turns the stub's XML error body into an OSSException that carries the error
        // code.
        OSSException e = assertThrows(OSSException.class,
                () -> client.fileDownload("no/such", "object.txt", dir.resolve("x").toString()));
        assertEquals("NoSuchKey", e.getErrorCode());
    }

    @Test
    void fileDownloadToStreamWritesObjectBytesAndThrowsWhenWriteFails() {
        client.uploadTmp(stream("streamed"), "dl", "stream.txt");

        assertEquals("streamed", stored(monthPath("dl"), "stream.txt"));
        // This stream fails on every write, and the IOException must reach the caller wrapped as
        // UncheckedIOException.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertThrows(UncheckedIOException.class, () -> client.fileDownload(monthPath("dl"), "stream.txt", broken));
    }

    @Test
    void fileDeleteRemovesObject() {
        client.uploadTmp(stream("gone"), "del", "gone.txt");

        client.fileDelete(monthPath("del"), "gone.txt");

        // Once deleted, the object reads back as NoSuchKey, not as empty content.
        OSSException e = assertThrows(OSSException.class, () -> stored(monthPath("del"), "gone.txt"));
        assertEquals("NoSuchKey", e.getErrorCode());
    }

    @Test
    void getOssUrlUsesBucketAndEndpointHost() {
        // No object is stored first, so the URL depends only on the bucket name, endpoint host,
        // path and name.
        assertEquals("https://test-bucket.localhost/a/b/c.txt", client.getOssUrl("a/b", "c.txt"));
    }

    @Test
    void getExtensionFollowsItsRules() {
        assertEquals(".jpg", client.getExtension("a/b.Photo.JPG"));
        // Backslashes count as separators too, and the extension's case is folded to lower.
        assertEquals(".txt", client.getExtension("c:\\dir\\x.TxT"));
        // Every entry yields an empty string: null, empty, a trailing separator of either kind, a
        // trailing dot, a dot only in a directory part, and no dot at all.
        for (String none : new String[] {null, "", "dir/", "dir\\", "name.", "v1.2/readme", "v1.2\\readme", "readme"}) {
            assertEquals("", client.getExtension(none), none);
        }
    }

    @Test
    void getSignatureSignsPolicyForUniqueKey() throws Exception {
        // Seconds since the epoch, compared below with the expiry, which the result gives as a
        // decimal string.
        long now = System.currentTimeMillis() / 1000;
        OssSignatureResult result = client.getSignature("web", "Clip.MP4");

        assertEquals("test-id", result.getAccessid());
        // getDir holds a full unique key, not just a folder: the month path, then 32 hex digits
        // and the lower-cased extension.
        assertTrue(result.getDir().matches(monthPath("web") + "/[0-9a-f]{32}\\.mp4"), result.getDir());
        assertEquals("https://test-bucket.localhost", result.getHost());
        long expire = Long.parseLong(result.getExpire());
        // The expiry should be about 30 seconds ahead; one second of slack on each side covers a
        // second boundary passing between the two readings.
        assertTrue(expire >= now + 29 && expire <= now + 31, result.getExpire());

        String policy = new String(Base64.getDecoder().decode(result.getPolicy()), StandardCharsets.UTF_8)
                .replace("\\/", "/");
        assertTrue(policy.contains("[\"content-length-range\",0,1048576000]"), policy);
        // The policy must limit the size to 0 to 1048576000 bytes and admit only keys that start
        // with dir.
        assertTrue(policy.contains("[\"starts-with\",\"$key\",\"" + result.getDir() + "\"]"), policy);

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("test-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The expected signature is HMAC-SHA1, keyed by the secret, over the base64 policy string
        // itself rather than the decoded JSON, then base64-encoded.
        byte[] expected = mac.doFinal(result.getPolicy().getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(expected), result.getSignature());
    }

    // The changed bucket name gives this class its own context, while it reuses the outer stub
    // server, in which fresh-bucket does not exist yet.
    @Nested
    @TestPropertySource(properties = "aliyun.oss.bucketName=fresh-bucket")
    class FreshBucket {
        @Autowired
        private OssApiClient freshClient;
        @Autowired
        private OSSClient freshOssClient;

        @Test
        void deleteErrorReachesCallerUntilUploadCreatesBucketPublicRead() {
            // fileDelete does not create a missing bucket, so the stub's NoSuchBucket error
            // reaches the caller.
            OSSException e = assertThrows(OSSException.class, () -> freshClient.fileDelete("a", "b.txt"));
            assertEquals("NoSuchBucket", e.getErrorCode());

            freshClient.upload(stream("first"), "m", "first.txt");

            // The upload that creates the bucket must leave it public-read; the stub records the
            // x-oss-acl header sent on create or on a later ACL call.
            assertEquals(CannedAccessControlList.PublicRead, freshOssClient.getBucketAcl("fresh-bucket").getCannedACL());
        }
    }
}
