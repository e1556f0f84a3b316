package org.ixrotor.j64.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixrotor.j64.cpu.CPU;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, byte[] data) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    /** The bytes at address and the end pointer in $2D/$2E. */
    private static void assertLoaded(int address, int end, int... data) {
        for (int i = 0; i < data.length; i++) {
            assertEquals(data[i], CPU.CPU.memory.get(address + i));
        }
        assertEquals(end & 0xff, CPU.CPU.memory.get(0x2d));
        assertEquals(end >> 8, CPU.CPU.memory.get(0x2e));
    }

    /** A .d64 with one program (load address first) in one block at track 17 sector 0. */
    public static byte[] d64(String name, int... prg) {
        byte[] d64 = new byte[683 * 256];
        int dir = 358 * 256, data = 336 * 256; // track 18 sector 1, the first directory sector
        d64[dir + 2] = (byte) 0x82;
        d64[dir + 3] = 17;
        for (int i = 0; i < 16; i++) {
            d64[dir + 5 + i] = (byte) (i < name.length() ? name.charAt(i) : 0xa0);
        }
        d64[dir + 30] = 1;
        // the last block: byte 1 is the index of its last byte
        d64[data + 1] = (byte) (prg.length + 1);
        for (int i = 0; i < prg.length; i++) {
            d64[data + 2 + i] = (byte) prg[i];
        }
        return d64;
    }

    @Test
    public void programFilesLoadAtTheirAddress() throws Exception {
        // load address $C000: its high byte is negative as a Java byte; the end is capped at $9F00
        Loader.LOADER.readPGM(file("high.prg", new byte[] {0x00, (byte) 0xc0, 1, 2, 3}), -1);
        assertLoaded(0xc000, 0x9f00, 1, 2, 3);

        // .p00: a 26-byte header, then load address $0880 (low byte $80 or more)
        byte[] p00 = new byte[30];
        System.arraycopy("C64File\0GAME".getBytes(StandardCharsets.ISO_8859_1), 0, p00, 0, 12);
        p00[26] = (byte) 0x80;
        p00[27] = 0x08;
        p00[28] = 9;
        p00[29] = 8;
        Loader.LOADER.readPGM(file("GAME.P00", p00), -1);
        assertLoaded(0x0880, 0x0882, 9, 8);
    }

    @Test
    public void imagesLoadTheChosenProgram() throws Exception {
        Loader.LOADER.buildList(file("a.d64", d64("HELLO", 0x00, 0x20, 4, 5, 6, 7)), Loader.Media.DISK);
        assertEquals("HELLO           ", Loader.LOADER.getList().get(0));
        Loader.LOADER.load("HELLO");
        assertLoaded(0x2000, 0x2004, 4, 5, 6, 7);

        // .t64 with one entry: $1000 to $1003, data at offset 96 (two headers and one entry)
        byte[] t64 = new byte[99];
        System.arraycopy("C64S tape image file".getBytes(StandardCharsets.ISO_8859_1), 0, t64, 0, 20);
        t64[34] = 1;
        t64[36] = 1;
        byte[] entry = {1, (byte) 0x82, 0x00, 0x10, 0x03, 0x10, 0, 0, 96};
        System.arraycopy(entry, 0, t64, 64, entry.length);
        System.arraycopy("TAPE            ".getBytes(StandardCharsets.ISO_8859_1), 0, t64, 80, 16);
        t64[96] = 3;
        t64[97] = 2;
        t64[98] = 1;
        Loader.LOADER.buildList(file("a.t64", t64), Loader.Media.TAPE);
        Loader.LOADER.load("TAPE");
        assertLoaded(0x1000, 0x1003, 3, 2, 1);
    }
}
