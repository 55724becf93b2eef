/*
 * Defines the binary ISO 8583 message layout that jPOS uses to pack and unpack host messages. Each
 * position in the fld array is the packager for the field with that number, from the message type
 * at 0 through field 128. IF_NOP marks fields the layout never carries. The constructor hands the
 * whole array to ISOBasePackager through setFieldPackager, and only then does the layout take
 * effect.
 */
package net.selvevio.android.pos.operacion;

import org.jpos.iso.IFA_NUMERIC;
import org.jpos.iso.IFB_BINARY;
import org.jpos.iso.IFB_BITMAP;
import org.jpos.iso.IFB_LLCHAR;
import org.jpos.iso.IFB_LLLBINARY;
import org.jpos.iso.IFB_LLLCHAR;
import org.jpos.iso.IFB_NUMERIC;
import org.jpos.iso.IF_CHAR;
import org.jpos.iso.IF_NOP;
import org.jpos.iso.ISOBasePackager;
import org.jpos.iso.ISOFieldPackager;

public class FCHostIsoPackager extends ISOBasePackager
{
	/**
	 * Passed as the padding flag to every IFB_NUMERIC field. It only changes the result for odd
	 * lengths, such as the 3-digit field 22 packed into 2 BCD bytes, where the spare nibble goes
	 * on the right instead of the left.
	 */
	private static final boolean pad = false;

