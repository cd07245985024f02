/*
 * Turns the text of a card assembly file into a JCPackage with a recursive-descent reader whose
 * state lives entirely in static fields. ReInit, also run by the constructor, loads the whole
 * input into src and clears the position, the lookahead token and the package state.
 * PackageDeclaration then drives the declaration readers, which pull tokens through peek, consume,
 * at and expect, a one-token lookahead over nextToken. The package object created early in
 * PackageDeclaration is shared by every later reader. Constant pool entries are added to it before
 * any instruction needs to resolve a pool index, and each class, field and method is added to it
 * once that item is fully read.
 */
package com.sun.javacard.jcasm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Reads a card assembly (.jca) file into a JCPackage. The token kinds are those of
 * ParserConstants; keywords are matched without regard to case. The state is static: a new
 * Parser, or ReInit, points the parser at the next input, and PackageDeclaration reads it.
 */
public class Parser implements ParserConstants {

  /** The name of the input, used in messages and kept in the package. */
  public static String inputSpec;

  /** Kinds of the two tokens that have no named constant, see ParserConstants.tokenImage. */
  static final int BRACKETS = 262;
  static final int COMMA = 263;

  /** Token of the first class without a class token; such classes count up from here. */
  private static final int HIDDEN_CLASS_TOKEN = 0x7FFF;

  private static final Pattern METHOD_DESCRIPTOR =
      Pattern.compile("\\((\\[?([BZSI]|L[^;()]+;))*\\)(V|\\[?([BZSI]|L[^;()]+;))");

  /**
   * Maps lower-cased keyword text to its token kind; nextToken lower-cases what it reads before
   * looking it up, so keywords match in any case.
   */
  private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
  /**
   * Maps lower-case modifier words to their java.lang.reflect.Modifier bits; modifiers() ORs these
   * together.
   */
  private static final Map<String, Integer> MODIFIERS = new HashMap<String, Integer>();

  static {
    // This walks kinds AID through EXCEPTIONTABLE as one contiguous range. An image is kept when
    // its second character is '.' or a letter, which skips the punctuation kinds, and the first
    // and last characters are dropped before the text is lower-cased.
    for (int kind = AID; kind <= EXCEPTIONTABLE; kind++) {
      String image = tokenImage[kind];
      char first = image.charAt(1);
      if (first == '.' || Character.isLetter(first)) {
        KEYWORDS.put(image.substring(1, image.length() - 1).toLowerCase(), kind);
      }
    }
    MODIFIERS.put("public", Modifier.PUBLIC);
    MODIFIERS.put("private", Modifier.PRIVATE);
    MODIFIERS.put("protected", Modifier.PROTECTED);
    MODIFIERS.put("static", Modifier.STATIC);
    MODIFIERS.put("final", Modifier.FINAL);
    MODIFIERS.put("abstract", Modifier.ABSTRACT);
    MODIFIERS.put("native", Modifier.NATIVE);
    MODIFIERS.put("synchronized", Modifier.SYNCHRONIZED);
    MODIFIERS.put("transient", Modifier.TRANSIENT);
    MODIFIERS.put("volatile", Modifier.VOLATILE);
    MODIFIERS.put("strictfp", Modifier.STRICT);
  }

  // The input and the position of the next character.
  private static String src = "";
  /**
   * ReInit declares no checked exception, so a failed read is parked here and raised as a
   * ParseException by PackageDeclaration.
   */
  private static IOException readError;
  /**
   * pos indexes into src; line and column are 1-based and are kept in step by advance.
   */
  private static int pos;
  private static int line;
  private static int column;

  // The token after the last one consumed, once looked at.
  private static Token next;

  /**
   * Created by PackageDeclaration after .aid and .version; every reader from imports() on
   * dereferences it.
   */
  private static JCPackage pkg;
  /**
   * Set before anything else is read, because qualify prefixes it to unqualified class names.
   */
  private static String pkgName;
  /**
   * Counts the classes that were given no token, so that each receives the next number after
   * HIDDEN_CLASS_TOKEN; ReInit sets it back to zero.
   */
  private static int hiddenClassCount;

  /**
   * Because all state is static, a new Parser discards whatever input an earlier one was reading.
   */
  public Parser(InputStream in) {
    ReInit(in);
  }

  /** Reads the whole stream; parsing starts over on it. */
  public static void ReInit(InputStream in) {
    readError = null;
    try {
      // The entire stream is read up front and decoded as UTF-8, so the lexer works by index over
      // a single string.
      src = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      src = "";
      readError = e;
    }
    // The position, lookahead and package state are all cleared so that nothing from a previous
    // input leaks into this one.
    pos = 0;
    line = 1;
    column = 1;
    next = null;
    pkg = null;
    pkgName = null;
    hiddenClassCount = 0;
  }

