/*
 * Runs the game's single loop thread and draws every screen around the battle scene: the logo and
 * story animation, the menu with its help, about, volume and quit screens, the scrolling intro,
 * the loading bar and the pause prompts. Each frame, run loads what the current gameState needs,
 * advances the logo story, updates the scene in states 3 and 5, repaints synchronously, and only
 * then acts on the key that the event callbacks stored in pressedKey. paint picks a screen from
 * gameState, and in state 2 also from menuState. Most state is static and shared with GameScene,
 * StageLoader and the menu handlers. Progress is kept in one record store as three bytes per
 * GameScene entry followed by the stage byte.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class StoryGameCanvas extends Canvas implements Runnable {
/**
 * Used only by drawLogoScreen, which shifts the story by half the difference between these sizes
 * and viewWidth and viewHeight.
 */
public int contentWidth;
public int contentHeight;
private GameMidlet midlet;
public int viewWidth;
public int viewHeight;
public static final Font aboutFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
/**
 * Picks the story sound resource in loadBackgroundSound; a type other than the three it checks
 * leaves bgmPlayer unset.
 */
public String audioMimeType = "";
/**
 * Answer to the sound prompt: key 5 sets it and key 7 clears it in playStory; it decides whether
 * the story sound and title music play.
 */
public static boolean musicPlaying;
/**
 * Set by hideNotify so that the state 8 prompt returns to state 5 when true and to state 3 when
 * false.
 */
public static boolean pausedInBattle;
/**
 * While set, playStory does not finish the story on its last row; hideNotify sets it, and both
 * state 9 recovery and each menu paint clear it.
 */
public static boolean hiddenDuringStory;
public static boolean storyPlaying = false;
public static boolean showLogo = true;
public Image logoImage;
public Image soundAskImage;
public Image moreGamesImage;
public Image exitImage;
/**
 * -1 when no intro page is active; 100 and 200 pick the first and second intro texts in
 * drawScrollingText.
 */
private int storyPage = -1;
public boolean active = false;
public static String endingText;
public static boolean savePending = false;
public RecordStore saveStore;
public static boolean audioOn = true;
/**
 * Moves in steps of 20 between 0 and 100; drawVolumeScreen fills volume / 20 bars, so 60 lights
 * three.
 */
public static int volume = 40;
public static int currentTrack = -1;
/**
 * Last five raw key codes, oldest first, shifted on each keyPressed.
 */
public int[] keyHistory = null;
public static MidiPlayer midiPlayer;
public static boolean firstFrameSkipped = true;
public int menuIndex = 0;
public static Font storyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
public static Font helpFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
public static String introText1;
public static String introText2;
public Vector storyLines = null;
/**
 * Menu debounce: dispatchKey sets it to 4 on keys 1 to 5 and drawCurrentState counts it down once
 * per menu paint, so further menu keys are ignored for four frames.
 */
public int keyDelay = 0;
/**
 * Frame 0 to 3 of the four-frame arrow strip; the strip is shifted left by arrowFrame times one
 * frame width under a one-frame clip.
 */
public static int arrowFrame;
public static Runtime runtime;
public long frameStart;
public long frameEnd;
public long frameTime;
public Image[] splashImages;
public static Image backImage;
public static Image menuImage;
public Image[] titleImages;
public static Image backgroundImage;
public static Image arrowImage;
public static Image[] volumeBars;
/**
 * Sub-screen of the menu state: 0 menu, 4 help, 5 volume, 7 resume prompt, 8 more-games screen, 9
 * exit screen, 10 about.
 */
public static int menuState;
public static String helpText;
public static Vector helpLines;
/**
 * Help paging starts at -1; drawHelpText computes these the first time it finds helpLines null.
 */
public static int helpPageCount;
public static int helpPage;
public static int helpLinesPerPage;
/**
 * Width of the highlight window per menu item in drawMainMenu; seven entries match menuIndex 0 to
 * 6.
 */
public static final int[] menuItemWidths;
/**
 * Frame count for one intro page; -1 tells drawScrollingText to recompute it and reset scrollPos
 * and scrollPause.
 */
public int scrollLength = -1;
public int scrollPos = 0;
public int scrollPause = -1;
public Actor loadingActor = null;
public int frameCount;
public static GameScene scene;
public static int screenWidth;
public static int screenHeight;
/**
 * Logical key set by keyPressed and cleared on release: 1 up, 2 down, 3 left, 4 right, 5 select, 7
 * back; 6 stops the loop in checkStateChange.
 */
public static int pressedKey;
/**
 * 1 logo and story, 2 menu, 3 and 5 scene, 4 stage loading, 6 intro text, 7 quit, 8 battle pause
 * prompt, 9 logo pause prompt.
 */
public static int gameState;
public static int stage;
public static int loadProgress;
public static boolean running;
/**
 * Target frame length in ms; run sleeps away whatever the frame's work left of it.
 */
public static long frameDelay;
public static StageLoader stageLoader;
public Player bgmPlayer;
public Image storyBackground = null;
public Image[] storyImages;
public static int storyIndex;
/**
 * x of the three story columns; drawLogoScreen adds 30 before drawing.
 */
public int[] storyColumns = {35, 88, 140};
/**
 * Vertical offsets stepped through row by row so an image rises into place; index 6 is the resting
 * offset.
 */
public int[] riseOffsets = {16, 14, 5, 1, -3, -2, 2};
/**
 * Four-step cycle of offsets; for image 5, drawLogoScreen reads them as flash frames rather than
 * heights.
 */
public int[] jumpOffsets;
// Each row: (image, y offset) for three columns, then the frame delay in ms
public int[][] storyScript;
public long lastStoryTick;
/**
 * The static block sets this to 40 before any constructor runs, so the middle storyScript rows get
 * 40 ms.
 */
public static int storyFrameDelay;
public Image storyFlashImage1;
public Image storyFlashImage2;

/**
 * Builds the 34-row story script (500 ms first row, 1000 ms last, 40 ms between), loads the logo
 * images and story sound, fixes the screen at 240 by 320, prepares the volume bars and starts the
 * loop thread, so run can begin before the caller regains control.
 */
