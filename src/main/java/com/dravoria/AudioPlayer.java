/*
 * Plays sound effects and one music track through Android MediaPlayer instances, and reports each
 * outcome as a text message to an optional StatusListener. Each effect gets its own player, kept
 * in sfxPlayers so that several can overlap. Music uses the single musicPlayer field, which every
 * playMusic call replaces. Players come from createPlayer, which reads either a file path or a raw
 * resource, and every disposal goes through releasePlayer. stopAll and release tear down both
 * kinds and reset the status to the ready string.
 */
package com.dravoria;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioPlayer {

    public interface StatusListener {
        void onStatus(String message);
    }

    private final Context appContext;
    private MediaPlayer musicPlayer;
    private List<MediaPlayer> sfxPlayers = new ArrayList<MediaPlayer>();
    private StatusListener statusListener;
    private String currentMusicName;

    public AudioPlayer(Context context) {
        // Keeps the application context rather than the one passed in, so this object holds no
        // reference to a shorter-lived Activity.
        appContext = context.getApplicationContext();
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void preloadSfx(int position) {
        // Nothing to preload; sound effect players are created on demand.
    }

    public void playSfx(SoundItem item) {
        if (item == null) return;
        // Releases stopped effects before a new one is added, and trims the list to six, so at
        // most seven effect players exist right after the add.
        pruneFinishedSfx();
        try {
            MediaPlayer player = createPlayer(item);
            // Only the raw-resource path can yield null, because MediaPlayer.create returns null
            // on failure; file-path failures throw and land in the catch below.
            if (player == null) {
                notifyStatus("无法播放：" + item.displayName);
                return;
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releasePlayer(mp);
                    sfxPlayers.remove(mp);
                }
            });
            // Returning true marks the error as handled, so the player does not also fire the
            // completion callback after being released here.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    releasePlayer(mp);
                    sfxPlayers.remove(mp);
                    return true;
                }
            });
            sfxPlayers.add(player);
            player.start();
            notifyStatus("音效 · " + item.displayName);
        } catch (Exception e) {
            notifyStatus("播放失败：" + item.displayName);
        }
    }

    public void playMusic(SoundItem item) {
        if (item == null) return;
        // Only one track plays at a time, so the previous player is released and the name cleared
        // before the new one is created.
        stopMusicOnly();
        try {
            musicPlayer = createPlayer(item);
            if (musicPlayer == null) {
                notifyStatus("无法播放：" + item.displayName);
                return;
            }
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            musicPlayer.setLooping(false);
            musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player is not released here; it stays in musicPlayer until the
                    // next playMusic, stopMusicOnly or stopAll releases it.
                    currentMusicName = null;
                    notifyStatus(appContext.getString(R.string.ready));
                }
            });
            musicPlayer.start();
            // Set only after start succeeds; if start throws, the name stays null as stopMusicOnly
            // left it.
            currentMusicName = item.displayName;
            notifyStatus("音乐 · " + item.displayName);
        } catch (Exception e) {
            notifyStatus("播放失败：" + item.displayName);
        }
    }

    public void stopAll() {
        stopMusicOnly();
        for (int i = 0; i < sfxPlayers.size(); i++) {
            releasePlayer(sfxPlayers.get(i));
        }
        sfxPlayers.clear();
        currentMusicName = null;
        notifyStatus(appContext.getString(R.string.ready));
    }

    public void stopMusicOnly() {
        if (musicPlayer != null) {
            releasePlayer(musicPlayer);
            musicPlayer = null;
        }
        currentMusicName = null;
    }

    /**
     * Delegates to stopAll, so releasing also sends the ready status to the listener.
     */
    public void release() {
        stopAll();
    }

    public String getCurrentMusicName() {
        return currentMusicName;
    }

    /**
     * A file path takes priority and is prepared synchronously; otherwise rawResId is loaded with
     * MediaPlayer.create, which prepares as well. A file player that fails setup is released
     * before the exception is rethrown.
     */
    private MediaPlayer createPlayer(SoundItem item) throws Exception {
        MediaPlayer player;
        if (item.filePath != null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                player.setDataSource(item.filePath);
                player.prepare();
            } catch (Exception e) {
                player.release();
                throw e;
            }
        } else {
            player = MediaPlayer.create(appContext, item.rawResId);
        }
        return player;
    }

    /**
     * Treats a player whose isPlaying throws as finished. After that pass, removes the oldest
     * entries from the front until six remain. Example: with eight players still playing, the
     * first two are released and six are kept.
     */
    private void pruneFinishedSfx() {
        Iterator<MediaPlayer> it = sfxPlayers.iterator();
        while (it.hasNext()) {
            MediaPlayer mp = it.next();
            boolean playing = false;
            try {
                playing = mp.isPlaying();
            } catch (Exception ignored) {
            }
            if (!playing) {
                releasePlayer(mp);
                it.remove();
            }
        }
        while (sfxPlayers.size() > 6) {
            releasePlayer(sfxPlayers.remove(0));
        }
    }

    /**
     * Stop, reset and release are guarded separately, so a failure in one step, such as on an
     * already released player, does not skip the later steps.
     */
    private void releasePlayer(MediaPlayer player) {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (Exception ignored) {
        }
        try {
            player.reset();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
    }

    private void notifyStatus(String message) {
        if (statusListener != null) statusListener.onStatus(message);
    }
}
