/*
 * Builds TLS contexts that accept a server only after three checks in a row: system chain
 * validation, a match between the leaf certificate's DNS SAN entries and the expected host, and an
 * optional SPKI-SHA256 pin on any certificate in the chain. realContextFor builds one context per
 * expected host and caches it. contextFor wraps that cached context so engines created without
 * arguments are still given the expected host and port. setPins replaces the shared volatile pin
 * list, and checkPins reads that list anew on every handshake.
 */
package com.lorvevan.wukongim.message;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS 包装器：用系统 TrustManager 校验证书链,并确认证书 SAN 包含期望主机名。
 * {@link X509TrustManagerExtensions#checkServerTrusted} 把 expectedHost 作校验主名传进去让系统做标准校验;
 * 再单独用 {@link #certMatches} 取叶证书 SAN 做<b>大小写无关,仅精确,无尾点/无 IP(不做 IDN A-label 规范化)</b>比对——就算 TrustManager 回落到无 hostname 校验的 path,也能拦掉 SAN 不匹配的证书。
 *
 * <p>可选 SPKI-SHA256 pin(钉链上任一张证书),无匹配则中止握手。{@link #pins()} 默认 = 内置 DEFAULT_PINS;{@link #setPins} 可下发多值集或传 null 回退内置。pin 集按<b>值</b>判等:值没变直接返回;值变了更新生效值并清整个 SSLContext 缓存。
 */
public final class WkTls {

    private static final String TAG = "WkTls";

    /** 默认内置 pin 集(多个 pin 做轮换容错)。Base64(SPKI-SHA256)。任一匹配通过。 */
    private static final List<String> DEFAULT_PINS = Collections.unmodifiableList(Arrays.asList(
            "s/tdAOmUzd8syaTuqfgGvFcn6DzA5Cmb+Vby1ST+U3Y=",
            "sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
            "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
            "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            "2qjJ3FI1Yb/P5d7F4TBeAlADPo6E464XsgJIaYANbeI="));
    /** 当前生效的 pin 集。读点取一次 volatile 快照并只用该快照。 */
    private static volatile List<String> pins = DEFAULT_PINS;
    /** 每主机一个缓存的 SSLContext(自装 TrustManager);setPins 改值时整清,使新值生效。 */
    private static final ConcurrentHashMap<String, SSLContext> CTXS =
            new ConcurrentHashMap<>();

    private WkTls() {
    }

    /**
     * 运行时替换/关闭 pin 集。{@code null}=回退内置 DEFAULT_PINS;空列表=显式关闭 pin。
     * 值变化时清 SSLContext 缓存,让新 pin 集生效。
     */
    public static void setPins(final List<String> newPins) {
        // The list is copied, so later edits to the caller's list have no effect here.
        final List<String> next = newPins == null ? DEFAULT_PINS
                : Collections.unmodifiableList(new ArrayList<>(newPins));
        // List.equals compares in order, so the same pins in a different order count as a change
        // and clear the cache.
        if (next.equals(pins)) // 值没变不清缓存,免无谓重建 SSLContext
            return;
        pins = next;
        CTXS.clear(); // 仅当 pin 集值真的变化才更新生效值 + 清缓存
        WKLoggerUtils.getInstance().i(TAG, "pin 名单更新,条数=" + next.size() + (next.isEmpty() ? "(已关闭)" : ""));
    }

    /** 当前生效 pin 集。 */
    static List<String> pins() {
        return pins;
    }

    /**
     * 包装 {@link #realContextFor(String)} 返回的(缓存)SSLContext,使无参 {@code createSSLEngine()} 也带上 expectedHost/port。
     * 证书校验见 {@link #realContextFor}:系统 {@code X509TrustManager} 做链校验,
     * 有 {@link X509TrustManagerExtensions} 时把 expectedHost 作为校验主名传入;
     * 再用 {@link #certMatches(X509Certificate, String)} 对叶证书 SAN 二次确认,不匹配则抛 {@link CertificateException}。
     */
    public static SSLContext contextFor(final String expectedHost, final int port) throws Exception {
        final SSLContext delegate = realContextFor(expectedHost);
        // Each call returns a new wrapper around the shared cached delegate.
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected SSLEngine engineCreateSSLEngine() {
                // Engines created without arguments get the expected host and port instead of
                // having no peer information.
                return delegate.createSSLEngine(expectedHost, port);
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(final String host, final int port) {
                // An explicit host passes through, but certificate checks still use the
                // expectedHost built into the delegate's trust manager.
                return delegate.createSSLEngine(host, port);
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return delegate.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return delegate.getServerSocketFactory();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return delegate.getClientSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return delegate.getServerSessionContext();
            }

            @Override
            protected void engineInit(final KeyManager[] km, final TrustManager[] tm, final SecureRandom sr) {
                // delegate 已初始化；忽略传入参数，保持可复用
            }
        }, delegate.getProvider(), delegate.getProtocol()) {
        };
    }

    static SSLContext realContextFor(final String expectedHost) throws Exception {
        // The cache is keyed by host only, so every port shares one context.
        final SSLContext cached = CTXS.get(expectedHost);
        if (cached != null)
            return cached;
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null); // (KeyStore)null → 系统信任库
        X509TrustManager base = null;
        for (final TrustManager t : tmf.getTrustManagers()) {
            if (t instanceof X509TrustManager) {
                base = (X509TrustManager) t;
                break;
            }
        }
        if (base == null)
            throw new IllegalStateException("no system X509TrustManager");
        X509TrustManagerExtensions ext = null;
        try {
            // This constructor throws when the trust manager does not support the extension API,
            // so any failure leaves ext null.
            ext = new X509TrustManagerExtensions(base);
        } catch (final Throwable ignore) {
        } // 构造失败则退化为不带 hostname 的系统校验
        final X509TrustManager systemTm = base;
        final X509TrustManagerExtensions systemExt = ext;
        final X509TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                systemTm.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                // 系统链校验;有扩展时拿到校验后的证书链用于 pin。
                final List<X509Certificate> rawList;
                if (systemExt != null) {
                    // The chain returned by the system is used for pinning; without the extension,
                    // the pins are checked against the chain the server presented.
                    rawList = systemExt.checkServerTrusted(chain, authType, expectedHost); // 系统 SAN/hostname 校验
                } else {
                    systemTm.checkServerTrusted(chain, authType);
                    rawList = chain == null ? Collections.emptyList() : Arrays.asList(chain);
                }
                // 二次确认:叶证书 SAN 必须匹配 expectedHost(就算系统回落到无 hostname 校验的 path 也成立)。
                if (chain == null || chain.length == 0 || !certMatches(chain[0], expectedHost))
                    throw new CertificateException("hostname "
                            + expectedHost + " not in server certificate SAN");
                // Pins are checked after the hostname check, so a SAN mismatch fails first even
                // when a pin would match.
                checkPins(rawList); // 链上任一证书命中 pin 即通过
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return systemTm.getAcceptedIssuers();
            }
        };
        final SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, new TrustManager[]{tm}, null);
        // If two threads build a context for the same host at once, the first one stored wins and
        // both callers get that instance.
        final SSLContext prev = CTXS.putIfAbsent(expectedHost, sc);
        return prev != null ? prev : sc;
    }

    /** 链上任一证书匹配即通过,无匹配抛 {@link CertificateException} 中止握手。 */
    static void checkPins(final List<X509Certificate> chain) throws CertificateException {
        // A single read of the field, so a concurrent setPins cannot change the list in the middle
        // of the loop.
        final List<String> active = pins;
        if (active.isEmpty())
            return; // 空集 = 已显式关闭 pin
        final StringBuilder seen = new StringBuilder();
        for (final X509Certificate c : chain) {
            final String got = spkiSha256(c);
            // An exact string match against Base64 without line breaks, the same encoding
            // spkiSha256 produces.
            if (active.contains(got)) {
                WKLoggerUtils.getInstance().i(TAG, "pin 命中 " + c.getSubjectDN());
                return;
            }
            if (seen.length() > 0)
                seen.append(" | ");
            seen.append(c.getSubjectDN());
        }
        final String msg = "pin 不匹配:" + seen;
        WKLoggerUtils.getInstance().e(TAG, msg);
        throw new CertificateException(msg);
    }

    static String spkiSha256(final X509Certificate c) throws CertificateException {
        try {
            // Hashes the DER-encoded SubjectPublicKeyInfo returned by getEncoded.
            return Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded()),
                    Base64.NO_WRAP);
        } catch (final NoSuchAlgorithmException e) {
            throw new CertificateException(
                    "SPKI SHA-256 不可用", e);
        }
    }

    /**
     * 证书 SAN 是否包含 {@code expectedHost}(dNSName,type 2)。匹配规则见 {@link #hostMatches}。
     */
    static boolean certMatches(final X509Certificate cert, final String expectedHost) throws CertificateException {
        // Each entry is a list of type and value; entries with type 2 (dNSName) and a String value
        // are the only ones compared.
        final Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans == null)
            return false;
        for (final List<?> san : sans) {
            if (san.size() < 2 || !Integer.valueOf(2).equals(san.get(0)) || !(san.get(1) instanceof String))
                continue;
            if (hostMatches(expectedHost, (String) san.get(1)))
                return true;
        }
        return false;
    }

    /**
     * 大小写无关、严格精确、无尾点/无 IP 字面量(不做 IDN A-label)的主机名匹配。
     * {@code *.x.com} 支持<b>单级</b>通配,覆盖 {@code a.x.com},不覆盖 {@code x.com}、{@code a.b.x.com}。
     * host 为 IP 字面量时一律不匹配。
     */
    public static boolean hostMatches(final String host, final String pattern) {
        if (host == null || pattern == null)
            return false;
        final String h = host.toLowerCase(), p = pattern.toLowerCase();
        // Only the host side is checked here, so an IP host never matches even a SAN that contains
        // the same IP text.
        if (isIpLiteral(h))
            return false; // 不允许直拨 IP
        if (!p.startsWith("*."))
            return h.equals(p);
        // For "*.x.com" the suffix is ".x.com". "a.x.com" leaves the head "a" and matches;
        // "a.b.x.com" leaves "a.b" and is rejected; "x.com" does not end with the suffix.
        final String suffix = p.substring(1); // ".x.com"
        if (!h.endsWith(suffix))
            return false;
        final String head = h.substring(0, h.length() - suffix.length());
        return !head.isEmpty() && !head.contains("."); // 单级:*.x.com 覆盖 a.x.com,不覆盖 x.com(无head)、a.b.x.com(多级)
    }

    private static boolean isIpLiteral(final String h) {
        return h.matches("^[0-9.]+$") // IPv4 点分
                || h.contains(":"); // IPv6 字面量
    }
}