public StoryGameCanvas(GameMidlet gameMidlet, String mimeType) {
  jumpOffsets = (new int[] {
    18, 15, -2, 0
  });
  storyScript = (new int[][] {
    new int[] {
      2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500
    }, new int[] {
      2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], storyFrameDelay
    }, new int[] {
      2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], storyFrameDelay
    }, new int[] {
      2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], storyFrameDelay, 2
    }, new int[] {
      -1, jumpOffsets[0], -1, jumpOffsets[0], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[0], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[1], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[2], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[3], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[0], -1, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[1], 5, jumpOffsets[0], storyFrameDelay, 1
    }, new int[] {
      -1, jumpOffsets[0], 5, jumpOffsets[2], 5, jumpOffsets[1], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[0], 5, jumpOffsets[3], 5, jumpOffsets[2], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[1], 5, jumpOffsets[0], 5, jumpOffsets[3], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[2], 5, jumpOffsets[1], 5, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[3], 5, jumpOffsets[2], 5, jumpOffsets[1], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[0], 5, jumpOffsets[3], 5, jumpOffsets[2], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[1], 5, jumpOffsets[0], 5, jumpOffsets[3], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[2], 2, riseOffsets[0], 5, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[3], 2, riseOffsets[1], 5, jumpOffsets[1], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[0], 2, riseOffsets[2], 5, jumpOffsets[2], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[1], 2, riseOffsets[3], 5, jumpOffsets[3], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[2], 2, riseOffsets[4], 5, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      5, jumpOffsets[3], 2, riseOffsets[5], 5, jumpOffsets[1], storyFrameDelay
    }, new int[] {
      3, riseOffsets[0], 2, riseOffsets[6], 5, jumpOffsets[2], storyFrameDelay
    }, new int[] {
      3, riseOffsets[1], 2, riseOffsets[6], 5, jumpOffsets[3], storyFrameDelay
    }, new int[] {
      3, riseOffsets[2], 2, riseOffsets[6], 5, jumpOffsets[0], storyFrameDelay
    }, new int[] {
      3, riseOffsets[3], 2, riseOffsets[6], 5, jumpOffsets[1], storyFrameDelay
    }, new int[] {
      3, riseOffsets[4], 2, riseOffsets[6], 5, jumpOffsets[2], storyFrameDelay
    }, new int[] {
      3, riseOffsets[5], 2, riseOffsets[6], 5, jumpOffsets[3], storyFrameDelay
    }, new int[] {
      4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], storyFrameDelay
    }, new int[] {
      4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], storyFrameDelay
    }, new int[] {
      4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], storyFrameDelay
    }, new int[] {
      4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000
    }
  });
  lastStoryTick = 0L;
  storyFlashImage1 = null;
  storyFlashImage2 = null;
  setFullScreenMode(true);
  audioMimeType = mimeType;
  runtime = Runtime.getRuntime();
  midlet = gameMidlet;
  loadLogoImages();
  loadBackgroundSound();
  // Created here, so the null check in loadResources state 2 finds a player already present.
  midiPlayer = new MidiPlayer(new String[] {
    "/battle.mid", "/battle.mid", "/battle.mid"
  });
  running = true;
  active = true;
  screenWidth = 240;
  screenHeight = 320;
  gameState = 1;
  // Ten images for five bars 16 to 80 px tall: even indices get the blue gauge drawn as the empty
  // bar and odd indices the gold one laid over it when filled.
  if(volumeBars == null) {
    volumeBars = new Image[10];
    for(int i = 0; i < 5; i++) {
      volumeBars[2 * i] = Image.createImage(6, (i + 1) * 16);
      volumeBars[2 * i + 1] = Image.createImage(6, (i + 1) * 16);
      GameScene.drawGauge(volumeBars[2 * i + 1].getGraphics(), 0xddb200, 0xffffff, 10);
      GameScene.drawGauge(volumeBars[2 * i].getGraphics(), 0x66a9ce, 0xffffff, 10);
    }

  }
  (new Thread(this)).start();
}

/**
 * Draws from gameState; state 2 goes through drawCurrentState, which picks the menu sub-screen.
 */
public final void paint(Graphics g) {
  if(runtime == null)
    runtime = Runtime.getRuntime();
  if(running) {
    switch(gameState) {
    case 1:
      drawLogoScreen(g);
      g.setColor(255, 255, 255);
      // After a logo or menu frame is drawn, any leftover scene is dropped so its memory can be
      // reclaimed.
      if(scene != null) {
        scene = null;
        return;
      }
      break;

    case 2:
      drawCurrentState(g);
      g.setColor(255, 255, 255);
      if(scene != null) {
        scene = null;
        System.gc();
        return;
      }
      break;

    // The scene does all battle drawing; the clip is reset around it so scene clipping does not
    // leak into later paints.
    case 3:
    case 5:
      g.setClip(0, 0, screenWidth, screenHeight);
      scene.draw(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0, 0, 0);
      g.setColor(0, 0, 0);
      return;

    // Drawn only while a paint happens in state 4; loadResources switches to state 3 in the same
    // call that builds the stage.
    case 4:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, 0, 0, 0);
      drawLoadingBar(g);
      g.setColor(255, 255, 255);
      return;

    case 6:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(backgroundImage, 0, 0, 0);
      drawScrollingText(g, storyFont, 20, 40, 204, 150, 1);
      g.setColor(255, 255, 255);
      if(scene != null) {
        scene = null;
        System.gc();
        return;
      }
      break;

    // Pauses music on every paint of the battle pause prompt, since playback can resume before the
    // player answers.
    case 8:
      if(audioOn && midiPlayer != null)
        midiPlayer.pause();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight / 2, 17);
      return;

    // Same prompt as state 8, for a pause during the logo; music is not paused here because
    // hideNotify already did it.
    case 9:
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xffffff);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight / 2, 17);
      break;

    default:
      break;
    }
  }
}

/**
 * realize then prefetch so that start in playStory begins at once; the level of 60 is set only if
 * the player exposes a VolumeControl.
 */
private void loadBackgroundSound() {
  try {
    if(audioMimeType.equals("audio/amr"))
      bgmPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.amr"), "audio/amr");
    else
    if(audioMimeType.equals("audio/midi"))
      bgmPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.mid"), "audio/midi");
    else
    if(audioMimeType.equals("audio/x-wav"))
      bgmPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("/logo/sound1.wav"), "audio/x-wav");
    bgmPlayer.realize();
    VolumeControl vc;
    if((vc = (VolumeControl)bgmPlayer.getControl("VolumeControl")) != null)
      vc.setLevel(60);
    bgmPlayer.prefetch();
  }
  catch(Exception e) {
    return;
  }
}

/**
 * A missing or failed player is ignored, so the story runs without sound.
 */
private void playBackgroundSound() {
  try {
    bgmPlayer.start();
  }
  catch(Exception e) {
    return;
  }
}

/**
 * Steps are ordered so images exist before state logic, state logic before drawing, and keys are
 * acted on only after the frame showing them has been painted.
 */
public final void run() {
  do {
    if(!running)
      break;
    if(active) {
      frameStart = System.currentTimeMillis();
      loadResources();
      updateState();
      updateScene();
      repaint();
      serviceRepaints();
      checkStateChange();
      frameEnd = System.currentTimeMillis();
      frameTime = frameEnd - frameStart;
      // Example: with frameDelay 50 and 12 ms of work the thread sleeps 38 ms; frames longer than
      // 50 ms do not sleep at all.
      if(frameTime < frameDelay)
        try {
          Thread.sleep(frameDelay - frameTime);
        }
        catch(InterruptedException e1) {
          e1.printStackTrace();
        }
      // Collects garbage whenever free heap drops to 50,000 bytes or less.
      if(runtime.freeMemory() <= 50000L)
        System.gc();
    }
  } while(true);
  // Reached only after running is cleared, by key 6, state 7 or quitting through the menu.
  GameMidlet.quit();
}

/**
 * Runs each state 1 frame: counts frames for the logo delay, takes the sound prompt answer, then,
 * once started, plays every story row before returning.
 */
