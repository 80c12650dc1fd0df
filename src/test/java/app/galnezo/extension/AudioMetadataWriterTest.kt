/*
 * Checks AudioMetadataWriter.writeTagged by parsing its output bytes directly. MP3 gets an ID3v2.3
 * tag, FLAC gets Vorbis comments and a picture block, M4A gets ilst items with shifted chunk
 * offsets, and other formats get a plain copy. Each format test passes the same metadata, cover
 * and single LRC line through tag. It then walks the result with the big-endian readers and box
 * builders defined here and confirms the original audio bytes follow the metadata unchanged.
 */
package app.galnezo.extension

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioMetadataWriterTest {
    @get:Rule
    val temporary = TemporaryFolder()

    /**
     * 64 bytes of i*7, so any shift or damage to the audio shows up in the byte comparisons.
     */
    private val audio = ByteArray(64) { (it * 7).toByte() }
    /**
     * Starts with the four PNG signature bytes so the outputs can be checked for image/png. It is
     * created lazily inside the temporary folder.
     */
    private val cover by lazy { temporary.newFile("cover.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()) + ByteArray(200) { 1 }) } }

    private fun tag(name: String, content: ByteArray): ByteArray {
        val source = temporary.newFile(name).apply { writeBytes(content) }
        val target = File(temporary.root, "tagged-$name")
        // Título has a non-ASCII letter, which exercises each format's text encoding. Every call
        // must report that tags were written.
        assertTrue(AudioMetadataWriter.writeTagged(source, target, "Título", "Artist", "Album", 180_000, cover, "[00:01.00]la"))
        return target.readBytes()
    }

    /**
     * Reads four bytes as a big-endian int, the ByteBuffer default and the byte order of ID3 frame
     * sizes, FLAC block headers and MP4 boxes.
     */
    private fun ByteArray.int(at: Int) = ByteBuffer.wrap(this, at, 4).int
    /**
     * ISO-8859-1 maps each byte to one char, so four-letter codes compare exactly.
     */
    private fun ByteArray.text(at: Int, length: Int) = String(this, at, length, Charsets.ISO_8859_1)

    private fun bytes(write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { DataOutputStream(it).write() }.toByteArray()

    /**
     * An MP4 box is a four-byte size that includes its 8-byte header, then the four-letter type,
     * then the payload.
     */
    private fun box(type: String, vararg payload: ByteArray) = bytes {
        writeInt(8 + payload.sumOf { it.size }); writeBytes(type); payload.forEach { write(it) }
    }

    /** The payload of the box at [path], each step looked up among the previous box's children. */
    private fun ByteArray.find(vararg path: String): ByteArray {
        var data = this
        var at = 0
        for (type in path) {
            // Skips sibling boxes by their sizes until the type matches.
            while (data.text(at + 4, 4) != type) at += data.int(at)
            data = data.copyOfRange(at, at + data.int(at))
            // Children start 8 bytes into a box but 12 into meta, whose payload opens with four
            // bytes of version and flags.
            at = if (type == "meta") 12 else 8
        }
        return data.copyOfRange(8, data.size)
    }

    @Test
    fun mp3GetsAnId3v23TagBeforeTheAudio() {
        val tagged = tag("song.mp3", audio)
        assertEquals("ID3", tagged.text(0, 3))
        assertEquals(3, tagged[3].toInt())
        // The tag size is syncsafe, with 7 bits per byte. Requiring more than 127 and no byte with
        // its top bit set shows the size spans several bytes and keeps that encoding.
        val size = (tagged[6].toInt() shl 21) or (tagged[7].toInt() shl 14) or (tagged[8].toInt() shl 7) or tagged[9].toInt()
        assertTrue(size > 127 && (6..9).all { tagged[it] >= 0 })
        val frames = mutableMapOf<String, ByteArray>()
        var at = 10
        // Each frame has a 10-byte header with a plain big-endian size at offset 4. The walk must
        // end exactly at the end of the tag, so the test allows no padding.
        while (at < 10 + size) {
            val length = tagged.int(at + 4)
            frames[tagged.text(at, 4)] = tagged.copyOfRange(at + 10, at + 10 + length)
            at += 10 + length
        }
        assertEquals(10 + size, at)
        // Text frames are decoded as UTF-16 after their leading encoding byte.
        fun text(id: String) = String(frames.getValue(id), 1, frames.getValue(id).size - 1, Charsets.UTF_16)
        // TPE2 carries the artist as album artist, and TLEN carries the duration in milliseconds
        // as text.
        assertEquals(listOf("Título", "Artist", "Album", "Artist", "180000"), listOf("TIT2", "TPE1", "TALB", "TPE2", "TLEN").map(::text))
        val lyrics = frames.getValue("USLT")
        // USLT holds the language code in bytes 1 to 3. The lyric text is read from byte 10 as
        // UTF-16LE.
        assertEquals("eng", lyrics.text(1, 3))
        assertEquals("[00:01.00]la", String(lyrics, 10, lyrics.size - 10, Charsets.UTF_16LE))
        assertTrue(frames.getValue("APIC").text(1, 10) == "image/png\u0000")
        assertArrayEquals(audio, tagged.copyOfRange(10 + size, tagged.size))
    }

    @Test
    fun flacGetsVorbisCommentsAndAPicture() {
        val oldComment = byteArrayOf(4, 0, 0, 1, 9)
        // Input blocks are STREAMINFO with 34 zero bytes, an old VORBIS_COMMENT of length 1, and a
        // final PADDING of length 2, where 0x81 is type 1 with the last-block flag. The audio
        // follows.
        val flac = "fLaC".toByteArray() + byteArrayOf(0, 0, 0, 34) + ByteArray(34) + oldComment + byteArrayOf(0x81.toByte(), 0, 0, 2, 0, 0) + audio
        val tagged = tag("song.flac", flac)
        assertEquals("fLaC", tagged.text(0, 4))
        val blocks = mutableListOf<Pair<Int, ByteArray>>()
        var at = 4
        do {
            val header = tagged[at].toInt() and 0xFF
            // The block length is the low 24 bits after the header byte. The header byte's top bit
            // marks the last block and ends the walk.
            val length = tagged.int(at) and 0xFFFFFF
            blocks += (header and 0x7F) to tagged.copyOfRange(at + 4, at + 4 + length)
            at += 4 + length
        } while (header and 0x80 == 0)
        // Types 0, 1, 4, 6 mean STREAMINFO and PADDING stay, one new VORBIS_COMMENT replaces the
        // old one, and a PICTURE block comes last.
        assertEquals(listOf(0, 1, 4, 6), blocks.map { it.first })
        val comments = ByteBuffer.wrap(blocks[2].second).order(ByteOrder.LITTLE_ENDIAN)
        // Vorbis comments are little-endian. The vendor string is skipped by its length, then a
        // count is read and each length-prefixed UTF-8 comment after it.
        comments.position(4 + comments.getInt(0))
        val values = List(comments.int) { ByteArray(comments.int).also(comments::get).toString(Charsets.UTF_8) }
        assertEquals(listOf("TITLE=Título", "ARTIST=Artist", "ALBUMARTIST=Artist", "ALBUM=Album", "LYRICS=[00:01.00]la"), values)
        val picture = blocks[3].second
        // The block holds picture type 3 (front cover), the MIME length and the MIME text, and the
        // image bytes end the block.
        assertEquals(3, picture.int(0))
        assertEquals("image/png", picture.text(8, picture.int(4)))
        assertArrayEquals(cover.readBytes(), picture.copyOfRange(picture.size - cover.length().toInt(), picture.size))
        assertArrayEquals(audio, tagged.copyOfRange(at, tagged.size))
    }

    @Test
    fun m4aGetsIlstItemsAndItsChunkOffsetsMove() {
        val ftyp = box("ftyp", "M4A ".toByteArray(), ByteArray(4))
        fun file(offset: Int) = ftyp + box("moov", box("trak", box("mdia", box("minf", box("stbl",
            box("stco", bytes { writeInt(0); writeInt(1); writeInt(offset) })))))) + box("mdat", audio)
        // The audio sits at the end of mdat, the last box, so its offset is the file size minus
        // the audio. The stco value does not change the size, so building once with 0 is enough.
        val mediaOffset = file(0).size - audio.size
        val tagged = tag("song.m4a", file(mediaOffset))
        // udta is added inside moov, which comes before mdat, so the audio moves. The stco offset
        // must grow and still point at the same bytes.
        val moved = tagged.find("moov", "trak", "mdia", "minf", "stbl", "stco").int(8)
        assertTrue(moved > mediaOffset)
        assertArrayEquals(audio, tagged.copyOfRange(moved, moved + audio.size))
        // The handler type in hdlr follows eight bytes of version, flags and a reserved field.
        assertEquals("mdir", tagged.find("moov", "udta", "meta", "hdlr").text(8, 4))
        for ((item, value) in listOf("\u00a9nam" to "Título", "\u00a9ART" to "Artist", "aART" to "Artist", "\u00a9alb" to "Album", "\u00a9lyr" to "[00:01.00]la")) {
            val data = tagged.find("moov", "udta", "meta", "ilst", item, "data")
            // Data type 1 marks UTF-8 text, and the value starts 8 bytes into the payload.
            assertEquals(1, data.int(0))
            assertEquals(value, String(data, 8, data.size - 8, Charsets.UTF_8))
        }
        // The cover's data atom must carry type 14 for this PNG cover.
        assertEquals(14, tagged.find("moov", "udta", "meta", "ilst", "covr", "data").int(0))
    }

    @Test
    fun otherFilesAreCopiedAndBadFlacIsRefused() {
        val source = temporary.newFile("song.ogg").apply { writeBytes(audio) }
        val target = File(temporary.root, "copy.ogg")
        // An .ogg file is copied unchanged, and writeTagged returns false because it wrote no
        // tags.
        assertFalse(AudioMetadataWriter.writeTagged(source, target, "T", "A", "B", 0, null))
        assertArrayEquals(audio, target.readBytes())
        val bad = temporary.newFile("bad.FLAC").apply { writeBytes(audio) }
        // bad.FLAC lacks the fLaC marker, so it is refused with IOException. This also shows that
        // the upper-case extension still selects FLAC handling.
        assertThrows(IOException::class.java) { AudioMetadataWriter.writeTagged(bad, File(temporary.root, "x"), "T", "", "", 0, null) }
        // supportsLyricsEmbedding ignores case and returns false for null.
        assertTrue(listOf("MP3", "flac", "m4a", "mp4").all(AudioMetadataWriter::supportsLyricsEmbedding))
        assertFalse(AudioMetadataWriter.supportsLyricsEmbedding("ogg") || AudioMetadataWriter.supportsLyricsEmbedding(null))
    }
}
