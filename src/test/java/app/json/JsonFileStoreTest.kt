/*
 * Tests that `JsonFileStore` writes objects and typed lists as JSON files and reads them back, and
 * that the stream reader returns each object in a stream, in order. Because `Entry` is a data
 * class, `assertEquals` compares its fields.
 */
package app.json

import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class JsonFileStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    data class Entry(val id: String, val count: Int)

    @Test
    fun writtenValuesReadBackAndMissingFilesGiveNull() {
        val store = JsonFileStore()
        val file = File(folder.root, "entry.json")
        // A file that was never written reads back as null, not as an error.
        assertNull(store.readFile(file, Entry::class.java))

        store.writeFile(file, Entry("a", 2))
        assertEquals(Entry("a", 2), store.readFile(file, Entry::class.java))

        val listFile = File(folder.root, "list.json")
        store.writeFile(listFile, listOf(Entry("b", 1), Entry("c", 5)))
        // The anonymous `TypeToken` subclass keeps the generic type `List<Entry>` at runtime,
        // which a plain `Class` cannot carry.
        assertEquals(listOf(Entry("b", 1), Entry("c", 5)), store.readFileWithType(listFile, object : TypeToken<List<Entry>>() {}))
    }

    @Test
    fun streamedObjectsAreReadOneAfterAnother() {
        // The two objects are separated only by a newline, with no array around them.
        val stream = "{\"id\":\"a\",\"count\":1}\n{\"id\":\"b\",\"count\":2}".byteInputStream()
        assertEquals(listOf(Entry("a", 1), Entry("b", 2)), stream.fromJsonStreaming(Entry::class.java).toList())
    }
}
