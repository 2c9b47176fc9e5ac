/*
 * Parses an endpoint string into a scheme, a lower-cased certificate host name, a dial target and
 * a port, keeping the trimmed input as raw. The port always comes from the caller, never from the
 * string. key() combines raw and port into the identifier that NetMemory stores candidate history
 * under.
 */
package com.lorvevan.wukongim.message;

/**
 * 解析一条端点地址串。格式:
 *   [tls:// | wss:// | tcp://]host[@dialIp]。
 */
public final class WkAddr {
    /** "tcp" / "tls" / "wss"。 */
    public final String scheme;
    /** 证书校验用的名字(小写),即 '@' 之前的部分。 */
    public final String host;
    /** 拨号目标(去方括号),即 '@' 之后的部分;没有 '@' 时与 {@code host} 取自同一段。 */
    public final String dialIp;
    public final int port;
    /** 原始完整串(已 trim,含 scheme)。 */
    public final String raw;

    private WkAddr(final String scheme, final String host,
                   final String dialIp, final int port, final String raw) {
        this.scheme = scheme;
        this.host = host;
        this.dialIp = dialIp;
        this.port = port;
        this.raw = raw;
    }

    /**
     * Requires more than 2 characters, so "[]" is left as it is.
     */
    private static String unbracket(final String s) {
        return (s.length() > 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']')
                ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * defaultPort:端口直接取此值(地址串里不解析端口)。
     */
    public static WkAddr parse(final String in, final int defaultPort) {
        final String raw = in == null ? "" : in.trim();
        String rest = raw;
        String scheme = "tcp";
        final int sep = rest.indexOf("://");
        // The index must be greater than 0, so a string that starts with "://" keeps the tcp
        // default and the whole string as its rest.
        if (sep > 0) {
            // 显式 scheme: 只认已知的(tls/wss);其它前缀退化为 tcp。
            final String s = rest.substring(0, sep).toLowerCase();
            // Other schemes, such as "ws", fall back to tcp.
            scheme = (s.equals("tls") || s.equals("wss")) ? s : "tcp";
            rest = rest.substring(sep + 3);
        }
        int port = defaultPort;
        String hostPart = rest;
        String dialPart = rest;
        final int at = rest.indexOf('@');
        // An '@' at index 0 does not split, so host and dial target stay the same text.
        if (at > 0) {
            hostPart = rest.substring(0, at);
            dialPart = rest.substring(at + 1);
        }
        return new WkAddr(scheme,
                // host 只给证书校验/SAN/pin 用:小写,
                hostPart.toLowerCase(),
                // 拨号目标(去方括号);证书校验永远用 host
                unbracket(dialPart), port, raw);
    }

    public boolean isTls() {
        return "tls".equals(scheme);
    }

    public boolean isWss() {
        return "wss".equals(scheme);
    }

    /** 去重/记忆用的稳定 key(raw + port)。 */
    public String key() {
        return raw + ":" + port;
    }

    @Override
    public String toString() {
        return key();
    }
}
