/*
 * Rewrites an audio file into a new target file with title, artist, album, optional duration,
 * cover image and lyrics embedded. It picks MP3, FLAC or MP4/M4A handling from the source file's
 * extension, and copies the file unchanged for any other extension. For MP3, an ID3v2.3 tag is
 * built in memory and written ahead of the untouched source bytes. For FLAC, the metadata blocks
 * are parsed, existing comment and picture blocks are dropped, fresh ones are appended, and the
 * audio frames are then streamed from the same input position. For MP4, the top-level atoms are
 * indexed, the moov atom is rebuilt with a new ilst item list, and chunk offsets are shifted when
 * media data follows moov.
 */
package app.galnezo.extension;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static-only helper with no fields at all, so nothing is shared between calls; the private
 * constructor keeps it from being instantiated.
 */
final class AudioMetadataWriter {
    private AudioMetadataWriter() {
    }

    /**
     * Returns true only for the codec names mp3, flac, m4a and mp4, in any letter case, and false
     * for null. It looks at a codec string, while writeTagged picks its path from the source
     * file's extension.
     */
    static boolean supportsLyricsEmbedding(String codec) {
        if (codec == null) {
            return false;
        }
        String normalized = codec.toLowerCase(Locale.ROOT);
        return "mp3".equals(normalized)
                || "flac".equals(normalized)
                || "m4a".equals(normalized)
                || "mp4".equals(normalized);
    }

    static boolean writeTagged(
            File source,
            File target,
            String title,
            String artist,
            String album,
            long durationMs,
            File cover
    ) throws IOException {
        // Delegates with null lyrics, which every writer treats as absent through empty().
        return writeTagged(source, target, title, artist, album, durationMs, cover, null);
    }

    static boolean writeTagged(
            File source,
            File target,
            String title,
            String artist,
            String album,
            long durationMs,
            File cover,
            String lyrics
    ) throws IOException {
        // The format is chosen from the source name's extension alone, lowercased with the root
        // locale so that a name such as TRACK.FLAC still matches; the file contents are not
        // sniffed here.
        String sourceName = source.getName().toLowerCase(Locale.ROOT);
        if (sourceName.endsWith(".mp3")) {
            writeMp3(source, target, title, artist, album, durationMs, cover, lyrics);
            return true;
        }
        if (sourceName.endsWith(".flac")) {
            writeFlac(source, target, title, artist, album, cover, lyrics);
            return true;
        }
        if (sourceName.endsWith(".m4a") || sourceName.endsWith(".mp4")) {
            writeMp4(source, target, title, artist, album, cover, lyrics);
            return true;
        }
        // Unrecognised extensions get an unmodified copy, and false tells the caller that no tags
        // were written. True means a format writer ran without throwing.
        copyFile(source, target);
        return false;
    }

    // ---------------------------------------------------------------------
    // MP3 / ID3
    // ---------------------------------------------------------------------

    private static void writeMp3(
            File source,
            File target,
            String title,
            String artist,
            String album,
            long durationMs,
            File cover,
            String lyrics
    ) throws IOException {
        // Frames are buffered first because the tag header must carry the total frame size before
        // any frame bytes. Blank strings are skipped, TPE2 repeats the artist as album artist, and
        // TLEN holds the duration in milliseconds as decimal text, e.g. 215000 for 3:35.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (!empty(title)) {
            writeId3TextFrame(frames, "TIT2", title);
        }
        if (!empty(artist)) {
            writeId3TextFrame(frames, "TPE1", artist);
        }
        if (!empty(album)) {
            writeId3TextFrame(frames, "TALB", album);
        }
        if (!empty(artist)) {
            writeId3TextFrame(frames, "TPE2", artist);
        }
        if (durationMs > 0L) {
            writeId3TextFrame(frames, "TLEN", Long.toString(durationMs));
        }
        // The cover must be an existing, non-empty file under 16777216 bytes; otherwise it is left
        // out without failing the write.
        if (cover != null && cover.isFile() && cover.length() > 0L && cover.length() < 16777216L) {
            writeId3PictureFrame(frames, cover);
        }
        if (!empty(lyrics)) {
            writeId3LyricsFrame(frames, lyrics);
        }