  /**
   * Reads ".package name { .aid ...; .version ...; [.imports] [.applet] [.constantPool] classes }"
   * and returns the package. Errors in the declarations themselves (a repeated name, a bad token)
   * are reported through Msg and counted in Globals.errors; syntax errors throw.
   */
  public static JCPackage PackageDeclaration() throws ParseException {
    // A read failure saved by ReInit is reported here, before any token is lexed.
    if (readError != null) {
      throw new ParseException(inputSpec + ": " + readError);
    }
    // The line of the ".package" token becomes the package's line number.
    Token start = expect(PACKAGE);
    pkgName = qualifiedName();
    expect(LBRACE);
    Aid aid = null;
    int[] version = null;
    // .aid and .version may come in either order and may repeat (the last one wins); each is
    // followed by ';'.
    while (at(AID) || at(VERSION)) {
      if (consume().kind == AID) {
        aid = aid();
      } else {
        version = version();
      }
      expect(SEMICOLON);
    }
    // Both are required. The error points at the first token after these lines and names the
    // missing keyword.
    if (aid == null) {
      throw error(peek(), tokenImage[AID]);
    }
    if (version == null) {
      throw error(peek(), tokenImage[VERSION]);
    }
    // version() returns {major, minor}.
    pkg = new JCPackage(pkgName, new PackageIdentifier(aid, version[0], version[1]),
        start.beginLine);
    pkg.inputSpec = inputSpec;

    // The optional sections must come in this fixed order. A section placed out of order is not
    // taken by any later check, so parsing fails at expect(RBRACE).
    if (at(IMPORTS)) {
      imports();
    }
    if (at(APPLET)) {
      applets();
    }
    if (at(CONSTANTPOOL)) {
      constantPool();
    }
    // Classes and interfaces may be interleaved in any order until neither keyword follows.
    while (at(CLASS) || at(INTERFACE)) {
      classDeclaration();
    }
    expect(RBRACE);
    // Requiring EOF makes any text after the package's closing brace an error.
    expect(EOF);
    return pkg;
  }

  // ------------------------------------------------------------------ declarations

  private static void imports() throws ParseException {
    expect(IMPORTS);
    expect(LBRACE);
    // Each line is an AID followed by a version, as in "0xA0:0:0:0:0x62:1 1.0;", and the packages
    // are added in the order given.
    while (!at(RBRACE)) {
      Aid aid = aid();
      int[] version = version();
      expect(SEMICOLON);
      pkg.addImport(new PackageIdentifier(aid, version[0], version[1]));
    }
    // Consumes the closing '}' that ended the loop.
    consume();
  }

  private static void applets() throws ParseException {
    expect(APPLET);
    expect(LBRACE);
    while (!at(RBRACE)) {
      Aid aid = aid();
      // The class name is qualified, so "Wallet" in package "com/x" becomes "com/x/Wallet".
      String cls = qualify(word());
      expect(SEMICOLON);
      String simpleName = cls.substring(cls.lastIndexOf('/') + 1);
      // Each applet's install method is named from the class, for example
      // "com/x/Wallet/install([BSB)V", and its simple name is the text after the last '/'.
      pkg.addApplet(new AppletDeclarator(aid, cls + "/install([BSB)V", simpleName));
    }
    consume();
  }

  /**
   * Entries are numbered in the order given. Each is ".classRef C", "staticMethodRef",
   * "virtualMethodRef" or "superMethodRef" with a method, or "staticFieldRef" or
   * "instanceFieldRef" with a type and a field; method entries may be followed by
   * ".descriptor" lines.
   */
  private static void constantPool() throws ParseException {
    expect(CONSTANTPOOL);
    expect(LBRACE);
    while (!at(RBRACE)) {
      // Descriptor lines add no pool entry, so they do not shift the numbering of the entries
      // around them.
      if (at(DESCRIPTOR)) {
        descriptor();
        continue;
      }
      // A DOT is accepted only in front of a classRef; after it, any other token ends parsing with
      // an error.
      if (at(DOT)) {
        consume();
        if (!at(CLASSREF)) {
          throw error(peek(), tokenImage[CLASSREF]);
        }
      }
      Token kind = consume();
      Info info;
      switch (kind.kind) {
        case CLASSREF: {
          Ref ref = classRef();
          // A name refers to a class in this package; otherwise the entry holds the package and
          // class tokens of an imported class.
          info = ref.name != null
              ? new ClassRefInfo(pkg.getIdentifier(), ref.name)
              : new ClassRefInfo(ref.pid, ref.classToken);
          break;
        }
        case STATICMETHODREF:
        case VIRTUALMETHODREF:
        case SUPERMETHODREF:
          info = methodRef(kind);
          break;
        case STATICFIELDREF:
        case INSTANCEFIELDREF:
          info = fieldRef(kind);
          break;
        default:
          throw error(kind, tokenImage[CLASSREF]);
      }
      expect(SEMICOLON);
      // An entry's line is the line of its kind token.
      info.lineNumber = kind.beginLine;
      pkg.addConstantPoolEntry(info);
    }
    consume();
  }

  private static Info methodRef(Token kind) throws ParseException {
    // A leading integer selects the imported form "p.c.m(desc)", with package, class and method
    // tokens.
    if (at(INTEGER_LITERAL)) {
      Token first = peek();
      Ref ref = classRef();
      expect(DOT);
      int methodToken = integer();
      String desc = methodDescriptor();
      switch (kind.kind) {
        case STATICMETHODREF:
          return new StaticMethodRefInfo(ref.pid, ref.classToken, methodToken, desc);
        case VIRTUALMETHODREF:
          return new VirtualMethodRefInfo(ref.pid, ref.classToken, methodToken, desc);
        default:
          // A super method is looked up in the current class, which is in this package.
          throw error(first, tokenImage[IDENTIFIER]);
      }
    }
    // The in-package form is "Class/name" plus a descriptor; for example "Foo/bar(S)V" in package
    // "a/b" becomes "a/b/Foo/bar(S)V".
    String name = member(word()) + methodDescriptor();
    switch (kind.kind) {
      case STATICMETHODREF:
        return new StaticMethodRefInfo(pkg.getIdentifier(), name);
      case VIRTUALMETHODREF:
        return new VirtualMethodRefInfo(pkg.getIdentifier(), name);
      default:
        return new SuperMethodRefInfo(pkg.getIdentifier(), name);
    }
  }

