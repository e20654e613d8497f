package voice.encoder;

import java.nio.charset.StandardCharsets;

/**
 * Sound-wave library replacement (not served): turns a network's name, password and cipher type
 * into symbols, one tone each. Symbols are written '0'..'9', 'a'..'i': the hex digits of the data
 * and three markers, 'g' (start), 'h' (between fields) and 'i' (end).
 */
public class DataEncoder {
    public static final char START = 'g', SEPARATOR = 'h', END = 'i';

    public static String encodeSSIDWiFi2(String ssid, String password, byte cipherType) {
        StringBuilder symbols = new StringBuilder().append(START);
        symbols.append(Character.forDigit((cipherType >> 4) & 0xf, 16)).append(Character.forDigit(cipherType & 0xf, 16));
        hex(symbols, ssid).append(SEPARATOR);
        return hex(symbols, password).append(END).toString();
    }

    private static StringBuilder hex(StringBuilder symbols, String text) {
        for (byte b : (text == null ? "" : text).getBytes(StandardCharsets.UTF_8)) {
            symbols.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return symbols;
    }
}