        byte[] tagBody = frames.toByteArray();
        // Both streams are closed by try-with-resources even if copying fails, but a failure
        // midway leaves a partial target file behind.
        try (OutputStream output = new FileOutputStream(target);
             InputStream input = new FileInputStream(source)) {
            // Ten-byte tag header: ID3, version 3 revision 0, no flags, then a four-byte synchsafe
            // size that counts only the frames, not this header. The whole source follows the new
            // tag byte for byte.
            output.write(new byte[]{'I', 'D', '3', 0x03, 0x00, 0x00});
            output.write(synchsafe(tagBody.length));
            output.write(tagBody);
            copy(input, output);
        }
    }

    /**
     * Java's UTF_16 encoder writes a big-endian byte order mark before the text, which matches
     * encoding byte 1. No terminator is appended, because the frame size bounds the string.
     */
    private static void writeId3TextFrame(OutputStream output, String id, String value) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x01); // UTF-16 with BOM
        body.write(value.getBytes(StandardCharsets.UTF_16));
        writeId3Frame(output, id, body.toByteArray());
    }

    /**
     * USLT layout: encoding byte, three-letter language code, a content descriptor ended by a
     * two-byte zero, then the lyrics. With encoding 1 each string carries its own FF FE mark, so
     * the empty descriptor is FF FE 00 00, and the lyrics are FF FE followed by UTF-16LE bytes to
     * match that little-endian mark.
     */
    private static void writeId3LyricsFrame(OutputStream output, String lyrics) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x01); // UTF-16 with BOM
        body.write(new byte[]{'e', 'n', 'g'});
        body.write(0xFF); body.write(0xFE); // empty content descriptor
        body.write(0x00); body.write(0x00);
        body.write(0xFF); body.write(0xFE); // lyrics text
        body.write(lyrics.getBytes(StandardCharsets.UTF_16LE));
        writeId3Frame(output, "USLT", body.toByteArray());
    }

    private static void writeId3PictureFrame(OutputStream output, File cover) throws IOException {
        // readLimited rejects files above the limit, and the MIME type comes from the image's
        // magic bytes before its file name.
        byte[] image = readLimited(cover, 16777216);
        String mime = imageMime(cover, image);

        // APIC body: text encoding, null-terminated MIME string, picture type, null-terminated
        // description (empty here), then the raw image bytes. The 32 extra bytes of capacity cover
        // these header fields.
        ByteArrayOutputStream body = new ByteArrayOutputStream(image.length + 32);
        body.write(0x00); // image encoding: ISO-8859-1 MIME string
        body.write(mime.getBytes(StandardCharsets.ISO_8859_1));
        body.write(0x00); // MIME string terminator
        body.write(0x03); // cover front
        body.write(0x00); // empty description
        body.write(image);
        writeId3Frame(output, "APIC", body.toByteArray());
    }

    /**
     * ID3v2.3 frame header: the four-character id, a plain big-endian 32-bit body size (not
     * synchsafe in this version) and two zero flag bytes, ten bytes in all.
     */
    private static void writeId3Frame(OutputStream output, String id, byte[] body) throws IOException {
        output.write(id.getBytes(StandardCharsets.US_ASCII));
        writeInt(output, body.length);
        output.write(0x00);
        output.write(0x00);
        output.write(body);
    }

    /**
     * Spreads the value over four bytes of 7 bits each, so no byte has its top bit set; e.g. 200 =
     * 1*128 + 72 becomes 00 00 01 48. Only the low 28 bits are kept, so sizes up to 268435455 fit.
     */
    private static byte[] synchsafe(int value) {
        return new byte[]{
                (byte) ((value >>> 21) & 0x7F),
                (byte) ((value >>> 14) & 0x7F),
                (byte) ((value >>> 7) & 0x7F),
                (byte) (value & 0x7F)
        };
    }

    // ---------------------------------------------------------------------
    // FLAC / Vorbis Comment + PICTURE
    // ---------------------------------------------------------------------

    private static void writeFlac(File source, File target, String title, String artist, String album, File cover, String lyrics) throws IOException {
        // Everything runs inside one input stream. Metadata blocks are read first, and after the
        // last block the stream sits at the first audio frame. That is why the output is written
        // inside the same try and finished with copy(input, output).
        byte[] marker;
        List<FlacBlock> original = new ArrayList<>();
        boolean foundStreamInfo = false;

        try (InputStream input = new FileInputStream(source)) {
            marker = readExact(input, 4);
            // The source must start with the four-byte fLaC marker; anything else fails before the
            // target is created.
            if (!Arrays.equals(marker, new byte[]{'f', 'L', 'a', 'C'})) {
                throw new IOException("Invalid FLAC stream header");
            }

            boolean last = false;
            // Each block header is one byte holding the last-block flag (top bit) and a 7-bit
            // type, then a 24-bit big-endian length. For example, 84 00 00 22 is the last block,
            // of type 4, 34 bytes long. Reading stops after the block flagged last.
            while (!last) {
                byte[] header = readExact(input, 4);
                last = (header[0] & 0x80) != 0;
                int type = header[0] & 0x7F;
                int length = ((header[1] & 0xFF) << 16)
                        | ((header[2] & 0xFF) << 8)
                        | (header[3] & 0xFF);
                byte[] data = readExact(input, length);
                // A type 0 block must appear somewhere; if it is absent, the write fails after all
                // blocks have been read.
                if (type == 0) {
                    foundStreamInfo = true;
                }
                // Existing blocks of type 4 (Vorbis comment) and 6 (picture) are dropped, so only
                // the new ones remain. All other blocks are kept with their payloads, in their
                // original order.
                if (type != 4 && type != 6) {
                    original.add(new FlacBlock(type, data));
                }
            }
            if (!foundStreamInfo) {
                throw new IOException("FLAC STREAMINFO metadata block is missing");
            }

            List<FlacBlock> blocks = new ArrayList<>(original);
            // New blocks go after the retained ones: comments first, then the optional cover under
            // the same size rule as MP3.
            blocks.add(new FlacBlock(4, vorbisComments(title, artist, album, lyrics)));
            if (cover != null && cover.isFile() && cover.length() > 0L && cover.length() < 16777216L) {
                blocks.add(new FlacBlock(6, flacPicture(cover)));
            }

            try (OutputStream output = new FileOutputStream(target)) {
                output.write(marker);
                for (int index = 0; index < blocks.size(); index++) {
                    FlacBlock block = blocks.get(index);
                    // The 24-bit length field caps a block at 16777215 bytes. A cover close to
                    // that size plus the picture fields can still throw here, after the target
                    // file has been opened.
                    if (block.data.length > 0xFFFFFF) {
                        throw new IOException("FLAC metadata block is too large");
                    }
                    // The last-block flag is recomputed, because the source's final block may have
                    // been dropped or followed by appended blocks; only the final block written
                    // carries 0x80.
                    boolean blockLast = index == blocks.size() - 1;
                    output.write((blockLast ? 0x80 : 0x00) | (block.type & 0x7F));
                    output.write((block.data.length >>> 16) & 0xFF);
                    output.write((block.data.length >>> 8) & 0xFF);
                    output.write(block.data.length & 0xFF);
                    output.write(block.data);
                }
                copy(input, output);
            }
        }
    }

    /**
     * Vorbis comment payload: vendor length and vendor string, the comment count, then each
     * comment as a length plus UTF-8 KEY=value bytes. Unlike the rest of FLAC, these integers are
     * little-endian.
     */
    private static byte[] vorbisComments(String title, String artist, String album, String lyrics) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        String vendor = "GalneZo";
        // vendor.length() counts chars; it equals the UTF-8 byte count here because the vendor
        // string is plain ASCII.
        writeLittleInt(data, vendor.length());
        data.write(vendor.getBytes(StandardCharsets.UTF_8));

        List<String> comments = new ArrayList<>();
        if (!empty(title)) {
            comments.add("TITLE=" + title);
        }
        if (!empty(artist)) {
            comments.add("ARTIST=" + artist);
            comments.add("ALBUMARTIST=" + artist);
        }
        if (!empty(album)) {
            comments.add("ALBUM=" + album);
        }
        if (!empty(lyrics)) {
            // Carriage returns are removed, so CRLF line endings become plain LF; e.g. a CR LF b
            // becomes a LF b.
            comments.add("LYRICS=" + lyrics.replace("\r", ""));
        }
        // The count is written after the list is built, so skipped blank fields are not counted;
        // with only a title set, the count is 1.
        writeLittleInt(data, comments.size());
        for (String comment : comments) {
            byte[] encoded = comment.getBytes(StandardCharsets.UTF_8);
            writeLittleInt(data, encoded.length);
            data.write(encoded);
        }
        data.flush();
        return output.toByteArray();
    }

    /**
     * FLAC PICTURE payload, with every field a big-endian 32-bit value: picture type, MIME length
     * and bytes, description length, width, height, depth, colour count, data length, then the
     * image. Zeros stand for unknown dimensions.
     */
    private static byte[] flacPicture(File cover) throws IOException {
        byte[] image = readLimited(cover, 16777216);
        ByteArrayOutputStream output = new ByteArrayOutputStream(image.length + 64);
        DataOutputStream data = new DataOutputStream(output);
        writeInt(data, 3); // cover front
        String mime = imageMime(cover, image);
        byte[] mimeBytes = mime.getBytes(StandardCharsets.US_ASCII);
        writeInt(data, mimeBytes.length);
        data.write(mimeBytes);
        writeInt(data, 0); // description length
        writeInt(data, 0); // width unknown
        writeInt(data, 0); // height unknown
        writeInt(data, 0); // color depth unknown
        writeInt(data, 0); // indexed-color count
        writeInt(data, image.length);
        data.write(image);
        data.flush();
        return output.toByteArray();
    }

    /**
     * Writes the least significant byte first, e.g. 7 becomes 07 00 00 00; used only for Vorbis
     * comment fields.
     */
    private static void writeLittleInt(DataOutputStream data, int value) throws IOException {
        data.write(value & 0xFF);
        data.write((value >>> 8) & 0xFF);
        data.write((value >>> 16) & 0xFF);
        data.write((value >>> 24) & 0xFF);
    }

    // ---------------------------------------------------------------------
    // M4A / MP4 ilst metadata
    // ---------------------------------------------------------------------

    private static void writeMp4(File source, File target, String title, String artist, String album, File cover, String lyrics) throws IOException {
        // The source is opened for random access because atoms are read by offset. moov is parsed
        // in memory, and every other atom is copied range by range in the original order.
        try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
            List<TopAtom> topAtoms = readTopAtoms(input);
            TopAtom moov = null;
            // The loop does not stop at the first match, so if several top-level moov atoms exist,
            // the last one is used.
            for (TopAtom atom : topAtoms) {
                if ("moov".equals(atom.type)) {
                    moov = atom;
                }
            }
            if (moov == null) {
                throw new IOException("M4A metadata container (moov) was not found");
            }

            // Media data stored after moov shifts when moov changes size.
            boolean mdatAfterMoov = false;
            for (TopAtom atom : topAtoms) {
                // An mdat starting at or past the old end of moov shifts by the size change; an
                // mdat placed before moov keeps its offsets.
                if ("mdat".equals(atom.type) && atom.start >= moov.start + moov.size) {
                    mdatAfterMoov = true;
                }
            }

            // moov is handled as a single byte array, so its size must fit in an int.
            if (moov.size > Integer.MAX_VALUE) {
                throw new IOException("M4A movie metadata is too large");
            }
            byte[] updatedMoov = addMp4Metadata(readRange(input, moov.start, (int) moov.size), title, artist, album, cover, lyrics);
            // Example: a moov at 32 with size 1000 ends at 1032. If the rebuilt moov is 1200
            // bytes, delta is 200, and every chunk offset at or beyond 1032 is raised by 200.
            long delta = updatedMoov.length - moov.size;
            if (mdatAfterMoov && delta != 0L) {
                updatedMoov = adjustChunkOffsets(updatedMoov, moov.start + moov.size, delta);
            }

            try (OutputStream output = new FileOutputStream(target)) {
                for (TopAtom atom : topAtoms) {
                    // Identity comparison picks out the exact atom chosen above, so any other moov
                    // atoms are copied unchanged.
                    if (atom == moov) {
                        output.write(updatedMoov);
                    } else {
                        copyRange(input, atom.start, atom.size, output);
                    }
                }
            }
        }
    }

    /**
     * Walks the top-level atoms from offset 0. A 32-bit size of 1 means a 64-bit size follows the
     * type and the header is 16 bytes; a size of 0 means the atom runs to the end of the file. For
     * example, a 24-byte ftyp at 0 is recorded as start 0, size 24, and the next atom is read at
     * 24.
     */
    private static List<TopAtom> readTopAtoms(RandomAccessFile input) throws IOException {
        List<TopAtom> atoms = new ArrayList<>();
        long fileSize = input.length();
        long position = 0L;
        while (position + 8L <= fileSize) {
            input.seek(position);
            long size32 = readUnsignedInt(input);
            byte[] typeBytes = new byte[4];
            input.readFully(typeBytes);
            String type = new String(typeBytes, StandardCharsets.ISO_8859_1);
            int headerSize = 8;
            long size = size32;
            if (size32 == 1L) {
                size = input.readLong();
                headerSize = 16;
            } else if (size32 == 0L) {
                size = fileSize - position;
            }
            // An atom shorter than its own header, or one running past the end of the file, is
            // rejected, so each step advances position by at least one header.
            if (size < headerSize || position + size > fileSize) {
                throw new IOException("Invalid M4A atom: " + type);
            }
            atoms.add(new TopAtom(position, size, headerSize, type));
            position += size;
        }
        // One to seven leftover bytes, too few for a header, end the loop but fail here.
        if (position != fileSize) {
            throw new IOException("Trailing bytes outside M4A atoms");
        }
        return atoms;
    }

    /**
     * Replaces the first udta child with an updated one, or appends a new udta at the end, then
     * reframes moov. All other children keep their bytes and order.
     */
    private static byte[] addMp4Metadata(byte[] moov, String title, String artist, String album, File cover, String lyrics) throws IOException {
        if (!"moov".equals(boxType(moov))) {
            throw new IOException("Invalid M4A moov atom");
        }
        List<byte[]> children = parseBoxes(moov, boxHeaderSize(moov), moov.length);
        int udtaIndex = -1;
        byte[] udta = null;
        for (int index = 0; index < children.size(); index++) {
            if ("udta".equals(boxType(children.get(index)))) {
                udtaIndex = index;
                udta = children.get(index);
                break;
            }
        }
        byte[] updatedUdta = updateUdta(udta, title, artist, album, cover, lyrics);
        if (udtaIndex >= 0) {
            children.set(udtaIndex, updatedUdta);
        } else {
            children.add(updatedUdta);
        }
        return makeBox("moov", concat(children));
    }

    /**
     * With no udta, a new one is built from scratch; the same first-match-or-append rule applies
     * to meta.
     */
    private static byte[] updateUdta(byte[] udta, String title, String artist, String album, File cover, String lyrics) throws IOException {
        List<byte[]> children = udta == null ? new ArrayList<>() : parseBoxes(udta, boxHeaderSize(udta), udta.length);
        int metaIndex = -1;
        byte[] meta = null;
        for (int index = 0; index < children.size(); index++) {
            if ("meta".equals(boxType(children.get(index)))) {
                metaIndex = index;
                meta = children.get(index);
                break;
            }
        }
        byte[] updatedMeta = updateMeta(meta, title, artist, album, cover, lyrics);
        if (metaIndex >= 0) {
            children.set(metaIndex, updatedMeta);
        } else {
            children.add(updatedMeta);
        }
        return makeBox("udta", concat(children));
    }

    /**
     * meta is a full box: four bytes of version and flags sit between its header and its children,
     * so parsing starts 4 bytes later and those bytes are copied back unchanged. A new meta gets
     * zero version and flags.
     */
    private static byte[] updateMeta(byte[] meta, String title, String artist, String album, File cover, String lyrics) throws IOException {
        byte[] versionFlags = new byte[]{0, 0, 0, 0};
        List<byte[]> children = new ArrayList<>();
        if (meta != null) {
            int headerSize = boxHeaderSize(meta);
            if (meta.length < headerSize + 4) {
                throw new IOException("Malformed M4A meta atom");
            }
            versionFlags = Arrays.copyOfRange(meta, headerSize, headerSize + 4);
            children = parseBoxes(meta, headerSize + 4, meta.length);
        }

        List<byte[]> retained = new ArrayList<>();
        boolean hasHandler = false;
        // Every existing ilst is discarded, so items in the old list that are not generated below
        // are not carried over. Other children, such as hdlr, keep their place.
        for (byte[] child : children) {
            String type = boxType(child);
            if ("hdlr".equals(type)) {
                hasHandler = true;
            }
            if (!"ilst".equals(type)) {
                retained.add(child);
            }
        }
        // A missing hdlr is inserted at the front, and the new ilst always goes last.
        if (!hasHandler) {
            retained.add(0, makeHandlerAtom());
        }
        retained.add(makeIlst(title, artist, album, cover, lyrics));
        return makeBox("meta", concatWithPrefix(versionFlags, retained));
    }

    /**
     * hdlr payload: version and flags, a pre-defined zero, handler type mdir, twelve reserved
     * bytes and a one-byte empty null-terminated name. That is 25 bytes of payload, 33 with its
     * header.
     */
    private static byte[] makeHandlerAtom() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(0); // version + flags
        data.writeInt(0); // pre-defined
        data.write("mdir".getBytes(StandardCharsets.US_ASCII));
        data.write(new byte[12]); // reserved fields
        data.write(0); // empty name
        return makeBox("hdlr", output.toByteArray());
    }

    private static byte[] makeIlst(String title, String artist, String album, File cover, String lyrics) throws IOException {
        List<byte[]> items = new ArrayList<>();
        if (!empty(title)) {
            items.add(mp4TextItem("\u00a9nam", title));
        }
        if (!empty(artist)) {
            items.add(mp4TextItem("\u00a9ART", artist));
            items.add(mp4TextItem("aART", artist));
        }
        if (!empty(album)) {
            items.add(mp4TextItem("\u00a9alb", album));
        }
        if (!empty(lyrics)) {
            items.add(mp4TextItem("\u00a9lyr", lyrics));
        }
        if (cover != null && cover.isFile() && cover.length() > 0L && cover.length() < 16777216L) {
            byte[] bytes = readLimited(cover, 16777216);
            // The data type follows the detected MIME type, so a JPEG, or any image not recognised
            // as PNG, is tagged 13.
            int type = "image/png".equals(imageMime(cover, bytes)) ? 14 : 13;
            items.add(mp4DataItem("covr", type, bytes));
        }
        return makeBox("ilst", concat(items));
    }

    /**
     * Data type 1 marks the payload as UTF-8 text.
     */
    private static byte[] mp4TextItem(String key, String value) throws IOException {
        return mp4DataItem(key, 1, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each item is a key box wrapping one data box whose payload is a big-endian type code, a zero
     * locale and the value bytes. For example, a 5-byte title gives a data box of 8+8+5=21 bytes
     * and an item of 29 bytes.
     */
    private static byte[] mp4DataItem(String key, int dataType, byte[] payload) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(payload.length + 8);
        DataOutputStream stream = new DataOutputStream(data);
        stream.writeInt(dataType);
        stream.writeInt(0); // locale
        stream.write(payload);
        return makeBox(key, makeBox("data", data.toByteArray()));
    }

    /**
     * Recursively rewrites chunk offsets in stco tables (32-bit entries) and co64 tables (64-bit
     * entries). Containers are rebuilt from their adjusted children, and all other boxes are
     * returned as they are; tables are cloned first, so the input array is not modified.
     */
    private static byte[] adjustChunkOffsets(byte[] box, long firstMovedOffset, long delta) throws IOException {
        String type = boxType(box);
        if ("stco".equals(type) || "co64".equals(type)) {
            byte[] updated = box.clone();
            int headerSize = boxHeaderSize(updated);
            if (updated.length < headerSize + 8) {
                throw new IOException("Malformed " + type + " atom");
            }
            // After the header come 4 bytes of version and flags and a 4-byte entry count, so
            // entries begin at headerSize + 8. The count is checked against the bytes actually
            // present before any entry is read.
            long count = unsignedInt(updated, headerSize + 4);
            int entrySize = "stco".equals(type) ? 4 : 8;
            if (count > (updated.length - (headerSize + 8)) / entrySize) {
                throw new IOException("Malformed chunk-offset table");
            }
            for (int index = 0; index < count; index++) {
                int offsetPosition = headerSize + 8 + index * entrySize;
                long offset = entrySize == 4 ? unsignedInt(updated, offsetPosition) : readLong(updated, offsetPosition);
                // Only offsets at or past the old end of moov move; with threshold 1032 and delta
                // 200, 1040 becomes 1240 while 500 stays 500. A result above 2^32-1 for stco, or
                // below zero for either table, throws.
                if (offset >= firstMovedOffset) {
                    long adjusted = offset + delta;
                    if (adjusted < 0L || (entrySize == 4 && adjusted > 0xFFFFFFFFL)) {
                        throw new IOException("M4A chunk offset overflow");
                    }
                    putLongOrInt(updated, offsetPosition, adjusted, entrySize);
                }
            }
            return updated;
        }
        if (!isContainer(type)) {
            return box;
        }
        // meta children start after its 4 version and flag bytes, which are put back into the
        // rebuilt box.
        int headerSize = boxHeaderSize(box);
        int start = "meta".equals(type) ? headerSize + 4 : headerSize;
        List<byte[]> children = parseBoxes(box, start, box.length);
        List<byte[]> adjusted = new ArrayList<>(children.size());
        for (byte[] child : children) {
            adjusted.add(adjustChunkOffsets(child, firstMovedOffset, delta));
        }
        return makeBox(type, "meta".equals(type) ? concatWithPrefix(Arrays.copyOfRange(box, headerSize, headerSize + 4), adjusted) : concat(adjusted));
    }

    /**
     * Types whose payload is treated as a list of child boxes during offset adjustment; any other
     * type is a leaf and is not searched.
     */
    private static boolean isContainer(String type) {
        return "moov".equals(type) || "trak".equals(type) || "mdia".equals(type)
                || "minf".equals(type) || "stbl".equals(type) || "edts".equals(type)
                || "dinf".equals(type) || "udta".equals(type) || "meta".equals(type)
                || "ilst".equals(type) || "mvex".equals(type) || "moof".equals(type)
                || "traf".equals(type);
    }

    /**
     * Splits data[start, end) into child boxes, copying each with its own header. Size rules are
     * the same as readTopAtoms, plus a cap at Integer.MAX_VALUE because each child becomes an
     * array. The children must fill the range exactly, or it throws.
     */
    private static List<byte[]> parseBoxes(byte[] data, int start, int end) throws IOException {
        List<byte[]> boxes = new ArrayList<>();
        int position = start;
        while (position + 8 <= end) {
            long size32 = unsignedInt(data, position);
            long size = size32;
            int headerSize = 8;
            if (size32 == 1L) {
                if (position + 16 > end) {
                    throw new IOException("Truncated extended atom");
                }
                size = readLong(data, position + 8);
                headerSize = 16;
            } else if (size32 == 0L) {
                size = end - position;
            }
            if (size < headerSize || size > Integer.MAX_VALUE || position + size > end) {
                throw new IOException("Malformed nested M4A atom");
            }
            boxes.add(Arrays.copyOfRange(data, position, (int) (position + size)));
            position += (int) size;
        }
        if (position != end) {
            throw new IOException("Malformed M4A atom children");
        }
        return boxes;
    }

    /**
     * Returns 16 when the 32-bit size field is 1, meaning a 64-bit size follows the type, and 8
     * otherwise.
     */
    private static int boxHeaderSize(byte[] box) throws IOException {
        if (box.length < 8) {
            throw new IOException("Truncated atom header");
        }
        return unsignedInt(box, 0) == 1L ? 16 : 8;
    }

    /**
     * The type is bytes 4 to 7 decoded as ISO-8859-1, one char per byte, so it round-trips with
     * makeBox.
     */
    private static String boxType(byte[] box) throws IOException {
        if (box.length < 8) {
            throw new IOException("Truncated atom");
        }
        return new String(box, 4, 4, StandardCharsets.ISO_8859_1);
    }

    /**
     * Always writes an 8-byte header whose 32-bit size is the payload length plus 8, so a box
     * rebuilt here never carries a 64-bit size. The type must encode to exactly four bytes.
     */
    private static byte[] makeBox(String type, byte[] payload) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        if (typeBytes.length != 4) {
            throw new IOException("Invalid MP4 atom type: " + type);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(payload.length + 8);
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(payload.length + 8);
        data.write(typeBytes);
        data.write(payload);
        return output.toByteArray();
    }

    private static byte[] concat(List<byte[]> values) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] value : values) {
            output.write(value);
        }
        return output.toByteArray();
    }

    /**
     * Used for meta, whose version and flag bytes must come before the child boxes.
     */
    private static byte[] concatWithPrefix(byte[] prefix, List<byte[]> values) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(prefix);
        for (byte[] value : values) {
            output.write(value);
        }
        return output.toByteArray();
    }

    // ---------------------------------------------------------------------
    // Shared IO helpers
    // ---------------------------------------------------------------------

    private static boolean empty(String value) {
        // Null, empty and whitespace-only strings all count as absent; non-blank values are
        // written untrimmed.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Magic bytes win over the file name: PNG starts 89 'P' 'N' 'G', and JPEG starts FF D8 FF.
     * Only when neither matches does the name decide, and any name not ending in .png is reported
     * as JPEG.
     */
    private static String imageMime(File cover, byte[] bytes) {
        if (bytes.length >= 8
                && bytes[0] == (byte) 0x89
                && bytes[1] == 'P'
                && bytes[2] == 'N'
                && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length >= 3
                && bytes[0] == (byte) 0xFF
                && bytes[1] == (byte) 0xD8
                && bytes[2] == (byte) 0xFF) {
            return "image/jpeg";
        }
        String name = cover.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    /**
     * File.length() decides the limit check and the buffer's initial size. copy then reads to end
     * of stream, so the returned array holds whatever bytes the stream delivered.
     */
    private static byte[] readLimited(File file, int limit) throws IOException {
        long length = file.length();
        if (length > limit) {
            throw new IOException("Cover image is too large to embed");
        }
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) length)) {
            copy(input, output);
            return output.toByteArray();
        }
    }

    /**
     * InputStream.read may return fewer bytes than requested, so this loops until the buffer is
     * full, and reaching end of stream first raises EOFException. A length of 0 returns an empty
     * array without reading.
     */
    private static byte[] readExact(InputStream input, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new EOFException("Unexpected end of audio file");
            }
            offset += read;
        }
        return buffer;
    }

    private static void copyFile(File source, File target) throws IOException {
        try (InputStream input = new FileInputStream(source);
             OutputStream output = new FileOutputStream(target)) {
            copy(input, output);
        }
    }

    /**
     * Copies until end of stream through a 128 KiB buffer; neither stream is closed here.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[128 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read > 0) {
                output.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies exactly size bytes from start; a short file throws rather than writing a truncated
     * atom.
     */
    private static void copyRange(RandomAccessFile input, long start, long size, OutputStream output) throws IOException {
        input.seek(start);
        byte[] buffer = new byte[128 * 1024];
        long remaining = size;
        while (remaining > 0L) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new EOFException("Truncated M4A file");
            }
            output.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * readFully throws EOFException if fewer than size bytes remain after start.
     */
    private static byte[] readRange(RandomAccessFile input, long start, int size) throws IOException {
        byte[] bytes = new byte[size];
        input.seek(start);
        input.readFully(bytes);
        return bytes;
    }

    private static long readUnsignedInt(RandomAccessFile input) throws IOException {
        // Masking widens the signed readInt, so sizes of 2^31 and above stay positive.
        return input.readInt() & 0xFFFFFFFFL;
    }

    /**
     * Big-endian unsigned read of four bytes; no bounds check is made here, as callers check
     * lengths first.
     */
    private static long unsignedInt(byte[] data, int offset) {
        return ((long) (data[offset] & 0xFF) << 24)
                | ((long) (data[offset + 1] & 0xFF) << 16)
                | ((long) (data[offset + 2] & 0xFF) << 8)
                | ((long) (data[offset + 3] & 0xFF));
    }

    /**
     * Big-endian 64-bit read, used for extended sizes and co64 entries.
     */
    private static long readLong(byte[] data, int offset) {
        long value = 0L;
        for (int index = 0; index < 8; index++) {
            value = (value << 8) | (data[offset + index] & 0xFFL);
        }
        return value;
    }

    /**
     * Writes the value big-endian in 4 or 8 bytes. The 8-byte branch fills from the last byte
     * backwards, shifting out the lowest byte at each step.
     */
    private static void putLongOrInt(byte[] data, int offset, long value, int size) {
        if (size == 4) {
            data[offset] = (byte) (value >>> 24);
            data[offset + 1] = (byte) (value >>> 16);
            data[offset + 2] = (byte) (value >>> 8);
            data[offset + 3] = (byte) value;
        } else {
            for (int index = 7; index >= 0; index--) {
                data[offset + index] = (byte) value;
                value >>>= 8;
            }
        }
    }

    /**
     * Big-endian 32-bit write, used for ID3 frame sizes and FLAC picture fields.
     */
    private static void writeInt(OutputStream output, int value) throws IOException {
        output.write((value >>> 24) & 0xFF);
        output.write((value >>> 16) & 0xFF);
        output.write((value >>> 8) & 0xFF);
        output.write(value & 0xFF);
    }

    /**
     * Where a top-level atom sits in the source: start is its file offset, size includes its
     * header, and headerSize is 8 or 16.
     */
    private static final class TopAtom {
        final long start;
        final long size;
        final int headerSize;
        final String type;

        TopAtom(long start, long size, int headerSize, String type) {
            this.start = start;
            this.size = size;
            this.headerSize = headerSize;
            this.type = type;
        }
    }

    /**
     * A metadata block held in memory: type is the 7-bit block type, and data is the payload
     * without its 4-byte header, which is regenerated when the block is written.
     */
    private static final class FlacBlock {
        final int type;
        final byte[] data;

        FlacBlock(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
