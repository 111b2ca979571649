/*
 * Thirteen static int values that share the high half 0x7f08, in rising order from color1
 * (0x7f08008e) to color13 (0x7f080133).
 */
package app.resource;

/**
 * Each field is one slot shared by the loaded class, so an assignment such as ColorIds.color1 = x
 * changes what every later reader gets.
 */
public abstract class ColorIds {


	public static int color1 = 0x7f08008e;
	public static int color2 = 0x7f0800e2;
	public static int color3 = 0x7f0800f6;
	public static int color4 = 0x7f080105;
	public static int color5 = 0x7f080107;
	public static int color6 = 0x7f08010f;
	public static int color7 = 0x7f080110;
	public static int color8 = 0x7f080111;
	public static int color9 = 0x7f08011a;
	public static int color10 = 0x7f08011b;
	public static int color11 = 0x7f08011d;
	public static int color12 = 0x7f080123;
	public static int color13 = 0x7f080133;
}
