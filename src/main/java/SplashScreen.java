import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Clase Pantalla Splash.- Presenta una imagen(splash) sobre una superficie de
 * dibujo.
 */
public final class SplashScreen extends Canvas {
	/**
	 * Datos miembro, para controlar el estado.
	 */
	private Display display;

	private Displayable returnScreen;

	private Timer timer = new Timer();

	private SplashTask task;

	private Sprite splashSprite;

	private int delayMs;

    /**
     * Static, so it holds the frame count of the startKey loaded by the latest splash.
     */
    private static int lastFrame;

	/**
	 * Constructor. Presenta el Splash sobre una superficie de dibujo.
	 */
	public SplashScreen(Entre2Almas midlet, Displayable next, int delay) {
		display = midlet.display;
		setFullScreenMode(true);
		returnScreen = next;

		// Third field of startKey. "x;0;4" gives 4 frames.
		lastFrame = GameResources.parseFrameCount(GameResources.startKey);

		GameResources.loadSprite(GameResources.startKey);
		// The Sprite constructor throws if the sheet failed to load and is null, or if its size is
		// not a multiple of the frame size.
		splashSprite = new Sprite(GameResources.spriteSheet,
				GameResources.frameWidth, GameResources.frameHeight);

		splashSprite.setFrameSequence(GameResources
				.getFrameIndices(GameResources.startKey));

		delayMs = delay;
		splashSprite.setPosition(getWidth() / 2 - splashSprite.getWidth() / 2,
				getHeight() / 2 - splashSprite.getHeight() / 2);
		splashSprite.setVisible(true);
		display.setCurrent(this);
	}

    public static void advanceOrFinish(SplashScreen screen) {
		// getFrame is the position in the frame sequence, so the splash ends after the last frame
		// has been shown.
		if ((screen.splashSprite.getFrame() == lastFrame - 1))
			screen.finish();
		else
			screen.advanceFrame();
	}

	private void advanceFrame() {
		splashSprite.nextFrame();
		repaint();
		// Schedules the next frame; without this call the animation stops after one step.
		showNotify();

	}

	/**
	 * Metodo auxiliar para finalizar la presentacion del splash.
	 */
	private void finish() {
		synchronized (this) {
			// sin demora, showNotify ya no programa otro frame
			delayMs = 0;
			// A cancelled Timer cannot schedule again, and the zero delay above keeps showNotify
			// from trying.
			timer.cancel();
		}

		setFullScreenMode(false);
		display.setCurrent(returnScreen);

	}

	/**
	 * Metodo invocado cuando se presiona una tecla.
	 */
	public void keyPressed(int keyCode) {

		finish();
	}

	/**
	 * Metodo invocado para pintar el splash.
	 */
	public void paint(Graphics g) {

		int width = getWidth();
		int height = getHeight();

		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0xff0000);
		// Width - 3 puts the border from pixel 1 to width - 2, one pixel inside each edge.
		g.drawRect(1, 1, width - 3, height - 3);
		splashSprite.paint(g);

	}

	/**
	 * Metodo invocado cuando se presiona el puntero.
	 */
	public void pointerPressed(int x, int y) {
		finish();
	}

	/**
	 * Metodo opcional. Se invoca cuando el canvas se hace visible.
	 */
	public synchronized void showNotify() {
		if (delayMs > 0) {
			// Only one frame task stays pending, even when showNotify runs again before it fires.
			if (task != null)
				task.cancel();
			task = new SplashTask(this);
			timer.schedule(task, delayMs);
		}
	}
}