  private static Info fieldRef(Token kind) throws ParseException {
    // The field's type comes first in both forms, and only its descriptor string is stored.
    String desc = type().descriptor;
    if (at(INTEGER_LITERAL)) {
      Ref ref = classRef();
      expect(DOT);
      int fieldToken = integer();
      return kind.kind == STATICFIELDREF
          ? new StaticFieldRefInfo(ref.pid, ref.classToken, fieldToken, desc)
          : new InstanceFieldRefInfo(ref.pid, ref.classToken, fieldToken, desc);
    }
    // The "Class/field" text is qualified in the same way as method references.
    String name = member(word());
    return kind.kind == STATICFIELDREF
        ? new StaticFieldRefInfo(pkg.getIdentifier(), name, desc)
        : new InstanceFieldRefInfo(pkg.getIdentifier(), name, desc);
  }

  /** ".descriptor Lname; p.c;" gives the tokens of a class outside the package. */
  private static void descriptor() throws ParseException {
    expect(DESCRIPTOR);
    Token t = peek();
    // word() stops at ';' but not at '/', so "Ljava/lang/Object;" is read as "Ljava/lang/Object"
    // followed by a SEMICOLON.
    String object = word();
    if (!object.startsWith("L") || object.length() < 2) {
      throw error(t, tokenImage[OBJECT]);
    }
    expect(SEMICOLON);
    int packageToken = integer();
    expect(DOT);
    int classToken = integer();
    expect(SEMICOLON);
    // The class name is stored without its leading 'L'.
    pkg.addDescriptor(object.substring(1), packageToken, classToken);
  }

  /**
   * ".class mods Name [token] [extends C] { ... }" or ".interface mods Name [token] { ... }".
   */
  private static void classDeclaration() throws ParseException {
    Token start = consume();
    boolean isInterface = start.kind == INTERFACE;
    // The argument false makes a ".remote" end the modifier list here; it is read later in the
    // class body instead.
    int attributes = modifiers(false);
    if (isInterface) {
      attributes |= Modifier.INTERFACE;
    }
    String name = qualify(word());
    // A class with no token gets a synthetic one: the first such class in the input gets 0x7FFF,
    // the second 0x8000, and so on.
    int classToken = at(INTEGER_LITERAL) ? integer() : HIDDEN_CLASS_TOKEN + hiddenClassCount++;
    JCClass jcc = new JCClass(pkg, attributes, name,
        new ClassIdentifier(pkg.getIdentifier(), classToken), start.beginLine);
    // Only classes take extends; an interface with extends fails at expect(LBRACE).
    if (!isInterface && at(EXTENDS)) {
      consume();
      Ref ref = classRef();
      if (ref.name != null) {
        jcc.setSuperClassName(ref.name);
      } else {
        jcc.setSuperClassIdentifier(new ClassIdentifier(ref.pid, ref.classToken));
      }
    }
    expect(LBRACE);
    // Body sections may come in any order and may repeat. Anything unexpected is reported as if a
    // .method had been expected.
    while (!at(RBRACE)) {
      Token t = peek();
      switch (t.kind) {
        case SHAREABLE:
          consume();
          expect(SEMICOLON);
          jcc.makeShareable();
          break;
        case REMOTE:
          consume();
          expect(SEMICOLON);
          jcc.setRemote(true);
          break;
        case FIELDS:
          fields(jcc);
          break;
        case METHOD:
          method(jcc);
          break;
        case SUPER_INTERFACE:
          if (!isInterface) {
            throw error(t, tokenImage[METHOD]);
          }
          superInterfaces(jcc);
          break;
        case PUBLIC_METHODTABLE:
        case PACKAGE_METHODTABLE:
          if (isInterface) {
            throw error(t, tokenImage[METHOD]);
          }
          methodTable(jcc);
          break;
        case INTERFACE_TABLE:
        case REMOTE_INTERFACE_TABLE:
          if (isInterface) {
            throw error(t, tokenImage[METHOD]);
          }
          interfaceTable(jcc);
          break;
        default:
          throw error(t, tokenImage[METHOD]);
      }
    }
    consume();
    if (!isInterface) {
      // A class that declared no method tables gets empty ones with base 0; interfaces get none.
      if (jcc.publicMethodTable == null) {
        jcc.publicMethodTable = new MethodTable(jcc, 0, true);
      }
      if (jcc.packageMethodTable == null) {
        jcc.packageMethodTable = new MethodTable(jcc, 0, false);
      }
    }
    // The class joins the package only after its body is complete, with every field and method
    // already added.
    pkg.addClass(jcc);
  }

  /** "mods type name [token] [= value | = {v, ...} | = type[] {v, ...}];" lines. */
  private static void fields(JCClass jcc) throws ParseException {
    expect(FIELDS);
    expect(LBRACE);
    while (!at(RBRACE)) {
      // The field's line is that of its first token, whether that is a modifier or the type.
      int fieldLine = peek().beginLine;
      int attributes = modifiers(false);
      Type type = type();
      // Field names are "Class/field" with the class already qualified.
      String name = jcc.getName() + "/" + word();
      FieldIdentifier id = null;
      // An optional token follows the name; the static flag picks which token space it belongs to.
      if (at(INTEGER_LITERAL)) {
        id = new FieldIdentifier(jcc.getClassIdentifier(), integer(),
            Modifier.isStatic(attributes));
      }
      StaticFieldInitializer init = null;
      if (at(EQUALS)) {
        consume();
        // There are three initializer forms: "= {1, 2}", "= byte[] {1, 2}", which records the
        // array type, and a single "= 5".
        if (at(LBRACE)) {
          init = new StaticFieldInitializer(integers());
        } else if (at(BYTEARRAY) || at(BOOLEANARRAY) || at(SHORTARRAY) || at(INTEGERARRAY)) {
          Type arrayType = type();
          init = new StaticFieldInitializer(integers());
          init.setType(arrayType.fieldDescriptor());
        } else {
          init = new StaticFieldInitializer(integer());
        }
      }
      expect(SEMICOLON);
      jcc.addField(id == null
          ? new Field(jcc, attributes, type.fieldDescriptor(), name, init, fieldLine)
          : new Field(jcc, attributes, type.fieldDescriptor(), name, id, init, fieldLine));
    }
    consume();
  }

