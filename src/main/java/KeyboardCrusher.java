/*
 * Runs a breakout game on a JavaFX canvas in which the bottom rows of letter blocks take the place
 * of a paddle. An AnimationTimer calls update then draw on each pulse, while onKeyPressed moves
 * the state through START, LEVEL_SELECT, PLAY, and CLEAR or GAMEOVER, then back to LEVEL_SELECT.
 * Choosing a level sets level, rank and keyRows, and initGame then builds both block lists and
 * sets the speeds. When the falling ball lands on a live key block, it stops for up to LIMIT
 * frames. Typing that letter bounces it faster; letting the wait run out costs the block one hp
 * and bounces it slower.
 */
import java.util.ArrayList;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * KeyboardCrusher
 *
 * JavaFX + Canvas による
 * キーボードのアルファベットキーと同期させたブロック崩しゲーム
 *
 * 【ゲーム仕様】
 * ・キーブロックは入力が間に合わないと耐久値が減り、2回で消える
 * ・通常ブロックをすべて消すとCLEAR
 * ・数字キーで難易度とキーボード配列を選択
 */
public class KeyboardCrusher extends Application {

	// === ヘルプ画面用のVBoxフィールド ===
	private VBox helpContent;
	private VBox helpBox;
	/**
	 * These panels are rebuilt on each showHelp call, and MyEventHandler swaps one of them into
	 * helpContent.
	 */
	private VBox rulesBox;
	private VBox difficulty1Box;
	private VBox difficulty2Box;



	/**
	 * ゲーム状態
	 */
	enum GameState {
		/**
		 * Both CLEAR and GAMEOVER return to LEVEL_SELECT on ENTER, not to START.
		 */
		START, LEVEL_SELECT, PLAY, CLEAR, GAMEOVER
	}

	GameState state = GameState.START;

	/** 画面サイズ */
	final int WIDTH = 400;
	/**
	 * Size of the canvas play area only; the scene is wider so the help button column fits to its
	 * right.
	 */
	final int HEIGHT = 400;

	/** JavaFX */
	BorderPane root;
	Canvas canvas;
	GraphicsContext gc;

	Scene scene;
	Scene helpScene;



	/** ヘルプボタン */
	Button helpButton = new Button("Help");


	// ================================
	// ボール情報
	// ================================
	/** ボール位置 */
	double ballX, ballY;

	/** ボール移動速度 */
	double ballDX, ballDY;

	/**
	 * Used as both width and height; ballX and ballY are the top-left corner of this square in
	 * intersects and the wall checks.
	 */
	final int BALL_SIZE = 10;

	/** 現在速度 */
	double speed;

	/** 最低速度 */
	double minSpeed;

	/** 最大速度 */
	double maxSpeed;

	/** 速くなる量 */
	final double SPEED_UP = 0.5;

	/** 遅くなる量 */
	final double SPEED_DOWN = 0.5;



	// ================================
	// 難易度とキーボード配列
	// ================================
	/** 難易度 */
	int level = 1;

	/** 通常ブロックの段数・列数の増分 */
	int rank = 1;

	/**
	 * Each inner array becomes one row of key blocks, split evenly across WIDTH.
	 */
	String[][] EASY = {
			{ "Z", "X", "C", "V", "B", "N","M" }
	};

	String[][] NORMAL = {
			{ "A", "S", "D", "F", "G", "H","J","K" }
	};

	String[][] HARD = {
			{ "Q", "W", "E", "R", "T", "Y", "U","I","O","P" }
	};

	/**
	 * Shared by levels 4 and 5, which differ only in speed.
	 */
	String[][] CRAZY = {
			{ "Q", "W", "E", "R", "T", "Y", "U","I","O","P" },
			{ "A", "S", "D", "F", "G", "H","J","K" },
			{ "Z", "X", "C", "V", "B", "N", "M" }
	};
	/**
	 * Used by level 6, with three rows of 7, 10 and 9 letters.
	 */
	String[][] INITIAL_D = {
			{ "P", "Y", "F", "G","C", "R", "L" },
			{ "A", "O", "E", "U","I", "D", "H","T","N","S" },
			{ "Q", "J", "K","X","B", "M","W","V","Z" }
	};

	/**
	 * Null until the first level is chosen; onKeyPressed checks for null before it calls initGame.
	 */
	String[][] keyRows;

	/** 下段のキーブロック */
	ArrayList<Block> keyBlocks = new ArrayList<>();

	/** 上段の通常ブロック */
	ArrayList<Block> normalBlocks = new ArrayList<>();

