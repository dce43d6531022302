/*
 * Builds a StaticLayout from text, a paint and a width through chained setters that return the
 * same instance, followed by a call to a(). On API 23 and later a() uses StaticLayout.Builder.
 * Below that, a() calls b(), which looks up a non-public StaticLayout constructor by reflection
 * and caches it, with its text direction, in static fields shared by every instance. A reflection
 * failure, whether at lookup or at construction, surfaces as the checked a_2.
 */
package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

final class w_2 {

  // default hyphenation frequency
  static final int n =
      Build.VERSION.SDK_INT >= 23 ? Layout.HYPHENATION_FREQUENCY_NORMAL : Layout.HYPHENATION_FREQUENCY_NONE;

  // hidden StaticLayout constructor, resolved once
  private static Constructor p;
  /**
   * Set only after both q and p are assigned, so a failed lookup leaves it false and the next call
   * retries; once it is true, b() returns at once for every instance.
   */
  private static boolean o;

  // text direction passed to the hidden constructor
  private static Object q;

  private Layout.Alignment f; // alignment
  private int e; // end
  private TextUtils.TruncateAt m; // ellipsize
  private final TextPaint b; // paint
  private int j; // hyphenation frequency
  private boolean k; // include pad
  private boolean l; // right-to-left
  private int g; // max lines
  private float h; // spacing add
  private float i; // spacing mult
  private int d; // start
  private CharSequence a; // text
  private final int c; // width

  /**
   * Because q is static and later calls return early, the direction is fixed by the l value of
   * whichever instance first completes this lookup.
   */
  private void b() throws a_2 {
    if (o) {
      return;
    }

    try {
      q =
          l && Build.VERSION.SDK_INT >= 23
              ? TextDirectionHeuristics.RTL
              : TextDirectionHeuristics.LTR;
      p =
          StaticLayout.class.getDeclaredConstructor(
              CharSequence.class,
              int.class,
              int.class,
              TextPaint.class,
              int.class,
              Layout.Alignment.class,
              TextDirectionHeuristic.class,
              float.class,
              float.class,
              boolean.class,
              TextUtils.TruncateAt.class,
              int.class,
              int.class);
      p.setAccessible(true);
      o = true;
    } catch (Exception e) {
      throw new a_2(e);
    }
  }

  public static w_2 c(CharSequence text, TextPaint paint, int width) {
    return new w_2(text, paint, width);
  }

  public StaticLayout a() throws a_2 {
    if (a == null) {
      a = "";
    }

    // Negative widths are clamped, e.g. -5 becomes 0.
    int maxWidth = Math.max(0, c);
    CharSequence text = this.a;
    // A single-line layout is truncated up front to fit maxWidth with the chosen ellipsize mode.
    if (g == 1) {
      text = TextUtils.ellipsize(text, b, maxWidth, m);
    }
    // Ellipsizing can shorten the text, so the end index is clamped to the new length, e.g. 40
    // characters cut to 18 turn an end of 40 into 18.
    e = Math.min(text.length(), e);

    if (Build.VERSION.SDK_INT >= 23) {
      // For RTL single-line text the alignment becomes ALIGN_OPPOSITE; this writes to f, so the
      // change stays on the instance for later builds.
      if (l) {
        if (g == 1) {
          f = Layout.Alignment.ALIGN_OPPOSITE;
        }
      }
      StaticLayout.Builder layout =
          StaticLayout.Builder.obtain(text, d, e, b, maxWidth);
      layout =
          layout
              .setAlignment(f)
              .setIncludePad(k)
              .setTextDirection(l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);

      if (m != null) {
        layout.setEllipsize(m);
      }
      layout.setMaxLines(g);
      // Spacing is set only when it differs from the defaults of 0 added and 1.0 multiplied.
      if (h != 0 || i != 1) {
        layout.setLineSpacing(h, i);
      }
      if (g > 1) {
        layout.setHyphenationFrequency(j);
      }
      return layout.build();
    }

    b();

    try {

      // This path fixes the spacing at 1.0 and 0.0 and passes no ellipsize mode, so h and i are
      // not used here and m acts only through the single-line truncation above.
      return (StaticLayout)
          androidx.core.util.Preconditions.checkNotNull(p)
              .newInstance(
                  text,
                  d,
                  e,
                  b,
                  maxWidth,
                  f,
                  androidx.core.util.Preconditions.checkNotNull(q),
                  1.0f,
                  0.0f,
                  k,
                  null,
                  maxWidth,
                  g);
    } catch (Exception e) {
      throw new a_2(e);
    }
  }

  public w_2 d(Layout.Alignment alignment) {
    this.f = alignment;
    return this;
  }

  public w_2 e(TextUtils.TruncateAt ellipsize) {
    this.m = ellipsize;
    return this;
  }

  public w_2 f(int hyphenationFrequency) {
    this.j = hyphenationFrequency;
    return this;
  }

  public w_2 g(boolean includePad) {
    this.k = includePad;
    return this;
  }


  public w_2 h(boolean isRtl) {
    this.l = isRtl;
    return this;
  }

  public w_2 i(float spacingAdd, float spacingMult) {
    this.h = spacingAdd;
    this.i = spacingMult;
    return this;
  }

  public w_2 j(int maxLines) {
    this.g = maxLines;
    return this;
  }

  /**
   * Accepts a configurer but leaves the builder unchanged.
   */
  public w_2 k(StaticLayoutBuilderConfigurer zones) {
    return this;
  }

  /**
   * Defaults are the whole text from 0 to its length, normal alignment, unlimited lines, no extra
   * spacing, hyphenation n, padding included and no ellipsize; l stays false. text must be
   * non-null because its length is read here.
   */
  private w_2(CharSequence text, TextPaint paint, int width) {
    this.a = text;
    this.b = paint;
    this.c = width;
    this.d = 0;
    this.e = text.length();
    this.f = Layout.Alignment.ALIGN_NORMAL;
    this.g = Integer.MAX_VALUE;
    this.h = 0.0f;
    this.i = 1.0f;
    this.j = w_2.n;
    this.k = true;
    this.m = null;
  }

  /**
   * Checked wrapper whose message appends the cause's message to a fixed prefix.
   */
  static class a_2 extends Exception {
    a_2(Throwable cause) {
      super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
    }
  }
}
