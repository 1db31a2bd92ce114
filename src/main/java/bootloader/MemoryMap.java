/*
 * Tables of flash segments, each given as start address and size and read in order up to the
 * zero-address terminator. Every table starts at 0x0C000000 with eight 0x4000 segments, then one
 * 0x20000 segment, then zero or more 0x40000 segments. Each segment ends exactly where the next
 * begins, for example 0x0C01C000 + 0x4000 = 0x0C020000. BslProtocol.eraseFlash walks
 * fullSegmentMap (twelve segments up to 0x0C100000, 1 MiB) and stops at the terminator, so a table
 * without one would be read past its end.
 */
package bootloader;

abstract class MemoryMap {
    /**
     * One erase unit; eraseFlash sends its address and size as a type-0x03 command's address and
     * length.
     */
    static class Segment {
        /**
         * Segment start address; it is 0 only in the terminator, which is what ends eraseFlash's
         * loop.
         */
        int address;
        /**
         * Segment size in bytes; for example, 0x4000 is 16 KiB and 0x40000 is 256 KiB.
         */
        int size;

        Segment(int address, int size) {
            this.address = address;
            this.size = size;
        }
    }

    // Flash segments as (address, size); each map ends with a zero entry
    static final Segment[] fullSegmentMap = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x0C080000, 0x00040000),
            new Segment(0x0C0C0000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Eleven segments covering 0x0C000000 up to 0x0C0C0000, 768 KiB, which is fullSegmentMap
     * without its last 0x40000 segment.
     */
    static final Segment[] segmentMapBoot = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x0C080000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Ten segments covering 0x0C000000 up to 0x0C080000, 512 KiB.
     */
    static final Segment[] segmentMapSmall = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Holds the same ten entries as segmentMapSmall, ending at 0x0C080000.
     */
    static final Segment[] segmentMapSmallAlt = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Nine segments covering 0x0C000000 up to 0x0C040000, 256 KiB, with no 0x40000 segment.
     */
    static final Segment[] segmentMapMinimal = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Holds the same twelve entries as fullSegmentMap, ending at 0x0C100000.
     */
    static final Segment[] segmentMapWide = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x0C080000, 0x00040000),
            new Segment(0x0C0C0000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Fourteen segments ending at 0x0C180000, 1.5 MiB: fullSegmentMap plus segments at 0x0C100000
     * and 0x0C140000.
     */
    static final Segment[] segmentMapExtended = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x0C080000, 0x00040000),
            new Segment(0x0C0C0000, 0x00040000),
            new Segment(0x0C100000, 0x00040000),
            new Segment(0x0C140000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };

    /**
     * Sixteen segments ending at 0x0C200000, 2 MiB: segmentMapExtended plus segments at 0x0C180000
     * and 0x0C1C0000.
     */
    static final Segment[] segmentMapLarge = {
            new Segment(0x0C000000, 0x00004000),
            new Segment(0x0C004000, 0x00004000),
            new Segment(0x0C008000, 0x00004000),
            new Segment(0x0C00C000, 0x00004000),
            new Segment(0x0C010000, 0x00004000),
            new Segment(0x0C014000, 0x00004000),
            new Segment(0x0C018000, 0x00004000),
            new Segment(0x0C01C000, 0x00004000),
            new Segment(0x0C020000, 0x00020000),
            new Segment(0x0C040000, 0x00040000),
            new Segment(0x0C080000, 0x00040000),
            new Segment(0x0C0C0000, 0x00040000),
            new Segment(0x0C100000, 0x00040000),
            new Segment(0x0C140000, 0x00040000),
            new Segment(0x0C180000, 0x00040000),
            new Segment(0x0C1C0000, 0x00040000),
            new Segment(0x00000000, 0x00000000)
    };
}
