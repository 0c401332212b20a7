package ru.noties.jlatexmath.android;

/**
 * Resource ids of the JLaTeXMath view.
 */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int start = 0x7f050044;
    public static int center = 0x7f050029;
    public static int end = 0x7f05002f;
  }

  public static final class attr {
    private attr() {}

    public static int jlmv_alignHorizontal = 0x7f01000d;
    public static int jlmv_alignVertical = 0x7f01000e;
    public static int jlmv_background = 0x7f01000f;
    public static int jlmv_latex = 0x7f010010;
    public static int jlmv_textColor = 0x7f010011;
    public static int jlmv_textSize = 0x7f010012;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] JLatexMathView = {
      attr.jlmv_alignHorizontal,
      attr.jlmv_alignVertical,
      attr.jlmv_background,
      attr.jlmv_latex,
      attr.jlmv_textColor,
      attr.jlmv_textSize
    };

    public static int JLatexMathView_jlmv_alignHorizontal = 0;
    public static int JLatexMathView_jlmv_alignVertical = 1;
    public static int JLatexMathView_jlmv_background = 2;
    public static int JLatexMathView_jlmv_latex = 3;
    public static int JLatexMathView_jlmv_textColor = 4;
    public static int JLatexMathView_jlmv_textSize = 5;
  }
}
