/*
 * JUnit tests that start the JavaFX toolkit, build one game window through Main.start, and check
 * its layout, track loading, driving rules, track edges, scaling, debug drawing and game loop. The
 * static main, stage and car are shared by every test. UI checks go through fx, which queues work
 * on the JavaFX thread and blocks until it finishes. The input and edge rules run directly on
 * fresh PlayerCar objects off that thread. Tests that move the shared car or the slider put them
 * back before returning.
 */
package telnoRix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import telnoRix.Main.TILETYPE;

/**
 * Opens the game once, as Main.start joins it, and checks each job of the game.
 */
public class GameTest {
	
	static Main main;
	static Stage stage;
	static PlayerCar car;
	
	@BeforeAll
	static void openGame() throws Exception {
		// Starts the toolkit without an Application subclass; it has to run before fx can queue
		// anything with runLater.
		Platform.startup( () -> {});
		stage = fx( () -> {
			Stage s = new Stage();
			main = new Main();
			main.start( s);
			return s;
		});
		// The cast assumes that the first task GameTick holds after start is the player car that
		// Main.start registered.
		car = (PlayerCar)GameTick.tasks.get( 0);
	}
	
	/** Runs the call on the JavaFX thread and waits for its result. */
	static <T> T fx( Callable<T> call) throws Exception {
		// A FutureTask passes any assertion failure thrown inside the call out of get as an
		// ExecutionException, so checks made on the JavaFX thread still fail the test.
		FutureTask<T> task = new FutureTask<>( call);
		Platform.runLater( task);
		// The 30 second limit makes a stuck JavaFX thread raise TimeoutException instead of
		// hanging the run.
		return task.get( 30, TimeUnit.SECONDS);
	}
	
	static Pane root() {
		return (Pane)stage.getScene().getRoot();
	}
	
	static Group field() {
		// The playing field is the content of the ScrollPane that sits first in the root pane.
		return (Group)((ScrollPane)root().getChildren().get( 0)).getContent();
	}
	
	static Node control( int i) {
		// The controls row is the root's second child: index 0 is the label, 1 the slider and 2
		// the check box.
		return ((HBox)root().getChildren().get( 1)).getChildren().get( i);
	}
	
	static KeyEvent key( javafx.event.EventType<KeyEvent> type, KeyCode code) {
		// A synthetic key event with empty character and text and no modifier keys.
		return new KeyEvent( type, "", "", code, false, false, false, false);
	}
	
	@Test
	void startOpensTheGame() throws Exception {
		fx( () -> {
			assertEquals( "Simple Racing Game", stage.getTitle());
			assertEquals( "Scale:", ((Label)control( 0)).getText());
			assertTrue( control( 1) instanceof Slider);
			assertEquals( "Show Debug Bounds", ((CheckBox)control( 2)).getText());
			assertSame( Main.trackGridPane, field().getChildren().get( 0));
			assertEquals( 16, Main.trackGridPane.getChildren().size());
			assertSame( car.getNode(), field().getChildren().get( 1));
			assertEquals( 100, car.x);
			assertEquals( 800, car.y);
			assertEquals( 128, Main.imageW);
			assertEquals( 256, Main.tileH);
			return null;
		});
	}
	
	@Test
	void loadTrackMapsCharactersToTiles() throws Exception {
		String[] lines = { "7x9", "1 3", "8246"};
		Map<Character, TILETYPE> types = Map.of(
				'7', TILETYPE.CORNER_BOTTOM_RIGHT, '9', TILETYPE.CORNER_BOTTOM_LEFT,
				'1', TILETYPE.CORNER_TOP_RIGHT, '3', TILETYPE.CORNER_TOP_LEFT,
				'8', TILETYPE.HORIZONTAL, '2', TILETYPE.HORIZONTAL,
				'4', TILETYPE.VERTICAL, '6', TILETYPE.VERTICAL);
		// Eight tiles are expected: two from "7x9", two from "1 3" and four from "8246".
		GridPane track = fx( () -> main.loadTrack( "alltiles.txt"));
		
		// 'x' and ' ' leave their cells empty
		assertEquals( 8, track.getChildren().size());
		for( Node tile : track.getChildren()) {
			// A tile's grid row selects the line and its grid column selects the character, so
			// each tile is checked against the character at its own position.
			char c = lines[ GridPane.getRowIndex( tile)].charAt( GridPane.getColumnIndex( tile));
			Image[] images = main.tileviews.get( types.get( c));
			for( int i = 0; i < 4; i++) {
				// Each QuadTile must hold, in order, the same four Image objects that tileviews
				// stores for its type.
				assertSame( images[ i], ((ImageView)((QuadTile)tile).getChildren().get( i)).getImage(), "tile " + c);
			}
		}
	}
	
	@Test
	void arrowKeysDriveTheCar() throws Exception {
		fx( () -> {
			Event.fireEvent( stage.getScene(), key( KeyEvent.KEY_PRESSED, KeyCode.UP));
			return null;
		});
		// Holding Up for half a second lets the game loop run ticks that move the car.
		Thread.sleep( 500);
		fx( () -> {
			Event.fireEvent( stage.getScene(), key( KeyEvent.KEY_RELEASED, KeyCode.UP));
			assertTrue( car.getSpeed() > 0);
			assertTrue( car.y < 800);
			assertTrue( car.getNode().getTranslateY() < 800);
			// put the car back at its start
			car.x = 100;
			car.y = 800;
			car.setSpeed( 0);
			return null;
		});
	}
	
