package app.session;

/**
 * 当前会话的配置值
 */
public class AppSession {
    public static String sessionKey;
    public static String sessionToken;
}
