package app.main.core.model.event;

/**
 * 找到激活码
 */
public class KamiEvent {
    public boolean success;
    public String value;
}
