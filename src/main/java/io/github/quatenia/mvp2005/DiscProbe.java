/*
 * Confirms that a disc image is an ISO-9660 image whose root directory holds a SYSTEM.CNF file
 * with the expected boot line, and throws an IOException with a user-facing message otherwise.
 * check reads the primary volume descriptor, walks the root directory, then reads the
 * configuration file it finds. All I/O goes through read, which uses positional reads, so the
 * channel's own position is never used or moved.
 */
package io.github.quatenia.mvp2005;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Verifies a disc image by following its ISO-9660 metadata to the PS2 boot
 * configuration. The SLUS ID must be present; the ";1" version suffix is optional. */
final class DiscProbe {
    static final int SECTOR = 2048;
    /**
     * Matches one whole line in any case, allowing spaces around the equals sign and either slash
     * after the device prefix; find() lets that line sit among others.
     */
    private static final Pattern BOOT =
        Pattern.compile("(?im)^\\s*BOOT2\\s*=\\s*cdrom0:[\\\\/]SLUS_211\\.35(?:;1)?\\s*$");

    /**
     * Loops because a positional read may return fewer bytes than asked; position() counts what
     * has arrived, so each retry continues at offset plus that count. Little-endian order makes
     * getShort and getInt read the little-endian half of ISO-9660's both-endian fields.
     */
    private static ByteBuffer read(FileChannel file, long offset, int length) throws IOException {
        ByteBuffer buffer =
            ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            int bytes = file.read(buffer, buffer.position() + offset);
            if (bytes <= 0) throw new EOFException("Disc image is incomplete.");
        }
        ((Buffer) buffer).flip();
        return buffer;
    }

    static void check(FileChannel file) throws IOException {
        // The primary volume descriptor is sector 16 (byte 32768); type 1, the CD001 tag and
        // version 1 identify it, and the sector arithmetic below needs a 2048-byte block size.
        ByteBuffer pvd = read(file, 16L * SECTOR, SECTOR);
        if (pvd.get(0) != 1 || pvd.get(6) != 1
            || !new String(pvd.array(), 1, 5, StandardCharsets.US_ASCII).equals("CD001")
            || Short.toUnsignedInt(pvd.getShort(128)) != SECTOR) {
            throw new IOException("Choose an uncompressed ISO image of your PS2 disc.");
        }
        // Offsets 158 and 166 are the extent and size fields of the root directory record at 156;
        // extent 22 gives byte 22 × 2048 = 45056.
        long root = Integer.toUnsignedLong(pvd.getInt(158)) * SECTOR;
        long length = Integer.toUnsignedLong(pvd.getInt(166));
        if (length == 0 || length > 4L * 1024 * 1024 || root + length > file.size())
            throw new IOException("The disc directory is incomplete.");

        // Read one sector at a time because records never cross a sector boundary; a 5000-byte
        // directory reads 2048, 2048 and 904 bytes.
        for (long offset = 0; offset < length; offset += SECTOR) {
            ByteBuffer directory = read(file, root + offset, (int) Math.min(SECTOR, length - offset));
            for (int at = 0; at < directory.limit(); ) {
                int record = Byte.toUnsignedInt(directory.get(at));
                // A zero length byte is padding up to the sector end, so scanning moves on to the
                // next sector.
                if (record == 0) break;
                // 33 fixed bytes plus at least one name byte make 34 the smallest valid record.
                if (record < 34 || at + record > directory.limit())
                    throw new IOException("The disc directory is damaged.");
                int nameLength = Byte.toUnsignedInt(directory.get(at + 32));
                if (33 + nameLength > record)
                    throw new IOException("Invalid disc filename.");
                String name =
                    new String(directory.array(), at + 33, nameLength, StandardCharsets.US_ASCII);
                // Flag bit 2 at offset 25 marks a directory, so a directory named SYSTEM.CNF is
                // skipped.
                boolean plainFile = (directory.get(at + 25) & 2) == 0;
                if (plainFile && (name.equalsIgnoreCase("SYSTEM.CNF;1")
                    || name.equalsIgnoreCase("SYSTEM.CNF"))) {
                    long lba = Integer.toUnsignedLong(directory.getInt(at + 2)) * SECTOR;
                    long bytes = Integer.toUnsignedLong(directory.getInt(at + 10));
                    if (bytes == 0 || bytes > 64 * 1024 || lba + bytes > file.size())
                        throw new IOException("The PS2 boot configuration is damaged.");
                    String system = new String(read(file, lba, (int) bytes).array(),
                        StandardCharsets.US_ASCII);
                    if (!BOOT.matcher(system).find())
                        throw new IOException("Choose the USA disc of MVP Baseball 2005 (SLUS-21135).");
                    // Only the first matching entry is examined; if it lacks the boot line, the
                    // method has already thrown.
                    return;
                }
                at += record;
            }
        }
        throw new IOException("This image has no PS2 boot configuration.");
    }
}