	// ================================
	// 入力待ち制御
	// ================================
	boolean waitingInput = false;
	/**
	 * Index into keyBlocks of the block waiting for its letter, or -1; draw paints that block red.
	 */
	int hitIndex = -1;

	// 待ちフレーム数
	int waitCount = 0;
	/**
	 * waitCount starts at 0 and is incremented before the check `> LIMIT`, so the wait runs out on
	 * the 16th waiting frame.
	 */
	final int LIMIT = 15;

	/** 乱数 */
	Random rand = new Random();

	/**
	 * ゲーム開始
	 */
	public void start(Stage stage) {
		canvas = new Canvas(WIDTH, HEIGHT);
		gc = canvas.getGraphicsContext2D();

		/** ヘルプボタン */
		VBox box = new VBox(10);
		box.setPadding(new Insets(10));
		box.setAlignment(Pos.TOP_CENTER);
		box.getChildren().add(helpButton);

		root = new BorderPane();
		root.setCenter(canvas);
		root.setRight(box);

		// 550 wide leaves room for the help column beside the 400-px canvas.
		scene = new Scene(root, 550, 420);
		stage.setScene(scene);

		// A plain name with no scheme is looked up as a classpath resource.
		Image icon = new Image("KeyBorad.png");
		stage.getIcons().add(icon);

		stage.setTitle("KeyboardCrusher");
		stage.show();


		// The handler is on the scene, so it receives key presses no matter which node has focus.
		scene.setOnKeyPressed(e -> onKeyPressed(e));
		helpButton.setFocusTraversable(false);


		stage.show();
		canvas.requestFocus();

		/**
		 * ヘルプボタンで呼び出す
		 */
		helpButton.setOnAction(e -> showHelp(stage));


		// The pulse time t is ignored, so movement is measured per frame, not per second; update
		// runs before draw so each frame shows the new positions.
		new AnimationTimer() {
			public void handle(long t) {
				update();
				draw();
			}
		}.start();
	}


	/**
	 * 難易度設定
	 */
	void setupDifficulty(int lv) {
		// lv outside 1 to 6 leaves the speeds unchanged. speed is the length of the velocity
		// vector per frame, and minSpeed and maxSpeed bound later changes.
		switch (lv) {

		case 1: // EASY
			speed = 5;
			minSpeed = 3;
			maxSpeed = 30;
			break;

		case 2: // NORMAL
			speed = 8;
			minSpeed = 5;
			maxSpeed = 40;
			break;

		case 3: // HARD
			speed = 10;
			minSpeed = 8;
			maxSpeed = 50;
			break;
		case 4:
			speed = 15;
			minSpeed = 8;
			maxSpeed = 60;
			break;
		case 5:
			speed = 50;
			minSpeed = 30;
			maxSpeed = 70;
			break;

		case 6:
			speed = 25;
			minSpeed = 15;
			maxSpeed = 60;
			break;

		}
	}