  /** ".publicMethodTable base { name(desc); ... }" or the same for ".packageMethodTable". */
  private static void methodTable(JCClass jcc) throws ParseException {
    // The integer after the keyword is the table's base.
    boolean isPublic = consume().kind == PUBLIC_METHODTABLE;
    MethodTable table = new MethodTable(jcc, integer(), isPublic);
    expect(LBRACE);
    while (!at(RBRACE)) {
      // Entries are the bare name plus descriptor, with no class prefix, unlike the names built in
      // method().
      String name = word() + methodDescriptor();
      expect(SEMICOLON);
      table.addMethod(name);
    }
    consume();
    // A later table of the same kind replaces an earlier one.
    if (isPublic) {
      jcc.publicMethodTable = table;
    } else {
      jcc.packageMethodTable = table;
    }
  }

  /**
   * ".implementedInterfaceInfoTable { .interface C { index; ... } ... }"; in the remote table each
   * line is "name(desc) index;".
   */
  private static void interfaceTable(JCClass jcc) throws ParseException {
    boolean remote = consume().kind == REMOTE_INTERFACE_TABLE;
    expect(LBRACE);
    while (!at(RBRACE)) {
      Token start = expect(INTERFACE);
      Ref ref = classRef();
      // The interface is given by name in this package or by the tokens of an imported interface.
      InterfaceTable table = ref.name != null
          ? new InterfaceTable(jcc, ref.name, start.beginLine)
          : new InterfaceTable(jcc, new ClassIdentifier(ref.pid, ref.classToken),
              start.beginLine);
      expect(LBRACE);
      while (!at(RBRACE)) {
        // Lines in the remote table read "name(desc) index;", while lines in the plain table hold
        // just an index.
        if (remote) {
          String name = word() + methodDescriptor();
          table.addRemoteMethodInfo(name, integer());
        } else {
          table.addInterfaceIndex(integer());
        }
        expect(SEMICOLON);
      }
      consume();
      if (remote) {
        jcc.addRemoteInterface(table);
      } else {
        jcc.addInterface(table);
      }
    }
    consume();
  }

  private static void superInterfaces(JCClass jcc) throws ParseException {
    expect(SUPER_INTERFACE);
    expect(LBRACE);
    // Each line names one super-interface, either in this package or by imported tokens.
    while (!at(RBRACE)) {
      Ref ref = classRef();
      expect(SEMICOLON);
      if (ref.name != null) {
        jcc.addSuperInterface(ref.name);
      } else {
        jcc.addSuperInterface(new ClassIdentifier(ref.pid, ref.classToken));
      }
    }
    consume();
  }

  /**
   * ".method mods [.remote] name(desc) [token] { .stack n; .locals n; .descriptor ...;
   * statements [.exceptionTable { ... }] }". The method joins its class once its body is read.
   */
  private static void method(JCClass jcc) throws ParseException {
    Token start = expect(METHOD);
    // With true, ".remote" is accepted among the method's modifiers.
    int attributes = modifiers(true);
    String simpleName = word();
    // For example, method "bar(S)V" in class "a/b/Foo" gets the full name "a/b/Foo/bar(S)V".
    String name = jcc.getName() + "/" + simpleName + methodDescriptor();
    JCMethod m;
    if (at(INTEGER_LITERAL)) {
      // Constructors take their tokens from the static methods' token space.
      MethodIdentifier id = new MethodIdentifier(jcc.getClassIdentifier(), integer(),
          Modifier.isStatic(attributes) || simpleName.equals("<init>"));
      m = new JCMethod(jcc, attributes, name, id, start.beginLine);
    } else {
      m = new JCMethod(jcc, attributes, name, start.beginLine);
    }
    expect(LBRACE);
    while (!at(RBRACE)) {
      switch (peek().kind) {
        case STACK:
          consume();
          m.setStack(integer());
          expect(SEMICOLON);
          break;
        case LOCALS:
          consume();
          m.setLocals(integer());
          expect(SEMICOLON);
          break;
        case DESCRIPTOR:
          descriptor();
          break;
        case EXCEPTIONTABLE:
          exceptionTable(m);
          break;
        default:
          // Anything that is not a directive is read as an instruction, so .stack, .locals and
          // descriptor lines may sit between statements.
          statement(m);
      }
    }
    consume();
    // The method is added to its class only after its closing brace.
    jcc.addMethod(m);
  }

