/*
 * Runs the game's main loop on its own thread. Each pass measures elapsed time, advances the game,
 * repaints the view synchronously and then folds raw key events into per-frame key states. The key
 * masks are statics of GameView, written by the canvas's key callbacks and read here. The loop
 * ends when exitFlags[0] becomes nonzero and then calls shutdown.
 */
import java.util.Random;

public class GameLoop extends Thread {
  private GameMIDlet     midlet;
  private GameView       view;
  private GameEngine     engine;
  public Random          random;
  private GameMIDlet         game;

  public GameLoop( GameMIDlet midlet, GameView view, GameEngine engine, GameMIDlet game ) {
    this.midlet = midlet;
    this.view = view;
    this.engine = engine;
    this.game = game;
    // The Random is seeded from the game, so the same seed yields the same sequence.
    random = new Random( this.game.randomSeed );
    // initialize the view with the game state
    this.view.setup( this.game, this.engine );
  }

  public void run() {
    long lastMillis;
    lastMillis = System.currentTimeMillis();
    this.engine.startPlay( 59 );
    while ( game.exitFlags[0] == 0 ) {
      int timeDelta;
      long nowMillis;
      // time passed since the previous iteration, in 1/256 second units
      timeDelta = 0;
      nowMillis = System.currentTimeMillis();
      if ( game.timerState >= 0 ) {
        // Example: 100 ms since the last pass gives 100 * 256 / 1000 = 25. While timerState is
        // negative the delta stays 0.
        timeDelta = (int) ( ( ( nowMillis - lastMillis ) * 256 ) / 1000 );
        if ( game.timerState == 0 ) {
          // When timerState is 0, this pass uses a fixed 25 units and timerState moves to -1.
          timeDelta = 25;
          game.timerState = -1;
        }
      }
      lastMillis = nowMillis;
      game.advanceFrame( this.game, timeDelta );

      if ( game.exitFlags[0] == 0 ) {
        // redraw the view
        view.repaint();
        // serviceRepaints blocks until paint has run, so drawing finishes before the key states
        // change.
        view.serviceRepaints();
      }
      // State timer >= 0 ?
      if ( game.timerState >= 0 ) {
        if ( game.timerState == 0 ) {
          // Reset keysDown
          view.keysDown = 0;
        }
        // keysPressed keeps its bits across frames until a release clears them.
        view.keysHeld = view.keysDown;
        view.keysPressed |= view.keysHeld;
        view.keysDown = 0;
        // These two lines reduce to keysPrev & ~keysReleased: keys released last frame that were
        // not released again this frame. A key released during frame 2 therefore stays in
        // keysPressed through frame 2 and is cleared in frame 3.
        view.keysJustReleased = view.keysReleased ^ view.keysPrev;
        view.keysJustReleased = view.keysJustReleased & view.keysPrev;
        view.keysPressed = view.keysPressed & ~view.keysJustReleased;
        view.keysPrev = view.keysReleased;
        view.keysReleased = 0;
      } else {
        // With a negative timer, pressed keys accumulate but no release is processed.
        view.keysHeld = view.keysDown;
        view.keysPressed |= view.keysHeld;
      }
      try {
        // A zero sleep gives other threads, such as the paint thread, a chance to run.
        Thread.sleep( 0L );
      } catch ( InterruptedException e ) {}
    }
    this.midlet.shutdown();
  }
}
