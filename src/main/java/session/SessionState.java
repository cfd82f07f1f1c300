package session;

import java.io.Serializable;

/** What is kept of a tab between runs in sessions.dat: whether it shows the desktop site. */
public class SessionState implements Serializable {

    /**
     * Fixed, so tabs saved in sessions.dat can still be read after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1L;

    public boolean desktopMode;

    public SessionState(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }
}
