package androidx.lifecycle.runtime;

public final class R {
  private R() {}

  public static final class id_2 {

    public static int view_tree_lifecycle_owner;

    static {
      view_tree_lifecycle_owner = 2131099735;
    }

    private id_2() {}
  }
}
