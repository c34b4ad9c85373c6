/*
 * Holds a set of shared integer constants, two helpers that split a code into 16-bit halves, and
 * one static array of Component2 slots. The array is created by the static initializer when the
 * class loads. It is then read or replaced through getSlots and setSlots, so every caller shares
 * whichever array was last set.
 */
package app.linkage;

/**
 * Several constants carry equal values, for example CODE_256 and CODE_256_B are both 256, and
 * CODE_21, CODE_21_B and CODE_21_C are all 21, so comparing a value against them cannot tell them
 * apart.
 */
public class Codes
{
  public static final int CODE_256 = 256;
  public static final int CODE_256_B = 256;
  public static final int CODE_257 = 257;
  public static final int CODE_258 = 258;
  public static final int CODE_259 = 259;
  public static final int CODE_260 = 260;
  public static final int CODE_261 = 261;
  public static final int CODE_262 = 262;
  public static final int CODE_263 = 263;
  public static final int CODE_512 = 512;
  public static final int CODE_512_B = 512;
  public static final int CODE_513 = 513;
  public static final int CODE_514 = 514;
  public static final int CODE_515 = 515;
  public static final int CODE_516 = 516;
  public static final int CODE_517 = 517;
  public static final int CODE_518 = 518;
  public static final int CODE_519 = 519;
  public static final int CODE_520 = 520;
  public static final int CODE_521 = 521;
  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_4 = 4;
  public static final int CODE_8 = 8;
  public static final int CODE_16 = 16;
  public static final int CODE_522 = 522;
  public static final int CODE_523 = 523;
  public static final int CODE_524 = 524;
  public static final int CODE_1_B = 1;
  public static final int CODE_2_B = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4_B = 4;
  public static final int CODE_8_B = 8;
  public static final int CODE_9 = 9;
  public static final int CODE_12 = 12;
  public static final int CODE_13 = 13;
  public static final int CODE_16_B = 16;
  public static final int CODE_17 = 17;
  public static final int CODE_18 = 18;
  public static final int CODE_19 = 19;
  public static final int CODE_20 = 20;
  public static final int CODE_21 = 21;
  public static final int CODE_21_B = 21;
  public static final int CODE_21_C = 21;
  public static final int CODE_23 = 23;
  public static final int CODE_24 = 24;
  public static final int CODE_25 = 25;
  public static final int CODE_25_B = 25;
  public static final int CODE_27 = 27;
  public static final int CODE_28 = 28;
  public static final int CODE_29 = 29;
  public static final int CODE_30 = 30;
  public static final int CODE_31 = 31;
  public static final int CODE_32 = 32;
  public static final int CODE_33 = 33;
  public static final int CODE_34 = 34;
  public static final int CODE_35 = 35;
  public static final int CODE_36 = 36;
  public static final int CODE_37 = 37;
  public static final int CODE_38 = 38;
  public static final int CODE_39 = 39;
  public static final int CODE_40 = 40;
  public static final int CODE_41 = 41;
  public static final int CODE_42 = 42;
  public static final int CODE_43 = 43;
  public static final int CODE_44 = 44;
  public static final int CODE_45 = 45;
  public static final int CODE_46 = 46;
  public static final int CODE_47 = 47;
  public static final int CODE_160 = 160;
  public static final int CODE_161 = 161;
  public static final int CODE_162 = 162;
  public static final int CODE_163 = 163;
  public static final int CODE_164 = 164;
  public static final int CODE_165 = 165;
  public static final int CODE_96 = 96;
  public static final int CODE_97 = 97;
  public static final int CODE_98 = 98;
  public static final int CODE_99 = 99;
  public static final int CODE_100 = 100;
  public static final int CODE_101 = 101;
  public static final int CODE_102 = 102;
  public static final int CODE_103 = 103;
  public static final int CODE_104 = 104;
  public static final int CODE_105 = 105;
  public static final int CODE_106 = 106;
  public static final int CODE_107 = 107;
  public static final int CODE_108 = 108;
  public static final int CODE_109 = 109;
  public static final int CODE_110 = 110;
  public static final int CODE_111 = 111;
  public static final int CODE_112 = 112;
  public static final int CODE_113 = 113;
  public static final int CODE_114 = 114;
  public static final int CODE_115 = 115;
  public static final int CODE_116 = 116;
  public static final int CODE_117 = 117;
  public static final int CODE_118 = 118;
  public static final int CODE_119 = 119;
  public static final int CODE_120 = 120;
  public static final int CODE_121 = 121;
  public static final int CODE_122 = 122;
  public static final int CODE_123 = 123;
  public static final int CODE_124 = 124;
  public static final int CODE_125 = 125;
  public static final int CODE_126 = 126;
  public static final int CODE_127 = 127;
  public static final int CODE_128 = 128;
  public static final int CODE_129 = 129;
  public static final int CODE_130 = 130;
  public static final int CODE_131 = 131;
  public static final int CODE_132 = 132;
  public static final int CODE_133 = 133;
  public static final int CODE_134 = 134;
  public static final int CODE_135 = 135;
  public static final int CODE_144 = 144;
  public static final int CODE_145 = 145;
  public static final int CODE_0 = 0;
  public static final int CODE_1_C = 1;
  public static final int CODE_2_C = 2;
  public static final int CODE_3_B = 3;
  public static final int CODE_186 = 186;
  public static final int CODE_187 = 187;
  public static final int CODE_188 = 188;
  public static final int CODE_189 = 189;
  public static final int CODE_190 = 190;
  public static final int CODE_191 = 191;
  public static final int CODE_192 = 192;
  public static final int CODE_219 = 219;
  public static final int CODE_220 = 220;
  public static final int CODE_221 = 221;
  public static final int CODE_222 = 222;
  public static final int CODE_223 = 223;
  public static final int CODE_146 = 146;
  /**
   * Shared by every caller; getSlots hands out this array reference itself, so writes to its
   * elements are seen by all users of the class.
   */
  private static Component2[] slots;
  
  /**
   * Keeps bits 0 to 15 and casts to short, so values above 32767 come back negative. For example,
   * 131075 (2 * 65536 + 3) gives 3, and 65535 gives -1.
   */
  public static short lowWord(long code)
  {
    return (short)(int)(code & 65535L);
  }
  
  /**
   * Replaces the shared array for all callers; nothing stops a null argument, after which getSlots
   * returns null.
   */
  public static void setSlots(Component2[] slots)
  {
    Codes.slots = slots;
  }
  
  public static Component2[] getSlots()
  {
    return slots;
  }
  
  /**
   * Shifts right by 16 and masks 16 bits, so only bits 16 to 31 matter and any higher bits of the
   * long are dropped. For example, 131075 gives 2; a code of -1 gives -1 after the short cast.
   */
  public static short highWord(long code)
  {
    return (short)(int)(code >> 16 & 65535L);
  }
  
  /**
   * The field has no initializer of its own, so it is still null when this block runs at class
   * load. The block therefore always installs a one-element array whose only element is null.
   */
  static
  {
    // The null check means an array set before this point would be kept, but here there is none
    // yet.
    if (getSlots() == null) {
      setSlots(new Component2[1]);
    }
  }
}
