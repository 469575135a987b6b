package app.immersion;

public final class ViewIds {
  public static final int anchorViewId;

  public static final int leadingViewId;

  public static final int middleViewId;

  public static final int trailingViewId;

  static {
    anchorViewId = 2131296317;
    leadingViewId = 2131296742;
    middleViewId = 2131296743;
    trailingViewId = 2131296744;
  }
}