	/**
	 * ゲーム初期化
	 */
	void initGame() {

		// The ball starts above the key rows, which begin at y=310.
		ballX = 200;
		ballY = 260;

		setupDifficulty(level);
		// This must follow setupDifficulty because reflectRandom reads speed.
		reflectRandom();

		keyBlocks.clear();
		normalBlocks.clear();

		// =====================
		// キーブロック
		// =====================
		final int BLOCK_HEIGHT = 20;
		final int ROW_SPACING = 30;
		final int INITIAL_Y = 310;

		// Rows sit 30 px apart from y=310, so three rows end at y=390, inside HEIGHT.
		for (int r = 0; r < keyRows.length; r++) {
		    // This is integer division before the widening to double. 400/7 gives 57, so a 7-key
		    // row covers 399 px; 400/9 gives 44, covering 396 px.
		    double bw = WIDTH / keyRows[r].length;
		    for (int i = 0; i < keyRows[r].length; i++) {
		        keyBlocks.add(new Block(
		                i * bw,
		                INITIAL_Y + r * ROW_SPACING,
		                bw,
		                BLOCK_HEIGHT,
		                keyRows[r][i]
		        ));
		    }
		}

		// =====================
		// ★通常ブロック
		// =====================

		int rows = 3 + rank;
		// rank 1 gives 4 by 7 = 28 blocks; rank 4 gives 7 by 10 = 70 blocks, whose last row is at
		// y = 40+6*25 = 190.
		int cols = 6 + rank;
		double bw = WIDTH / cols;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// The label is empty and hp is never read for these blocks, because one hit
				// removes them.
				normalBlocks.add(new Block(x * bw, 40 + y * 25, bw, BLOCK_HEIGHT, ""));

			}
		}

		// Clears any wait left over from the last game so the new ball moves at once.
		waitingInput = false;
		hitIndex = -1;

		state = GameState.PLAY;
	}

	/**
	 * 反射角ランダム
	 */
	void reflectRandom() {
		// The angle is 60 to 119 degrees. The sign of dx is then flipped at random, and dy is
		// always negative, so the ball always leaves upward. For example, speed 5 at 60 degrees
		// gives dx=±2.5 and dy≈-4.33.
		double angle = Math.toRadians(60 + rand.nextInt(60));

		ballDX = speed * Math.cos(angle) * (rand.nextBoolean() ? -1 : 1);
		ballDY = -Math.abs(speed * Math.sin(angle));
	}

	/**
	 * 更新
	 */
	void update() {
		if (state != GameState.PLAY)
			return;

		// While waiting for input the ball does not move at all.
		if (!waitingInput) {
			ballX += ballDX;
			ballY += ballDY;

		}else {//入力待ち
			waitCount++;
			// On timeout the block loses hp and the speed drops by SPEED_DOWN, floored at
			// minSpeed; for example 5 becomes 4.5 on EASY.
			if (waitCount>LIMIT) {
			// スルー処理
			keyBlocks.get(hitIndex).hp--;

			// 遅くなる
			speed = Math.max(minSpeed, speed - SPEED_DOWN);
			reflectRandom();

			waitingInput = false;
			hitIndex = -1;
			}
		}

		// 壁反射
		if (ballX <= 0 || ballX >= WIDTH - BALL_SIZE) ballDX *= -1;
		if (ballY <= 0) ballDY *= -1;

		// 下に落ちたら GAMEOVER
		if (ballY > HEIGHT) state = GameState.GAMEOVER;

		// ★通常ブロック衝突（即反射）
		for (int i = 0; i < normalBlocks.size(); i++) {
			Block b = normalBlocks.get(i);
			if (intersects(b)) {
				ballDY *= -1;
				normalBlocks.remove(i);
				break;
			}
		}

		// 通常ブロック全滅でCLEAR
		if (normalBlocks.isEmpty())
			state = GameState.CLEAR;

		// キーブロック衝突
		for (int i = 0; i < keyBlocks.size(); i++) {

			// No new catch can start while one is pending.
			if (waitingInput ) continue;

			Block b = keyBlocks.get(i);
			if (b.hp <= 0)
				continue;

			// Requiring ballDY > 0 catches the ball only on the way down, so after reflectRandom
			// sends it upward it can leave a block it still overlaps without being caught again.
			if (intersects(b) && ballDY > 0) {
				waitingInput = true;
				hitIndex = i;
				waitCount = 0;
				ballDY = 0;
				break;
			}
		}
	}

	/**
	 * 当たり判定
	 */
	boolean intersects(Block b) {
		// Axis-aligned overlap with strict inequalities, so edges that only touch do not count.
		return ballX < b.x + b.w && ballX + BALL_SIZE > b.x && ballY < b.y + b.h && ballY + BALL_SIZE > b.y;
	}

	/**
	 * 描画
	 */
	void draw() {
		// Clears the play area each frame; each non-PLAY screen returns early.
		gc.setFill(Color.BLACK);
		gc.fillRect(0, 0, WIDTH, HEIGHT);

		// START
		if (state == GameState.START) {
			gc.setFill(Color.WHITE);
			gc.setFont(Font.font(32));
			gc.fillText("KEYBOARD CRUSHER", 30, 170);

			gc.setFont(Font.font(18));
			gc.fillText("Press ENTER", 140, 220);
			return;
		}

		// LEVEL SELECT
		if (state == GameState.LEVEL_SELECT) {

			gc.setFill(Color.WHITE);
			gc.setFont(Font.font(28));
			gc.fillText("SELECT LEVEL", 90, 120);

			gc.setFont(Font.font(18));
			gc.fillText("1 EASY", 140, 180);
			gc.fillText("2 NORMAL", 140, 210);
			gc.fillText("3 HARD", 140, 240);
			gc.fillText("4 DIFFICULT", 140, 270);
			gc.fillText("5 CRAZY", 140, 300);
			gc.fillText("6 DANGEROUS", 140, 330);

			return;
		}

		// CLEAR / GAMEOVER
		if (state == GameState.CLEAR) {
			gc.setFill(Color.LIME);
			gc.setFont(Font.font(50));
			gc.fillText("STAGE CLEAR!", 50, 220);

			gc.setFont(Font.font(18));
			gc.fillText("Press ENTER", 140, 240);
			return;
		}

		if (state == GameState.GAMEOVER) {
			gc.setFill(Color.RED);
			gc.setFont(Font.font(50));
			gc.fillText("GAME OVER", 50, 220);

			gc.setFont(Font.font(18));
			gc.fillText("Press ENTER", 140, 240);
			return;
		}

		// Ball
		gc.setFill(Color.WHITE);
		gc.fillOval(ballX, ballY, BALL_SIZE, BALL_SIZE);

		// 通常ブロック
		gc.setFill(Color.CYAN);
		for (Block b : normalBlocks) {
			gc.fillRect(b.x, b.y, b.w, b.h);

		}

		// Key block
		for (int i = 0; i < keyBlocks.size(); i++) {
			Block b = keyBlocks.get(i);
			if (b.hp <= 0)
				continue;

			// Green means 2 hits left and orange means 1; red for the waiting block overrides
			// both.
			if (b.hp == 1) {
				gc.setFill(Color.ORANGE);
			}
			if (b.hp == 2) {
				gc.setFill(Color.GREEN);
			}

			// 入力待ちのブロック
			if (i == hitIndex) {
				gc.setFill(Color.RED);
			}

			gc.fillRect(b.x, b.y, b.w, b.h);

			gc.setFill(Color.BLACK);
			// No font is set in PLAY, so labels use the last one set, 18 from the level-select
			// screen.
			gc.fillText(b.label, b.x + b.w / 2 - 4, b.y + 15);
		}
	}

	/**
	 * キー入力
	 */
	void onKeyPressed(KeyEvent e) {

		switch (state) {

		case START:
			// Compares the KeyCode name as a string.
			if (e.getCode().toString().equals("ENTER")) {
				state = GameState.LEVEL_SELECT;
			}
			break;

		case LEVEL_SELECT:

			// getText is the typed character, so only keys that produce the digit text select a
			// level.
			switch (e.getText()) {

			case "1":
				level = 1;
				rank = 1;
				keyRows = EASY;
				break;

			case "2":
				level = 2;
				rank = 1;
				keyRows = NORMAL;
				break;

			case "3":
				level = 3;
				rank = 1;
				keyRows = HARD;
				break;
			case "4":
				level = 4;
				rank = 4;
				keyRows = CRAZY;
				break;
			case "5":
				level = 5;
				rank = 4;
				keyRows = CRAZY;
				break;

			case "6":
				level = 6;
				rank = 4;
				keyRows = INITIAL_D;
				break;
			}

			if (keyRows != null) {
				initGame();
			}
			break;

		case PLAY:
			 if (waitingInput) {
		            // Wrong letters are ignored without penalty; only the timeout in update costs
		            // hp.
		            if (e.getText().toUpperCase().equals(keyBlocks.get(hitIndex).label)) {
		                // A correct key raises the speed by SPEED_UP, capped at maxSpeed; for
		                // example 5 becomes 5.5.
		                speed = Math.min(maxSpeed, speed + SPEED_UP);
		                reflectRandom();
		                waitingInput = false;
		                hitIndex = -1;
		            }
			 }
		                break;

		case CLEAR:
		case GAMEOVER:
			// keyRows and level are kept, and the next digit press overwrites them.
			if (e.getCode().toString().equals("ENTER")) {
				state = GameState.LEVEL_SELECT;
			}
			break;
		}
	}



	/**
	 * ブロック
	 */
	class Block {
		double x, y, w, h;
		String label;
		/**
		 * Counts how many timeouts a key block can take; update and draw treat 0 as gone.
		 */
		int hp = 2;

		Block(double x, double y, double w, double h, String label) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.label = label;
		}
	}

	/**
	 * Builds new labels, panels and a menu on each call, then replaces the stage's scene with a
	 * new helpScene showing the rules panel.
	 */
	void showHelp(Stage stage) {

		// タイトル
		Label titleLabel = new Label("HELP");
		titleLabel.setFont(Font.font(24));

		// 説明文
		Label rulesLabel = new Label(
				"【ゲーム説明】\n\n" +
						"・キーボードのアルファベットキーと同期させた\n　ブロック崩しです\n" +
			            "・ボールがブロックに当たり、赤くなっている間に\n　該当するキーを押すことで返すことができます\n" +
			            "・すべてのキーは2回までしか耐えることができません\n" +
			            "・すべての青いブロックを消すことでCLEARです\n" +
			            "・数字キーをおすことでレベル選択ができます\n"+
			            "-Enterまたは" + "BACKで戻る" + "-\n"



		);

		Label difficulty1Label = new Label(
				"【難易度その1】\n\n" +
			            "1：EASY\n" +
			            "キーボード下段のアルファベットです\n" +
			            "2：NORMAL\n" +
			            "キーボード中段のアルファベットです\n" +
			            "3：HARD\n" +
			            "キーボード上段のアルファベットです\n" +
			            "4：DIFFICULT\n" +
			            "キーボードすべてのアルファベットです\n" +
			            "-Enterまたは" + "BACKで戻る" + "-\n"

		);

		Label difficulty2Label = new Label(
				"【難易度その2】\n\n" +
						"5：CRASY\n" +
			            "4の速度を大幅に上げた高難易度版です\n" +
			            "6：DANGEROUS\n" +
			            "Dvorak配列です\n" +
			            "-Enterまたは" + "BACKで戻る" + "-\n"

		);


		// アイコン
		Image backImage = new Image("KeyBorad.png");
		ImageView backImageView = new ImageView(backImage);
		backImageView.setFitWidth(70);
		backImageView.setPreserveRatio(true);
		backImageView.setSmooth(true);
		backImageView.setCache(true);

		rulesBox = new VBox(10, titleLabel, rulesLabel, backImageView);
		difficulty1Box = new VBox(10, difficulty1Label);
		difficulty2Box = new VBox(10, difficulty2Label);

		rulesBox.setAlignment(Pos.CENTER);
		difficulty1Box.setAlignment(Pos.CENTER);
		difficulty2Box.setAlignment(Pos.CENTER);



		Button backButton = new Button("BACK");
		backButton.setOnAction(e -> stage.setScene(scene));

		helpBox = new VBox(10);
		helpBox.setAlignment(Pos.CENTER);
		helpBox.setPadding(new Insets(20));


		helpContent = new VBox(10);
		helpContent.setAlignment(Pos.CENTER);
		helpContent.setPadding(new Insets(20));


	    // 最初に表示するブロック
	    helpContent.getChildren().setAll(rulesBox);

		MenuBar menubar = new MenuBar();
		menubar.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, null, null)));

		Menu helpMenu = new Menu("Menu");


		MenuItem menuItemA = new MenuItem("操作方法");
		MenuItem menuItemB = new MenuItem("難易度その1");
		MenuItem menuItemC = new MenuItem("難易度その2");
		menuItemA.setId("A");
		menuItemB.setId("B");
		menuItemC.setId("C");

		menubar.getMenus().add(helpMenu);
		ObservableList<MenuItem> menuItems = helpMenu.getItems();
		menuItems.add(menuItemA);
		menuItems.add(menuItemB);
		menuItems.add(menuItemC);


		BorderPane pane = new BorderPane();
		pane.setTop(menubar);
		pane.setCenter(helpContent);
		pane.setBottom(backButton);


		BorderPane.setAlignment(backButton, Pos.CENTER);
		BorderPane.setMargin(backButton, new Insets(10));

		MyEventHandler myEventHandler = new MyEventHandler();
		// ActionEvents from the three items reach this handler through their menu, and the event
		// target tells which item fired.
		helpMenu.addEventHandler(ActionEvent.ANY, myEventHandler);

		helpScene = new Scene(pane, 400, 400);
		backButton.setOnAction(e -> stage.setScene(scene));
		stage.setScene(helpScene);



	}



	/** メニューバー */

	private class MyEventHandler implements EventHandler<ActionEvent> {
	    /**
	     * Ids A, B and C select the rules, first-level and second-level panels. setAll replaces
	     * the children, so only one panel shows at a time.
	     */
	    public void handle(ActionEvent ae) {
	        // イベントが発生したオブジェクトを取得
	        MenuItem mi = (MenuItem) ae.getTarget();

	        if ("A".equals(mi.getId())) {
	        	System.out.println(mi.getId());
	        	helpContent.getChildren().setAll(rulesBox);
	        }
	        if ("B".equals(mi.getId())) {
	        	System.out.println(mi.getId());
	        	helpContent.getChildren().setAll(difficulty1Box);
	        }
	        if ("C".equals(mi.getId())) {
	        	System.out.println(mi.getId());
	        	helpContent.getChildren().setAll(difficulty2Box);
	        }
	    }
	}

	/**
	 * メイン
	 */
	public static void main(String[] args) {
		// launch creates the application instance and calls start on the JavaFX thread.
		launch();
	}
}
