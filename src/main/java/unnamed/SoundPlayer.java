package unnamed;

/** Plays the sounds of the sound table; Sound loads its implementation, SoundManager, by name. */
public interface SoundPlayer {
    void prefetch(int soundId);

    void play(int soundId);

    void stop(int soundId);

    void mute();

    void resume();

    void loadSounds();

    /**
     * The option comes first and the sound id second, the reverse order of the other methods.
     */
    void setVolume(int option, int soundId);

    void restartMusic();
}
