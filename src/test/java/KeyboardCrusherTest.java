/*
 * Tests the KeyboardCrusher game by driving its state machine directly: key presses go through
 * onKeyPressed, and each call to update advances the game by one frame. Tests often set the ball's
 * position and velocity fields by hand so a collision happens on the next frame. The JavaFX
 * toolkit is started once for the class, and every test body runs on the FX thread through onFx.
 * The last two tests build a real Stage to check the title screen, the icon, the help scene and
 * the key handling on the canvas.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the game on the FX thread through its own key handler and update loop.
 */
class KeyboardCrusherTest {

	@BeforeAll
	static void startToolkit() {
		// Platform.startup may only be called once per JVM, so it runs in a static @BeforeAll
		// rather than before each test.
		Platform.startup(() -> {});
	}

	/** Runs the body on the FX thread and rethrows what it throws. */
	static void onFx(Runnable body) throws Throwable {
		// The future carries the body's outcome back to the test thread, so an assertion failure
		// on the FX thread fails the test instead of being lost.
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				body.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		try {
			// The 20 second timeout makes a body that hangs the FX thread fail with a
			// TimeoutException rather than block the test run.
			done.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwrapping the cause reports the original AssertionError or exception, not the
			// ExecutionException wrapper.
			throw e.getCause();
		}
	}

