/*
 * Plays sounds described by a table loaded from a resource, one eleven-int entry per sound,
 * through a SoundPlayer created by reflection. loadSoundTable has to run before anything reads the
 * table, and initPlayer before any playback; while the player is null, the calls that reach it do
 * nothing. Game code queues short effects with queueChannel, and updateChannels plays the single
 * highest-priority queued effect per call. requestSound picks a random member of a group as the
 * current sound. playSlot applies alias redirection, option checks and priority preemption before
 * handing a sound to the player, and releaseSound chains replays and linked follow-up sounds.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Sound
{

    private static DataInputStream soundStream = null;
    protected static int soundCount = 0;
    // 11 ints per sound entry
    protected static int[] soundTable = null;
    private static SoundPlayer player = null;
    /**
     * Group id last passed to requestSound, or -1; asking again for the same id does nothing.
     */
    private static int currentSound = -1;
    private static int lastPlayed = -1;
    /**
     * Twenty queue entries of sound id and remaining ticks; id -1 marks a free entry.
     */
    private static int[][] channels = null;


    public static final void loadSoundTable()
    {
        try
        {
            // Each entry starts with a flags byte, and -1 there means no data follows, so the
            // entry gets defaults, including type -1, which playSlot skips. Otherwise the bytes
            // for type, priority, group and linked sound follow, then an int, a category byte and
            // an alias byte, in that order.
            DataInputStream dis = new DataInputStream( Rand.openResource( "/st" ) );
            Sound.soundCount = dis.readShort();
            Sound.soundTable = ( new int[ Sound.soundCount * 11 ] );
            for( int i = 0; i < Sound.soundCount; i++ )
            {
                int base;
                if( ( Sound.soundTable[ ( base = 11 * i ) + 1 ] = dis.readByte() ) != -1 )
                {
                    Sound.soundTable[base + 2] = dis.readByte();
                    Sound.soundTable[base + 3] = dis.readByte();
                    Sound.soundTable[base + 4] = dis.readByte();
                    Sound.soundTable[base + 5] = dis.readByte();
                    Sound.soundTable[base + 6] = dis.readInt();
                    Sound.soundTable[base + 7] = dis.readByte();
                    Sound.soundTable[base + 9] = 0;
                    Sound.soundTable[base] = -1;
                    Sound.soundTable[base + 10] = dis.readByte();
                } else
                {
                    Sound.soundTable[base + 1] = 0;
                    Sound.soundTable[base + 2] = -1;
                    Sound.soundTable[base + 3] = 0;
                    Sound.soundTable[base + 4] = -1;
                    Sound.soundTable[base + 5] = -1;
                    Sound.soundTable[base + 6] = -1;
                    Sound.soundTable[base + 7] = -1;
                    Sound.soundTable[base + 9] = 0;
                    Sound.soundTable[base] = -1;
                    Sound.soundTable[base + 10] = -1;
                }

            }

            dis.close();
        } catch( Throwable t )
        {
            HG.handleError( t, "JSR135Sound.<init>()" );
        }

    }


    public static void initPlayer()
    {
        try
        {
            // If creating the player fails, the error is reported and player stays null, which
            // turns every player-guarded method into a no-op.
            player = (SoundPlayer) Class.forName( "unnamed.SoundManager" ).newInstance();
            channels = new int[ 20 ][ 2 ];
            for( int i = 0; i < 20; i++ )
            {
                channels[i][0] = -1;
            }
        } catch( Throwable t )
        {
            HG.handleError( t, "Sound.init()" );
        }
    }


    protected static InputStream openSoundFile( int soundID )
    {
        // The resource name is the id, zero-padded to two digits below 10, plus an extension
        // chosen by the type slot; sound 7 of type 1 opens /07.mid.
        int base = soundID * 11;
        InputStream stream = null;
        try
        {
            String extension = null;
            int soundType = Sound.soundTable[ base + 2 ];
            switch( soundType )
            {
                case 1:
                    extension = ".mid";
                    break;

                case 2:
                    extension = ".amr";
                    break;

                case 7:
                    extension = ".mp3";
                    break;

                case 4:
                    extension = ".mmf";
                    break;

                case 6:
                    extension = ".wav";
                    break;

            }
            stream = Rand.openResource( ( soundID < 10 ? "/0" : "/" ) + soundID + extension );
        } catch( Throwable t )
        {
            HG.handleError( t, "Sound.getSoundFile(" + soundID + ")" );
        }
        return stream;
    }


    public static void startSound( int soundID )
    {
        requestSound( soundID, true );
    }


    /**
     * Passing -1 stops everything without starting anything; a new id plays only when option 4 is
     * positive or option 1 or 3 is nonzero.
     */
    public static void requestSound( int soundID, boolean allowOverride )
    {
        if( currentSound != soundID )
        {
            stopAllPlayers();
            currentSound = soundID;
            if( currentSound != -1 )
            {
                if( HG.getOption( 4 ) > 0 || HG.getOption( 1 ) != 0 || HG.getOption( 3 ) != 0 )
                {
                    playRandomOfGroup( currentSound );
                }
            }
        }
    }


    public static int getLastPlayed()
    {
        return lastPlayed;
    }


    /**
     * Takes the first free entry with a lifetime of 2; when all 20 are taken, the request is
     * dropped.
     */
    public static void queueChannel( int soundID )
    {
        if( player != null )
        {
            for( int i = 0; i < 20; i++ )
            {
                if( channels[i][0] == -1 )
                {
                    channels[i][0] = soundID;
                    channels[i][1] = 2;
                    i = 20;
                }
            }
        }
    }


    /**
     * Ages every queued entry and frees it once its count passes 0, so an effect stays eligible
     * for two calls. Of the rest, the highest priority wins, ties going to the lowest entry index,
     * and only that one plays and is freed; entries with negative priority are never chosen.
     */
    public static void updateChannels()
    {
        if( player != null )
        {
            int highPriority = -1;
            int slot = -1;
            for( int i = 0; i < 20; i++ )
            {
                if( channels[i][0] >= 0 )
                {
                    channels[i][1]--;
                    if( channels[i][1] == -1 )
                    {
                        channels[i][0] = -1;
                    } else
                    {
                        int priority;
                        if( ( priority = Sound.soundTable[( channels[i][0] * 11 ) + 3] ) > highPriority )
                        {
                            highPriority = priority;
                            slot = i;
                        }
                    }
                }
            }
            if( highPriority >= 0 )
            {
                playSlot( channels[slot][0] );
                channels[slot][0] = -1;
            }
        }
    }


    /**
     * Redirects through the alias slot first. It then refuses sounds with no file type, sounds
     * whose category is switched off and sounds whose own slot 0 is 0. Flags with both bits of 48
     * need option 4 or 5, category 4 needs option 4, and category 5 needs option 5.
     */
    static final public void playSlot( int soundID )
    {
        try
        {
            if( player != null )
            {
                int base = soundID * 11;
                if( Sound.soundTable[base + 10] != -1 )
                {
                    soundID = Sound.soundTable[base + 10];
                    base = soundID * 11;
                }

                if( Sound.soundTable[soundID * 11 + 2] == -1 )
                {
                    return;
                }
                if( ( Sound.soundTable[base + 1] & 48 ) == 48 )
                {
                    if( Math.max( HG.getOption( 4 ), HG.getOption( 5 ) ) <= 0 )
                    {
                        return;
                    }
                } else if( Sound.soundTable[base + 7] == 4 )
                {
                    if( HG.getOption( 4 ) <= 0 )
                    {
                        return;
                    }
                } else if( Sound.soundTable[base + 7] == 5 )
                {
                    if( HG.getOption( 5 ) <= 0 )
                    {
                        return;
                    }
                }
                if( Sound.soundTable[base] == 0 )
                {
                    return;
                }
                // Any entry whose slot 0 is 0 and whose priority is at least as high blocks this
                // sound; lower ones met in the scan are stopped so this one can play.
                int priority = Sound.soundTable[base + 3];
                for( int i = 0; i < Sound.soundCount; i++ )
                {
                    int otherBase;
                    if( Sound.soundTable[otherBase = 11 * i] == 0 )
                    {
                        if( Sound.soundTable[otherBase + 3] >= priority )
                        {
                            return;
                        }
                        if( Sound.soundTable[otherBase + 3] < priority )
                        {
                            stopSound( i );
                        }
                    }
                }
                player.prefetch( soundID );
                player.play( soundID );
                Sound.lastPlayed = soundID;
            }
        } catch( Throwable t )
        {
            HG.handleError( t, "Sound.play(" + soundID + ")" );
        }
    }


    /**
     * Counts the group's entries, draws one position with Rand.next, then walks again to play the
     * entry at that position; for a group of entries 3, 8 and 12, a pick of 1 plays 8. An empty
     * group plays nothing.
     */
    static final public void playRandomOfGroup( int group )
    {
        int count = 0;
        for( int i = 0; i < Sound.soundCount; i++ )
        {
            if( Sound.soundTable[i * 11 + 4] == group )
            {
                count++;
            }
        }
        if( count > 0 )
        {
            int pick = Rand.next( count );
            int match = 0;
            for( int i = 0; i < Sound.soundCount; i++ )
            {
                if( Sound.soundTable[i * 11 + 4] == group )
                {
                    if( match == pick )
                    {
                        playSlot( i );
                        return;
                    }
                    match++;
                }
            }

        }
    }


    /**
     * Stops the alias target when there is one, matching the redirect in playSlot.
     */
    static final public void stopSound( int soundID )
    {
        if( player != null )
        {
            if( Sound.soundTable[soundID * 11 + 10] != -1 )
            {
                soundID = Sound.soundTable[soundID * 11 + 10];
            }
            player.stop( soundID );
            lastPlayed = -1;
        }
    }


    /**
     * Resetting currentSound lets the next requestSound start even the same id again.
     */
    static final public void stopAllPlayers()
    {
        if( player != null )
        {
            for( int i = 0; i < Sound.soundCount; i++ )
            {
                if( Sound.soundTable[11 * i] == 0 )
                {
                    player.stop( i );
                }
            }
            lastPlayed = -1;
            currentSound = -1;
        }
    }


    static final public void mute()
    {
        try
        {
            if( player != null )
            {
                player.mute();
            }

        } catch( Throwable t )
        {
            HG.handleError( t, "Sound.mute()" );
        }
    }


    static final public void resume()
    {
        try
        {
            if( player != null )
            {
                player.resume();
            }

        } catch( Throwable t )
        {
            HG.handleError( t, "Sound.resume()" );
        }
    }


    /**
     * Negative groups are ignored; only entries without an alias and with flag bit 0 get load mark
     * 1 in slot 9.
     */
    public static void markForLoading( int group )
    {
        if( group < 0 )
        {
            return;
        }
        for( int i = 0; i < Sound.soundCount; i++ )
        {
            if( Sound.soundTable[i * 11 + 4] == group )
            {
                int base;
                if( Sound.soundTable[( base = i * 11 ) + 10] == -1 && ( Sound.soundTable[base + 1] & 1 ) != 0 )
                {
                    Sound.soundTable[base + 9] = 1;
                }
            }
        }
    }


    static public void loadSounds()
    {
        try
        {
            player.loadSounds();
        } catch( Throwable t )
        {
            HG.handleError( t, "loadSounds()" );
        }
    }


    static public void restartMusic()
    {
        if( player != null )
        {
            player.restartMusic();
        }
    }


    static public void setVolume( int option, int soundId )
    {
        if( player != null )
        {
            player.setVolume( option, soundId );
        }
    }


    /**
     * After stopping the sound, flag bit 3 replays it, as a fresh random pick when it belongs to a
     * group. A linked sound in slot 5 then plays. If that linked sound also has bit 3,
     * currentSound becomes its group, so a later requestSound for that group does not restart it.
     */
    protected static void releaseSound( int index )
    {
        int base = index * 11;
        stopSound( index );
        if( ( Sound.soundTable[base + 1] & 8 ) != 0 )
        {
            int soundGroup;
            if( ( soundGroup = Sound.soundTable[base + 4] ) != -1 )
            {
                playRandomOfGroup( soundGroup );
            } else
            {
                playSlot( index );
            }
        }
        if( Sound.soundTable[base + 5] != -1 )
        {
            int linked;
            int soundGroup = Sound.soundTable[( linked = Sound.soundTable[base + 5] ) * 11 + 4];
            if( ( Sound.soundTable[linked * 11 + 1] & 8 ) != 0 )
            {
                currentSound = soundGroup;
            }
            playSlot( linked );
        }
    }
}
