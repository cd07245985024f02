/*
 * Assigns an integer kind to every token the assembler's lexer and parser deal with: dot-prefixed
 * directives, type and modifier keywords, punctuation, Java Card bytecode mnemonics and literal
 * patterns. It also names two lexical states and holds tokenImage, whose entry at index k is the
 * display text for token kind k. Code that has a kind number can index tokenImage to get readable
 * text, so the constants and the array must stay in the same order.
 */
package com.sun.javacard.jcasm;

/**
 * All members are implicitly public, static and final, so a class that implements this interface
 * can use the names without qualifying them. Adding, removing or reordering a kind means
 * renumbering the later constants and shifting tokenImage to match.
 */
public interface ParserConstants {

  /**
   * Kind 0 marks end of input. Kinds 1 to 5 are the whitespace characters listed in tokenImage and
   * have no named constant, which is why the next name starts at 6.
   */
  int EOF = 0;
  /**
   * The three comment kinds have names and images of the form <NAME>, so tokenImage shows the
   * pattern name rather than any text that was matched.
   */
  int SINGLE_LINE_COMMENT = 6;
  int FORMAL_COMMENT = 7;
  int MULTI_LINE_COMMENT = 8;
  /**
   * Quoted images that begin with a dot, such as ".aid" and ".class", are section directives;
   * images without a dot, such as "classref" and "extends", are plain keywords used inside those
   * sections.
   */
  int AID = 9;
  int CLASS = 10;
  int FIELDS = 11;
  int EXTENDS = 12;
  int METHOD = 13;
  int APPLET = 14;
  int CLASSREF = 15;
  int PACKAGE = 16;
  int VERSION = 17;
  int IMPORTS = 18;
  int INTERFACE = 19;
  int CONSTANTPOOL = 20;
  int SUPERMETHODREF = 21;
  int STATICFIELDREF = 22;
  int STATICMETHODREF = 23;
  int SUPER_INTERFACE = 24;
  int INSTANCEFIELDREF = 25;
  int VIRTUALMETHODREF = 26;
  int PUBLIC_METHODTABLE = 27;
  int PACKAGE_METHODTABLE = 28;
  int INTERFACE_TABLE = 29;
  int REMOTE_INTERFACE_TABLE = 30;
  /**
   * RBRACE and END_METHOD (58) both have the image "}", so the mapping from text back to a kind is
   * not one-to-one, and a message built from tokenImage cannot tell the two apart.
   */
  int RBRACE = 31;
  int EQUALS = 32;
  int LPAREN = 33;
  int RPAREN = 34;
  int LBRACKET = 35;
  int RBRACKET = 36;
  /**
   * "int", "byte", "short" and "boolean" are separate kinds from their array forms (INTEGERARRAY,
   * BYTEARRAY and so on). For example, "int[]" is a single token of kind 45, not INTEGER followed
   * by brackets.
   */
  int INTEGER = 37;
  int BYTE = 38;
  int SHORT = 39;
  int BOOLEAN = 40;
  int LBRACE = 41;
  int COLON = 42;
  int SEMICOLON = 43;
  int DOT = 44;
  int INTEGERARRAY = 45;
  int FINAL = 46;
  int REMOTE = 47;
  int SHAREABLE = 48;
  int BYTEARRAY = 49;
  int STATIC = 50;
  int PUBLIC = 51;
  int SHORTARRAY = 52;
  int PRIVATE = 53;
  int ABSTRACT = 54;
  int BOOLEANARRAY = 55;
  int PROTECTED = 56;
  int DESCRIPTOR = 57;
  int END_METHOD = 58;
  /**
   * From here to EXCEPTIONTABLE, most kinds are instruction mnemonics. In the Java Card
   * instruction set, an s or i prefix selects the short or int variant. The numbers are token
   * kinds that follow the order of tokenImage, so they carry no meaning as instruction bytes.
   */
  int NOP = 59;
  int JSR = 60;
  int RET = 61;
  int NEW = 62;
  int SOR = 63;
  int IOR = 64;
  int S2B = 65;
  int S2I = 66;
  int I2B = 67;
  int I2S = 68;
  int POP = 69;
  int DUP = 70;
  int POP2 = 71;
  int DUP2 = 72;
  int SXOR = 73;
  int IXOR = 74;
  int SINC = 75;
  int IINC = 76;
  int ICMP = 77;
  int IFEQ = 78;
  int IFNE = 79;
  int IFLT = 80;
  int IFGE = 81;
  int IFGT = 82;
  int IFLE = 83;
  int GOTO = 84;
  int SADD = 85;
  int IADD = 86;
  int SSUB = 87;
  int ISUB = 88;
  int SMUL = 89;
  int IMUL = 90;
  int SDIV = 91;
  int IDIV = 92;
  int SREM = 93;
  int IREM = 94;
  int SNEG = 95;
  int INEG = 96;
  int SSHL = 97;
  int ISHL = 98;
  int SSHR = 99;
  int ISHR = 100;
  int SAND = 101;
  int IAND = 102;
  int ALOAD = 103;
  int SLOAD = 104;
  int ILOAD = 105;
  int DUP_X = 106;
  int SUSHR = 107;
  int IUSHR = 108;
  int SWAP_X = 109;
  int IFNULL = 110;
  int BSPUSH = 111;
  int SSPUSH = 112;
  int BIPUSH = 113;
  int SIPUSH = 114;
  int IIPUSH = 115;
  int AALOAD = 116;
  int BALOAD = 117;
  int SALOAD = 118;
  int IALOAD = 119;
  int ASTORE = 120;
  int SSTORE = 121;
  int ISTORE = 122;
  int RETURN = 123;
  int ATHROW = 124;
  /**
   * A _w suffix names the wide form of an instruction; it is a different token from the short
   * form, for example "ifeq_w" (128) versus "ifeq" (79).
   */
  int SINC_W = 125;
  int IINC_W = 126;
  int IFEQ_W = 127;
  int IFNE_W = 128;
  int IFLT_W = 129;
  int IFGE_W = 130;
  int IFGT_W = 131;
  int IFLE_W = 132;
  int GOTO_W = 133;
  /**
   * ".stack" and ".locals" are directives even though they sit among the mnemonics, and "native"
   * is a keyword. Their kinds are fixed only by their position here, not by any grouping.
   */
  int STACK = 134;
  int NATIVE = 135;
  int LOCALS = 136;
  int IMPDEP1 = 137;
  int IMPDEP2 = 138;
  /**
   * Each numbered pair such as "aload" and "aload_0" gives two kinds, so an operand-less form and
   * a form that takes an index are told apart while the text is lexed.
   */
  int ALOAD_0 = 139;
  int ALOAD_1 = 140;
  int ALOAD_2 = 141;
  int ALOAD_3 = 142;
  int SLOAD_0 = 143;
  int SLOAD_1 = 144;
  int SLOAD_2 = 145;
  int SLOAD_3 = 146;
  int ILOAD_0 = 147;
  int ILOAD_1 = 148;
  int ILOAD_2 = 149;
  int ILOAD_3 = 150;
  int AASTORE = 151;
  int BASTORE = 152;
  int SASTORE = 153;
  int IASTORE = 154;
  int ARETURN = 155;
  int SRETURN = 156;
  int IRETURN = 157;
  int SCONST_0 = 158;
  int SCONST_1 = 159;
  int SCONST_2 = 160;
  int SCONST_3 = 161;
  int SCONST_4 = 162;
  int SCONST_5 = 163;
  int ICONST_0 = 164;
  int ICONST_1 = 165;
  int ICONST_2 = 166;
  int ICONST_3 = 167;
  int ICONST_4 = 168;
  int ICONST_5 = 169;
  int ASTORE_0 = 170;
  int ASTORE_1 = 171;
  int ASTORE_2 = 172;
  int ASTORE_3 = 173;
  int SSTORE_0 = 174;
  int SSTORE_1 = 175;
  int SSTORE_2 = 176;
  int SSTORE_3 = 177;
  int ISTORE_0 = 178;
  int ISTORE_1 = 179;
  int ISTORE_2 = 180;
  int ISTORE_3 = 181;
  int NEWARRAY = 182;
  int IFNULL_W = 183;
  int ANEWARRAY = 184;
  int CHECKCAST = 185;
  int SCONST_M1 = 186;
  int ICONST_M1 = 187;
  int IFNONNULL = 188;
  int IF_ACMPEQ = 189;
  int IF_ACMPNE = 190;
  int IF_SCMPEQ = 191;
  int IF_SCMPNE = 192;
  int IF_SCMPLT = 193;
  int IF_SCMPGE = 194;
  int IF_SCMPGT = 195;
  int IF_SCMPLE = 196;
  /**
   * The _a, _b, _s and _i suffixes on field access mnemonics name the reference, byte, short and
   * int variants; _w and _this forms add further separate kinds.
   */
  int GETFIELD_A = 197;
  int GETFIELD_B = 198;
  int GETFIELD_S = 199;
  int GETFIELD_I = 200;
  int PUTFIELD_A = 201;
  int PUTFIELD_B = 202;
  int PUTFIELD_S = 203;
  int PUTFIELD_I = 204;
  int INSTANCEOF = 205;
  int IFNONNULL_W = 206;
  int IF_ACMPEQ_W = 207;
  int IF_ACMPNE_W = 208;
  int IF_SCMPEQ_W = 209;
  int IF_SCMPNE_W = 210;
  int IF_SCMPLT_W = 211;
  int IF_SCMPGE_W = 212;
  int IF_SCMPGT_W = 213;
  int IF_SCMPLE_W = 214;
  int ARRAYLENGTH = 215;
  int ACONST_NULL = 216;
  int GETSTATIC_A = 217;
  int GETSTATIC_B = 218;
  int GETSTATIC_S = 219;
  int GETSTATIC_I = 220;
  int PUTSTATIC_A = 221;
  int PUTSTATIC_B = 222;
  int PUTSTATIC_S = 223;
  int PUTSTATIC_I = 224;
  int STABLESWITCH = 225;
  int ITABLESWITCH = 226;
  int PUTFIELD_A_W = 227;
  int PUTFIELD_B_W = 228;
  int PUTFIELD_S_W = 229;
  int PUTFIELD_I_W = 230;
  int GETFIELD_A_W = 231;
  int GETFIELD_B_W = 232;
  int GETFIELD_S_W = 233;
  int GETFIELD_I_W = 234;
  int INVOKESTATIC = 235;
  int SLOOKUPSWITCH = 236;
  int ILOOKUPSWITCH = 237;
  int INVOKEVIRTUAL = 238;
  int INVOKESPECIAL = 239;
  int INVOKEINTERFACE = 240;
  int GETFIELD_A_THIS = 241;
  int GETFIELD_B_THIS = 242;
  int GETFIELD_S_THIS = 243;
  int GETFIELD_I_THIS = 244;
  int PUTFIELD_A_THIS = 245;
  int PUTFIELD_B_THIS = 246;
  int PUTFIELD_S_THIS = 247;
  int PUTFIELD_I_THIS = 248;
  int EXCEPTIONTABLE = 249;
  /**
   * The four integer-literal kinds and the remaining kinds down to DIGIT are pattern tokens, shown
   * in tokenImage as <NAME> rather than as quoted text.
   */
  int INTEGER_LITERAL = 250;
  int DECIMAL_LITERAL = 251;
  int HEX_LITERAL = 252;
  int OCTAL_LITERAL = 253;
  int CHARACTER_LITERAL = 254;
  int STRING_LITERAL = 255;
  int METHODNAME = 256;
  /**
   * METHODNAME, METHODDESCRIPTOR, IDENTIFIER and OBJECT are pattern kinds as well, so their images
   * name the pattern and not the source text.
   */
  int METHODDESCRIPTOR = 257;
  int IDENTIFIER = 258;
  int OBJECT = 259;
  int LETTER = 260;
  int DIGIT = 261;

