import org.microemu.MIDletBridge;

final class MIDletDisplay {
    /** Class name of the displayable the MIDlet shows. */
    static String current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getName();
    }
}
