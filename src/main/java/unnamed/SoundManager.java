package unnamed;

import game.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Sound manager — handles sound playback using JSR-135 APIs. */
public final class SoundManager implements PlayerListener, GameEventListener {
    private static int[] playerData = null;
    private static Player[] players = null;

    public SoundManager(){
		  players = new Player[(playerData = SoundManager2.soundTable).length / 11];
    }     
   
    public final void onKeyPressed(int soundIndex) {
        try {
            int dataOffset = soundIndex * 11;
            int flags = playerData[dataOffset + 1];
           
            Player player = players[soundIndex];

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
                player = Manager.createPlayer(SoundManager2.openSoundFile(soundIndex), contentType);
                players[soundIndex] = player;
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

    public final void onKeyReleased(int soundIndex) {
        try {
            Player player = players[soundIndex];
            int playerState = 0;
            
            if (player != null) playerState = player.getState();
            if (player == null) return;

            if (playerState != Player.PREFETCHED && playerState != Player.CLOSED) { 
                player.prefetch(); 
            }
            
            int offset = soundIndex * 11;
            if (playerData[offset + 7] != -1) {
                int soundOption;
                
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

    public final void onKeyRepeated(int soundIndex) {
        try {
            int dataOffset = soundIndex * 11;
            Player player = players[soundIndex];
            playerData[dataOffset] = 1;
            
            if (player == null || player.getState() == Player.CLOSED) return;
            
            if (player.getState() == Player.STARTED) {
                try { player.stop(); } 
                catch (Throwable t) { HG.handleError(t, "sound.stop()"); }
            }

            if ((playerData[dataOffset + 1] & 2) == 0) {
                try {
                    player.removePlayerListener(this);
                    if (player.getState() == Player.PREFETCHED) player.deallocate();
                    if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) player.close();
                    players[soundIndex] = null;
                } catch (Throwable t) { HG.handleError(t, "JSR135Sound.stop(" + soundIndex + ")#close"); }
            }
        } catch (Throwable t) { HG.handleError(t, "JSR135Sound.stop(" + soundIndex + ")"); }
    }

    public final void onShow() {
        for (int i = 0; i < SoundManager2.soundCount; i++) {
            if (playerData[i * 11] == 0) {
                SoundManager2.stopSound(i);
                playerData[i * 11] = 3;
            }
        }
    }

    public final void onHide() {
        for (int i = 0; i < SoundManager2.soundCount; i++) {
            if (playerData[i * 11] == 3) {
                SoundManager2.playSlot(i);
            }
        }
    }

    public final void playerUpdate(javax.microedition.media.Player player, String event, Object data) {
        try {
            int foundIndex = -1;

            for (int i = 0; i < SoundManager2.soundCount; i++) {
                if (players[i] == player) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex != -1 && event.equals(javax.microedition.media.PlayerListener.END_OF_MEDIA)) {
                SoundManager2.releaseSound(foundIndex);
            }
        } catch (Throwable t) {
            HG.handleError(t, "JSR135Sound.playerUpdate(?, " + event + ", " + data + ")");
        }
    }
    
    public final void onPointerPressed(int action, int index) {
    	int matchIndex = -1;

        if (action == 4){ 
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
            	SoundManager2.playSlot(index);
            }
        	
        	
        }else{
        	SoundManager2.playSlot(index);
        }
       
    }
    
    public final void onClose() {
    	int offset = 0;
        for (int i = 0; i < players.length; i ++) {
            offset = i * 11;
            
            if (playerData[offset + 9] == 0){
                if (players[i] != null) players[i].close();
            	players[i] = null;
            }else if(playerData[offset + 9] == 1){
            	if (players[i] == null) {
                     onKeyPressed(i);
                }
            }
        }
       
    }
    
    public final void onDismiss() {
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
       
        SoundManager2.startSound(MenuRenderer.checkMenu());
    }
}
