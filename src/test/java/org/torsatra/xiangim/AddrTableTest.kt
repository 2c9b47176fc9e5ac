package org.torsatra.xiangim

import org.junit.Assert.assertEquals
import org.junit.Test
import org.torsatra.xiangconfig.ImAddr

class AddrTableTest {
    @Test
    fun winnerIsKeptUntilTheTableChanges() {
        val a = ImAddr("a.example", 1); val b = ImAddr("b.example", 2)
        val t = AddrTable(listOf(a, b))
        assertEquals(a, t.current())
        t.onWinner(1); t.onWinner(5)
        assertEquals(b, t.current())
        t.replace(listOf(a, b))
        assertEquals(b, t.current())
        t.replace(listOf(b, a))
        assertEquals(b, t.current())
        assertEquals(listOf(b, a), t.all())
        t.replace(emptyList())
        assertEquals(NoSuchElementException::class.java, runCatching { t.current() }.exceptionOrNull()?.javaClass)
    }
}
