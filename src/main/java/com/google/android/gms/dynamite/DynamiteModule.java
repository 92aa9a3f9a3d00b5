package com.google.android.gms.dynamite;

public final class DynamiteModule {
  /**
   * Per-thread value, null in each thread until that thread sets one.
   */
  private static final ThreadLocal<Object> e = new ThreadLocal<Object>();

  private static final h f = new b_2();

  public static final a_2 a = new c_2();

  /**
   * Not final, so it may be reassigned.
   */
  private static a_2 g = new d_2();

  public static final a_2 b = new e(),
      c = new f(),
      d = new g();
}
