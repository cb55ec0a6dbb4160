package unnamed;

/**
 * Payload line of a two-line local file (save time, then payload); the loaders check the time and
 * keep the payload.
 */
public class ConfigEntry {
    public String value;
}
