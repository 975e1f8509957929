package com.alnoren.checker1;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * تهيئة TLS بشهادة السيرفر المُثبَّتة (Certificate Pinning).
 * يستخدم شهادة السيرفر الثابتة بدلاً من CA عامة — يمنع MITM.
 */
public class TLSConfig {

    private static final String TAG = "TLSConfig";

    // ─── Server Identity ─────────────────────────────────────────────────────

    public static final String SERVER_HOST = "203.0.113.10";

    // شهادة السيرفر المُثبَّتة (Pinned)
    private static final String SERVER_CERT_PEM = "-----BEGIN CERTIFICATE-----\n"
        + "MIIDJDCCAgygAwIBAgIUbCWrI5RN0R79KRrLy5uc+8BaeFMwDQYJKoZIhvcNAQEL\n"
        + "BQAwGTEXMBUGA1UEAwwOMTUzLjc1LjI1MC4xNDEwHhcNMjYwNzA3MDAzNTUyWhcN\n"
        + "MzYwNzA0MDAzNTUyWjAZMRcwFQYDVQQDDA4xNTMuNzUuMjUwLjE0MTCCASIwDQYJ\n"
        + "KoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ1pldAmk7xvJfhShKPQnASHwpT9JU2a\n"
        + "4j/hN5BtfF5ddMmwAkZtlOg06ngvFNCxcRMAOQMjEa2x23U0LeU9hCGcGErPlXPa\n"
        + "yCyPha+AHcr36joUjxr/eZ0IUdc9PCjqkwwCYQknrjfPyg7HMQLfsAUSJqY9+Gik\n"
        + "g1aSWNlJLsEo19hIsI1q5n8lkBoVjEpWDN5t8Dvwd2JKn3a63LG+Wlzt+ylFUwvA\n"
        + "mtgpjI0gjPdCSrpVGKzpwxvKRhO9P6ip4OI3hCb18vM3Dcfyqyl87pMeilbm4qm1\n"
        + "UOQ2goMrquGdnmneyi4TgoVYAkC5SH0cXwUnAAA6qz53GCs98WeC0ykCAwEAAaNk\n"
        + "MGIwHQYDVR0OBBYEFE5oL4CLLkJE5Lm8pboOOAaXVYVmMB8GA1UdIwQYMBaAFE5o\n"
        + "L4CLLkJE5Lm8pboOOAaXVYVmMA8GA1UdEwEB/wQFMAMBAf8wDwYDVR0RBAgwBocE\n"
        + "mUv6jTANBgkqhkiG9w0BAQsFAAOCAQEAlI9eKzWZmkboZ+VyQhTme5jVRC3wHKtu\n"
        + "IQi0i65fBxW2/Z2gHjMT7b8OwM176yNNcPPMgWuL/fTRf9uIW56+32gE+Phxtmq7\n"
        + "uInmpUktsnCHk3WAoJtTn4xffpaLFP5/IiqSr3728hq8CvxHqoreaCIWrF8g4buJ\n"
        + "QWJTCOOk5HyGVhDxHFtUoZP5BTrWYlHrQAnrRFtDbxGDQlYPtgmgBfRRYEyto4s9\n"
        + "d5j1lGvi2Gsceewr+0bAeR8SYEeMbPZFS+gVx7FuRArhgIbxCWWSPbQKnI1n+3eB\n"
        + "E8ZA5i5crySTGWoAy8V/111RyX7OmNKLrfCA9GJPC5ZfmvQ976n5ZA==\n"
        + "-----END CERTIFICATE-----\n";

    // مجموعة التشفير المفضّلة
    private static final String[] SAFE_CIPHERS = {
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",   // Forward Secrecy + ECDSA
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",     // احتياطي: ECDHE + RSA
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        // للخوادم القديمة (بدون Forward Secrecy — للتوافق فقط)
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
    };

    // ─── SSL Factory (يُبنى مرة واحدة) ──────────────────────────────────────

    private static SSLSocketFactory _factory = null;

    /**
     * The factory is built once and cached after the first success. On failure it returns null,
     * and the next call tries again.
     */
    private static SSLSocketFactory getFactory() {
        if (_factory != null) return _factory;
        try {
            // تحميل شهادة السيرفر
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(
                new ByteArrayInputStream(SERVER_CERT_PEM.getBytes("UTF-8"))
            );

            // بناء TrustManager يعترف بهذه الشهادة فقط (Pinned Certificate)
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The key store starts empty and holds only the pinned certificate, so the trust
            // manager accepts only chains that end at it.
            ks.load(null, null);
            ks.setCertificateEntry("server_pinned_cert", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            );
            tmf.init(ks);

            // تهيئة SSLContext بـ TLS 1.2 + الـ TrustManager
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            // A null first argument means no client certificate is offered.
            ctx.init(null, tmf.getTrustManagers(), new SecureRandom());

            _factory = ctx.getSocketFactory();
            return _factory;

        } catch (Exception e) {
            Log.e(TAG, "خطأ في تثبيت شهادة السرفر: " + e.getMessage());
            return null;
        }
    }

    // ─── فتح اتصال مُهيَّأ ───────────────────────────────────────────────────

    /**
     * يُعيد HttpURLConnection مُهيَّأة بـ:
     * - شهادة السيرفر المُثبَّتة (Pinned)
     * - TLS 1.2
     * - hostname verifier يتحقق من SERVER_HOST
     *
     * @param urlStr    الرابط كاملاً
     * @param timeoutMs مهلة الاتصال والقراءة بالمللي ثانية
     */
    public static HttpURLConnection openConnection(String urlStr, int timeoutMs) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Only https URLs get the pinned factory and the host check. A plain http URL receives
        // only the timeouts.
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) conn;

            // تطبيق SSL Factory المُثبَّتة
            SSLSocketFactory factory = getFactory();
            // Throws instead of falling back to the platform's default trust.
            if (factory == null) {
                throw new IOException("تعذّر تحميل شهادة السرفر المُثبَّتة");
            }
            https.setSSLSocketFactory(factory);

            // التحقق من اسم المضيف
            https.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Accepts only an exact string match with SERVER_HOST, so URLs must name the
                    // host exactly in that form.
                    return SERVER_HOST.equals(hostname);
                }
            });
        }

        // مهلة الوقت
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setInstanceFollowRedirects(true);

        return conn;
    }

    /**
     * يضبط Headers شائعة لأوامر API (exec).
     */
    public static void applyHeaders(HttpURLConnection conn, boolean encrypted) throws ProtocolException {
        // Always POST with output enabled, so the caller is expected to write a request body.
        conn.setRequestMethod("POST");
        // Encrypted bodies go as text/plain together with x-enc: 1; plain bodies go as JSON.
        conn.setRequestProperty("Content-Type",
            encrypted ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "okhttp/3.12.13");
        conn.setRequestProperty("x-Ver", "1.3");
        conn.setRequestProperty("x-lang", LocaleHelper.getCachedLanguage());
        conn.setRequestProperty("x-os", "Android:" + Build.VERSION.SDK_INT + ":" + Build.VERSION.CODENAME);
        // Requesting identity means the response body arrives uncompressed and needs no decoding
        // step.
        conn.setRequestProperty("Accept-Encoding", "identity"); // بدون ضغط
        if (encrypted) conn.setRequestProperty("x-enc", "1");
        conn.setDoOutput(true);
    }
}
