package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Sound-wave library replacement (not served): plays one tone per symbol, at the frequency that
 * setFreqs gives that symbol's number ('0'..'9', 'a'..), through AudioTrack on its own thread.
 */
public class VoicePlayer {
    public static final int SAMPLE_RATE = 44100;
    public static final int TONE_MS = 50;

    private int[] freqs;
    private volatile VoicePlayerListener listener;
    private volatile Thread thread;

    public void setFreqs(int[] freqs) {
        this.freqs = freqs.clone();
    }

    public void setListener(VoicePlayerListener listener) {
        this.listener = listener;
    }

    /** Plays the symbols playCount times, muteInterval ms apart; a play already running stops first. */
    public void play(String symbols, int playCount, int muteInterval) {
        stop();
        Thread player = new Thread(() -> run(symbols, playCount, muteInterval), "VoicePlayer");
        thread = player;
        player.start();
    }

    public void stop() {
        Thread player = thread;
        thread = null;
        if (player != null && player != Thread.currentThread()) {
            player.interrupt();
            try {
                player.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run(String symbols, int playCount, int muteInterval) {
        int samples = SAMPLE_RATE * TONE_MS / 1000;
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples * 2, AudioTrack.MODE_STREAM);
        VoicePlayerListener current = listener;
        if (current != null) current.onPlayStart(this);
        try {
            track.play();
            for (int round = 0; round < playCount && thread == Thread.currentThread(); round++) {
                if (round > 0) Thread.sleep(muteInterval);
                for (int i = 0; i < symbols.length() && thread == Thread.currentThread(); i++) {
                    byte[] pcm = tone(freqs[Character.digit(symbols.charAt(i), 36)], samples);
                    track.write(pcm, 0, pcm.length);
                }
            }
        } catch (InterruptedException ignored) {
            // stopped
        } finally {
            track.stop();
            track.release();
        }
        current = listener;
        if (current != null) current.onPlayEnd(this);
    }

    /** 16-bit little-endian PCM of one tone. */
    private static byte[] tone(int freq, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