  /** "[label:] mnemonic operands;" */
  private static void statement(JCMethod m) throws ParseException {
    String label = null;
    Token t = peek();
    // A word followed by ':' is a label, and the mnemonic must come after it. A word with no colon
    // is already consumed and stays in t as the mnemonic.
    if (isWord(t)) {
      consume();
      if (at(COLON)) {
        consume();
        label = t.image;
        t = peek();
        if (isWord(t)) {
          consume();
        }
      }
    }
    // Mnemonics are looked up without regard to case. A non-word token, or an unknown word, gives
    // -1 and an error at that token.
    int opcode = isWord(t) ? Instruction.getOpcode(t.image) : -1;
    if (opcode < 0) {
      throw error(t, Msg.getMessage("parser.instruction"));
    }
    Instruction ins = new Instruction(opcode);
    // The instruction's position is that of its mnemonic, not of its label.
    ins.lineNumber = t.beginLine;
    ins.column = t.beginColumn;
    operands(ins);
    expect(SEMICOLON);
    // Any instruction that works on int values sets the package-wide flag.
    if (usesIntegers(ins.getMnemonic())) {
      pkg.usesIntegers(true);
    }
    // The label is null when the statement has none.
    m.addStatement(new Statement(label, ins, t.beginLine));
  }

  /** Reads the operands the opcode takes, see Instruction.getOperandFormat. */
  private static void operands(Instruction ins) throws ParseException {
    // The opcode's format string drives the reading, one letter per step; "sinc:lb", for example,
    // reads a local index and then a byte.
    String format = Instruction.getOperandFormat(ins.getOpcode());
    // Holds the last plain operand value, so that 'X' can see the array type read just before it.
    int last = 0;
    for (int i = 0; i < format.length(); i++) {
      Token t = peek();
      switch (format.charAt(i)) {
        case 'b':
          last = operand(ins, Operand.TYPE_BYTE);
          break;
        case 'B':
          last = operand(ins, Operand.TYPE_UNSIGNED_BYTE);
          break;
        case 's':
          last = operand(ins, Operand.TYPE_SHORT);
          break;
        case 'i':
          last = operand(ins, Operand.TYPE_INTEGER);
          break;
        case 'l':
          last = operand(ins, Operand.TYPE_LOCAL_INDEX);
          break;
        case 'a':
          last = operand(ins, Operand.TYPE_ARRAY);
          break;
        case 'c':
          poolIndex(ins, Operand.TYPE_BYTE_CONSTANT_POOL_INDEX);
          break;
        case 'C':
          poolIndex(ins, Operand.TYPE_CONSTANT_POOL_INDEX);
          break;
        // For example, "checkcast 10 7" stores 7 as an unsigned short, while "checkcast 14 7"
        // resolves 7 against pool entry 7.
        case 'X':
          // Only a class or reference array type (0 or 14) is followed by a real pool index.
          if (last == 0 || last == 14) {
            poolIndex(ins, Operand.TYPE_CONSTANT_POOL_INDEX);
          } else {
            operand(ins, Operand.TYPE_UNSIGNED_SHORT);
          }
          break;
        case 'j':
          branch(ins, Operand.TYPE_BYTE_BRANCH);
          break;
        case 'J':
          branch(ins, Operand.TYPE_SHORT_BRANCH);
          break;
        case 'T':
        case 't': {
          int keyType = format.charAt(i) == 'T' ? Operand.TYPE_SHORT : Operand.TYPE_INTEGER;
          // The default branch comes first, then the low and high keys.
          branch(ins, Operand.TYPE_SHORT_BRANCH);
          // low and high are longs so that key++ cannot wrap when high is Integer.MAX_VALUE. With
          // low 2 and high 4, three branches follow; when low is greater than high, none do.
          long low = operand(ins, keyType);
          long high = operand(ins, keyType);
          for (long key = low; key <= high; key++) {
            branch(ins, Operand.TYPE_SHORT_BRANCH);
          }
          break;
        }
        case 'K':
        case 'k': {
          int keyType = format.charAt(i) == 'K' ? Operand.TYPE_SHORT : Operand.TYPE_INTEGER;
          branch(ins, Operand.TYPE_SHORT_BRANCH);
          // The pair count is read as a short operand. Each pair is a key of the switch's width
          // followed by a branch, and a count of zero or less reads no pairs.
          int pairs = operand(ins, Operand.TYPE_SHORT);
          for (int pair = 0; pair < pairs; pair++) {
            operand(ins, keyType);
            branch(ins, Operand.TYPE_SHORT_BRANCH);
          }
          break;
        }
        default:
          // A format letter outside this set stops parsing with an error expecting ';'.
          throw error(t, tokenImage[SEMICOLON]);
      }
    }
  }

  private static int operand(Instruction ins, int type) throws ParseException {
    Token t = peek();
    int value = integer();
    // The token is kept with the operand; the value is returned so that operands() can record it
    // for 'X' and the switch bounds.
    ins.addOperand(new Operand(value, type, t));
    return value;
  }

  private static void poolIndex(Instruction ins, int type) throws ParseException {
    Token t = peek();
    int index = integer();
    Operand operand = new Operand(index, type, t);
    // The index must name an entry already declared in the constant pool; the pool section comes
    // before all classes, so every entry is present by now.
    operand.resolve(poolEntry(t, index));
    ins.addOperand(operand);
  }

  /** A branch target: a label, or an offset from the instruction. */
  private static void branch(Instruction ins, int type) throws ParseException {
    Token t = peek();
    // An integer is an offset; a word is a label name, later turned into an offset through
    // Instruction.methodFixup.
    if (at(INTEGER_LITERAL)) {
      ins.addOperand(new Operand(integer(), type, t));
    } else {
      ins.addOperand(new Operand(word(), type, t));
    }
  }

