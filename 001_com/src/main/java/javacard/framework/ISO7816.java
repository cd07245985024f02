package javacard.framework;

/**
 * ISO 7816-4 offsets into the APDU buffer, the SELECT instruction and the status words the
 * dispatcher and applets answer with.
 */
public interface ISO7816
{
   byte OFFSET_CLA = 0;
   byte OFFSET_INS = 1;
   byte OFFSET_P1 = 2;
   byte OFFSET_P2 = 3;
   byte OFFSET_LC = 4;
   byte OFFSET_CDATA = 5;

   byte INS_SELECT = (byte)0xA4;

   short SW_NO_ERROR = (short)0x9000;
   short SW_BYTES_REMAINING_00 = 0x6100;
   short SW_APPLET_SELECT_FAILED = 0x6999;
   short SW_COMMAND_NOT_ALLOWED = 0x6986;
   short SW_FILE_NOT_FOUND = 0x6A82;
   short SW_INS_NOT_SUPPORTED = 0x6D00;
   short SW_UNKNOWN = 0x6F00;
}