	static KeyEvent key(String text, KeyCode code) {
		// The event has no modifier keys and an undefined character, so the handler can only go by
		// the text and the key code.
		return new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, text, code, false, false, false, false);
	}

	static final KeyEvent ENTER = key("\r", KeyCode.ENTER);

	/** A game on level 1 (keys Z to M, 4 x 7 normal blocks), started by its keys. */
	static KeyboardCrusher levelOne() {
		KeyboardCrusher game = new KeyboardCrusher();
		// Enter leaves the title screen, and the digit then picks level 1 from level select.
		game.onKeyPressed(ENTER);
		game.onKeyPressed(key("1", KeyCode.DIGIT1));
		return game;
	}

	/** Drops the ball straight onto key block 0 ("Z", at x 0 to 57, y 310 to 330) and lets it land. */
	static void landOnZ(KeyboardCrusher game) {
		// x 20 lies inside Z's span of 0 to 57. Falling 5 per frame from y 300 brings the ball
		// onto the block top at 310.
		game.ballX = 20;
		game.ballY = 300;
		game.ballDX = 0;
		game.ballDY = 5;
		game.update();
	}

	@Test
	void titleEnterLeadsToLevelSelect() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = new KeyboardCrusher();
			game.onKeyPressed(key("a", KeyCode.A));
			assertEquals(KeyboardCrusher.GameState.START, game.state);
			game.onKeyPressed(ENTER);
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);
		});
	}

	@Test
	void levelSelectDigitStartsPlay() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = new KeyboardCrusher();
			game.onKeyPressed(ENTER);
			game.onKeyPressed(key("x", KeyCode.X));
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);

			game.onKeyPressed(key("6", KeyCode.DIGIT6));
			assertEquals(KeyboardCrusher.GameState.PLAY, game.state);
			assertEquals(6, game.level);
			assertEquals(4, game.rank);
			// Level 6 should use the INITIAL_D key layout itself, which assertSame checks, with 7
			// + 10 + 9 = 26 key blocks.
			assertSame(game.INITIAL_D, game.keyRows);
			assertEquals(7 + 10 + 9, game.keyBlocks.size());
			assertEquals(7 * 10, game.normalBlocks.size());
		});
	}

	@Test
	void keyBlockLetterSendsBallBack() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = levelOne();
			landOnZ(game);
			assertTrue(game.waitingInput);
			assertEquals(0, game.hitIndex);
			// While the game waits for a key, an extra frame should leave the ball at y 305.
			game.update();
			assertEquals(305, game.ballY);

			game.onKeyPressed(key("x", KeyCode.X));
			assertTrue(game.waitingInput);

			game.onKeyPressed(key("z", KeyCode.Z));
			assertFalse(game.waitingInput);
			assertEquals(-1, game.hitIndex);
			assertTrue(game.ballDY < 0);
			// The expected 5.5 here and the 4.5 after a miss imply a starting speed of 5 and a
			// change of 0.5 per hit or miss.
			assertEquals(5.5, game.speed);
			assertEquals(2, game.keyBlocks.get(0).hp);

			// Starting 0.2 below the maximum, one 0.5 step would overshoot, so the speed is
			// expected to stop at maxSpeed.
			game.speed = game.maxSpeed - 0.2;
			landOnZ(game);
			game.onKeyPressed(key("z", KeyCode.Z));
			assertEquals(game.maxSpeed, game.speed);
		});
	}

	@Test
	void missedKeyCostsBlockHpUntilBallPassesThrough() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = levelOne();
			landOnZ(game);
			for (int i = 0; i < game.LIMIT; i++)
				game.update();
			assertTrue(game.waitingInput);
			game.update();
			assertFalse(game.waitingInput);
			assertEquals(1, game.keyBlocks.get(0).hp);
			assertEquals(4.5, game.speed);
			assertTrue(game.ballDY < 0);

			game.speed = game.minSpeed + 0.2;
			landOnZ(game);
			// The loop uses <= so it makes LIMIT + 1 frames, enough to end the wait and take the
			// block's hp from 1 to 0.
			for (int i = 0; i <= game.LIMIT; i++)
				game.update();
			assertEquals(0, game.keyBlocks.get(0).hp);
			assertEquals(game.minSpeed, game.speed);

			landOnZ(game);
			for (int i = 0; i < 6; i++)
				game.update();
			assertFalse(game.waitingInput);
			// With hp 0 there is no wait: landOnZ plus 6 more frames is 7 steps of 5 from y 300,
			// which gives 335.
			assertEquals(335, game.ballY);
		});
	}

	@Test
	void normalBlockHitAndClear() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = levelOne();
			// The last row of normal blocks spans y 115 to 135.
			game.ballX = 20;
			game.ballY = 138;
			game.ballDX = 0;
			game.ballDY = -5;
			// From y 138 at speed -5 the ball reaches y 133, inside the row. One block of the 28
			// is removed and ballDY flips to 5.
			game.update();
			assertEquals(27, game.normalBlocks.size());
			assertEquals(5, game.ballDY);
			assertEquals(KeyboardCrusher.GameState.PLAY, game.state);

			// Clearing the sublist leaves only the first block, so hitting it empties the list.
			game.normalBlocks.subList(1, game.normalBlocks.size()).clear();
			KeyboardCrusher.Block last = game.normalBlocks.get(0);
			game.ballX = last.x;
			// The ball starts 2 pixels below the block's bottom edge and moves up 5, so it hits
			// the block on this frame.
			game.ballY = last.y + last.h + 2;
			game.ballDY = -5;
			game.update();
			assertEquals(KeyboardCrusher.GameState.CLEAR, game.state);
			game.onKeyPressed(ENTER);
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);
		});
	}

	@Test
	void ballBelowScreenIsGameOver() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = levelOne();
			// Moving from y 398 to 403 should take the ball past the bottom edge the game checks.
			game.ballY = 398;
			game.ballDX = 0;
			game.ballDY = 5;
			game.update();
			assertEquals(KeyboardCrusher.GameState.GAMEOVER, game.state);
			game.onKeyPressed(ENTER);
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);
		});
	}

	@Test
	void startShowsTitleScreenWithIcon() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = new KeyboardCrusher();
			Stage stage = new Stage();
			game.start(stage);
			assertTrue(stage.isShowing());
			assertEquals("KeyboardCrusher", stage.getTitle());
			// isError being false shows the icon image loaded.
			assertFalse(stage.getIcons().get(0).isError());
			assertSame(game.scene, stage.getScene());
			assertEquals(KeyboardCrusher.GameState.START, game.state);
			// Firing the event on the canvas checks the key handler that start registered, not a
			// direct call to onKeyPressed.
			Event.fireEvent(game.canvas, ENTER);
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);
		});
	}

	@Test
	void helpMenuSwitchesPagesAndBackReturnsToGame() throws Throwable {
		onFx(() -> {
			KeyboardCrusher game = new KeyboardCrusher();
			Stage stage = new Stage();
			game.start(stage);
			game.helpButton.fire();
			BorderPane pane = (BorderPane) stage.getScene().getRoot();
			assertSame(game.helpScene, stage.getScene());
			VBox content = (VBox) pane.getCenter();
			VBox page = (VBox) content.getChildren().get(0);
			assertFalse(((ImageView) page.getChildren().get(2)).getImage().isError());

			List<MenuItem> items = ((MenuBar) pane.getTop()).getMenus().get(0).getItems();
			// The first label of each page: the rules page opens with its title.
			String[] firstLabels = { "HELP", "【難易度その1】", "【難易度その2】" };
			// The help opens on page 0, so visiting pages 1 and 2 before 0 makes every check
			// follow a real page change.
			for (int i : new int[] { 1, 2, 0 }) {
				items.get(i).fire();
				Label first = (Label) ((VBox) content.getChildren().get(0)).getChildren().get(0);
				assertTrue(first.getText().startsWith(firstLabels[i]), first.getText());
			}

			((Button) pane.getBottom()).fire();
			// Back must restore the game scene, and the canvas must still respond to keys.
			assertSame(game.scene, stage.getScene());
			Event.fireEvent(game.canvas, ENTER);
			assertEquals(KeyboardCrusher.GameState.LEVEL_SELECT, game.state);
		});
	}
}