private void playStory() {
  frameCount++;
  if(pressedKey == 5) {
    storyPlaying = true;
    showLogo = false;
    musicPlaying = true;
  } else
  if(pressedKey == 7) {
    storyPlaying = true;
    showLogo = false;
    musicPlaying = false;
  }
  // Consumed here so the same key is not read again as a prompt answer.
  pressedKey = 0;
  // While the prompt is up, this extra paint and 50 ms sleep make state 1 frames slower than
  // frameDelay alone.
  if(showLogo) {
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(50L);
    }
    catch(InterruptedException e) {
      e.printStackTrace();
    }
  }
  // This loop plays the whole story animation inside one game-loop frame, painting each row
  // through serviceRepaints, and the rest of run waits until it ends. If hiddenDuringStory is set,
  // reaching the last row does not clear storyPlaying; the length check below breaks out instead.
  while(storyPlaying) {
    // The sound starts with row 0 only; a restart from state 9 sets storyIndex to 0 and starts it
    // again.
    if(storyIndex == 0 && musicPlaying)
      playBackgroundSound();
    repaint();
    serviceRepaints();
    if(storyIndex >= storyScript.length)
      break;
    try {
      Thread.sleep(storyScript[storyIndex][6]);
    }
    catch(InterruptedException e1) {
      e1.printStackTrace();
    }
    // Each row waits its own delay, then at least storyFrameDelay since the previous row, so a
    // short row delay cannot make the animation run faster.
    storyIndex++;
    if(lastStoryTick == 0L)
      lastStoryTick = System.currentTimeMillis();
    else {
      long elapsed = System.currentTimeMillis() - lastStoryTick;
      if(elapsed < storyFrameDelay)
        try {
          Thread.sleep(storyFrameDelay - elapsed);
        }
        catch(InterruptedException e2) {
          e2.printStackTrace();
        }
      lastStoryTick = System.currentTimeMillis();
    }
    // On the last row the story sound closes, title music starts only if the player chose sound
    // and audio is on, and the menu opens.
    if(storyIndex >= storyScript.length && !hiddenDuringStory) {
      storyPlaying = false;
      // The story sound ends with the story, so its prefetched player lets go of the device.
      if(bgmPlayer != null)
        bgmPlayer.close();
      if(musicPlaying) {
        if(audioOn)
          midiPlayer.play(0, true);
        gameState = 2;
      }
      // Choosing no sound sets volume to 0, which drawCurrentState turns into a pause on every
      // menu frame.
      if(!musicPlaying) {
        volume = 0;
        gameState = 2;
      }
    }
  }
}

/**
 * Returns null when the resource cannot be read, so later drawing of that image depends on it
 * existing.
 */
private static Image loadImage(String s) {
  Image image = null;
  try {
    image = Image.createImage(s);
  }
  catch(IOException e) {
    e.printStackTrace();
  }
  return image;
}

/**
 * A failure stops at the image that failed, leaving it and every later one null.
 */
private void loadLogoImages() {
  try {
    logoImage = Image.createImage("/logo/gameLogo.png");
    soundAskImage = Image.createImage("/logo/soundAsk.png");
    storyBackground = Image.createImage("/logo/bg.png");
    storyImages = new Image[6];
    for(int i = 0; i < 6; i++)
      storyImages[i] = Image.createImage("/logo/logo" + i + ".png");

    storyFlashImage1 = Image.createImage("/logo/logo51.png");
    storyFlashImage2 = Image.createImage("/logo/logo52.png");
  }
  catch(Exception e) {
    return;
  }
}

/**
 * Loads or frees images for the current gameState; it runs at the start of every frame, so each
 * case either guards with a null check or is meant to repeat.
 */
