/*
 * Sixteen static int values that share the high half 0x7f06. They are listed in rising order from
 * bool1 to bool16, with gaps between them.
 */
package app.resource;

/**
 * The fields are static and not final, so they are not compile-time constants. Other classes read
 * the current value at run time, cannot use them as switch case labels, and see any reassignment.
 */
public abstract class BoolIds {


	public static int bool1 = 0x7f060030;
	public static int bool2 = 0x7f06004c;
	public static int bool3 = 0x7f060050;
	public static int bool4 = 0x7f060051;
	public static int bool5 = 0x7f060052;
	public static int bool6 = 0x7f060053;
	public static int bool7 = 0x7f0602b0;
	public static int bool8 = 0x7f0602b1;
	public static int bool9 = 0x7f0602b2;
	public static int bool10 = 0x7f0602b3;
	public static int bool11 = 0x7f0602b4;
	public static int bool12 = 0x7f0602b9;
	public static int bool13 = 0x7f0602d2;
	public static int bool14 = 0x7f0602ed;
	public static int bool15 = 0x7f0602ee;
	public static int bool16 = 0x7f0602f1;
}
