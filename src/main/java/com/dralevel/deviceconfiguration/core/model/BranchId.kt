/*
 * Decodes a one-byte branch code from a kotlinx.io Source into a BranchId. Each enum entry has a
 * private Byte constant holding its code, and readBranchId picks the entry by comparing the byte
 * with those constants in a when, falling back to UNKNOWN. The enum only names the branches; the
 * constants alone decide the wire values.
 */
package com.dralevel.deviceconfiguration.core.model

import kotlinx.io.Source

/**
 * Enum ordinals are not the wire codes. They match for codes 0–65, but CASTLE_RUBEZH_ETH3_0 has
 * ordinal 66 and code 69, and later entries drift further because of the gaps, so decode through
 * readBranchId and never by ordinal. A new entry needs its own constant and branch, or it can
 * never be produced.
 */
@Suppress("EnumNaming")
public enum class BranchId {
    TEST_3_0, R500_3_0, R900I_3_0, R5004D_3_0,
    TEST_4_0, E500_4_0, R500_4_0, Z500_4_0, E900I_4_0, R900I_4_0, Z900I_4_0, E5004D_4_0, R5004D_4_0, Z5004D_4_0,
    TEST_4_1, E500_4_1, R500_4_1, Z500_4_1, E900I_4_1, R900I_4_1, Z900I_4_1, E5004D_4_1, R5004D_4_1, Z5004D_4_1,
    TEST_4_2, E500_4_2, R500_4_2, E900I_4_2, R900I_4_2, R5004D_4_2, E5004D_4_2,
    TEST_NEXT_1_0, NEXTE_1_0,
    TEST_NEXT_1_2, NEXTE_1_2, E500U_4_2, R500U_4_2, E900U_4_2, R900U_4_2, E300U_1_2,
    TEST_E100_1_0, E100_1_0_1,
    E300H_1_2,
    E100_1_0_2,
    TEST_E300MDB_1_0, E300MDB_1_0,
    BOLID_4_3, BOLID_ETH3_0,
    AUTOTEST_1_0, AUTOTESTTRG_4_3,

    /**
     * The CASTLE_ and RUBEZH_ entries here take codes 50–65 and 69.
     */
    CASTLE_E500_4_2, CASTLE_R500_4_2, CASTLE_E900I_4_2, CASTLE_R900I_4_2,
    CASTLE_R5004D_4_2, CASTLE_E5004D_4_2,
    CASTLE_NEXTE_1_2,
    CASTLE_E300H_1_2, CASTLE_E100_1_0,
    CASTLE_BOLID_ETH3_0,
    RUBEZH_ETH3_0,
    CASTLE_E500U_4_2, CASTLE_R500U_4_2, CASTLE_E900U_4_2, CASTLE_R900U_4_2,
    CASTLE_E300U_1_2,
    CASTLE_RUBEZH_ETH3_0,

    /**
     * These entries take codes 71–115, with the gaps listed at the constants.
     */
    E510_R50, E2_R10, E4_R10, E310_R10,
    E510PRO_R52,
    E2PRO_R10, E4PRO_R10,
    E510ML_R50, E510SL_R50,
    E510_R54, E510PRO_R54,
    E510ML_R54, E510SL_R54,
    E2_R13, E4_R13,
    E2PRO_R13, E4PRO_R13,
    E510_R70, E510PRO_R70,
    E210_R10,
    E2LITE_R30, E4LITE_R30,
    E2PRO_R40, E4PRO_R40,
    E2LITE_R10, E4LITE_R10,
    E210_R13,
    E2_R30, E4_R30, E2PRO_R30, E4PRO_R30,

    /**
     * UNKNOWN has no code of its own; it is what readBranchId returns for any byte with no
     * matching constant.
     */
    UNKNOWN;
}

/**
 * Each constant is the one-byte code that readBranchId matches against the byte read from the
 * source. The numbers matter, not the names or their order, so renumbering one changes how
 * existing input decodes. Keep every value unique, because a duplicate makes the later when branch
 * unreachable.
 */
private const val TEST_3_0: Byte = 0
private const val R500_3_0: Byte = 1
private const val R900I_3_0: Byte = 2
private const val R5004D_3_0: Byte = 3
/**
 * Each of the 4_0, 4_1 and 4_2 groups opens with its TEST_ code: 4, 14 and 24.
 */