private void loadResources() {
  switch(gameState) {
  default:
    break;

  case 1:
    // splashImages acts as a loaded-once flag: it is set on the first logo frame and cleared again
    // in state 2.
    if(splashImages == null) {
      splashImages = new Image[2];
      titleImages = new Image[8];
      titleImages[7] = loadImage("/title1.png");
      menuImage = loadImage("/menu.png");
      backgroundImage = loadImage("/logo_background.png");
      backImage = loadImage("/back.png");
      return;
    }
    break;

  // Runs every menu frame: the logo and story images are released, and the menu images load only
  // while they are null.
  case 2:
    scene = null;
    logoImage = null;
    soundAskImage = null;
    storyBackground = null;
    for(int i = 0; i < 6; i++)
      storyImages[i] = null;

    storyFlashImage1 = null;
    storyFlashImage2 = null;
    scene = null;
    if(moreGamesImage == null)
      try {
        moreGamesImage = Image.createImage("/logo/gamemore.png");
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    if(exitImage == null)
      try {
        exitImage = Image.createImage("/logo/gameexit.png");
      }
      catch(IOException e1) {
        e1.printStackTrace();
      }
    if(splashImages != null)
      splashImages = null;
    System.gc();
    if(arrowImage == null)
      arrowImage = loadImage("/down.png");
    if(titleImages == null) {
      titleImages = new Image[8];
      titleImages[7] = loadImage("/title1.png");
      menuImage = loadImage("/menu.png");
      backgroundImage = loadImage("/logo_background.png");
      backImage = loadImage("/back.png");
    }
    // Title music starts here only when no player existed yet; otherwise playStory or the resume
    // handlers start it.
    if(midiPlayer == null) {
      midiPlayer = new MidiPlayer(new String[] {
        "/title.mid", "/battle.mid", "/win.mid"
      });
      if(audioOn) {
        midiPlayer.play(0, true);
        return;
      }
    }
    break;

  case 3:
    loadingActor = null;
    break;

  // Drops the menu screens to make room, then builds the stage in a single frame and moves
  // straight to state 3.
  case 4:
    moreGamesImage = null;
    exitImage = null;
    System.gc();
    if(backgroundImage == null)
      try {
        backgroundImage = Image.createImage("/logo_background.png");
      }
      catch(IOException e5) {
        e5.printStackTrace();
      }
    // Stages 1 to 9 each choose the sprite sheet for the loading animation; any other stage leaves
    // loadingActor null and still loads.
    if(stageLoader == null) {
      Image image = null;
      switch(stage) {
      case 1:
        try {
          image = Image.createImage("/hero1.png");
        }
        catch(IOException e6) {
          e6.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "hero1.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 2:
        try {
          image = Image.createImage("/hero2.png");
        }
        catch(IOException e7) {
          e7.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "hero2.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 3:
        try {
          image = Image.createImage("/hero3.png");
        }
        catch(IOException e7) {
          e7.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "hero3.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 4:
        try {
          image = Image.createImage("/hero8.png");
        }
        catch(IOException e8) {
          e8.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "hero8.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 5:
        try {
          image = Image.createImage("/enemy3.png");
        }
        catch(IOException e9) {
          e9.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "enemy3.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 6:
        try {
          image = Image.createImage("/enemy4.png");
        }
        catch(IOException e10) {
          e10.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "enemy4.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 7:
        try {
          image = Image.createImage("/enemy_mirror.png");
        }
        catch(IOException e11) {
          e11.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "enemy_mirror.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 8:
        try {
          image = Image.createImage("/boss.png");
        }
        catch(IOException e12) {
          e12.printStackTrace();
        }
        loadingActor = new Actor(new SpriteSheet(image, "boss.bin"));
        loadingActor.setAnimation(7, 0);
        break;

      case 9:
        loadingActor = new Actor(new SpriteSheet("magic.png", "magic.bin"));
        loadingActor.setAnimation(1, 0);
        break;

      default:
        break;
      }
      scene = null;
      stageLoader = new StageLoader(stage);
      // The scene is moved out of the loader, and the loader is dropped, so only scene keeps it
      // alive.
      scene = stageLoader.scene;
      stageLoader.scene = null;
      scene.init(screenWidth, screenHeight);
      gameState = 3;
      StageLoader.ready = true;
      stageLoader = null;
      System.gc();
      return;
    }
    break;

  case 6:
    try {
      if(arrowImage == null)
        arrowImage = Image.createImage("/down.png");
    }
    catch(IOException e2) {
      e2.printStackTrace();
    }
    try {
      if(backImage == null)
        backImage = Image.createImage("/back.png");
    }
    catch(IOException e3) {
      e3.printStackTrace();
    }
    if(backgroundImage == null)
      try {
        backgroundImage = Image.createImage("/logo_background.png");
      }
      catch(IOException e4) {
        e4.printStackTrace();
      }
    // The first state 6 frame opens intro page 100; later frames leave storyPage to
    // drawScrollingText.
    if(-1 == storyPage) {
      storyPage = 100;
      return;
    }
    break;
  }
}

/**
 * Shared by continue, the intro end and the intro skip. savePending asks drawLoadingBar to write the
 * save once.
 */
private void prepareGameStart() {
  storyPage = -1;
  gameState = 4;
  savePending = true;
  // The loading and battle states run at a 50 ms frame.
  frameDelay = 50L;
  scrollPos = 0;
  // Music is silenced for the loading screen.
  if(audioOn)
    midiPlayer.pause();
}

/**
 * Opens or creates the store, and reads the record with the highest ID as the save: triplets of
 * hero number, level and experience, then the stage as the last byte. Returns false for an empty
 * store or any store error, which leaves the menu where it is.
 */
private boolean loadRecords() {
  try {
    saveStore = RecordStore.openRecordStore("RS_Angel", true);
    if(saveStore.getNumRecords() == 0) {
      saveStore.closeRecordStore();
      saveStore = null;
      return false;
    }
    byte[] record = saveStore.getRecord(saveStore.getNextRecordID() - 1);
    // Example: a 7-byte record gives entries at bytes 0 and 3 and the stage at byte 6; any
    // trailing bytes short of a full triplet are skipped.
    for(int i = 0; i < record.length - 1; i += 3) {
      SaveEntry entry = new SaveEntry(record[i], record[i + 1], record[i + 2]);
      // Entries are keyed by the string form of their first byte, so a repeated hero number
      // replaces the earlier entry.
      GameScene.entries.put(String.valueOf(record[i]), entry);
    }

    stage = record[record.length - 1];
    saveStore.closeRecordStore();
    saveStore = null;
    return true;
  }
  catch(RecordStoreFullException e) {
    e.printStackTrace();
  }
  catch(RecordStoreNotFoundException e1) {
    e1.printStackTrace();
  }
  catch(RecordStoreException e2) {
    e2.printStackTrace();
  }
  return false;
}

/**
 * Only key 7 leaves the about screen; it also resets helpPage.
 */
private static void handleAboutKey(int key) {
  switch(key) {
  default:
    return;

  case 7:
    menuState = 0;
    helpPage = 0;
    break;
  }
}

/**
 * Keys 2 and 1 move one page forward and back, held within 0 and helpPageCount - 1; key 7 returns
 * to the menu at page 0.
 */
private static void handleHelpKey(int key) {
  switch(key) {
  default:
    return;

  case 7:
    menuState = 0;
    helpPage = 0;
    break;

  case 2:
    if(helpPage < helpPageCount - 1) {
      helpPage++;
      return;
    }
    break;

  case 3:
    return;

  case 1:
    if(helpPage > 0) {
      helpPage--;
      return;
    }
    break;

  case 4:
    return;
  }
}

/**
 * Key 7 skips the scrolling intro and goes straight to loading; all other keys are ignored.
 */
private void handleIntroKey(int key) {
  switch(key) {
  default:
    return;

  case 7:
    prepareGameStart();
    break;

  case 1:
    return;

  case 2:
    return;

  case 3:
    return;

  case 4:
    return;
  }
}

/**
 * Key 4 raises volume by 20 up to 100 and restarts the current track, and key 3 lowers it by 20
 * down to 0, pausing at 0. Example: 40 up gives 60, 100 up stays 100, 20 down gives 0 and pauses.
 */
private static void handleVolumeKey(int key) {
  switch(key) {
  default:
    break;

  case 7:
    menuState = 0;
    break;

  case 4:
    if(volume < 100)
      volume += 20;
    if(volume > 0 && midiPlayer != null)
      midiPlayer.play(currentTrack, true);
    midiPlayer.setVolume(volume);
    break;

  case 3:
    if(volume > 0)
      volume -= 20;
    if(volume == 0)
      pauseMusic();
    midiPlayer.setVolume(volume);
    break;

  case 1:
    return;

  case 2:
    return;
  }
}

/**
 * Key 5 on the exit screen moves to the more-games screen, where either soft key quits; key 7 goes
 * back to the menu.
 */
private static void handleExitKey(int key) {
  switch(key) {
  default:
    return;

  case 5:
    menuState = 8;
    break;

  case 7:
    menuState = 0;
    break;
  }
}

private static void handleResumeKey(int key) {
  switch(key) {
  default:
    return;

  case 7:
    menuState = 0;
    // && binds tighter than ||, so musicPlaying is required only for state 5; only tracks 0 and 1
    // are resumed.
    if((gameState == 2 || gameState == 6 || gameState == 3 || gameState == 5 && musicPlaying) && (currentTrack == 0 || currentTrack == 1) && midiPlayer != null)
      midiPlayer.play(currentTrack, true);
    break;
  }
}

/**
 * Up and left move to the previous item and down and right to the next, wrapping over seven items,
 * so up from 0 gives 6. Select acts on menuIndex.
 */
private void handleMenuKey(int key) {
  switch(key) {
  default:
    break;

  case 1:
    menuIndex--;
    if(menuIndex < 0) {
      menuIndex = 6;
      return;
    }
    break;

  case 2:
    menuIndex++;
    if(menuIndex > 6) {
      menuIndex = 0;
      return;
    }
    break;

  case 3:
    menuIndex--;
    if(menuIndex < 0) {
      menuIndex = 6;
      return;
    }
    break;

  case 4:
    menuIndex++;
    if(menuIndex > 6) {
      menuIndex = 0;
      return;
    }
    break;

  case 5:
    switch(menuIndex) {
    // Starts the intro at stage 1 with menuState back at 0.
    case 0: // new game
      menuState = 1;
      gameState = 6;
      stage = 1;
      frameDelay = 50L;
      menuState = 0;
      return;
    case 1: // continue
      // Continue does nothing when no save can be read.
      if(loadRecords())
        prepareGameStart();
      return;
    case 2: // help
      menuState = 4;
      return;
    case 3: // about
      menuState = 10;
      return;
    case 4: // more games
      try {
        GameMidlet.instance.platformRequest("http://games.example/more");
      }
      catch(Exception e) {
        e.printStackTrace();
      }
      GameMidlet.quit();
      return;
    case 5: // sound settings
      menuState = 5;
      return;
    case 6: // exit
      menuState = 9;
      return;
    default:
      return;
    }
  }
}

/**
 * Key 5 opens the platform request and quits; key 7 only quits.
 */
private static void handleMoreGamesKey(int key) {
  switch(key) {
  default:
    break;

  case 5:
    try {
      GameMidlet.instance.platformRequest("http://games.example/more");
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    GameMidlet.quit();
    break;

  case 7:
    GameMidlet.quit();
    return;
  }
}

/**
 * Keys arriving during the debounce count are dropped entirely; keys 1 to 5 then start a new
 * four-frame count, and the key goes to the handler for the current menuState, with states 1, 2, 3
 * and 6 ignoring it.
 */
private void dispatchKey(int key) {
  if(keyDelay != 0)
    return;
  switch(key) {
  case 1:
  case 2:
  case 3:
  case 4:
  case 5:
    if(keyDelay == 0)
      keyDelay = 4;
    break;
  default:
    break;
  }
  switch(menuState) {
  case 0:
    handleMenuKey(key);
    return;
  case 1:
    return;
  case 2:
    return;
  case 3:
    return;
  case 4:
    handleHelpKey(key);
    return;
  case 5:
    handleVolumeKey(key);
    return;
  case 6:
    return;
  case 7:
    handleResumeKey(key);
    return;
  case 8:
    handleMoreGamesKey(key);
    return;
  case 9:
    handleExitKey(key);
    return;
  case 10:
    handleAboutKey(key);
    return;
  default:
    break;
  }
}

private void updateState() {
  switch(gameState) {
  default:
    break;

  case 1:
    playStory();
    break;
  }
}

/**
 * State 3 calls update; state 5 calls advance and then postUpdate.
 */
private static void updateScene() {
  if(gameState == 3)
    scene.update();
  if(gameState == 5) {
    scene.advance();
    scene.postUpdate();
  }
}

/**
 * Routes the current pressedKey, which is not cleared here, so a held key is seen again on each
 * frame until keyReleased clears it; handlers that must not repeat rely on keyDelay or clear it
 * themselves.
 */
private void checkStateChange() {
  // firstFrameSkipped starts true; if it is ever cleared, one frame's input is skipped and the
  // flag set again.
  if(!firstFrameSkipped) {
    firstFrameSkipped = true;
    return;
  }
  if(pressedKey == 6)
    running = false;
  switch(gameState) {
  default:
    break;

  case 1:
    return;

  case 2:
    dispatchKey(pressedKey);
    return;

  case 3:
  case 5:
    scene.handleKey(pressedKey);
    return;

  case 6:
    handleIntroKey(pressedKey);
    return;

  case 7:
    running = false;
    return;

  // Key 7 on the battle pause prompt restarts tracks 0 or 1 and returns to the scene state saved
  // in pausedInBattle.
  case 8:
    if(pressedKey == 7) {
      if(pausedInBattle) {
        if((currentTrack == 0 || currentTrack == 1) && midiPlayer != null)
          midiPlayer.play(currentTrack, true);
        pressedKey = 0;
        gameState = 5;
      }
      if(!pausedInBattle) {
        if((currentTrack == 0 || currentTrack == 1) && midiPlayer != null)
          midiPlayer.play(currentTrack, true);
        pressedKey = 0;
        gameState = 3;
        return;
      }
    }
    break;

  case 9:
    // Key 7 restarts the logo story from its first row.
    if(pressedKey == 7) {
      pressedKey = 0;
      gameState = 1;
      storyIndex = 0;
      hiddenDuringStory = false;
      pressedKey = 0;
    }
    break;
  }
}

/**
 * The bottom corners, 30 px wide and 32 px tall, act as the left and right soft keys; on the exit
 * screen two larger button areas map the same way.
 */
public final void pointerPressed(int px, int py) {
  if(px > 0 && px < 30 && py > 288 && py < 320)
    keyPressed(-21);
  if(px > 208 && px < 240 && py > 288 && py < 320)
    keyPressed(-22);
  if(menuState == 9) {
    if(px > 14 && px < 61 && py > 282 && py < 307)
      keyPressed(-21);
    if(px > 178 && px < 228 && py > 282 && py < 307)
      keyPressed(-22);
  }
}

public final void pointerReleased(int x, int y) {
  pressedKey = 0;
}

/**
 * Maps raw codes to pressedKey: each direction accepts a negative device code, the Canvas game
 * action constant and a keypad digit code.
 */
public final void keyPressed(int keyCode) {
  super.keyPressed(keyCode);
  switch(keyCode) {
  case -5:
  case 53:
    pressedKey = 5;
    break;
  case -2:
  case 6:
  case 56:
    pressedKey = 2;
    break;
  case -4:
  case 5:
  case 54:
    pressedKey = 4;
    break;
  case -1:
  case 1:
  case 50:
    pressedKey = 1;
    break;
  case -3:
  case 2:
  case 52:
    pressedKey = 3;
    break;
  // -21 and -22 are the bottom corners that pointerPressed forwards.
  case -6:
  case -21:
    pressedKey = 5;
    break;
  case -7:
  case -22:
    pressedKey = 7;
    break;
  case 42:
    pressedKey = 99;
    break;
  default:
    break;
  }
  if(null == keyHistory)
    keyHistory = new int[] {
      0, 0, 0, 0, 0
    };
  for(int j = 0; j < keyHistory.length - 1; j++)
    keyHistory[j] = keyHistory[j + 1];

  keyHistory[4] = keyCode;
  // Secret keypad sequences
  if(keyHistory[0] == 48 && keyHistory[1] == 51 && keyHistory[2] == 55 && keyHistory[3] == 57 && keyHistory[4] == 49)
    pressedKey = 9;
  if(keyHistory[0] == 48 && keyHistory[1] == 55 && keyHistory[2] == 51 && keyHistory[3] == 57 && keyHistory[4] == 49)
    pressedKey = 10;
}

/**
 * Does nothing when audio is off.
 */
public static void pauseMusic() {
  if(audioOn)
    midiPlayer.pause();
}

/**
 * Crops sprites out of the menuImage strip with a clip. With the HCENTER|TOP anchor the half image
 * width cancels: the sprite at strip x 258, 36 wide, lands at screen x 120 - 18 = 102, inside the
 * clip.
 */
public static void drawVolumeScreen(Graphics g) {
  int spriteX[] = {
    258, 294, 312
  };
  int spriteW[] = {
    36, 18, 18
  };
  int y[] = {
    30, 60, 60
  };
  g.setClip(0, 0, screenWidth, screenHeight);
  g.drawImage(backgroundImage, 0, 0, 0);
  g.drawImage(backImage, screenWidth, screenHeight, 40);
  g.setClip(screenWidth / 2 - spriteW[0] / 2, y[0], spriteW[0], menuImage.getHeight());
  g.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (spriteX[0] + spriteW[0] / 2)), y[0], 17);
  // volume 0 shows the sprite at strip x 294, any other volume the one at 312.
  if(volume == 0) {
    g.setClip(screenWidth / 2 - spriteW[1] / 2, y[1], spriteW[1], menuImage.getHeight());
    g.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (spriteX[1] + spriteW[1] / 2)), y[1], 17);
  } else {
    g.setClip(screenWidth / 2 - spriteW[2] / 2, y[2], spriteW[2], menuImage.getHeight());
    g.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (spriteX[2] + spriteW[2] / 2)), y[2], 17);
  }
  int[] arrowPos = {
    30, 130
  };
  int arrowWidth = arrowImage.getWidth() / 4;
  int arrowHeight = arrowImage.getHeight();
  g.setClip(arrowPos[0], arrowPos[1], arrowHeight, arrowWidth);
  g.setClip(screenWidth - arrowPos[0] - arrowWidth, arrowPos[1], arrowHeight, arrowWidth);
  int[] barOrigin = {
    86, 200
  };
  g.setClip(0, 0, screenWidth, screenHeight);
  // Five bars 14 px apart from x 86 with their bottoms at y 200; each gets a gray frame, the empty
  // image, and the filled image when volume / 20 exceeds its index.
  for(int i = 0; i < 5; i++) {
    g.setColor(0xcccccc);
    g.drawRect(barOrigin[0] + i * 14 - 1, barOrigin[1] - (i + 1) * 16 - 1, 7, (i + 1) * 16 + 1);
    g.drawImage(volumeBars[2 * i], barOrigin[0] + i * 14, barOrigin[1] - (i + 1) * 16, 0);
    if(volume / 20 > i)
      g.drawImage(volumeBars[2 * i + 1], barOrigin[0] + i * 14, barOrigin[1] - (i + 1) * 16, 0);
  }

}

/**
 * fillRect uses whatever color the Graphics holds; the final string is anchored BOTTOM|RIGHT at
 * the screen corner.
 */
private static void drawAboutScreen(Graphics g) {
  g.setClip(0, 0, screenWidth, screenHeight);
  g.fillRect(0, 0, screenWidth, screenHeight);
  g.setColor(255, 255, 255);
  g.setFont(aboutFont);
  g.drawString("\u5173\u4e8e:", 50, 50, 0);
  g.drawString("\u516c\u53f8\u540d\u79f0\uff1a\u793a\u4f8b\u6e38\u620f", 0, 100, 0);
  g.drawString("                    \u5de5\u4f5c\u5ba4", 0, 120, 0);
  g.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000", 0, 140, 0);
  g.drawString("\u5ba2\u670d\u624b\u673a\uff1a00000000000", 0, 160, 0);
  g.drawString("\u5ba2\u670d\u8054\u7cfb\u4ebaEMAIL\uff1a", 0, 180, 0);
  g.drawString("             support@studio.example", 0, 200, 0);
  g.drawString("\u8fd4\u56de", screenWidth, screenHeight, 40);
}

/**
 * Wraps helpText once into helpLines and caches the page size, so changing the font, width or text
 * needs helpLines reset to null. Page count rounds up: 23 lines at 16 per page gives 2 pages.
 */
public static void drawHelpText(Graphics g, Font font, int y, int w, int h) {
  Font savedFont = g.getFont();
  g.setFont(font);
  if(helpLines == null) {
    helpLines = TextRenderer.wrapText(helpText, font, w, "");
    helpLinesPerPage = h / font.getHeight();
    int fullPages = helpLines.size() / helpLinesPerPage;
    if(helpLines.size() % helpLinesPerPage == 0) {
      helpPageCount = fullPages;
    } else {
      helpPageCount = fullPages + 1;
    }
    helpPage = 0;
  }
  g.setClip(0, 0, screenWidth, screenHeight);
  g.drawImage(backgroundImage, 0, 0, 0);
  g.setColor(255, 255, 255);
  g.drawImage(backImage, screenWidth, screenHeight, 40);
  for(int i = 0; i < helpLinesPerPage; i++) {
    // Stops early on the last page when it holds fewer lines than a full page.
    if(helpLines.size() == i + helpPage * helpLinesPerPage) {
      break;
    }
    TextRenderer.drawOutlinedString(g, (String)helpLines.elementAt(i + helpPage * helpLinesPerPage), 255, 255, 255, 0, 0, 255, (screenWidth - w) / 2, y + (i + 1) * font.getHeight(), 20);
  }

  int arrowWidth = arrowImage.getWidth() / 4;
  int arrowHeight = arrowImage.getHeight();
  // The arrow is shown above the text when a previous page exists and below it when a later one
  // does.
  if(helpPage > 0) {
    g.setClip((screenWidth - arrowWidth) / 2, (y - arrowHeight) + font.getHeight(), arrowWidth, arrowHeight);
    g.drawImage(arrowImage, ((screenWidth - arrowWidth) / 2) - arrowFrame * arrowWidth, (y - arrowHeight) + font.getHeight(), 0);
  }
  if(helpPage < helpPageCount - 1) {
    g.setClip((screenWidth - arrowWidth) / 2, (y + h - arrowHeight) + font.getHeight(), arrowWidth, arrowHeight);
    g.drawImage(arrowImage, ((screenWidth - arrowWidth) / 2) - arrowFrame * arrowWidth, (y + h - arrowHeight) + font.getHeight(), 0);
  }
  g.setFont(savedFont);
}

private void drawExitScreen(Graphics g) {
  g.setClip(0, 0, screenWidth, screenHeight);
  g.drawImage(exitImage, 0, 0, 0);
}

private void drawMoreScreen(Graphics g) {
  g.setClip(0, 0, screenWidth, screenHeight);
  g.drawImage(moreGamesImage, 0, 0, 0);
}

/**
 * Same fixed prompt as game states 8 and 9, shown as the resume prompt in menu state 7.
 */
private static void drawContinuePrompt(Graphics g) {
  g.setClip(0, 0, screenWidth, screenHeight);
  g.setColor(0);
  g.fillRect(0, 0, screenWidth, screenHeight);
  g.setColor(0xffffff);
  g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  g.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", screenWidth / 2, screenHeight / 2, 17);
}

/**
 * The item highlight is a 25 px window at x 107 over a strip shifted left 25 px per item; for
 * menuIndex 3 the strip starts at x 34, showing its columns 73 to 97.
 */
private void drawMainMenu(Graphics g) {
  if(backgroundImage == null)
    return;
  g.setClip(0, 0, screenWidth, screenHeight);
  g.drawImage(backgroundImage, 0, 0, 0);
  g.drawImage(titleImages[7], 0, 0, 20);
  g.setClip(107, 213, menuItemWidths[menuIndex], menuImage.getHeight());
  g.drawImage(menuImage, 107 - 25 * menuIndex + 2, 213, 20);
}

/**
 * Besides drawing, each menu paint pauses music at volume 0, clears hiddenDuringStory, counts down
 * keyDelay and advances the arrow frame.
 */
private void drawCurrentState(Graphics g) {
  if(volume == 0)
    pauseMusic();
  hiddenDuringStory = false;
  if(keyDelay > 0)
    keyDelay--;
  arrowFrame++;
  arrowFrame %= 4;
  switch(menuState) {
  case 0:
    drawMainMenu(g);
    return;

  case 4:
    drawHelpText(g, helpFont, 40, 140, 240);
    return;

  case 5:
    drawVolumeScreen(g);
    return;

  case 7:
    if(audioOn && midiPlayer != null)
      midiPlayer.pause();
    drawContinuePrompt(g);
    return;

  case 9:
    drawExitScreen(g);
    break;

  case 8:
    drawMoreScreen(g);
    return;

  case 10:
    drawAboutScreen(g);
    return;

  default:
    break;
  }
}

/**
 * The bar is 160 px for 0 to 100 percent: 50 percent fills 80 px and puts the label at x 120. The
 * loading sprite moves only 1 px per percent.
 */
private void drawLoadingBar(Graphics g) {
  g.setClip(0, 0, screenWidth, screenHeight);
  g.setColor(0, 0, 0);
  g.setColor(255, 255, 255);
  g.drawRect(39, screenHeight - 30 - 10 - 1, 161, 11);
  g.setColor(0, 0, 255);
  g.fillRect(40, screenHeight - 30 - 10, loadProgress * 160 / 100, 10);
  TextRenderer.drawOutlinedString(g, loadProgress + "%", 255, 255, 255, 0, 0, 255, 40 + loadProgress * 160 / 100, screenHeight - 25, 17);
  TextRenderer.drawOutlinedString(g, "\u8f7d\u5165...", 255, 255, 255, 0, 0, 255, screenWidth / 2, screenHeight / 2, 17);
  if(loadingActor != null) {
    loadingActor.draw(g, 40 + loadProgress, screenHeight - 30 - 10 - 1, 0, 0);
    loadingActor.update();
  }
  // One-shot: savePending is cleared even when stage is 1, which is never written, and when the write
  // fails.
  if(savePending) {
    if(stage != 1)
      try {
        saveStore = RecordStore.openRecordStore("RS_Angel", true);
        // The latest record is replaced rather than appended, so loadRecords, which reads the
        // highest ID, finds this save.
        if(saveStore.getNumRecords() != 0)
          saveStore.deleteRecord(saveStore.getNextRecordID() - 1);
        byte[] record = new byte[3 * GameScene.entries.size() + 1];
        int counter = 0;
        for(Enumeration e = GameScene.entries.elements(); e.hasMoreElements();) {
          EntryBase saveEntry = (SaveEntry)e.nextElement();
          // Each value is cast to a byte, so values above 127 wrap negative and read back that
          // way.
          record[counter * 3] = (byte)saveEntry.heroNumber;
          record[counter * 3 + 1] = (byte)saveEntry.level;
          record[counter * 3 + 2] = (byte)saveEntry.experience;
          counter++;
        }

        record[3 * GameScene.entries.size()] = (byte)stage;
        saveStore.addRecord(record, 0, record.length);
        saveStore.closeRecordStore();
        saveStore = null;
      }
      catch(RecordStoreFullException e) {
        e.printStackTrace();
      }
      catch(RecordStoreNotFoundException e1) {
        e1.printStackTrace();
      }
      catch(RecordStoreException e2) {
        e2.printStackTrace();
      }
    savePending = false;
  }
}

/**
 * Scrolls the current intro page upward by speed pixels per frame inside the box x, y, w, h. The
 * page is re-wrapped on every paint.
 */
private void drawScrollingText(Graphics g, Font font, int x, int y, int w, int h, int speed) {
  arrowFrame++;
  arrowFrame %= 4;
  int arrowWidth = arrowImage.getWidth() / 4;
  int arrowHeight = arrowImage.getHeight();
  Font savedFont = g.getFont();
  g.setFont(font);
  g.setColor(0, 0, 0);
  // Wraps the page text again on every paint while storyPage is 100 or 200.
  switch(storyPage) {
  case 100:
    storyLines = TextRenderer.wrapText(introText1, font, w, "");
    break;

  case 200:
    storyLines = TextRenderer.wrapText(introText2, font, w, "");
    break;

  default:
    break;
  }
  g.setClip(x, y, w, h);
  // Frames needed for the last line to reach the top: text height / speed + h. With speed 1, h 150
  // and 10 lines of 16 px, that is 310 frames, about 15.5 s at 50 ms.
  if(scrollLength == -1) {
    // Adds one frame when the text has no height, so a blank page still lasts h + 1 frames.
    if(storyLines.size() * font.getHeight() / speed == 0) {
      scrollLength = storyLines.size() * font.getHeight() / speed + 1 + h;
      scrollPos = 0;
      scrollPause = -1;
    } else {
      scrollLength = storyLines.size() * font.getHeight() / speed + h;
      scrollPos = 0;
      scrollPause = -1;
    }
    if(h / speed > scrollLength)
      scrollLength = h / speed;
  }
  if(scrollPos < scrollLength) {
    for(int i = 0; i < storyLines.size(); i++) {
      boolean draw = true;
      String line = (String)storyLines.elementAt(i);
      int height = font.getHeight();
      // Each line starts below the box and rises speed pixels per frame, staying one line height
      // apart.
      int y0 = (y + h) - (scrollPos + 1) * speed + i * height;
      g.setColor(255, 255, 255);
      // Lines crossing the bottom or top edge are hidden, and the line next to either edge is
      // drawn gray to fade it.
      if(y0 + height >= y + h && y0 < y + h)
        draw = false;
      if(y0 + 2 * height >= y + h && y0 + height < y + h)
        g.setColor(200, 200, 200);
      if(y0 <= y && y0 + height > y)
        draw = false;
      if(y0 - height <= y && y0 > y)
        g.setColor(200, 200, 200);
      if(draw)
        g.drawString(line, x, y0, 20);
    }

  }
  scrollPos++;
  // On the first arrival at scrollLength the position steps back and scrollPause becomes 0, so the
  // last frame shows once more; the next arrival moves from page 100 to 200, or from 200 to
  // loading.
  if(scrollPos == scrollLength) {
    if(scrollPause == -1) {
      scrollPos--;
      scrollPause = 0;
    } else if(scrollPause == 0) {
      switch(storyPage) {
      case 100:
        storyPage = 200;
        scrollLength = -1;
        break;

      case 200:
        prepareGameStart();
        storyPage = -1;
        scrollLength = -1;
        break;

      default:
        break;
      }
    } else {
      scrollPos--;
      scrollPause--;
    }
  }
  g.setClip(screenWidth - arrowWidth, screenHeight - arrowHeight, arrowWidth, arrowHeight);
  g.drawImage(arrowImage, screenWidth - arrowWidth - arrowFrame * arrowWidth, screenHeight - arrowHeight, 0);
  g.setFont(savedFont);
}

/**
 * Shows the logo for the first 20 frames, then the sound prompt until it is answered, then the
 * current story row.
 */
private void drawLogoScreen(Graphics g) {
  g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
  if(frameCount >= 20) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setClip(0, 0, screenWidth, screenHeight);
    if(showLogo) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(logoImage, 0, 0, 20);
      g.drawImage(soundAskImage, 0, screenHeight, 36);
      return;
    }
    if(storyPlaying) {
      g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      g.translate((viewWidth - contentWidth) / 2, (viewHeight - contentHeight) / 2);
      g.drawImage(storyBackground, 30, 50, 0);
      for(int i = 0; i < 3; i++)
        if(storyScript[storyIndex][2 * i] != -1) {
          int x0 = storyColumns[i];
          // Images 3 and 4 are drawn at the first and third column x whatever column of the row
          // they sit in.
          if(storyScript[storyIndex][2 * i] == 3)
            x0 = storyColumns[0];
          else
          if(storyScript[storyIndex][2 * i] == 4)
            x0 = storyColumns[2];
          // For image 5, the frame is chosen by the row's y value: jumpOffsets[0] draws the first
          // flash image, [1] the plain image 5, [2] the second flash image, and [3] nothing.
          // nudge shifts the second and third columns 1 px left.
          if(storyScript[storyIndex][2 * i] == 5) {
            int nudge[] = {
              0, -1, -1
            };
            if(storyScript[storyIndex][2 * i + 1] == jumpOffsets[0])
              g.drawImage(storyFlashImage1, x0 + nudge[i] + 30, 123, 17);
            else
            if(storyScript[storyIndex][2 * i + 1] == jumpOffsets[1])
              g.drawImage(storyImages[storyScript[storyIndex][2 * i]], x0 + 35, 150, 3);
            else
            if(storyScript[storyIndex][2 * i + 1] == jumpOffsets[2])
              g.drawImage(storyFlashImage2, x0 + nudge[i] + 30, 122, 17);
          } else {
            // The row's y value is added to 150 with a centered anchor, so larger offsets draw
            // lower.
            g.drawImage(storyImages[storyScript[storyIndex][2 * i]], x0 + 30, storyScript[storyIndex][2 * i + 1] + 150, 3);
          }
        }

      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
  }
}

/**
 * Clearing on release makes pressedKey reflect only a key still held.
 */
public final void keyReleased(int keyCode) {
  super.keyReleased(keyCode);
  pressedKey = 0;
}

/**
 * Pauses music and turns the current state into its pause prompt: logo into 9, menu into menuState
 * 7, and either scene state into 8.
 */
public final void hideNotify() {
  if(audioOn && midiPlayer != null)
    midiPlayer.pause();
  // During the logo, state 9 shows the prompt, and hiddenDuringStory keeps playStory from ending on
  // the last row.
  if(gameState == 1) {
    hiddenDuringStory = true;
    gameState = 9;
  }
  if(gameState == 5)
    pausedInBattle = true;
  if(gameState == 3)
    pausedInBattle = false;
  if(gameState == 2)
    menuState = 7;
  if(gameState == 5 || gameState == 3)
    gameState = 8;
}

/**
 * Resumes tracks 0 or 1 with the same condition as handleResumeKey, plus audio being on.
 */
public final void showNotify() {
  active = true;
  if(audioOn && (gameState == 2 || gameState == 6 || gameState == 3 || gameState == 5 && musicPlaying) && (currentTrack == 0 || currentTrack == 1) && midiPlayer != null)
    midiPlayer.play(currentTrack, true);
}

static {
  introText1 = null;
  introText2 = null;
  arrowFrame = 0;
  runtime = null;
  menuState = 0;
  helpText = null;
  helpLines = null;
  helpPageCount = -1;
  helpPage = -1;
  helpLinesPerPage = -1;
  menuItemWidths = new int[] {
    25, 25, 25, 25, 25, 25, 25
  };
  stage = 1;
  loadProgress = 0;
  frameDelay = 50L;
  stageLoader = null;
  storyIndex = 0;
  // Must be set before any constructor runs, because storyScript copies this value into its rows.
  storyFrameDelay = 40;
  endingText = "\u5c31\u8fd9\u6837\uff0c\u82cf\u5a1c\u548c\u963f\u5fb7\u8d1d\u65af\u5e26\u9886\u8fd9\u519b\u961f\u79bb\u5f00\u4e86\u5bab\u6bbf\uff0c\u5965\u5eb7\u7eb3\u8fd9\u4f4d\u6765\u81ea\u672a\u6765\u7684\u7279\u5de5\u4e5f\u548c\u4ed6\u4eec\u8d70\u5728\u4e00\u8d77\u3002\u4ed6\u662f\u4e0d\u4f1a\u7ed9 \u963f\u5fb7\u8d1d\u65af\u597d\u679c\u5b50\u5403\u7684\uff0c\u8fd9\u4e00\u8def\u4e0a\u6545\u4e8b\u8fd8\u5728\u5ef6\u7eed\u3002 \u3002";
  introText1 = "\u5965\u5eb7\u7eb3\u662f\u5df4\u9ece\u7684\u90ae\u5dee\uff0c\u4f46\u8fd9\u662f\u4ec5\u4ec5\u662f\u4ed6\u767d\u5929\u7684\u5de5\u4f5c\u800c\u5df2\u3002\u5f53\u591c\u8272\u964d\u4e34\uff0c\u4ed6\u5c31\u6362\u4e0a\u4e86\u548c\u591c\u8272\u4e00\u6837\u6d53\u91cd\u7684\u88c5\u675f\u3002\u5965\u5eb7\u7eb3\u7684\u771f\u5b9e\u8eab\u4efd\u662fCIA\u7684\u7279\u5de5\uff0c\u6267\u884c\u4e0a\u7ea7\u7ed9\u4e0e\u7684\u79d8\u5bc6\u4efb\u52a1\u3002\u8fd9\u6b21\u7684\u4efb\u52a1\u8ba9\u5965\u5eb7\u7eb3\u5f88\u5f97\u610f\uff0c\u4e5f\u5f88\u56f0\u60d1\u3002\u8eab\u4e3a\u9876\u5c16\u804c\u4e1a\u7279\u5de5\u8fd9\u6b21\u7adf\u7136\u8981\u4ed6\u53bb\u5362\u6d6e\u5bab\u76d7\u53d6\u4e00\u4ef6\u6cd5\u56fd\u4eba\u4ece\u57c3\u53ca\u63a0\u593a\u6765\u7684\u73cd\u5b9d-\u592a\u9633\u5723\u7ecf\u3002";
  introText2 = "\u5965\u5eb7\u7eb3\u4e00\u811a\u8e29\u706d\u70df\u5934\uff0c\u6574\u7406\u4e86\u4e0b\u88c5\u675f\uff0c\u5634\u89d2\u9732\u51fa\u4e86\u4e00\u4e1d\u4e0d\u5c51\u7684\u5fae\u7b11\uff0c\u6c64\u59c6\u514b\u9c81\u65af\u90a3\u79cd\u7279\u5de5\u7684\u6280\u672f\u5bf9\u4e8e\u4ed6\u6765\u8bf4\u5c31\u662f\u5c0f\u513f\u79d1\u628a\u620f\u3002\u5965\u5eb7\u7eb3\u5f88\u8f7b\u677e\u7684\u5c31\u8fdb\u5165\u4e86\u4f4d\u4e8e\u5730\u4e0b\u4e09\u5c42\u7684\u85cf\u54c1\u5ba4\u3002\u8fd9\u6b21\u4efb\u52a1\u4f3c\u4e4e\u592a\u8f7b\u677e\u4e86\uff0c\u592a\u9633\u5723\u7ecf\u5c31\u653e\u5728\u773c\u524d\u3002\u5f53\u5965\u5eb7\u7eb3\u4f38\u624b\u521a\u521a\u63a5\u89e6\u5230\u5723\u7ecf\u7684\u65f6\u5019\uff0c\u4ed6\u8033\u65c1\u4f20\u6765\u4e86\u4e00\u9635\u7206\u70b8\u58f0\uff0c\u4e00\u9635\u91d1\u5149\u523a\u75db\u4e86\u4ed6\u7684\u53cc\u773c\uff0c\u4e00\u9635\u6655\u7729\uff0c\u8fd9\u4f4d\u9876\u5c16\u7279\u5de5\u7adf\u7136\u5931\u53bb\u7684\u77e5\u89c9\u3002 \u3002 \u3002";
  // The help text repeats both intro texts followed by fixed control and tip lines; drawHelpText
  // wraps it at the first help paint.
  helpText = (new StringBuffer()).append("\u5267\u60c5\u4ecb\u7ecd:\n").append(introText1).append(introText2).append("\u64cd\u4f5c\u65b9\u5f0f\uff1a\n").append("\u4e0a\u6216\u6570\u5b57(2)\n").append("\u4e3a\u5411\u53f3\u4e0a\u79fb\u52a8\u6e38\u6a19\n").append("\u4e0b\u6216\u6570\u5b57(8)\n").append("\u4e3a\u5411\u5de6\u4e0b\u79fb\u52a8\u6e38\u6a19\n").append("\u5de6\u6216\u6570\u5b57(4)\n").append("\u4e3a\u5411\u5de6\u4e0a\u79fb\u52a8\u6e38\u6a19\n").append("\u53f3\u6216\u6570\u5b57(6)\n").append("\u4e3a\u5411\u53f3\u4e0b\u79fb\u52a8\u6e38\u6a19\n").append("\u5de6\u952e\u4e3a\u786e\u5b9a\u952e\uff0c\u53f3\u952e\u4e3a\u8fd4\u56de\u4e0a\u4e00\u6b65\u64cd\u4f5c\u952e\n").append("\u5176\u4ed6\u63d0\u793a\uff1a\n").append("1 \u8f6e\u5230\u6211\u65b9\u884c\u52a8\u65f6\uff0c\u6309\u53f3\u952e\uff0c\u6b64\u65f6\u5934\u4e0a\u9009\u9879\u6d88\u5931\uff0c\u5c06\u6e38\u6807\u79fb\u52a8\u5230\u7a7a\u5730\u4e0a\uff0c\u6b64\u65f6\u529f\u80fd\u8868\u9009\u9879\u663e\u793a\uff0c\u6309\u52a8\u5de6\u952e\u8c03\u51fa\u529f\u80fd\u8868\uff0c\u53ef\u4ee5\u8fdb\u884c\u9000\u51fa\u7b49\u64cd\u4f5c\n").append("2 \u6e38\u620f\u4e3a\u81ea\u52a8\u4fdd\u5b58\u5173\u5361\uff0c\u901a\u8fc7\u4e00\u5173\u540e\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5982\u679c\u6e38\u620f\u5931\u8d25\u6216\u8005\u9000\u51fa\u5c06\u53ef\u4ee5\u4f7f\u7528\u7ee7\u7eed\u9009\u9879\u3002\n").append("3 \u5728\u6e38\u620f\u4e2d\u73a9\u5bb6\u53ef\u4ee5\u7ed5\u5230\u654c\u4eba\u80cc\u540e\u6216\u8005\u4fa7\u9762\u53bb\u653b\u51fb\uff0c\u8fd9\u6837\u5c06\u4ee4\u654c\u4eba\u635f\u5931\u66f4\u591a\u7684\u8840\u3002\n").append("").toString();
}
}
