package org.ixrotor.j64.io;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The VIC-II. SKELETON: filled by the Screen issue.
 */
public enum Screen {
    SCREEN;

    public enum Canvas {
        CANVAS;

        private final JPanel panel = new JPanel();
        private volatile int rate = 20;
        private volatile int oldrate = 20;

        /** The component the frames are painted in. */
        public JComponent getComponent() {
            return panel;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public int getRate() {
            return rate;
        }

        public int getOldrate() {
            return oldrate;
        }

        public void setOldrate(int oldrate) {
            this.oldrate = oldrate;
        }
    }

    /** The VIC as the CPU's memory map dispatches to it ($D000-$D3FF). */
    public ExtChip getChip() {
        return null;
    }

    public void init() {
    }

    public void startServer() {
    }

    public void stopServer() {
    }

    public void stop() {
    }

    public String dumpMemory(int from, int length) {
        return "";
    }

    public String dumpRawMemory(int from, int length, boolean isHex) {
        return "";
    }
}