private const val TEST_4_0: Byte = 4
private const val E500_4_0: Byte = 5
private const val R500_4_0: Byte = 6
private const val Z500_4_0: Byte = 7
private const val E900I_4_0: Byte = 8
private const val R900I_4_0: Byte = 9
private const val Z900I_4_0: Byte = 10
private const val E5004D_4_0: Byte = 11
private const val R5004D_4_0: Byte = 12
private const val Z5004D_4_0: Byte = 13
/**
 * The 4_1 group repeats the 4_0 order, so each 4_1 code is its 4_0 code plus 10, for example
 * R900I_4_0 at 9 and R900I_4_1 at 19.
 */
private const val TEST_4_1: Byte = 14
private const val E500_4_1: Byte = 15
private const val R500_4_1: Byte = 16
private const val Z500_4_1: Byte = 17
private const val E900I_4_1: Byte = 18
private const val R900I_4_1: Byte = 19
private const val Z900I_4_1: Byte = 20
private const val E5004D_4_1: Byte = 21
private const val R5004D_4_1: Byte = 22
private const val Z5004D_4_1: Byte = 23
/**
 * The 4_2 group has no Z variants, so it spans only 24–30 before the NEXT codes begin at 31.
 */
private const val TEST_4_2: Byte = 24
private const val E500_4_2: Byte = 25
private const val R500_4_2: Byte = 26
private const val E900I_4_2: Byte = 27
private const val R900I_4_2: Byte = 28
/**
 * In the 4_2 group, R5004D (29) comes before E5004D (30), the reverse of the 4_0 and 4_1 groups.
 * Keep the numbers as they are rather than following the pattern.
 */
private const val R5004D_4_2: Byte = 29
private const val E5004D_4_2: Byte = 30
/**
 * The NEXT codes alternate TEST_ and non-TEST entries: TEST_NEXT_1_0 31, NEXTE_1_0 32,
 * TEST_NEXT_1_2 33, NEXTE_1_2 34.
 */
private const val TEST_NEXT_1_0: Byte = 31
private const val NEXTE_1_0: Byte = 32
private const val TEST_NEXT_1_2: Byte = 33
private const val NEXTE_1_2: Byte = 34
private const val E500U_4_2: Byte = 35
private const val R500U_4_2: Byte = 36
private const val E900U_4_2: Byte = 37
private const val R900U_4_2: Byte = 38
private const val E300U_1_2: Byte = 39
private const val TEST_E100_1_0: Byte = 40
/**
 * E100_1_0_1 (41) and E100_1_0_2 (43) are separate codes with E300H_1_2 between them, and each
 * needs its own branch.
 */
private const val E100_1_0_1: Byte = 41
private const val E300H_1_2: Byte = 42
private const val E100_1_0_2: Byte = 43
/**
 * TEST_E300MDB_1_0 and E300MDB_1_0 (44, 45) follow the same TEST_-then-non-TEST pairing.
 */
private const val TEST_E300MDB_1_0: Byte = 44
private const val E300MDB_1_0: Byte = 45
private const val BOLID_4_3: Byte = 46
private const val BOLID_ETH3_0: Byte = 47
private const val AUTOTEST_1_0: Byte = 48
private const val AUTOTESTTRG_4_3: Byte = 49
/**
 * CASTLE codes 50–55 are the 4_2 codes 25–30 plus 25 and keep R5004D before E5004D: R5004D_4_2 at
 * 29 lines up with CASTLE_R5004D_4_2 at 54.
 */
private const val CASTLE_E500_4_2: Byte = 50
private const val CASTLE_R500_4_2: Byte = 51
private const val CASTLE_E900I_4_2: Byte = 52
private const val CASTLE_R900I_4_2: Byte = 53
private const val CASTLE_R5004D_4_2: Byte = 54
private const val CASTLE_E5004D_4_2: Byte = 55
private const val CASTLE_NEXTE_1_2: Byte = 56
private const val CASTLE_E300H_1_2: Byte = 57
private const val CASTLE_E100_1_0: Byte = 58
private const val CASTLE_BOLID_ETH3_0: Byte = 59
private const val RUBEZH_ETH3_0: Byte = 60
/**
 * The CASTLE U codes 61–65 are the U codes 35–39 plus 26, so E500U_4_2 at 35 lines up with
 * CASTLE_E500U_4_2 at 61.
 */
private const val CASTLE_E500U_4_2: Byte = 61
private const val CASTLE_R500U_4_2: Byte = 62
private const val CASTLE_E900U_4_2: Byte = 63
private const val CASTLE_R900U_4_2: Byte = 64
private const val CASTLE_E300U_1_2: Byte = 65
/**
 * From here the codes are not contiguous. 66–68, 70, 72–76, 85–87, 98, 104–105 and 108–110 have no
 * constant, so readBranchId maps them to UNKNOWN.
 */
