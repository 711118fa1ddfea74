/*
 * Plays game sounds through the JSR-135 Player API, with one lazily created Player for each record
 * of Sound.soundTable, which holds 11 ints per sound. Slot 0 of each record is a state written
 * here: 0 after play, 1 after stop, 3 when muted for a later resume. Slot 1 holds flags, slot 2 a
 * format code, slot 7 an option index for the volume, and slot 9 a preload setting read by
 * loadSounds. prefetch must create a Player before play does anything. stop releases that Player
 * unless flag bit 2 is set, and END_OF_MEDIA events hand finished sounds to Sound.releaseSound.
 */
package unnamed;

import game.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Sound manager — handles sound playback using JSR-135 APIs. */
public final class SoundManager implements PlayerListener, SoundPlayer {
    /**
     * Both arrays are static, so every new instance replaces them for all callers.
     */
    private static int[] playerData = null;
    private static Player[] players = null;

    public SoundManager(){
		  players = new Player[(playerData = Sound.soundTable).length / 11];
    }     
   
    public final void prefetch(int soundIndex) {
        try {
            int dataOffset = soundIndex * 11;
            int flags = playerData[dataOffset + 1];
           
            Player player = players[soundIndex];

            // A flags value of -1 means the sound never gets a Player.
            if (player == null && flags != -1) {
                String contentType;
                switch (playerData[dataOffset + 2]) {
                    default: contentType = null; break;
                    case 1:  contentType = "audio/midi"; break;
                    case 2:  contentType = "audio/amr"; break;
                    case 4:  contentType = "audio/mmf"; break;
                    case 6:  contentType = "audio/x-wav"; break;
		    case 7:  // MP3
		        contentType = "audio/mpeg";
		        break;
                }
                player = Manager.createPlayer(Sound.openSoundFile(soundIndex), contentType);
                players[soundIndex] = player;
                // Failures in realize and prefetch are swallowed, so the Player is still stored
                // and listened to; play retries the prefetch.
                if (player != null) {
                    try { player.realize(); } catch (Throwable t) {}
                    try { player.prefetch(); } catch (Throwable t) {}
                    player.addPlayerListener(this);
                }
            }
        } catch (Throwable t) {
            HG.logError(t + "JSR135Sound.prefetch(" + soundIndex + ")");
            t.printStackTrace();
        }
    }

    public final void play(int soundIndex) {
        try {
            Player player = players[soundIndex];
            int playerState = 0;
            
            if (player != null) playerState = player.getState();
            // Without a Player created by prefetch, the call does nothing.
            if (player == null) return;

            if (playerState != Player.PREFETCHED && playerState != Player.CLOSED) { 
                player.prefetch(); 
            }
            
            int offset = soundIndex * 11;
            if (playerData[offset + 7] != -1) {
                int soundOption;
                
                // When both flag bits 0x10 and 0x20 are set, the louder of options 4 and 5 is
                // used; otherwise the option named in slot 7 is used. VolumeControl levels run
                // from 0 to 100.
                if ((playerData[offset + 1] & 0x30) == 0x30) {
                    soundOption = Math.max(HG.getOption(4), HG.getOption(5));
                } else {
                    soundOption = HG.getOption(playerData[offset + 7]);
                }
                
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(soundOption);
            }
            
            player.start(); 
            playerData[offset] = 0;
            
        } catch (Throwable t) {
            HG.logError(t + " JSR135Sound.play(" + soundIndex + ")");
            t.printStackTrace();
        }
    }

