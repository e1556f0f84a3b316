/*
 * Reads a disk image, a tape container or a plain program file into one shared buffer of 800
 * blocks of 256 bytes and copies program bytes from it into CPU memory. buildList reads a whole
 * image and fills a name-to-C64File map. load then looks a name up and either follows the disk's
 * track and sector links or copies from a tape offset. readPGM skips the map and copies the file
 * straight into memory. Each copy ends by writing the end address into memory cells 45 to 50, and
 * load only sees the buffer and media type left by the last buildList.
 */
package org.ixrotor.j64.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ixrotor.j64.cpu.CPU;

public enum Loader {
    LOADER;

    public enum Media {

        TAPE, DISK
    };
    /**
     * Scratch buffer shared by add, get and readTape; each clears it first, so a name must be
     * copied out with toString before the next use.
     */
    private final StringBuilder sb = new StringBuilder();
    /**
     * Keyed by the 16-character name; a repeated name replaces the earlier entry.
     */
    private final Map<String, C64File> programs = new HashMap<>();
    /**
     * 204800 bytes in all; whichever of readDisk, readTape or readPGM ran last owns the contents.
     */
    private final byte sectors[][] = new byte[800][256];
    private Media type;

    public void load(String program) {
        C64File entry = get(program);
        if (entry == null) {
            return;
        }
        // Any type other than DISK, including none set yet, takes the tape path.
        if (type == Media.DISK) {
            loadDisk(entry);
        } else {
            loadTape(entry);
        }
    }

    public void buildList(String file, Media type) {
        programs.clear();
        this.type = type;
        if (type == Media.DISK) {
            readDisk(file);
        } else if (type == Media.TAPE) {
            readTape(file);
        }
    }

    /**
     * Names come out in HashMap iteration order, not sorted.
     */
    public List<String> getList() {
        List<String> l = new ArrayList<>();
        for (C64File f : programs.values()) {
            l.add(f.getName());
        }
        return l;
    }

