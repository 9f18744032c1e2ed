package quicktime.jdirect;

/**
 * Bit layout and builders for a procInfo word. Each field sits at its Phase (lowest bit) and spans
 * its Width; builders return one field, and callers OR the results together.
 */
final class ProcInfo
{
    //
    // Calling Conventions
    //
    // Values for the first "word" of the procInfo
    //

    static final int kPascalStackBased = 0;
    static final int kCStackBased = 1;
    static final int kRegisterBased = 2;
    static final int kD0DispatchedPascalStackBased = 8;
    static final int kD1DispatchedPascalStackBased = 12;
    static final int kD0DispatchedCStackBased = 9;
    static final int kStackDispatchedPascalStackBased = 14;

    static final int kThinkCStackBased = 5;

    //
    // Register codes:
    // (Register result locations shift these codes left by 6 bits)
    //

    static final int kRegisterD0 = 0;
    static final int kRegisterD1 = 1;
    static final int kRegisterD2 = 2;
    static final int kRegisterD3 = 3;

    static final int kRegisterD4 = 8;
    static final int kRegisterD5 = 9;
    static final int kRegisterD6 = 10;
    static final int kRegisterD7 = 11;

    static final int kRegisterA0 = 4;
    static final int kRegisterA1 = 5;
    static final int kRegisterA2 = 6;
    static final int kRegisterA3 = 7;

    static final int kRegisterA4 = 12;
    static final int kRegisterA5 = 13;
    static final int kRegisterA6 = 14;

    // Result Location Codes:
    // These are or'd into the register field from above:

    static final int kCCRegisterCBit = 16;	// D-reg & or 0x10 for C bit
    static final int kCCRegisterVBit = 17;	// D-reg & or 0x11 for V bit
    static final int kCCRegisterZBit = 18;	// D-reg & or 0x12 for Z bit
    static final int kCCRegisterNBit = 19;	// D-reg & or 0x13 for N bit
    static final int kCCRegisterXBit = 20;	// D-reg & or 0x14 for X bit


    //
    // There are four codes for defining sizes:
    //

    private static final int kNoByteCode   = 0;
    private static final int kOneByteCode  = 1;
    private static final int kTwoByteCode  = 2;
    private static final int kFourByteCode = 3;

    //
    // Calling Convention and Result Fields
    //

    private static final int kCallingConventionWidth = 4;
    private static final int kCallingConventionPhase = 0;
    /**
     * Calling convention occupies bits 0-3, so this mask is 0xF.
     */
    private static final int kCallingConventionMask  = ((1 << kCallingConventionWidth) - 1) << kCallingConventionPhase;

    private static final int kResultSizeWidth = 2;
    /**
     * Result size sits just above the convention, in bits 4-5.
     */
    private static final int kResultSizePhase = kCallingConventionPhase + kCallingConventionWidth;
    private static final int kResultSizeMask  = ((1 << kResultSizeWidth) - 1) << kResultSizePhase;

    //
    // Stack-Based Parameter Definition
    //

    private static final int kStackParameterWidth = 2;
    private static final int kStackParameterPhase = kResultSizePhase + kResultSizeWidth;
    /**
     * The width here is 32 bits, so the shift is done in long: in int, 1 << 32 equals 1. Shifting
     * by the phase of 6 and casting to int keeps bits 6-31.
     */
    private static final int kStackParameterMask  = (int) (((1L << (kStackParameterWidth * 16)) - 1) << kStackParameterPhase);

    //
    // Register-Based Result Definition
    //

    private static final int kRegisterResultLocationWidth = 5;
    /**
     * This starts at bit 6, the same bit as stack parameters. Only one of the two layouts applies
     * to a given calling convention.
     */
    private static final int kRegisterResultLocationPhase = kResultSizePhase + kResultSizeWidth;

    //
    // Register-Based Parameter Definition
    //

    private static final int kRegisterParameterWidth       = 5;
    private static final int kRegisterParameterPhase      = kRegisterResultLocationPhase + kRegisterResultLocationWidth;
    /**
     * Holds four 5-bit parameter slots, covering bits 11-30.
     */
    private static final int kRegisterParameterMask       = ((1 << (kRegisterParameterWidth * 4)) - 1) << kRegisterParameterPhase;

    //
    // Register parameter info is defined thusly:
    //

    private static final int kRegisterParameterSizePhase  = 0;
    private static final int kRegisterParameterSizeWidth  = 2;
    /**
     * Inside each 5-bit slot, the size code takes the low 2 bits and the register number follows.
     */
    private static final int kRegisterParameterWhichPhase = kRegisterParameterSizePhase + kRegisterParameterSizeWidth;
    private static final int kRegisterParameterWhichWidth = 3;

