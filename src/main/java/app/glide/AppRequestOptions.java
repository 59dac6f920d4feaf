package app.glide;

import android.graphics.drawable.Drawable;

import d.c.a.m.l;
import d.c.a.m.m;
import d.c.a.m.r;
import d.c.a.m.t.k;
import d.c.a.q.a_2;
import d.c.a.q.g_2;

/**
 * The request options for Glide
 */
public final class AppRequestOptions extends g_2 implements Cloneable {

  /**
   * Each override delegates to the superclass and casts the result, so chained calls keep the
   * AppRequestOptions type.
   */
  @Override
  public a_2 C(boolean flag) {
    return (AppRequestOptions) super.C(flag);
  }

  /**
   * Merges the given options into this instance; AppRequestManager uses it to wrap options of
   * another type.
   */
  public AppRequestOptions applyOptions(a_2<?> options) {
    return (AppRequestOptions) super.a(options);
  }


  @Override
  public a_2 x(boolean isCacheable) {
    return (AppRequestOptions) super.x(isCacheable);
  }

  @Override
  public a_2 y(r transformation) {
    // Calls z with true rather than super.y, passing the transformation through with that flag
    // set.
    return (AppRequestOptions) z(transformation, true);
  }

  @Override
  public a_2 a(a_2 options) {
    return (AppRequestOptions) super.a(options);
  }

  @Override
  public a_2 b() {
    return (AppRequestOptions) super.b();

  }

  @Override
  public a_2 c_5() {
    return (AppRequestOptions) super.c_5();
  }

  @Override
  public Object clone() {
    // clone goes through c_5, so both return the same kind of copy; the cast fails if c_5 returns
    // another type.
    return (AppRequestOptions) super.c_5();
  }

  @Override
  public a_2 d(Class clazz) {
    return (AppRequestOptions) super.d(clazz);
  }

  @Override
  public a_2 e(k requiredStrategy) {
    return (AppRequestOptions) super.e(requiredStrategy);
  }

  @Override
  public a_2 g(d.c.a.m.v.c.k downsampleStrategy) {
    return (AppRequestOptions) super.g(downsampleStrategy);
  }

  @Override
  public a_2 k() {
    // Sets E directly and returns this instead of delegating, so no superclass checks for k run.
    E = true;
    return this;
  }

  @Override
  public a_2 l( ) {
    return (AppRequestOptions) super.l();

  }

  @Override
  public a_2 n( ) {
    return (AppRequestOptions) super.n();

  }

  @Override
  public a_2 o( ) {
    return (AppRequestOptions) super.o( );

  }

  @Override
  public a_2 q( int overrideWidth, int overrideHeight) {
    return (AppRequestOptions) super.q(overrideWidth, overrideHeight);

  }

  @Override
  public a_2 r( Drawable placeholderDrawable) {
    return (AppRequestOptions) super.r(placeholderDrawable);

  }

  @Override
  public a_2 s( d.c.a.g_2 priority) {
    return (AppRequestOptions) super.s(priority);

  }

  @Override
  public a_2 u( m option, Object value) {
    return (AppRequestOptions) super.u(option, value);

  }

  @Override
  public a_2 w( l signature) {
    return (AppRequestOptions) super.w(signature);
  }

}
