/*
 * Eight static int values, read by field name, that share the high half 0x7f02 and rise from anim1
 * to anim8.
 */
package app.resource;

public abstract class AnimIds {


	public static int anim1 = 0x7f020019;
	public static int anim2 = 0x7f02001a;
	public static int anim3 = 0x7f02001b;
	public static int anim4 = 0x7f02001c;
	/**
	 * The low half jumps from 0x001c to 0x001e here, so anim5 is not anim4 plus one.
	 */
	public static int anim5 = 0x7f02001e;
	public static int anim6 = 0x7f02001f;
	public static int anim7 = 0x7f020020;
	public static int anim8 = 0x7f020021;
}
