package app.util2;

/**
 * 运行时设定的渠道（读渠道的地方取清单 meta-data：PackageUtil.getMetaData）
 */
public class AppChannel {

    public static String channel;

    public static void setChannel(String value) {
        channel = value;
    }
}