  /** ".exceptionTable { start end handler catch_type_index; ... }", each block a label. */
  private static void exceptionTable(JCMethod m) throws ParseException {
    expect(EXCEPTIONTABLE);
    expect(LBRACE);
    while (!at(RBRACE)) {
      // The start, end and handler are label names, resolved later rather than here.
      String startBlock = word();
      String endBlock = word();
      String handlerBlock = word();
      Token t = peek();
      int index = integer();
      expect(SEMICOLON);
      Operand catchType = new Operand(index, Operand.TYPE_CONSTANT_POOL_INDEX, t);
      // Only an index above zero that names an existing entry is resolved; any other index leaves
      // the operand unresolved without an error.
      Info info = index > 0 ? pkg.getConstantPoolEntry(index) : null;
      if (info != null) {
        catchType.resolve(info);
      }
      m.addExceptionTableEntry(new ExceptionTableEntry(m, startBlock, null, endBlock, null,
          handlerBlock, null, catchType));
    }
    consume();
  }

  // ------------------------------------------------------------------ small pieces

  /** A class: a name in this package, or "p.c" tokens of a class in an imported package. */
  private static class Ref {
    /**
     * Exactly one form is filled: name for a class in this package, or pid and classToken for an
     * imported class.
     */
    String name;
    PackageIdentifier pid;
    int classToken;
  }

  private static Ref classRef() throws ParseException {
    Ref ref = new Ref();
    if (at(INTEGER_LITERAL)) {
      Token t = peek();
      int packageToken = integer();
      // A negative package token is looked up as Integer.MAX_VALUE. A null result ends parsing
      // with a message naming the line and the token.
      ref.pid = pkg.getIdentifier(packageToken < 0 ? Integer.MAX_VALUE : packageToken);
      if (ref.pid == null) {
        throw new ParseException(Msg.getMessage("parser.2",
            new Object[] {inputSpec, String.valueOf(t.beginLine), t.image}));
      }
      expect(DOT);
      ref.classToken = integer();
    } else {
      // The text is qualified, so "Foo" becomes "pkg/Foo" while "x/y/Foo" is kept as it stands.
      ref.name = qualify(word());
    }
    return ref;
  }

  /** A field or array type and its descriptor. */
  private static class Type {
    String descriptor;
    boolean isPrimitive;
    boolean isArray;
    /**
     * Set only for an imported class type, and then used in place of descriptor when a
     * FieldDescriptor is built.
     */
    ClassIdentifier external;

    FieldDescriptor fieldDescriptor() {
      return external != null
          ? new FieldDescriptor(external, isArray)
          : new FieldDescriptor(descriptor, isPrimitive, isArray);
    }
  }

  /**
   * The order of these letters matches the first four entries of kinds, so i % 4 picks the letter
   * for both scalar and array kinds.
   */
  private static final String PRIMITIVES = "BZSI";

  private static Type type() throws ParseException {
    Type type = new Type();
    int[] kinds = {BYTE, BOOLEAN, SHORT, INTEGER, BYTEARRAY, BOOLEANARRAY, SHORTARRAY,
        INTEGERARRAY};
    for (int i = 0; i < kinds.length; i++) {
      if (at(kinds[i])) {
        consume();
        // Kinds at index 4 and above are the array forms.
        type.isArray = i >= 4;
        type.isPrimitive = !type.isArray;
        // For example, SHORTARRAY is at index 6, giving "[" + 'S' = "[S".
        type.descriptor = (type.isArray ? "[" : "") + PRIMITIVES.charAt(i % 4);
        // Index 3 or 7 is int or int[], so the package is flagged as using integers.
        if (i % 4 == 3) {
          pkg.usesIntegers(true);
        }
        return type;
      }
    }
    Ref ref = classRef();
    // A class type followed by "[]" becomes an array type.
    if (at(BRACKETS)) {
      consume();
      type.isArray = true;
    }
    if (ref.name != null) {
      // For example, class "a/b/Foo" as an array type gives "[La/b/Foo;".
      type.descriptor = (type.isArray ? "[L" : "L") + ref.name + ";";
    } else {
      type.external = new ClassIdentifier(ref.pid, ref.classToken);
      // An imported class has a descriptor built from tokens, such as "L0.3;" for package token 0
      // and class token 3.
      type.descriptor = (type.isArray ? "[L" : "L")
          + pkg.getPackageToken(ref.pid) + "." + ref.classToken + ";";
    }
    return type;
  }

  /** Access flags as in java.lang.reflect.Modifier; methods may also be ".remote". */
  private static int modifiers(boolean method) throws ParseException {
    int attributes = 0;
    while (true) {
      Token t = peek();
      // The ".remote" flag is taken only for methods; for classes it ends the modifier list.
      if (method && t.kind == REMOTE) {
        attributes |= JCMethod.ACC_REMOTE;
      } else if (isWord(t) && MODIFIERS.containsKey(t.image.toLowerCase())) {
        attributes |= MODIFIERS.get(t.image.toLowerCase());
      } else {
        return attributes;
      }
      consume();
    }
  }

  /** Bytes separated by colons, as in "0xA0:0x0:0x0:0x0:0x62". */
  private static Aid aid() throws ParseException {
    Token start = peek();
    // At most 16 bytes are stored, but count keeps rising, so an overlong AID can still be
    // detected below.
    byte[] bytes = new byte[16];
    int count = 0;
    while (true) {
      int b = integer();
      if (count < bytes.length) {
        bytes[count] = (byte) b;
      }
      count++;
      if (!at(COLON)) {
        break;
      }
      consume();
    }
    // An AID must have 5 to 16 bytes. Each value is narrowed to a byte, so 0xA0 is stored as the
    // byte with those bits.
    if (count < 5 || count > 16) {
      throw new ParseException(Msg.getMessage("parser.3",
          new Object[] {inputSpec, String.valueOf(start.beginLine)}));
    }
    byte[] aid = new byte[count];
    System.arraycopy(bytes, 0, aid, 0, count);
    return new Aid(aid);
  }

