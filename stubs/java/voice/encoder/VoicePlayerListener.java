package voice.encoder;

/** Sound-wave library replacement: told when a play starts and when it ends. */
public interface VoicePlayerListener {
    void onPlayStart(VoicePlayer player);

    void onPlayEnd(VoicePlayer player);
}
