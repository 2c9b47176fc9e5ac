package com.dalsaria.tts.base.component

import com.dalsaria.tts.base.component.bean.BakerNameBean
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GsonConverterTest {
    @Test fun listsKeepOrderAndNonArrayThrows() {
        val beans = GsonConverter.fromJsonList("""[{"chPbFileName":"b"},{},{"chPbFileName":"a"}]""", BakerNameBean::class.java)
        assertEquals(listOf("b", null, "a"), beans.map { it.chPbFileName })
        assertEquals(0, GsonConverter.fromJsonList("[]", BakerNameBean::class.java).size)
        assertEquals("""["x","y"]""", GsonConverter.toJson(listOf("x", "y")))
        val type = object : TypeToken<List<String>>() {}.type
        assertEquals(listOf("x"), GsonConverter.fromJson<List<String>>("""["x"]""", type))
        assertNull(GsonConverter.fromJson(null as String?, BakerNameBean::class.java))
        val e = runCatching { GsonConverter.fromJsonList("{}", BakerNameBean::class.java) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, e?.javaClass)
    }
}
