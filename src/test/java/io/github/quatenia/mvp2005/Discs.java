/*
 * Builds a 20-sector ISO 9660 image in memory with little-endian fields; image() gives the disc
 * the probe accepts, and tests edit the bytes at PVD and ROOT to break one field at a time.
 */
package io.github.quatenia.mvp2005;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Disc images made by the tests: the primary volume descriptor at sector 16, the root directory at
 * sector 18 with one record, and that record's file at sector 19.
 */
final class Discs {
    static final int PVD = 16 * DiscProbe.SECTOR;
    static final int ROOT = 18 * DiscProbe.SECTOR;
    /**
     * The boot line of the accepted disc, with the usual backslash path and ;1 version.
     */
    static final String BOOT = "BOOT2 = cdrom0:\\SLUS_211.35;1\r\n";

    private Discs() {}

    static byte[] image(String name, String text) {
        ByteBuffer image =
            ByteBuffer.allocate(20 * DiscProbe.SECTOR).order(ByteOrder.LITTLE_ENDIAN);
        // Type 1 and version 1 mark a primary descriptor; PVD + 158 and + 166 are the root
        // record's extent and length, and within a record +2 is the extent, +10 the size and +32
        // the name length, after a 33-byte fixed part (33 + 12 = 45 for SYSTEM.CNF;1).
        image.put(PVD, (byte) 1).put(PVD + 6, (byte) 1)
            .putShort(PVD + 128, (short) DiscProbe.SECTOR)
            .putInt(PVD + 158, 18).putInt(PVD + 166, DiscProbe.SECTOR)
            .put(ROOT, (byte) (33 + name.length())).putInt(ROOT + 2, 19)
            .putInt(ROOT + 10, text.length()).put(ROOT + 32, (byte) name.length());
        // The absolute puts above leave the position alone, so it is set before each relative
        // string write.
        image.position(PVD + 1);
        image.put("CD001".getBytes(US_ASCII));
        image.position(ROOT + 33);
        image.put(name.getBytes(US_ASCII));
        image.position(19 * DiscProbe.SECTOR);
        image.put(text.getBytes(US_ASCII));
        return image.array();
    }

    /** The right disc. */
    static byte[] image() {
        return image("SYSTEM.CNF;1", BOOT);
    }
}