    /**
     * An address of -1 means use the two bytes at the head of the file, low byte first. The data
     * passes through the shared sector buffer, replacing any image held there. A .p00 file has a
     * 26-byte header before them.
     */
    public void readPGM(String file, int address) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            if (file.toLowerCase().endsWith(".p00")) {
                is.skip(26);
            }
            // read load address
            byte[] start = new byte[2];
            is.read(start);
            int sector;
            int n, m;
            // Each full block returns 256; the loop stops on the first short block, leaving n as
            // its byte count. For a 600-byte body, blocks 0 and 1 are full and block 2 gives 88,
            // so m = 512 + 88 = 600.
            for (sector = 0; (n = readSector(is, sector)) == 256; sector++) {
                // Just walk until all is read
            }
            if (address == -1) {
                address = (start[0] & 0xff) + ((start[1] & 0xff) << 8);
            }
            m = (sector << 8) + n;
            for (int i = 0; i < m; i++) {
                CPU.CPU.memory.set(address++, sectors[i >> 8][i & 0xff] & 0xff);
            }
            setAddress(address);
        } catch (Exception ex) {
            Logger.getLogger(Loader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void add(byte[] data, int track, int sector) {
        // Block 0 of track 18 is never read as directory entries.
        if (sector == 0) {
            return;
        }
        int start;
        // Walks 32-byte entries until one has a zero byte at offset 2. Bytes 5 to 20 form the
        // name, with 0xa0 shown as a space, so names always have 16 characters. Bytes 3 and 4 go
        // to C64File as track and sector, bytes 30 and 31 give a low-byte-first size, and entries
        // of size zero are skipped.
        for (start = 0; start < 255 && data[start + 2] != 0; start += 32) {
            sb.delete(0, sb.length());
            for (int i = 0; i < 16; i++) {
                if (data[start + 5 + i] != (byte) 0xa0) {
                    sb.append((char) data[start + 5 + i]);
                } else {
                    sb.append(" ");
                }
            }
            int size = (data[start + 30] & 255) + data[start + 31] * 256;
            if (size > 0) {
                programs.put(sb.toString(), new C64File(sb.toString(), data[start + 3], data[start + 4], size, data[start + 2] & 0xff));
            }
        }
    }

    private C64File get(String program) {
        C64File entry = null;
        // Only the text before the first '*' is matched as a prefix; among several matches the one
        // returned depends on map order.
        if (program.contains("*")) {
            String match = program.substring(0, program.indexOf('*'));
            // wildcard
            for (Map.Entry<String, C64File> e : programs.entrySet()) {
                if (e.getKey().startsWith(match)) {
                    return e.getValue();
                }
            }
        } else {
            entry = programs.get(program);
            if (entry == null) {
                // retry with the name padded to 16 characters
                sb.delete(0, sb.length());
                sb.append(program);
                for (int i = program.length(); i < 16; i++) {
                    sb.append(' ');
                }
                entry = programs.get(sb.toString());
            }
        }
        return entry;
    }

    private void loadDisk(C64File entry) {
        byte[] sector = getSector(entry.getTrack(), entry.getSector());
        if (sector == null) {
            return;
        }
        // Get start address
        int address = (sector[2] & 0xff) + (sector[3] & 0xff) * 256;
        // Bytes 0 and 1 of each block link to the next track and sector, and a next track of 0
        // marks the last block. The first block also holds the load address, so it carries 252
        // data bytes and later ones carry 254.
        int nxtSector = sector[1] & 0xff;
        int nxtTrack = sector[0] & 0xff;
        for (int i = 0; i < 252; i++) {
            CPU.CPU.memory.set(i + address, sector[i + 4] & 0xff);
        }
        address += 252;
        boolean reading = nxtTrack != 0;
        // Allows at most one step per buffer block, so a link chain that loops back still ends.
        int remaining = sectors.length;
        while (reading && remaining-- > 0) {
            sector = getSector(nxtTrack, nxtSector);
            if (sector == null) {
                break;
            }
            nxtSector = sector[1] & 0xff;
            nxtTrack = sector[0] & 0xff;
            reading = nxtTrack != 0;
            for (int i = 0; i < 254; i++) {
                CPU.CPU.memory.set(i + address, sector[i + 2] & 0xff);
            }
            address += 254;
        }
        // On the last block the sector byte is the index of its final used byte. If that block's
        // data began at A and nxtSector is 100, address is A + 254 here, and subtracting 155
        // leaves A + 99, just past sector[100].
        address -= 255 - nxtSector;
        setAddress(address);
    }

    private void loadTape(C64File entry) {
        // For tape entries the sector field holds the load address and the track field holds a
        // byte offset into sectors.
        int address = entry.getSector(), offset = entry.getTrack(), n = entry.getSize();
        if (offset < 0) {
            return;
        }
        // Keeps offset + i below 204800.
        n = Math.min(n, sectors.length * 256 - offset);
        for (int i = 0; i < n; i++) {
            CPU.CPU.memory.set(address++, sectors[(offset + i) >> 8][(offset + i) & 0xff] & 0xff);
        }
        setAddress(address);
    }

    private byte[] getSector(int track, int sectrack) {
        if (track < 1 || sectrack < 0) {
            return null;
        }
        int index = getTrackStart(track) + sectrack;
        if (index < 0 || index >= sectors.length) {
            return null;
        }
        return sectors[index];
    }

    /**
     * Just calculates start of data for a track
     *
     * @param track
     * @return absolute sector
     */
    private int getTrackStart(int track) {
        // Example: track 18 starts at 17 * 19 + 34 = 357, which is 17 tracks of 21 blocks, and
        // track 25 starts at 24 * 18 + 58 = 490 = 357 + 7 * 19.
        int sector;
        if (track < 18) {
            sector = (track - 1) * 21;
        } else if (track >= 18 && track < 25) {
            sector = (track - 1) * 19 + 34;
        } else if (track >= 25 && track < 31) {
            sector = (track - 1) * 18 + 58;
        } else {
            sector = (track - 1) * 17 + 88;    // trackwidth 17
        }
        return sector;
    }

    private void readDisk(String file) {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            int n, sector = 0, sectrack = 0, track = 1;
            while (sector < sectors.length && (n = is.read(sectors[sector])) > 0) {
                if (n < 256) {
                    is.read(sectors[sector], n, 256 - n);
                }
                if (track == 18) {
                    add(sectors[sector], track, sectrack);
                }
                sector++;
                sectrack++;
                // Track widths here must match getTrackStart; past track 40 the sector count keeps
                // rising and the track no longer advances.
                if (((track < 18) && (sectrack == 21))
                        || ((track >= 18 && track < 25) && (sectrack == 19))
                        || ((track >= 25 && track < 31) && (sectrack == 18))
                        || ((track >= 31 && track < 41) && (sectrack == 17))) {
                    sectrack = 0;
                    track++;
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Loader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void readTape(String file) {
         try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
             byte[] start = new byte[32];
             is.read(start);
             // If the first 32-byte record does not begin with "C64", nothing is listed or read.
             if ((new String(start, StandardCharsets.ISO_8859_1)).startsWith("C64")) {
                 is.read(start);

                 // The second record gives the slot count at bytes 2 and 3 and the used count at
                 // bytes 4 and 5, low byte first.
                 int max = (start[3] & 0xff) * 256 + (start[2] & 0xff);
                 int used = (start[5] & 0xff) * 256 + (start[4] & 0xff);

                 if (used == 0) {
                     used = 1;
                 }

                 for (int i = 0; i < used; i++) {
                     is.read(start);
                     int startAddr = (start[2] & 0xff) + (start[3] & 0xff) * 256;
                     int endAddr = (start[4] & 0xff) + (start[5] & 0xff) * 256;
                     int offset = (start[8] & 0xff) + (start[9] & 0xff) * 256
                             + (start[10] & 0xff) * 65536 + (start[11] & 0xff) * 16777216;

                     sb.delete(0, sb.length());

                     for (int j = 16; j < 32; j++) {
                         sb.append((char) start[j]);
                     }

                     // Subtracting 32 * (max + 2) turns a file position into an index into
                     // sectors, since two header records and max slots come before the data. With
                     // max 30, file position 1024 maps to 0.
                     programs.put(sb.toString(), new C64File(sb.toString(), offset - 32 * (max + 2), startAddr, endAddr - startAddr, start[1]));
                 }

                 // Skips unused slots so the data starts at block 0.
                 for (int i = used; i < max; i++) {
                     is.read(start);

                 }
                 int sector = 0;
                 while (readSector(is, sector++) == 256) {
                 }
             }
         } catch (IOException ex) {
             Logger.getLogger(Loader.class.getName()).log(Level.SEVERE, null, ex);
         }
    }

    private int readSector(InputStream is, int sector) {
        if (sector < 0 || sector >= sectors.length) {
            return 0;
        }
        try {
            // read may return fewer bytes than asked, so the loop keeps going until 256 or end of
            // file. The result is 0 for an index outside 0 to 799, for an immediate end of file or
            // for an I/O error.
            int read = is.read(sectors[sector]);
            if (read == -1) {
                return 0;
            }
            while (read < 256) {
                int n = is.read(sectors[sector], read, 256 - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            return read;
        } catch (IOException ex) {
            Logger.getLogger(Loader.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    private void setAddress(int address) {
        // The end address is capped at 0x9F00 and then written low byte first into the pairs
        // 45/46, 47/48 and 49/50.
        if (address > 0x9F00) {
            address = 0x9F00;
        }
        int v = address & 0xff;
        CPU.CPU.memory.set(45, v);
        CPU.CPU.memory.set(47, v);
        CPU.CPU.memory.set(49, v);
        v = (address & 0xff00) >> 8;
        CPU.CPU.memory.set(46, v);
        CPU.CPU.memory.set(48, v);
        CPU.CPU.memory.set(50, v);
    }
}
