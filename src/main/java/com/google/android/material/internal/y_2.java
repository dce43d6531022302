/*
 * Caches the width and ascent-based height of text drawn with its own TextPaint, and recomputes
 * both only while a dirty flag is set. Setting a new TextAppearance, or a font result from the
 * callback, marks the cache dirty and notifies a delegate held through a WeakReference. The
 * delegate can therefore be collected without being unregistered.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class y_2 {

  private float d; // text height
  private TextAppearance g; // text appearance
  private final TextPaint a;
  /**
   * Starts dirty so the first f() or h() call measures. The cache isn't keyed by string, so a new
   * string gets the old values until l(), m() or a font change marks it dirty.
   */
  private boolean e = true; // text metrics dirty
  private float c; // text width
  private WeakReference f; // delegate reference

  private final TextAppearanceFontCallback b =
          new TextAppearanceFontCallback() {
            @Override
            public void onFontRetrievalFailed( int apply) {
              y_2.this.e = true;
              b_2 delegate = (b_2) y_2.this.f.get();
              if (delegate != null) {
                delegate.a();
              }
            }

            @Override
            public void onFontRetrieved( Typeface tf,  boolean isFallback) {
              // Fallback fonts neither mark the cache dirty nor notify the delegate.
              if (isFallback) {
                return;
              }
              y_2.this.e = true;
              b_2 delegate = (b_2) y_2.this.f.get();
              if (delegate != null) {
                delegate.a();
              }
            }
          };


  /**
   * Height depends only on the paint's font metrics, not on the string; an ascent of -21.0 gives
   * 21.0.
   */
  private float c( String text) {
    if (text == null) {
      return 0f;
    }

    return Math.abs(a.getFontMetrics().ascent);
  }

  private float d( CharSequence text) {
    if (text == null) {
      return 0f;
    }
    return this.a.measureText(text, 0, text.length());
  }

  /**
   * Fills both cached values in one pass and clears the flag, so f() and h() share one
   * measurement.
   */
  private void i( String text) {
    this.c = this.d(text);
    this.d = this.c(text);
    this.e = false;
  }

  public TextAppearance e() {
    return this.g;
  }

  public float f( String text) {
    if (!this.e) {
      return this.d;
    }
    this.i(text);
    return this.d;
  }

  public TextPaint g() {
    return this.a;
  }

  public float h( String text) {
    if (!this.e) {
      return this.c;
    }
    this.i(text);
    return this.c;
  }

  public void j( b_2 delegate) {
    this.f = new WeakReference<>(delegate);
  }

  /**
   * Acts only when the appearance is a different reference. A null appearance is stored and the
   * delegate is notified, but the cache is not marked dirty.
   */
  public void k( TextAppearance appearance,  Context context) {
    if (this.g != appearance) {
      this.g = appearance;
      if (appearance != null) {
        appearance.updateMeasureState(context, this.a, this.b);
        b_2 delegate = (b_2) this.f.get();
        if (delegate != null) {
          // The delegate's state is copied into the paint before updateDrawState, so the draw pass
          // sees it.
          this.a.drawableState = delegate.getState();
        }
        appearance.updateDrawState(context, this.a, this.b);
        this.e = true;
      }
      b_2 delegate = (b_2) this.f.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void l( boolean apply) {
    this.e = apply;
  }

  public void m( boolean state) {
    this.e = state;
  }

  /**
   * Requires k() to have stored a non-null appearance.
   */
  public void n(Context context) {
    this.g.updateDrawState(context, this.a, this.b);
  }

  public y_2( b_2 delegate) {
    this.a = new TextPaint(1);
    // Starts from an empty reference so f is never null before j() runs.
    this.f = new WeakReference<>(null);
    j(delegate);
  }

  public interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange( int[] state);
  }

}
