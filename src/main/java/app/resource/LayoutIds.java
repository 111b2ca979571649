/*
 * Three static int values, 0x7f0b0002, 0x7f0b0028 and 0x7f0b0034, read by field name.
 */
package app.resource;

public abstract class LayoutIds {


	public static int layout1 = 0x7f0b0002;
	public static int layout2 = 0x7f0b0028;
	public static int layout3 = 0x7f0b0034;
}
