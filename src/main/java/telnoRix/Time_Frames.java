/*
 * Records when the latest frame began; GameTick's frame timer resets it before the frame actions
 * run.
 */
package telnoRix;

public class Time_Frames {
	
	static long lastFrameMillis = System.currentTimeMillis();
	public static long getMillisSinceLastFrame() {
		return System.currentTimeMillis() - lastFrameMillis;
	}
	
	public static void newFrame() {
		lastFrameMillis = System.currentTimeMillis();
	}
}
