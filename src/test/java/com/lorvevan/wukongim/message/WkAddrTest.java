package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WkAddrTest {
    @Test
    public void parsesSchemeHostDialIpAndKey() {
        WkAddr a = WkAddr.parse(" TLS://IM.Example.com@[::1] ", 5100);
        assertEquals("tls", a.scheme);
        assertTrue(a.isTls());
        assertEquals("im.example.com", a.host);
        assertEquals("::1", a.dialIp);
        assertEquals(5100, a.port);
        assertEquals("TLS://IM.Example.com@[::1]:5100", a.key());

        WkAddr w = WkAddr.parse("wss://ws.example.com", 443);
        assertTrue(w.isWss());
        assertEquals("ws.example.com", w.dialIp);
        // Unknown schemes fall back to tcp; a port in the string stays part of host.
        WkAddr t = WkAddr.parse("udp://Host:7000", 5100);
        assertEquals("tcp", t.scheme);
        assertEquals("host:7000", t.host);
        assertEquals(5100, t.port);
        // A leading '@' is no separator; "[]" stays as is.
        assertEquals("@[x]", WkAddr.parse("@[x]", 1).host);
        assertEquals("[]", WkAddr.parse("[]", 1).dialIp);
        assertEquals("", WkAddr.parse(null, 1).raw);
    }
}