private const val CASTLE_RUBEZH_ETH3_0: Byte = 69
private const val E510_R50: Byte = 71
/**
 * From here each E2 code sits directly below its E4 counterpart, as in 77 and 78, 92 and 93, and
 * 114 and 115.
 */
private const val E2_R10: Byte = 77
private const val E4_R10: Byte = 78
private const val E310_R10: Byte = 79
private const val E510PRO_R52: Byte = 80
private const val E2PRO_R10: Byte = 81
private const val E4PRO_R10: Byte = 82
private const val E510ML_R50: Byte = 83
private const val E510SL_R50: Byte = 84
private const val E510_R54: Byte = 88
private const val E510PRO_R54: Byte = 89
private const val E510ML_R54: Byte = 90
private const val E510SL_R54: Byte = 91
private const val E2_R13: Byte = 92
private const val E4_R13: Byte = 93
private const val E2PRO_R13: Byte = 94
private const val E4PRO_R13: Byte = 95
/**
 * E510_R70 and E510PRO_R70 are 96 and 97, and 98 has no constant.
 */
private const val E510_R70: Byte = 96
private const val E510PRO_R70: Byte = 97
private const val E210_R10: Byte = 99
private const val E2LITE_R30: Byte = 100
private const val E4LITE_R30: Byte = 101
private const val E2PRO_R40: Byte = 102
private const val E4PRO_R40: Byte = 103
/**
 * E2LITE_R10 and E4LITE_R10 are 106 and 107, above the R30 and R40 codes 100–103, so a larger code
 * does not mean a higher R suffix.
 */
private const val E2LITE_R10: Byte = 106
private const val E4LITE_R10: Byte = 107
private const val E210_R13: Byte = 111
private const val E2_R30: Byte = 112
private const val E4_R30: Byte = 113
private const val E2PRO_R30: Byte = 114
private const val E4PRO_R30: Byte = 115

/**
 * This consumes exactly one byte. Any value without a constant decodes as UNKNOWN instead of
 * failing. That includes 116–127 and every byte 0x80–0xFF, which is negative as a signed Byte. An
 * exhausted source makes readByte throw.
 */