  /**
   * DEFAULT and METHOD_BODY number lexical states, which are separate from token kinds, so DEFAULT
   * sharing the value 0 with EOF causes no clash.
   */
  int DEFAULT = 0;
  int METHOD_BODY = 1;

  /**
   * Entries wrapped in escaped quotes give the exact source text of a fixed token, while entries
   * in angle brackets name a pattern. The array has two more entries than the highest named kind:
   * "[]" at index 262 and "," at index 263 have kinds but no constant, so code that needs them
   * must use the numbers directly.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<SINGLE_LINE_COMMENT>",
    "<FORMAL_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "\".aid\"",
    "\".class\"",
    "\".fields\"",
    "\"extends\"",
    "\".method\"",
    "\".applet\"",
    "\"classref\"",
    "\".package\"",
    "\".version\"",
    "\".imports\"",
    "\".interface\"",
    "\".constantpool\"",
    "\"supermethodref\"",
    "\"staticfieldref\"",
    "\"staticmethodref\"",
    "\".superinterfaces\"",
    "\"instancefieldref\"",
    "\"virtualmethodref\"",
    "\".publicmethodtable\"",
    "\".packagemethodtable\"",
    "\".implementedinterfaceinfotable\"",
    "\".implementedremoteinterfaceinfotable\"",
    "\"}\"",
    "\"=\"",
    "\"(\"",
    "\")\"",
    "\"[\"",
    "\"]\"",
    "\"int\"",
    "\"byte\"",
    "\"short\"",
    "\"boolean\"",
    "\"{\"",
    "\":\"",
    "\";\"",
    "\".\"",
    "\"int[]\"",
    "\"final\"",
    "\".remote\"",
    "\".shareable\"",
    "\"byte[]\"",
    "\"static\"",
    "\"public\"",
    "\"short[]\"",
    "\"private\"",
    "\"abstract\"",
    "\"boolean[]\"",
    "\"protected\"",
    "\".descriptor\"",
    "\"}\"",
    "\"nop\"",
    "\"jsr\"",
    "\"ret\"",
    "\"new\"",
    "\"sor\"",
    "\"ior\"",
    "\"s2b\"",
    "\"s2i\"",
    "\"i2b\"",
    "\"i2s\"",
    "\"pop\"",
    "\"dup\"",
    "\"pop2\"",
    "\"dup2\"",
    "\"sxor\"",
    "\"ixor\"",
    "\"sinc\"",
    "\"iinc\"",
    "\"icmp\"",
    "\"ifeq\"",
    "\"ifne\"",
    "\"iflt\"",
    "\"ifge\"",
    "\"ifgt\"",
    "\"ifle\"",
    "\"goto\"",
    "\"sadd\"",
    "\"iadd\"",
    "\"ssub\"",
    "\"isub\"",
    "\"smul\"",
    "\"imul\"",
    "\"sdiv\"",
    "\"idiv\"",
    "\"srem\"",
    "\"irem\"",
    "\"sneg\"",
    "\"ineg\"",
    "\"sshl\"",
    "\"ishl\"",
    "\"sshr\"",
    "\"ishr\"",
    "\"sand\"",
    "\"iand\"",
    "\"aload\"",
    "\"sload\"",
    "\"iload\"",
    "\"dup_x\"",
    "\"sushr\"",
    "\"iushr\"",
    "\"swap_x\"",
    "\"ifnull\"",
    "\"bspush\"",
    "\"sspush\"",
    "\"bipush\"",
    "\"sipush\"",
    "\"iipush\"",
    "\"aaload\"",
    "\"baload\"",
    "\"saload\"",
    "\"iaload\"",
    "\"astore\"",
    "\"sstore\"",
    "\"istore\"",
    "\"return\"",
    "\"athrow\"",
    "\"sinc_w\"",
    "\"iinc_w\"",
    "\"ifeq_w\"",
    "\"ifne_w\"",
    "\"iflt_w\"",
    "\"ifge_w\"",
    "\"ifgt_w\"",
    "\"ifle_w\"",
    "\"goto_w\"",
    "\".stack\"",
    "\"native\"",
    "\".locals\"",
    "\"impdep1\"",
    "\"impdep2\"",
    "\"aload_0\"",
    "\"aload_1\"",
    "\"aload_2\"",
    "\"aload_3\"",
    "\"sload_0\"",
    "\"sload_1\"",
    "\"sload_2\"",
    "\"sload_3\"",
    "\"iload_0\"",
    "\"iload_1\"",
    "\"iload_2\"",
    "\"iload_3\"",
    "\"aastore\"",
    "\"bastore\"",
    "\"sastore\"",
    "\"iastore\"",
    "\"areturn\"",
    "\"sreturn\"",
    "\"ireturn\"",
    "\"sconst_0\"",
    "\"sconst_1\"",
    "\"sconst_2\"",
    "\"sconst_3\"",
    "\"sconst_4\"",
    "\"sconst_5\"",
    "\"iconst_0\"",
    "\"iconst_1\"",
    "\"iconst_2\"",
    "\"iconst_3\"",
    "\"iconst_4\"",
    "\"iconst_5\"",
    "\"astore_0\"",
    "\"astore_1\"",
    "\"astore_2\"",
    "\"astore_3\"",
    "\"sstore_0\"",
    "\"sstore_1\"",
    "\"sstore_2\"",
    "\"sstore_3\"",
    "\"istore_0\"",
    "\"istore_1\"",
    "\"istore_2\"",
    "\"istore_3\"",
    "\"newarray\"",
    "\"ifnull_w\"",
    "\"anewarray\"",
    "\"checkcast\"",
    "\"sconst_m1\"",
    "\"iconst_m1\"",
    "\"ifnonnull\"",
    "\"if_acmpeq\"",
    "\"if_acmpne\"",
    "\"if_scmpeq\"",
    "\"if_scmpne\"",
    "\"if_scmplt\"",
    "\"if_scmpge\"",
    "\"if_scmpgt\"",
    "\"if_scmple\"",
    "\"getfield_a\"",
    "\"getfield_b\"",
    "\"getfield_s\"",
    "\"getfield_i\"",
    "\"putfield_a\"",
    "\"putfield_b\"",
    "\"putfield_s\"",
    "\"putfield_i\"",
    "\"instanceof\"",
    "\"ifnonnull_w\"",
    "\"if_acmpeq_w\"",
    "\"if_acmpne_w\"",
    "\"if_scmpeq_w\"",
    "\"if_scmpne_w\"",
    "\"if_scmplt_w\"",
    "\"if_scmpge_w\"",
    "\"if_scmpgt_w\"",
    "\"if_scmple_w\"",
    "\"arraylength\"",
    "\"aconst_null\"",
    "\"getstatic_a\"",
    "\"getstatic_b\"",
    "\"getstatic_s\"",
    "\"getstatic_i\"",
    "\"putstatic_a\"",
    "\"putstatic_b\"",
    "\"putstatic_s\"",
    "\"putstatic_i\"",
    "\"stableswitch\"",
    "\"itableswitch\"",
    "\"putfield_a_w\"",
    "\"putfield_b_w\"",
    "\"putfield_s_w\"",
    "\"putfield_i_w\"",
    "\"getfield_a_w\"",
    "\"getfield_b_w\"",
    "\"getfield_s_w\"",
    "\"getfield_i_w\"",
    "\"invokestatic\"",
    "\"slookupswitch\"",
    "\"ilookupswitch\"",
    "\"invokevirtual\"",
    "\"invokespecial\"",
    "\"invokeinterface\"",
    "\"getfield_a_this\"",
    "\"getfield_b_this\"",
    "\"getfield_s_this\"",
    "\"getfield_i_this\"",
    "\"putfield_a_this\"",
    "\"putfield_b_this\"",
    "\"putfield_s_this\"",
    "\"putfield_i_this\"",
    "\".exceptiontable\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<CHARACTER_LITERAL>",
    "<STRING_LITERAL>",
    "<METHODNAME>",
    "<METHODDESCRIPTOR>",
    "<IDENTIFIER>",
    "<OBJECT>",
    "<LETTER>",
    "<DIGIT>",
    "\"[]\"",
    "\",\"",
  };

}
