package app.download;

public final class LayoutIds {
  public static final int primaryLayoutId;

  public static final int secondaryLayoutId;

  static {
    primaryLayoutId = 2131492988;
    secondaryLayoutId = 2131492989;
  }
}
