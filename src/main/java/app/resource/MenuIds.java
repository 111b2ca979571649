/*
 * Twenty-nine static int values that share the high half 0x7f0d, in rising order from menu1
 * (0x7f0d0022) to menu29 (0x7f0d006f).
 */
package app.resource;

/**
 * The values are not contiguous: menu1 is 0x0022 but menu2 is 0x0026. A range check between menu1
 * and menu29 therefore also matches numbers that no field holds.
 */
public abstract class MenuIds {


	public static int menu1 = 0x7f0d0022;
	public static int menu2 = 0x7f0d0026;
	public static int menu3 = 0x7f0d0027;
	public static int menu4 = 0x7f0d0029;
	public static int menu5 = 0x7f0d002a;
	public static int menu6 = 0x7f0d002b;
	public static int menu7 = 0x7f0d002c;
	public static int menu8 = 0x7f0d002d;
	public static int menu9 = 0x7f0d002e;
	public static int menu10 = 0x7f0d002f;
	public static int menu11 = 0x7f0d0030;
	/**
	 * The gap from menu11 (0x0030) to menu12 (0x0047) is the widest in the list.
	 */
	public static int menu12 = 0x7f0d0047;
	public static int menu13 = 0x7f0d0048;
	public static int menu14 = 0x7f0d0049;
	public static int menu15 = 0x7f0d004b;
	public static int menu16 = 0x7f0d004c;
	public static int menu17 = 0x7f0d004d;
	public static int menu18 = 0x7f0d0056;
	public static int menu19 = 0x7f0d0057;
	public static int menu20 = 0x7f0d0058;
	public static int menu21 = 0x7f0d005a;
	public static int menu22 = 0x7f0d005c;
	public static int menu23 = 0x7f0d005f;
	public static int menu24 = 0x7f0d0060;
	public static int menu25 = 0x7f0d0063;
	public static int menu26 = 0x7f0d0065;
	public static int menu27 = 0x7f0d0066;
	public static int menu28 = 0x7f0d006e;
	public static int menu29 = 0x7f0d006f;
}
