import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one of a list of MIDI resources at a time. currentTrack is set only here.
 */
public final class MidiPlayer {
private String[] resources;
private Player player;

public MidiPlayer(String[] resources) {
  this.resources = resources;
}

public void play(int track, boolean loop) {
  pause();
  // currentTrack is -1 until music first plays, and such a track plays nothing.
  if(track < 0 || track >= resources.length)
    return;
  StoryGameCanvas.currentTrack = track;
  try {
    if(player != null)
      player.close();
    player = Manager.createPlayer(getClass().getResourceAsStream(resources[track]), "audio/midi");
    player.realize();
    if(loop)
      player.setLoopCount(-1);
    setVolume(StoryGameCanvas.volume);
    player.start();
  }
  catch(Exception e) {
    // As in loadBackgroundSound, the game goes on without music.
    player = null;
  }
}

public void pause() {
  try {
    if(player != null)
      player.stop();
  }
  catch(Exception e) {
    return;
  }
}

public void setVolume(int level) {
  if(player == null)
    return;
  VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
  if(vc != null)
    vc.setLevel(level);
}
}
