/*
 * A class that cannot be instantiated and holds fixed values for the video chip code in this
 * package: a scan rate and per-line timing counts, screen and image sizes, four palettes,
 * translucent overlay colors and a public table of sixteen address masks. Apart from a static
 * block that touches the CPU singleton, it has no behaviour of its own.
 */
package org.ixrotor.j64.io;

import java.awt.Color;

import org.ixrotor.j64.cpu.CPU;

/**
 * VIC II constants
 *
 */
public final class VIC {

    /**
     * The private constructor leaves only the static members in use.
     */
    private VIC() {
    }
    
    static final int SCAN_RATE = 63;

    static final int BA_SP0 = 59;
    static final int BA_SP1 = 61;
    static final int BA_SP2 = 63;
    static final int BA_SP3 = 65;
    static final int BA_SP5 = 6;
    static final int BA_SP6 = 8;
    static final int BA_SP7 = 10;

    static final int BA_BADLINE = 54;
    /**
     * Four sets of sixteen int values each.
     */
    static final int[][] COLOR_SETS = {
        {-16777216, -1, -2080704, -10420225, -2072352, -12525504, -12566304, -192,
            -2056128, -6523832, -24416, -11250604, -7829368, -6226016, -6250241, -4144960},
        {-16777216, -1, -9947349, -9395022, -9486970, -10973885, -13293447, -4667537,
            -9482459, -12371712, -6658215, -12303292, -9671572, -6630780, -9675083, -6974059},
        {-16777216, -1, -9157835, -8606534, -8697712, -10184881, -12569979, -4207238,
            -8692945, -11582208, -6065563, -11513776, -8882056, -5974130, -8885571, -6316129},
        {-16777216, -1, -7782346, -8732729, -7715154, -9918143, -12701278, -3089295,
            -7315675, -10729728, -4491411, -11184811, -8355712, -5313912, -8621862, -5526613}};
    static final int VIC_IRQ1 = 1;
    static final int IO_OFFSET = 0x3000;
    static final int LABEL_COUNT = 32;
    // calculated VIC screen dimensions
    static final int SC_WIDTH = 384;
    static final int SC_HEIGHT = 284;
    static final int SC_XOFFS = 32;
    static final int SC_SPXOFFS = 8;
    static final int FIRST_VISIBLE_VBEAM = 15;
    static final int SC_SPYOFFS = 16;
// The screen image's total width:
    static final int IMG_TOTWIDTH = 384;
    static final int IMG_TOTHEIGHT = 284;

    /**
     * The fourth Color argument is alpha on a 0 to 255 scale, so these colors are drawn partly
     * see-through.
     */
    static final Color TRANSPARENT_BLACK = new Color(0, 0, 64, 64);
    // the layer colors used
    static final Color DARKER_0 = new Color(0, 0, 64, 32);
    static final Color LIGHTER_0 = new Color(224, 224, 255, 48);
    static final Color DARKER_N = new Color(0, 0, 64, 112);
    static final Color LIGHTER_N = new Color(224, 224, 255, 160);
    static final Color LED_BORDER = new Color(64, 96, 64, 160);

    /**
     * Sixteen entries; unlike the rest of the class, this table is public.
     */
    public static final int[] IO_ADDRAND = new int[]{
        53311, 53311, 53311, 53311, 54303, 54303, 54303, 54303, 55551, 55807, 56063, 56319,
        56335, 56591, 57087, 57343
    };

    /**
     * Each array has LABEL_COUNT (32) slots, and every slot starts out null.
     */
    static final Color[] darks = new Color[LABEL_COUNT];
    static final Color[] lites = new Color[LABEL_COUNT];

    static {
        // Reading CPU.CPU makes the JVM initialize the CPU class whenever VIC is initialized.
        CPU cpu = CPU.CPU;
    }
}
