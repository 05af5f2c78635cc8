/*
 * Holds two fixed int arrays of identifiers, created once at class load and shared by every
 * reader.
 */
package ids;

public final class ResourceIds {
    public static final int[] mainStyleIds = new int[] {
        0x7f040201, 0x7f040375
    };
    
    public static final int[] extraStyleIds = new int[] {
        0x010100b3, 0x7f04020b, 0x7f04020c, 0x7f04020d, 0x7f04023e, 0x7f040248, 0x7f040249
    };
}
