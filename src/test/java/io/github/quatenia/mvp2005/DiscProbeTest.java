/*
 * Checks DiscProbe.check against images built by Discs, each with one field altered, by asserting
 * the message of the IOException it throws; an image that passes gives null. Each case writes the
 * bytes to a fresh temporary file and opens a read channel on it, so the probe reads a real file
 * through a FileChannel.
 */
package io.github.quatenia.mvp2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiscProbeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What check() says of this image, or null when it passes. */
    private String failure(byte[] image) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), image);
        try (FileChannel channel = FileChannel.open(file.toPath())) {
            DiscProbe.check(channel);
            return null;
        } catch (IOException error) {
            return error.getMessage();
        }
    }

    /**
     * Little-endian, so putShort and putInt write the low-order half of ISO 9660's both-endian
     * fields, the half that Discs fills in.
     */
    private static ByteBuffer edit(byte[] image) {
        return ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void bootIdMatchesWithoutVersionWithSlashInAnyCase() throws IOException {
        // Accepted although the name is lower case without ;1, the keys are in mixed case with
        // extra spaces, and the path uses / before a lower-case boot ID.
        assertNull(failure(Discs.image("system.cnf",
            "VMODE = NTSC\n  boot2=CDROM0:/slus_211.35 \nVER = 1.00\n")));
    }

    @Test
    public void notIso9660OrWrongBlockSize() throws IOException {
        final String message = "Choose an uncompressed ISO image of your PS2 disc.";
        byte[] image = Discs.image();
        // Breaks the CD001 identifier that Discs writes at PVD + 1.
        image[Discs.PVD + 1] = 'X';
        assertEquals(message, failure(image));
        image = Discs.image();
        // A logical block size other than DiscProbe.SECTOR gets the same message as a missing
        // identifier.
        edit(image).putShort(Discs.PVD + 128, (short) 2352);
        assertEquals(message, failure(image));
    }

    @Test
    public void directoryPastTheEndIsIncomplete() throws IOException {
        byte[] image = Discs.image();
        // A root directory three sectors long, starting at sector 18, runs past the end of the
        // 20-sector image.
        edit(image).putInt(Discs.PVD + 166, 3 * DiscProbe.SECTOR);
        assertEquals("The disc directory is incomplete.", failure(image));
    }

    @Test
    public void damagedRecordsAndNames() throws IOException {
        byte[] image = Discs.image();
        // A record length of 20 is shorter than the 33-byte fixed part alone, so the record is
        // damaged.
        image[Discs.ROOT] = 20;
        assertEquals("The disc directory is damaged.", failure(image));
        image = Discs.image();
        // A name length of 40 runs past the 45-byte record (33 + 12 for SYSTEM.CNF;1), which is
        // reported as a bad name.
        image[Discs.ROOT + 32] = 40;
        assertEquals("Invalid disc filename.", failure(image));
    }

    @Test
    public void bootConfigurationPastTheEndIsDamaged() throws IOException {
        byte[] image = Discs.image();
        // Points SYSTEM.CNF's extent at sector 20, the first sector past the end of the image.
        edit(image).putInt(Discs.ROOT + 2, 20);
        assertEquals("The PS2 boot configuration is damaged.", failure(image));
    }

    @Test
    public void anotherGamesBootId() throws IOException {
        assertEquals("Choose the USA disc of MVP Baseball 2005 (SLUS-21135).",
            failure(Discs.image("SYSTEM.CNF;1", "BOOT2 = cdrom0:\\SLES_531.33;1\r\n")));
    }

    @Test
    public void noBootConfigurationInTheRoot() throws IOException {
        final String message = "This image has no PS2 boot configuration.";
        assertEquals(message, failure(Discs.image("README.TXT;1", Discs.BOOT)));
        // A directory named SYSTEM.CNF does not count.
        byte[] image = Discs.image();
        // Sets the directory bit (value 2) in the record's flags byte.
        image[Discs.ROOT + 25] = 2;
        assertEquals(message, failure(image));
    }

    @Test
    public void shortFile() throws IOException {
        assertEquals("Disc image is incomplete.",
            failure(Arrays.copyOf(Discs.image(), 16 * DiscProbe.SECTOR + 100)));
    }
}