    //
    // D0 Dispatched Pascal Stack Based Routines
    //

    private static final int kDispatchedSelectorSizeWidth = 2;
    private static final int kDispatchedSelectorSizePhase = kResultSizePhase + kResultSizeWidth;
    private static final int kDispatchedParameterPhase    = kDispatchedSelectorSizePhase + kDispatchedSelectorSizeWidth;

    //
    // Stack Dispatched Pascal Stack Based Routines
    //

    private static final int kSpecialCaseSelectorWidth = 6;
    private static final int kSpecialCaseSelectorPhase = kCallingConventionPhase + kCallingConventionWidth;
    private static final int kSpecialCaseSelectorMask  = ((1 << kSpecialCaseSelectorWidth) - 1) << kSpecialCaseSelectorPhase;

    //
    // Component Manager Fields
    //

    private static final int kComponentMgrResultSizeWidth = 2;
    /**
     * The selector size sits at bits 6-7 and dispatched parameters start at 8, so this is bit 10.
     * Parameters then start at bit 12.
     */
    private static final int kComponentMgrResultSizePhase = kDispatchedParameterPhase + kDispatchedSelectorSizeWidth;
    private static final int kComponentMgrParameterWidth  = 2;
    private static final int kComponentMgrParameterPhase  = kComponentMgrResultSizePhase + kComponentMgrResultSizeWidth;

    //
    // Special Case codes are defined thusly:
    //

    private final static int kSpecialCase = 0xF;


    //
    // Routine Descriptor Macros
    //

    private ProcInfo() {}

    //
    // Setting result size, without setting any parameter size or location.
    //

    static final int RESULT_SIZE(int size)
    {
        // Example: size 4 gives code 3, and 3 << 4 is 0x30.
        return SIZE_CODE(size) << kResultSizePhase;
    }

    //
    // For Pascal-Stack-Based Routines:
    //
    static final int STACK_ROUTINE_PARAMETER(int position, int size)
    {
        // The + binds tighter than <<, so the shift is the phase plus 2 bits per earlier
        // parameter. Position is 1-based; position 0 would land on the result-size bits. Example:
        // position 3, size 4 gives 3 << 10, which is 0xC00.
        return SIZE_CODE(size) << kStackParameterPhase + ((position - 1) * kStackParameterWidth);
    }

    //
    // For D1/D0 Dispatched-Pascal-Stack-Based-Routines:
    //
    static final int DISPATCHED_STACK_ROUTINE_PARAMETER(int position, int size)
    {
        // Same as the stack form but starting at bit 8. Example: position 1, size 2 gives 2 << 8,
        // which is 0x200.
        return SIZE_CODE(size) << kDispatchedParameterPhase + ((position - 1) * kStackParameterWidth);
    }

    static final int DISPATCHED_STACK_ROUTINE_SELECTOR_SIZE(int size)
    {
        return SIZE_CODE(size) << kDispatchedSelectorSizePhase;
    }

    static final int REGISTER_RESULT_LOCATION(int location)
    {
        return location << kRegisterResultLocationPhase;
    }

    static final int REGISTER_ROUTINE_PARAMETER(int position, int register, int size)
    {
        // Example: position 1, register 1 (D1), size 4 gives (3 | 1 << 2) << 11, which is 0x3800.
        return ((SIZE_CODE(size)) | (register << kRegisterParameterSizeWidth))
            << (kRegisterParameterPhase + ((position - 1) * kRegisterParameterWidth));
    }

    //
    // Now defining calls for a ComponentManager style dispatch:
    //
    static final int COMPONENT_MGR_RESULT_SIZE(int size)
    {
        return SIZE_CODE(size) << kComponentMgrResultSizePhase;
    }

    static final int COMPONENT_MGR_PARAMETER(int position, int size)
    {
        // Example: position 1, size 4 gives 3 << 12, which is 0x3000.
        return SIZE_CODE(size) << kComponentMgrParameterPhase + ((position - 1) * kComponentMgrParameterWidth);
    }

    //
    // Pascal-Stack-Based Special Case.
    //
    static final int SPECIAL_CASE_PROCINFO(int selector)
    {
        // 0xF fills the convention field. The selector is not masked, so values of 64 or more
        // spill past its 6 bits.
        return kSpecialCase | (selector << kSpecialCaseSelectorPhase);
    }

    //
    // Maps a byte size (1, 2 or 4) to its size code; other sizes give kNoByteCode.
    //
    private static final int SIZE_CODE(int size)
    {
        int code = kNoByteCode;
        switch (size) {
            case 1: code = kOneByteCode; break;
            case 2: code = kTwoByteCode; break;
            case 4: code = kFourByteCode; break;
        }
        return code;
    }
}
