package org.ixrotor.j64.cpu;

import java.util.List;

/**
 * SKELETON: filled by the Assembler issue.
 */
public final class Assembler {

    public int assemble(List<String> lines, int from) {
        return from;
    }

    public static void fillMemory(int from, int to, int value) {
    }

    public static int loadBinary(String path, int from) {
        return from;
    }

    public static void loadScript(String path) {
    }

    public static void saveBinary(String path, int from, int to) {
    }
}
