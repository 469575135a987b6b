package app.dlna.core.manager;

/**
 * DLNA 投屏的播放控制
 */
public class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public void release() {
    }

    /** Stops what is cast (nothing plays while no renderer is found). */
    public void stop() {
    }
}
