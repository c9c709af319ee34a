package ru.noties.markwon.ext.tables;

// THIS CODE IS GENERATED - DO NOT MODIFY 
public final class R {
  private R() { }
  public static final class id {
    private id() { }

    public static final int markwon_drawables_scheduler = 0x7f0a0153;
    public static final int markwon_tables_scheduler = 0x7f0a0154;
  }
}
