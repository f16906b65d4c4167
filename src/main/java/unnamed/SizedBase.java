package unnamed;

/**
 * Base class of zak, which gives it a fixed size.
 */
public class SizedBase {
    public SizedBase(int size) {
    }
}
