/*
 * Holds five fixed arrays of int identifiers, grouped by name. Each array is created once when the
 * class loads; final fixes each reference but not its elements, and every reader shares the same
 * instances.
 */
package attrs;

public final class AttributeIds {
    
    /**
     * Its first value is also the first value of buttonAttrs.
     */
    public static final int[] toolbarAttrs = new int[] {
        0x010101a5, 0x0101031f, 0x01010647, 0x7f040032, 0x7f040202
    };
        
    public static final int[] iconAttrs = new int[] {
        0x7f0401a0, 0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4, 0x7f0401a5, 0x7f0401a6
    };
    
    public static final int[] textAttrs = new int[] {
        0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f04019e, 0x7f0401a7, 0x7f0401a8, 0x7f0401a9, 0x7f04041c
    };
    
    public static final int[] frameAttrs = new int[] {
        0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b, 0x01010510, 0x01010511, 0x01010512, 0x01010513
    };
        
    public static final int[] buttonAttrs = new int[] {
        0x010101a5, 0x01010514
    };
}