  /** "major.minor", each 0 to 255. */
  private static int[] version() throws ParseException {
    // "1.2" lexes as INTEGER_LITERAL "1", a DOT and "2", because '.' does not continue a number
    // and '2' cannot start a word.
    Token start = peek();
    int major = integer();
    expect(DOT);
    int minor = integer();
    if (major < 0 || major > 255 || minor < 0 || minor > 255) {
      throw new ParseException(Msg.getMessage("parser.4",
          new Object[] {inputSpec, String.valueOf(start.beginLine), major + "." + minor}));
    }
    return new int[] {major, minor};
  }

  /** "{ v, v, ... }", possibly empty. */
  private static int[] integers() throws ParseException {
    expect(LBRACE);
    Vector<Integer> values = new Vector<Integer>();
    while (!at(RBRACE)) {
      // A comma is required between values, so "{}" is accepted but "{1,}" fails when integer()
      // meets '}'.
      if (!values.isEmpty()) {
        expect(COMMA);
      }
      values.add(integer());
    }
    consume();
    int[] array = new int[values.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = values.get(i);
    }
    return array;
  }

  private static int integer() throws ParseException {
    Token t = expect(INTEGER_LITERAL);
    try {
      // Long.decode accepts decimal, hexadecimal with "0x" or '#', octal with a leading 0, and a
      // sign. The cast keeps the low 32 bits, so 0xFFFFFFFF yields -1.
      return (int) Long.decode(t.image).longValue();
    } catch (NumberFormatException e) {
      throw error(t, tokenImage[INTEGER_LITERAL]);
    }
  }

  private static String methodDescriptor() throws ParseException {
    Token t = expect(METHODDESCRIPTOR);
    // The lexer takes any text between the parentheses; the pattern is what enforces the allowed
    // parameter and return types.
    if (!METHOD_DESCRIPTOR.matcher(t.image).matches()) {
      throw new ParseException(Msg.getMessage("parser.1",
          new Object[] {inputSpec, String.valueOf(t.beginLine), t.image}));
    }
    return t.image;
  }

  /** A name: an identifier, or a keyword standing where a name is expected. */
  private static String word() throws ParseException {
    Token t = peek();
    // Keywords that begin with a letter also count as words here, so names such as "class" can be
    // used as identifiers.
    if (!isWord(t)) {
      throw error(t, tokenImage[IDENTIFIER]);
    }
    return consume().image;
  }

  /** A package name, with '/' or '.' between its parts. */
  private static String qualifiedName() throws ParseException {
    // A word already contains any '/', so "a/b" and "a.b" both give "a/b".
    StringBuffer name = new StringBuffer(word());
    while (at(DOT)) {
      consume();
      name.append('/').append(word());
    }
    return name.toString();
  }

  /** The full name of a class: names without a '/' are in this package. */
  private static String qualify(String className) {
    // For example, "Foo" in package "a/b" becomes "a/b/Foo".
    return className.indexOf('/') < 0 ? pkgName + "/" + className : className;
  }

  /** "Class/member" with the class made full. */
  private static String member(String ref) {
    // The class part before the last '/' is qualified: "Foo/bar" gives "a/b/Foo/bar", and a bare
    // "bar" is returned unchanged.
    int slash = ref.lastIndexOf('/');
    return slash < 0 ? ref : qualify(ref.substring(0, slash)) + ref.substring(slash);
  }

  private static Info poolEntry(Token t, int index) throws ParseException {
    // A negative index, or one with no entry, ends parsing with a message naming the line and the
    // token.
    Info info = index < 0 ? null : pkg.getConstantPoolEntry(index);
    if (info == null) {
      throw new ParseException(Msg.getMessage("parser.5",
          new Object[] {inputSpec, String.valueOf(t.beginLine), t.image}));
    }
    return info;
  }

  /** True for the mnemonics that work on int values, which the CAP header has to announce. */
  private static boolean usesIntegers(String m) {
    // For example, "iadd", "iinc" and "iconst_0" count as int instructions, while "ifeq",
    // "invokestatic", "instanceof" and "impdep1" do not.
    if (m.startsWith("i")) {
      return !m.startsWith("if") && !m.startsWith("invoke") && !m.equals("instanceof")
          && !m.startsWith("impdep");
    }
    // The typed mnemonics are caught by their "_i" suffix or infix, as in "getfield_i" and
    // "getfield_i_this".
    return m.equals("s2i") || m.equals("bipush") || m.equals("sipush") || m.endsWith("_i")
        || m.contains("_i_");
  }

  // ------------------------------------------------------------------ tokens

  private static Token peek() throws ParseException {
    // The next token is lexed only when first looked at, so any number of peeks reads the input
    // once.
    if (next == null) {
      next = nextToken();
    }
    return next;
  }

  private static Token consume() throws ParseException {
    Token t = peek();
    // Clearing next makes the following peek lex a new token.
    next = null;
    return t;
  }

  private static boolean at(int kind) throws ParseException {
    return peek().kind == kind;
  }

  private static Token expect(int kind) throws ParseException {
    // On a mismatch the error names the token found and the expected kind's image, and nothing is
    // consumed.
    if (!at(kind)) {
      throw error(peek(), tokenImage[kind]);
    }
    return consume();
  }

  private static boolean isWord(Token t) {
    // The EOF token is excluded explicitly because its image "<EOF>" would otherwise pass the '<'
    // check.
    return t.kind != EOF && t.image.length() > 0 && isWordStart(t.image.charAt(0));
  }

