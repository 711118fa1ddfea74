package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import game.HG;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Issue 17: "Yes" at the sound prompt starts the main menu's music, a blank MIDI file, as a Player of the phone's
 * MMAPI, and the options' music slider turns it down. MicroEmulator 2.0.4's MIDI VolumeControl keeps no level
 * (getLevel is always 0), so the level is the option named by the music's volume column, which the game sets.
 */
public class SoundTest {
    @Test
    public void yesStartsTheMenuMusicAndTheMusicSliderTurnsItDown() throws Exception {
        Phone.start(true);
        Field f = SoundManager.class.getDeclaredField("players");
        f.setAccessible(true);
        final Player[] players = (Player[]) f.get(null);
        Phone.await("the menu music", () -> players[0] != null && players[0].getState() == Player.STARTED);
        Player music = players[0];
        assertEquals("audio/midi", music.getContentType());
        assertEquals(4, SoundManager2.soundTable[7]); // its level is the music option
        assertEquals(100, HG.getOption(4));

        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE });
        Phone.await("the options", () -> "Options".equals(HG.getActiveMenu().getTitle()));
        Phone.key(Phone.LEFT); // the music slider, a step down
        Phone.await("the music option turned down", () -> HG.getOption(4) == 90);
        assertSame(music, players[0]); // the same music, still playing
        assertEquals(Player.STARTED, music.getState());
    }
}