    public final void stop(int soundIndex) {
        try {
            int dataOffset = soundIndex * 11;
            Player player = players[soundIndex];
            // The sound is marked stopped before any early return, so mute skips it.
            playerData[dataOffset] = 1;
            
            if (player == null || player.getState() == Player.CLOSED) return;
            
            if (player.getState() == Player.STARTED) {
                try { player.stop(); } 
                catch (Throwable t) { HG.handleError(t, "sound.stop()"); }
            }

            // Flag bit 2 keeps the Player alive. Otherwise it is released and its slot cleared, so
            // the next play needs a prefetch first.
            if ((playerData[dataOffset + 1] & 2) == 0) {
                try {
                    player.removePlayerListener(this);
                    if (player.getState() == Player.PREFETCHED) player.deallocate();
                    // The state is read again because deallocate moves a PREFETCHED Player back to
                    // REALIZED, which lets close run in the same pass.
                    if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) player.close();
                    players[soundIndex] = null;
                } catch (Throwable t) { HG.handleError(t, "JSR135Sound.stop(" + soundIndex + ")#close"); }
            }
        } catch (Throwable t) { HG.handleError(t, "JSR135Sound.stop(" + soundIndex + ")"); }
    }

    public final void mute() {
        for (int i = 0; i < Sound.soundCount; i++) {
            // Only sounds last started (state 0) are stopped and marked 3, so resume replays just
            // those.
            if (playerData[i * 11] == 0) {
                Sound.stopSound(i);
                playerData[i * 11] = 3;
            }
        }
    }

    public final void resume() {
        for (int i = 0; i < Sound.soundCount; i++) {
            if (playerData[i * 11] == 3) {
                Sound.playSlot(i);
            }
        }
    }

    public final void playerUpdate(javax.microedition.media.Player player, String event, Object data) {
        try {
            int foundIndex = -1;

            // Matches by identity among the first Sound.soundCount players; events from any other
            // Player are ignored.
            for (int i = 0; i < Sound.soundCount; i++) {
                if (players[i] == player) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex != -1 && event.equals(javax.microedition.media.PlayerListener.END_OF_MEDIA)) {
                Sound.releaseSound(foundIndex);
            }
        } catch (Throwable t) {
            HG.handleError(t, "JSR135Sound.playerUpdate(?, " + event + ", " + data + ")");
        }
    }
    
    public final void setVolume(int option, int soundId) {
    	int matchIndex = -1;

        // For option 4, the first started sound with flag 0x10 only has its volume updated. If no
        // such sound is found, or for any other option, soundId is played through Sound.playSlot.
        if (option == 4){ 
        	for (int i = 0; i < players.length; i++) {
                if (playerData[i * 11] == 0 && (playerData[i * 11 + 1] & 0x10) != 0) {
                    matchIndex = i;
                    break;
                }
            }
        	
        	if(matchIndex != -1){
                int soundOffset = matchIndex * 11;
                
                if (playerData[soundOffset + 7] != -1) {
                	((VolumeControl) players[matchIndex].getControl("VolumeControl")).setLevel(HG.getOption(playerData[soundOffset + 7]));
                }
                
            }else{
            	Sound.playSlot(soundId);
            }
        	
        	
        }else{
        	Sound.playSlot(soundId);
        }
       
    }
    
    public final void loadSounds() {
    	int offset = 0;
        for (int i = 0; i < players.length; i ++) {
            offset = i * 11;
            
            // A slot 9 value of 0 closes and drops the Player, 1 creates it if it is missing, and
            // any other value leaves it unchanged.
            if (playerData[offset + 9] == 0){
                if (players[i] != null) players[i].close();
            	players[i] = null;
            }else if(playerData[offset + 9] == 1){
            	if (players[i] == null) {
                     prefetch(i);
                }
            }
        }
       
    }
    
    public final void restartMusic() {
    	// Does nothing while option 4 is 0 or below. Otherwise it updates the volume of the first
    	// started sound flagged 0x10, then starts the sound chosen by MenuRenderer.checkMenu().
    	if ((HG.getOption(4) <= 0)) return;

    	int matchIndex = -1;
        
        for (int i = 0; i < players.length; i++) {
            if (playerData[i * 11] == 0 && (playerData[i * 11 + 1] & 0x10) != 0) {
                matchIndex = i;
                break;
            }
        }
        
        if(matchIndex != -1){
            int offset = matchIndex * 11;
            
            if (playerData[offset + 7] != -1) {
            	((VolumeControl) players[matchIndex].getControl("VolumeControl")).setLevel(HG.getOption(playerData[offset + 7]));
            }
        }
       
        Sound.startSound(MenuRenderer.checkMenu());
    }
}