  private static ParseException error(Token found, String expected) {
    // The message is filled with the input name, the line, the column, the text found and the text
    // expected.
    return new ParseException(Msg.getMessage("parser.0",
        new Object[] {inputSpec, String.valueOf(found.beginLine),
            String.valueOf(found.beginColumn), found.image, expected}));
  }

  // ------------------------------------------------------------------ lexer

  private static boolean isWordStart(char c) {
    return Character.isJavaIdentifierStart(c) || c == '<' || c == '\\';
  }

  private static boolean isWordPart(char c) {
    // '/' lets a qualified name such as "a/b/Foo" be lexed as one word.
    return Character.isJavaIdentifierPart(c) || c == '/' || c == '<' || c == '>' || c == '\\';
  }

  private static char charAt(int i) {
    // Returning '\0' past the end lets lookahead such as charAt(pos + 1) run without a bounds
    // check.
    return i < src.length() ? src.charAt(i) : '\0';
  }

  private static void advance() {
    // A newline moves to the next line and resets the column; any other character, including '\0'
    // past the end, adds one column.
    if (charAt(pos) == '\n') {
      line++;
      column = 1;
    } else {
      column++;
    }
    pos++;
  }

  /** Skips white space and comments, then reads one token. */
  private static Token nextToken() throws ParseException {
    while (pos < src.length()) {
      char c = charAt(pos);
      if (Character.isWhitespace(c)) {
        advance();
      } else if (c == '/' && charAt(pos + 1) == '/') {
        while (pos < src.length() && charAt(pos) != '\n') {
          advance();
        }
      } else if (c == '/' && charAt(pos + 1) == '*') {
        advance();
        advance();
        while (pos < src.length() && !(charAt(pos) == '*' && charAt(pos + 1) == '/')) {
          advance();
        }
        advance();
        advance();
      } else {
        break;
      }
    }
    int beginLine = line;
    int beginColumn = column;
    int begin = pos;
    int kind;
    String image = null;
    char c = charAt(pos);
    if (pos >= src.length()) {
      kind = EOF;
      image = "<EOF>";
    } else if (c == '.' && isWordStart(charAt(pos + 1))) {
      int end = pos + 1;
      while (end < src.length() && isWordPart(charAt(end))) {
        end++;
      }
      Integer keyword = KEYWORDS.get(src.substring(pos, end).toLowerCase());
      kind = keyword != null ? keyword.intValue() : DOT;
      if (kind == DOT) {
        advance();
      } else {
        while (pos < end) {
          advance();
        }
      }
    } else if (Character.isDigit(c) || (c == '-' && Character.isDigit(charAt(pos + 1)))) {
      advance();
      while (Character.isLetterOrDigit(charAt(pos))) {
        advance();
      }
      kind = INTEGER_LITERAL;
    } else if (isWordStart(c)) {
      image = readWord();
      String lower = image.toLowerCase();
      // "[]" is glued to a word only when the combined text is a keyword, so a type keyword such
      // as "byte[]" becomes one token, while "Foo[]" lexes as a word followed by BRACKETS.
      if (charAt(pos) == '[' && charAt(pos + 1) == ']' && KEYWORDS.containsKey(lower + "[]")) {
        advance();
        advance();
        image = image + "[]";
        lower = lower + "[]";
      }
      Integer keyword = KEYWORDS.get(lower);
      kind = keyword != null ? keyword.intValue() : IDENTIFIER;
    } else if (c == '(') {
      // The descriptor runs to ')', then over any '[' characters. After an 'L' it runs to ';', and
      // the last advance consumes that ';' or the one-letter return type, as in "(B)V".
      while (pos < src.length() && charAt(pos) != ')') {
        advance();
      }
      advance();
      while (charAt(pos) == '[') {
        advance();
      }
      if (charAt(pos) == 'L') {
        while (pos < src.length() && charAt(pos) != ';') {
          advance();
        }
      }
      advance();
      kind = METHODDESCRIPTOR;
    } else if (c == '[' && charAt(pos + 1) == ']') {
      advance();
      advance();
      kind = BRACKETS;
    } else {
      // Each character's position in this string selects its kind from the array of the same
      // order.
      int i = "{}=()[]:;,.".indexOf(c);
      if (i < 0) {
        throw new ParseException(Msg.getMessage("parser.6",
            new Object[] {inputSpec, String.valueOf(line), String.valueOf(c)}));
      }
      kind = new int[] {LBRACE, RBRACE, EQUALS, LPAREN, RPAREN, LBRACKET, RBRACKET, COLON,
          SEMICOLON, COMMA, DOT}[i];
      advance();
    }
    // Words use the decoded image built by readWord; every other token uses its raw source text.
    Token t = new Token(kind, image != null ? image : src.substring(begin, Math.min(pos,
        src.length())));
    t.beginLine = beginLine;
    t.beginColumn = beginColumn;
    return t;
  }

  /** A name; "\\uXXXX" escapes stand for the character they give. */
  private static String readWord() {
    StringBuffer word = new StringBuffer();
    while (pos < src.length() && isWordPart(charAt(pos))) {
      char c = charAt(pos);
      // An escape needs six characters and four hex digits. If they do not parse, the backslash is
      // kept and the following 'u' is then read as an ordinary character.
      if (c == '\\' && charAt(pos + 1) == 'u' && pos + 6 <= src.length()) {
        try {
          word.append((char) Integer.parseInt(src.substring(pos + 2, pos + 6), 16));
          for (int i = 0; i < 6; i++) {
            advance();
          }
          continue;
        } catch (NumberFormatException e) {
          // not an escape: the backslash stands as it is
        }
      }
      word.append(c);
      advance();
    }
    return word.toString();
  }
}
