/*
 * Plain JUnit, without Robolectric, over files written into a temporary folder: the GGUF magic
 * check, sha256 with its "sha256:" prefix and null on cancel, a decimal comma in sizes, the
 * recommendation by memory in GB, and lookup by id.
 */
package io.welsalin.skolekunnskap

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules in FileUtil and ModelCatalog that downloads, imports and the model list rest on. */
class RulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun file(bytes: ByteArray): File = tmp.newFile().apply { writeBytes(bytes) }

    @Test fun isGgufChecksTheMagic() {
        assertTrue(FileUtil.isGguf(file("GGUF rest".toByteArray())))
        assertFalse(FileUtil.isGguf(file("PK\u0003\u0004 zip".toByteArray())))
        // Three bytes are shorter than the magic, so the check must fail rather than match a
        // prefix.
        assertFalse(FileUtil.isGguf(file("GGU".toByteArray())))
    }

    @Test fun sha256HashesTheFileOrGivesNullWhenCancelled() {
        val f = file("abc".toByteArray())
        // The standard SHA-256 of "abc", in lowercase hex after the prefix.
        assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", FileUtil.sha256(f))
        assertNull(FileUtil.sha256(f, cancelled = { true }))
    }

    @Test fun formatGbUsesDecimalComma() {
        // 2.02 GB rounds to one decimal and is written with a comma: "2,0 GB".
        assertEquals("2,0 GB", FileUtil.formatGb(2_020_000_000))
    }

    @Test fun recommendedPicksTheLargestModelThatFits() {
        assertEquals("llama3.2", ModelCatalog.recommended(8.0).id)
        assertEquals("llama3.2:1b", ModelCatalog.recommended(4.0).id)
        // At 2.0 GB the answer is still the 1B model and not null.
        assertEquals("llama3.2:1b", ModelCatalog.recommended(2.0).id)
    }

    @Test fun byIdFindsKnownIdsOnly() {
        assertEquals("Llama 3.2 (1B)", ModelCatalog.byId("llama3.2:1b")?.title)
        assertNull(ModelCatalog.byId("mistral"))
    }
}
