package app.resource;

public final class LayoutId {
  public static final int layoutId;

  static {
    layoutId = 2131493032;
  }
}
