/*
 * Forty-four static int values that share the high half 0x7f12, read by field name. Field order is
 * not numeric order: plural19 through plural44 hold the lowest values, followed by plural2, then
 * plural1, then plural3 through plural18.
 */
package app.resource;

public abstract class PluralIds {


	/**
	 * plural1 (0x042d) lies between plural2 (0x0429) and plural3 (0x042e), so plural2 is smaller
	 * than plural1.
	 */
	public static int plural1 = 0x7f12042d;
	public static int plural2 = 0x7f120429;
	public static int plural3 = 0x7f12042e;
	public static int plural4 = 0x7f120433;
	public static int plural5 = 0x7f120434;
	public static int plural6 = 0x7f120435;
	public static int plural7 = 0x7f120437;
	public static int plural8 = 0x7f12043a;
	public static int plural9 = 0x7f12043b;
	public static int plural10 = 0x7f12043c;
	public static int plural11 = 0x7f120454;
	public static int plural12 = 0x7f120455;
	public static int plural13 = 0x7f12045f;
	public static int plural14 = 0x7f120460;
	public static int plural15 = 0x7f120461;
	public static int plural16 = 0x7f120477;
	/**
	 * plural18, 0x7f120483, is the largest value in the class.
	 */
	public static int plural17 = 0x7f12047f;
	public static int plural18 = 0x7f120483;
	/**
	 * plural19, 0x7f120120, is the smallest value, and from here to plural44 (0x0427) the values
	 * rise again.
	 */
	public static int plural19 = 0x7f120120;
	public static int plural20 = 0x7f12018b;
	public static int plural21 = 0x7f1201b9;
	public static int plural22 = 0x7f1201ef;
	public static int plural23 = 0x7f1201f9;
	public static int plural24 = 0x7f12021e;
	/**
	 * plural26 to plural32 are consecutive, 0x0357 to 0x035d, and plural33 skips 0x035e.
	 */
	public static int plural25 = 0x7f120316;
	public static int plural26 = 0x7f120357;
	public static int plural27 = 0x7f120358;
	public static int plural28 = 0x7f120359;
	public static int plural29 = 0x7f12035a;
	public static int plural30 = 0x7f12035b;
	public static int plural31 = 0x7f12035c;
	public static int plural32 = 0x7f12035d;
	public static int plural33 = 0x7f12035f;
	public static int plural34 = 0x7f120360;
	public static int plural35 = 0x7f120361;
	public static int plural36 = 0x7f120372;
	public static int plural37 = 0x7f12039e;
	public static int plural38 = 0x7f1203e5;
	public static int plural39 = 0x7f1203e7;
	public static int plural40 = 0x7f1203ea;
	public static int plural41 = 0x7f120412;
	public static int plural42 = 0x7f120413;
	public static int plural43 = 0x7f12041b;
	public static int plural44 = 0x7f120427;
}