	/**
	 * Fields 0, 3 to 6, 11 to 14, 22 and 30 are BCD numerics. Field 1 is a 16-byte bitmap with
	 * room for fields 1 to 128. The LL and LLL types carry a length prefix with the given maximum,
	 * e.g. 19 for field 2 and 999 for 47, 48 and 60 to 63. Fields 37, 41, 51 and 54 are
	 * fixed-width characters, 38 and 52 are fixed-width binary, and 39 is two ASCII digits.
	 */
	protected ISOFieldPackager[] fld = {
			new IFB_NUMERIC(4, "Message Type Indicator", pad), // 000
			new IFB_BITMAP(16, "Bitmap"), // 001
			new IFB_LLLCHAR(19, "PAN"), // 002
			new IFB_NUMERIC(6, "Processing Code", pad), // 003
			new IFB_NUMERIC(12, "amount", pad), // 004
			new IFB_NUMERIC(12, "amount", pad), // 005
			new IFB_NUMERIC(12, "amount", pad), // 006
			new IF_NOP(), // 007
			new IF_NOP(), // 008
			new IF_NOP(), // 009
			new IF_NOP(), // 010
			new IFB_NUMERIC(6, "Systems trace audit number", pad), // 011
			new IFB_NUMERIC(6, "Date and time, Local transaction", pad), // 012
			new IFB_NUMERIC(4, "Date, Effective", pad), // 013
			new IFB_NUMERIC(4, "Date, Expiration", pad), // 014
			new IF_NOP(), // 015 
			new IF_NOP(), // 016 
			new IF_NOP(), // 017 
			new IF_NOP(), // 018 
			new IF_NOP(), // 019 
			new IF_NOP(), // 020 
			new IF_NOP(), // 021 
			new IFB_NUMERIC(3, "Point of service entry mode", pad), // 022
			new IF_NOP(), // 023 
			new IF_NOP(), // 024 
			new IF_NOP(), // 025 
			new IF_NOP(), // 026 
			new IF_NOP(), // 027 
			new IF_NOP(), // 028 
			new IF_NOP(), // 029 
			new IFB_NUMERIC(8, "process fee", pad), // 030
			new IF_NOP(), // 031 
			new IF_NOP(), // 032 
			new IF_NOP(), // 033 
			new IF_NOP(), // 034 
			new IFB_LLLBINARY(100, "Track 2 data"), // 035
			new IF_NOP(), // 036 
			new IF_CHAR  (12, "Referencia local"), // 037
			new IFB_BINARY (12, "Approval code"), // 038
			new IFA_NUMERIC ( 2, "Action code" ),	// 039
			new IF_NOP(), // 040 
			new IF_CHAR  (8, "Card acceptor terminal identification"), // 041
			new IF_NOP(), // 042 
			new IF_NOP(), // 043 
			new IFB_LLCHAR(12, "(Saldo)"),			// 044
			new IFB_LLLBINARY(100, "Track 1 data"),	// 045
			new IF_NOP(), // 046
			new IFB_LLLBINARY (999, "Additional data - private"), // 047
			new IFB_LLLCHAR  (999, "Additional data - private"), // 048
			new IF_NOP(), // 049 
			new IF_NOP(), // 050 
			new IF_CHAR  (3, "Currency code, Cardholder billing"), // 051
			new IFB_BINARY (8, "PIN BLOCK"), //052
			new IF_NOP(), // 053 
			new IF_CHAR (12, "saldo"),// 054
			new IF_NOP(), // 055 
			new IF_NOP(), // 056 
			new IF_NOP(), // 057 
			new IF_NOP(), // 058 
			new IF_NOP(), // 059 
			new IFB_LLLBINARY (999, "Reserved for national use"), // 060
			new IFB_LLLCHAR  (999, "Reserved for national use"), // 061
			new IFB_LLLBINARY (999, "Reserved for private use"), // 062
			new IFB_LLLBINARY (999, "Reserved for private use"), // 063
			new IF_NOP(), // 064 
			new IF_NOP(), // 065 
			new IF_NOP(), // 066 
			new IF_NOP(), // 067 
			new IF_NOP(), // 068 
			new IF_NOP(), // 069 
			new IF_NOP(), // 070 
			new IF_NOP(), // 071 
			new IF_NOP(), // 072 
			new IF_NOP(), // 073 
			new IF_NOP(), // 074 
			new IF_NOP(), // 075 
			new IF_NOP(), // 076 
			new IF_NOP(), // 077 
			new IF_NOP(), // 078 
			new IF_NOP(), // 079 
			new IF_NOP(), // 080 
			new IF_NOP(), // 081 
			new IF_NOP(), // 082 
			new IF_NOP(), // 083 
			new IF_NOP(), // 084 
			new IF_NOP(), // 085 
			new IF_NOP(), // 086 
			new IF_NOP(), // 087 
			new IF_NOP(), // 088 
			new IF_NOP(), // 089 
			new IF_NOP(), // 090 
			new IF_NOP(), // 091 
			new IF_NOP(), // 092 
			new IF_NOP(), // 093 
			new IF_NOP(), // 094 
			new IF_NOP(), // 095 
			new IF_NOP(), // 096 
			new IF_NOP(), // 097 
			new IF_NOP(), // 098 
			new IF_NOP(), // 099 
			new IF_NOP(), // 100 
			new IF_NOP(), // 101 
			new IF_NOP(), // 102 
			new IF_NOP(), // 103 
			new IF_NOP(), // 104 
			new IF_NOP(), // 105 
			new IF_NOP(), // 106 
			new IF_NOP(), // 107 
			new IF_NOP(), // 108 
			new IF_NOP(), // 109 
			new IF_NOP(), // 110 
			new IF_NOP(), // 111 
			new IF_NOP(), // 112 
			new IF_NOP(), // 113 
			new IF_NOP(), // 114 
			new IF_NOP(), // 115 
			new IF_NOP(), // 116 
			new IF_NOP(), // 117 
			new IF_NOP(), // 118 
			new IF_NOP(), // 119 
			new IF_NOP(), // 120 
			new IF_NOP(), // 121 
			new IF_NOP(), // 122 
			new IF_NOP(), // 123 
			new IF_NOP(), // 124 
			new IF_NOP(), // 125 
			new IF_NOP(), // 126 
			new IF_NOP(), // 127
			new IF_NOP(), // 128
	};
	
	
	

	/**
	 * Construct a SelveVio package
	 */
	public FCHostIsoPackager()
	{
		// Instance initializers, including the one for fld, run after super() returns, so fld is
		// already filled when setFieldPackager receives it.
		super();
		setFieldPackager(fld);
	}

}