	@Test
	void handleInputRules() {
		PlayerCar pc = new PlayerCar( 0, 0, 20);
		InputHandler input = new InputHandler( pc);
		
		// no key: friction slows the car
		pc.setSpeed( 10);
		input.handleInput();
		// With no keys pressed, one call takes a share of the speed away: 10 - 10 * 0.6 / 120 =
		// 9.95.
		assertEquals( 10 - 10 * 0.6 / 120, pc.getSpeed(), 1e-9);
		
		// Down brakes going forward, drives backwards when stopped and speeds up backwards
		input.decelerating( true);
		input.handleInput();
		assertTrue( pc.getSpeed() < 10 - 10 * 0.6 / 120);
		pc.setSpeed( 0);
		input.handleInput();
		assertTrue( pc.getSpeed() < 0);
		pc.setSpeed( -5);
		input.handleInput();
		assertTrue( pc.getSpeed() < -5);
		
		// above top speed the car loses speed and ignores Up and Down
		input.accelerating( true);
		pc.setSpeed( 25);
		input.handleInput();
		// Above top speed the loss is a fixed step that does not depend on speed: 25 - 0.6 / 120 =
		// 24.995.
		assertEquals( 25 - 0.6 / 120, pc.getSpeed(), 1e-9);
		
		// Right turns clockwise, Left back
		input.turnright( true);
		input.handleInput();
		// The car starts with a bearing of 1.5π, and one Right tick adds 150π/180/120 = π/144.
		assertEquals( Math.PI * 1.5 + 150 * Math.PI / 180 / 120, pc.getBearing(), 1e-9);
		input.turnright( false);
		input.turnleft( true);
		input.handleInput();
		// One Left tick takes away exactly what the Right tick added.
		assertEquals( Math.PI * 1.5, pc.getBearing(), 1e-9);
	}
	
	@Test
	void trackEdgesBounceTheCar() {
		// the left straight (column 0, row 3): road in the middle, grass at the left, a gap inside the loop
		assertFalse( Main.inBounds( 120, 835));
		assertTrue( Main.inBounds( 10, 835));
		assertFalse( Main.inBounds( 400, 400));
		
		// a car whose centre is on the grass steps back and bounces off, and Up is skipped
		PlayerCar pc = new PlayerCar( -10, 800, 20);
		InputHandler input = new InputHandler( pc);
		input.accelerating( true);
		pc.setInputHandler( input);
		pc.setSpeed( 10);
		pc.gameTickPeriodic();
		// On the grass the speed of 10 becomes -3, x stays at -10 and y moves from 800 to 810.
		assertEquals( -3, pc.getSpeed(), 1e-9);
		assertEquals( -10, pc.x, 1e-9);
		assertEquals( 810, pc.y, 1e-9);
	}
	
	@Test
	void sliderScalesFieldAndCar() throws Exception {
		fx( () -> {
			Slider scale = (Slider)control( 1);
			assertEquals( 0.5, scale.getMin());
			assertEquals( 1.0, scale.getMax());
			scale.setValue( 0.7);
			assertEquals( 0.7, field().getScaleX());
			assertEquals( 0.7, field().getScaleY());
			// the car is scaled only as part of the field
			assertEquals( 1.0, car.getNode().getScaleX());
			scale.setValue( 1.0);
			return null;
		});
	}
	
	@Test
	void debugBoundsShowsEdgesAndKeepsTheKeys() throws Exception {
		fx( () -> {
			CheckBox box = (CheckBox)control( 2);
			// a click asks for the focus first
			box.requestFocus();
			box.setSelected( true);
			SnapshotParameters clear = new SnapshotParameters();
			clear.setFill( Color.TRANSPARENT);
			// The debug canvas is the field's third child only while the box is checked. A
			// transparent fill makes undrawn pixels read as transparent, so a black pixel marks a
			// drawn edge.
			PixelReader pixels = ((Canvas)field().getChildren().get( 2)).snapshot( clear, null).getPixelReader();
			assertEquals( Color.BLACK, pixels.getColor( 10, 835));
			assertEquals( Color.TRANSPARENT, pixels.getColor( 120, 835));
			
			box.setSelected( false);
			// Unchecking the box removes the canvas again, which leaves the track and the car.
			assertEquals( 2, field().getChildren().size());
			// the check box doesn't keep the arrow keys from the scene's handler
			assertNotSame( box, stage.getScene().getFocusOwner());
			return null;
		});
	}
	
	@Test
	void gameLoopTicksAndDropsDoneTasks() throws Exception {
		AtomicInteger ticks = new AtomicInteger();
		AtomicInteger frames = new AtomicInteger();
		AtomicBoolean done = new AtomicBoolean();
		PeriodicTask task = new PeriodicTask() {
			public boolean isDone() { return done.get(); }
			public void framePeriodic() { frames.incrementAndGet(); }
			public void gameTickPeriodic() { ticks.incrementAndGet(); }
		};
		fx( () -> {
			GameTick.addTask( task);
			return null;
		});
		Thread.sleep( 1000);
		// Game ticks must outnumber frames during one second of running.
		assertTrue( ticks.get() > frames.get(), ticks + " ticks, " + frames + " frames");
		assertTrue( frames.get() > 0);
		assertTrue( Time_Frames.getMillisSinceLastFrame() < 500);
		
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the test can read the message printed when the task
		// expires. Autoflush writes each print straight into the buffer.
		System.setOut( new PrintStream( printed, true));
		try {
			int ticked = fx( () -> {
				done.set( true);
				return ticks.get();
			});
			// The pause gives the loop time to drop the task; the tick count must not rise after
			// done is set.
			Thread.sleep( 300);
			assertEquals( ticked, ticks.get());
			assertFalse( fx( () -> GameTick.tasks.contains( task)));
			assertTrue( printed.toString().contains( task + " expired"));
		} finally {
			// Restores the real standard output even when an assertion above fails.
			System.setOut( out);
		}
	}
}
