package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.HG;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 17: "Yes" at the sound prompt starts the main menu's music, a blank MIDI file, as a Player of the phone's
 * MMAPI, and the options' music slider turns it down. MicroEmulator 2.0.4's MIDI VolumeControl keeps no level
 * (getLevel is always 0), so the level is the option named by the music's volume column, which the game sets.
 * Issue 23: with the effects on, an effect queued in a level plays the same way. The methods run in name order on one phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /** SoundManager's Players, one a slot of the sound table. */
    private static Player[] players() throws Exception {
        // The field is private and static, so it is read by name and from a null instance.
        // Renaming it breaks both tests.
        Field f = SoundManager.class.getDeclaredField("players");
        f.setAccessible(true);
        return (Player[]) f.get(null);
    }

    @Test
    public void yesStartsTheMenuMusicAndTheMusicSliderTurnsItDown() throws Exception {
        Phone.start(true);
        // The lambda captures the array, not a slot, so each poll sees Players filled in after
        // this line.
        final Player[] players = players();
        Phone.await("the menu music", () -> players[0] != null && players[0].getState() == Player.STARTED);
        // Kept so the slider step can be checked to adjust this Player rather than replace it.
        Player music = players[0];
        assertEquals("audio/midi", music.getContentType());
        // With rows of 11 columns, slot 0's volume column is index 0 * 11 + 7 = 7.
        assertEquals(4, Sound.soundTable[7]); // its level is the music option
        assertEquals(100, HG.getOption(4));

        Phone.keys(new int[] { Phone.DOWN, Phone.DOWN, Phone.FIRE });
        Phone.await("the options", () -> "Options".equals(HG.getActiveMenu().getTitle()));
        Phone.key(Phone.LEFT); // the music slider, a step down
        // One slider step is 10, so 100 becomes 90.
        Phone.await("the music option turned down", () -> HG.getOption(4) == 90);
        assertSame(music, players[0]); // the same music, still playing
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void yesThenWithTheEffectsOnAFireInTheAvatarEditorPlaysItsEffect() throws Exception {
        Phone.start(true);
        Phone.key(Phone.LSK); // saves the options
        // Set directly so the effect's level does not depend on the option values the earlier
        // method left on this phone.
        HG.setOption(4, 0); // the music off and the effects up, as the effects slider leaves them
        HG.setOption(5, 100);
        Phone.keys(new int[] { Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE }); // Play > Campaign > New game: Start
        Phone.await("dialog 17", () -> GameScreen.dialogOpen && GameScreen.dialogType == 17 && GameScreen.dialogSlide == 0);
        Phone.key(Phone.FIRE);
        Phone.await("the avatar editor", () -> GameScreen.avatarEditorOpen);
        final Player[] players = players();
        // Empty before the key, so the wait below shows this FIRE created the Player.
        assertNull(players[12]);
        Phone.key(Phone.FIRE); // the next part: GameScreen queues effect 12
        Phone.await("effect 12", () -> players[12] != null && players[12].getState() == Player.STARTED);
        // Slot 12's row starts at 12 * 11 = 132, so its volume column is 139.
        assertEquals(5, Sound.soundTable[12 * 11 + 7]); // its level is the effects option
        assertEquals(100, HG.getOption(5));
    }
}
