/*
 * Thirty-four static int values that share the high half 0x7f11. string1 to string8 hold the top
 * of the range, 0x00c8 to 0x00eb, and string9 to string34 hold the rest, rising from 0x0021 to
 * 0x00c0. This makes string8 the largest and string9 the smallest.
 */
package app.resource;

public abstract class StringIds {


	public static int string1 = 0x7f1100c8;
	public static int string2 = 0x7f1100cf;
	public static int string3 = 0x7f1100d0;
	public static int string4 = 0x7f1100d1;
	public static int string5 = 0x7f1100d2;
	public static int string6 = 0x7f1100d3;
	public static int string7 = 0x7f1100e2;
	public static int string8 = 0x7f1100eb;
	/**
	 * Value order restarts here: string9 (0x7f110021) is below every earlier field, and string34
	 * (0x00c0) still stays below string1 (0x00c8).
	 */
	public static int string9 = 0x7f110021;
	public static int string10 = 0x7f110022;
	public static int string11 = 0x7f110023;
	public static int string12 = 0x7f110024;
	public static int string13 = 0x7f11002d;
	public static int string14 = 0x7f11002e;
	public static int string15 = 0x7f11002f;
	public static int string16 = 0x7f110030;
	public static int string17 = 0x7f110036;
	public static int string18 = 0x7f11006b;
	public static int string19 = 0x7f110079;
	public static int string20 = 0x7f11007a;
	public static int string21 = 0x7f110096;
	public static int string22 = 0x7f110097;
	public static int string23 = 0x7f110098;
	public static int string24 = 0x7f1100a0;
	public static int string25 = 0x7f1100a9;
	public static int string26 = 0x7f1100aa;
	public static int string27 = 0x7f1100ab;
	public static int string28 = 0x7f1100ac;
	public static int string29 = 0x7f1100ad;
	public static int string30 = 0x7f1100ae;
	public static int string31 = 0x7f1100b9;
	public static int string32 = 0x7f1100ba;
	public static int string33 = 0x7f1100bf;
	public static int string34 = 0x7f1100c0;
}
