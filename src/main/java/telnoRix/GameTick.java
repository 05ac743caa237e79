/*
 * Drives every registered PeriodicTask from two JavaFX clocks: a Timeline firing GAMETICK times
 * per second runs game logic, and an AnimationTimer firing once per rendered frame runs drawing.
 * Both passes share the static tasks list, and a finished task is skipped by the tick pass but
 * removed only by the frame pass. start begins both clocks, and tasks added at any time are picked
 * up on the next pass.
 */
package telnoRix;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Class to handle game ticks
 * */
public class GameTick {
	
	static List< PeriodicTask> tasks = new LinkedList<PeriodicTask>();
	
	/**
	 * Starts main {@link Timeline} execution.
	 * */
	public static void start() {
		
		// initialize timeline and set to run infinitely
		Timeline tl = new Timeline(
				new KeyFrame(
						Duration.millis(1000.0 / Main.GAMETICK), ae -> { 
								doGameTickActions();
						})
				);
		// Without INDEFINITE the single key frame would fire once and the timeline would stop.
		tl.setCycleCount( Animation.INDEFINITE);
		
		// run animation timeline
		tl.play();
		
		AnimationTimer at = new AnimationTimer() {
			@Override
			public void handle(long now) {
				Time_Frames.newFrame();
				doFrameActions();
			}
		};
		at.start();
	}
	
	static boolean lastActionFinishedInTime = true;
	
	private static void doGameTickActions() {
		if( !lastActionFinishedInTime) {
			System.out.println( "Warning! Your PC is too slow! Skipping current actions!");
			return;
		}
		lastActionFinishedInTime = false;

		for( PeriodicTask t : tasks) {
			if( !t.isDone()) {
				t.gameTickPeriodic();
			}
		}
		
		lastActionFinishedInTime = true;
	}
	
	private static void doFrameActions() {
		for( Iterator<PeriodicTask> ti = tasks.iterator(); ti.hasNext();) {
			PeriodicTask t = ti.next();
			if( t.isDone()) {
				System.out.println( t + " expired");
				// Removing through the iterator avoids a ConcurrentModificationException on the
				// list.
				ti.remove();
				continue;
			}
			t.framePeriodic();
		}
	}
	
	public static void addTask( PeriodicTask t) {
		tasks.add( t);
	}
}