fun Source.readBranchId(): BranchId = when (readByte()) {
    // The byte is compared against the constants in order and the first equal one wins. Because
    // the when is over Byte, not BranchId, the compiler cannot check that every enum entry has a
    // branch.
    TEST_3_0 -> BranchId.TEST_3_0
    R500_3_0 -> BranchId.R500_3_0
    R900I_3_0 -> BranchId.R900I_3_0
    R5004D_3_0 -> BranchId.R5004D_3_0
    TEST_4_0 -> BranchId.TEST_4_0
    E500_4_0 -> BranchId.E500_4_0
    R500_4_0 -> BranchId.R500_4_0
    Z500_4_0 -> BranchId.Z500_4_0
    E900I_4_0 -> BranchId.E900I_4_0
    R900I_4_0 -> BranchId.R900I_4_0
    Z900I_4_0 -> BranchId.Z900I_4_0
    E5004D_4_0 -> BranchId.E5004D_4_0
    R5004D_4_0 -> BranchId.R5004D_4_0
    Z5004D_4_0 -> BranchId.Z5004D_4_0
    TEST_4_1 -> BranchId.TEST_4_1
    E500_4_1 -> BranchId.E500_4_1
    R500_4_1 -> BranchId.R500_4_1
    Z500_4_1 -> BranchId.Z500_4_1
    E900I_4_1 -> BranchId.E900I_4_1
    R900I_4_1 -> BranchId.R900I_4_1
    Z900I_4_1 -> BranchId.Z900I_4_1
    E5004D_4_1 -> BranchId.E5004D_4_1
    R5004D_4_1 -> BranchId.R5004D_4_1
    Z5004D_4_1 -> BranchId.Z5004D_4_1
    TEST_4_2 -> BranchId.TEST_4_2
    E500_4_2 -> BranchId.E500_4_2
    R500_4_2 -> BranchId.R500_4_2
    E900I_4_2 -> BranchId.E900I_4_2
    R900I_4_2 -> BranchId.R900I_4_2
    R5004D_4_2 -> BranchId.R5004D_4_2
    E5004D_4_2 -> BranchId.E5004D_4_2
    TEST_NEXT_1_0 -> BranchId.TEST_NEXT_1_0
    NEXTE_1_0 -> BranchId.NEXTE_1_0
    TEST_NEXT_1_2 -> BranchId.TEST_NEXT_1_2
    NEXTE_1_2 -> BranchId.NEXTE_1_2
    E500U_4_2 -> BranchId.E500U_4_2
    R500U_4_2 -> BranchId.R500U_4_2
    E900U_4_2 -> BranchId.E900U_4_2
    R900U_4_2 -> BranchId.R900U_4_2
    E300U_1_2 -> BranchId.E300U_1_2
    TEST_E100_1_0 -> BranchId.TEST_E100_1_0
    E100_1_0_1 -> BranchId.E100_1_0_1
    E300H_1_2 -> BranchId.E300H_1_2
    E100_1_0_2 -> BranchId.E100_1_0_2
    TEST_E300MDB_1_0 -> BranchId.TEST_E300MDB_1_0
    E300MDB_1_0 -> BranchId.E300MDB_1_0
    BOLID_4_3 -> BranchId.BOLID_4_3
    BOLID_ETH3_0 -> BranchId.BOLID_ETH3_0
    AUTOTEST_1_0 -> BranchId.AUTOTEST_1_0
    AUTOTESTTRG_4_3 -> BranchId.AUTOTESTTRG_4_3
    CASTLE_E500_4_2 -> BranchId.CASTLE_E500_4_2
    CASTLE_R500_4_2 -> BranchId.CASTLE_R500_4_2
    CASTLE_E900I_4_2 -> BranchId.CASTLE_E900I_4_2
    CASTLE_R900I_4_2 -> BranchId.CASTLE_R900I_4_2
    CASTLE_R5004D_4_2 -> BranchId.CASTLE_R5004D_4_2
    CASTLE_E5004D_4_2 -> BranchId.CASTLE_E5004D_4_2
    CASTLE_NEXTE_1_2 -> BranchId.CASTLE_NEXTE_1_2
    CASTLE_E300H_1_2 -> BranchId.CASTLE_E300H_1_2
    CASTLE_E100_1_0 -> BranchId.CASTLE_E100_1_0
    CASTLE_BOLID_ETH3_0 -> BranchId.CASTLE_BOLID_ETH3_0
    RUBEZH_ETH3_0 -> BranchId.RUBEZH_ETH3_0
    CASTLE_E500U_4_2 -> BranchId.CASTLE_E500U_4_2
    CASTLE_R500U_4_2 -> BranchId.CASTLE_R500U_4_2
    CASTLE_E900U_4_2 -> BranchId.CASTLE_E900U_4_2
    CASTLE_R900U_4_2 -> BranchId.CASTLE_R900U_4_2
    CASTLE_E300U_1_2 -> BranchId.CASTLE_E300U_1_2
    // CASTLE_RUBEZH_ETH3_0 is matched at 69 even though the enum lists it with the CASTLE entries
    // that use 50–65.
    CASTLE_RUBEZH_ETH3_0 -> BranchId.CASTLE_RUBEZH_ETH3_0
    E510_R50 -> BranchId.E510_R50
    E2_R10 -> BranchId.E2_R10
    E4_R10 -> BranchId.E4_R10
    E310_R10 -> BranchId.E310_R10
    E510PRO_R52 -> BranchId.E510PRO_R52
    E2PRO_R10 -> BranchId.E2PRO_R10
    E4PRO_R10 -> BranchId.E4PRO_R10
    E510ML_R50 -> BranchId.E510ML_R50
    E510SL_R50 -> BranchId.E510SL_R50
    E510_R54 -> BranchId.E510_R54
    E510PRO_R54 -> BranchId.E510PRO_R54
    E510ML_R54 -> BranchId.E510ML_R54
    E510SL_R54 -> BranchId.E510SL_R54
    E2_R13 -> BranchId.E2_R13
    E4_R13 -> BranchId.E4_R13
    E2PRO_R13 -> BranchId.E2PRO_R13
    E4PRO_R13 -> BranchId.E4PRO_R13
    E510_R70 -> BranchId.E510_R70
    E510PRO_R70 -> BranchId.E510PRO_R70
    E210_R10 -> BranchId.E210_R10
    E2LITE_R30 -> BranchId.E2LITE_R30
    E4LITE_R30 -> BranchId.E4LITE_R30
    E2PRO_R40 -> BranchId.E2PRO_R40
    E4PRO_R40 -> BranchId.E4PRO_R40
    E2LITE_R10 -> BranchId.E2LITE_R10
    E4LITE_R10 -> BranchId.E4LITE_R10
    E210_R13 -> BranchId.E210_R13
    E2_R30 -> BranchId.E2_R30
    E4_R30 -> BranchId.E4_R30
    E2PRO_R30 -> BranchId.E2PRO_R30
    E4PRO_R30 -> BranchId.E4PRO_R30
    else -> BranchId.UNKNOWN
}
