package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import d.c.a.c_2;
import d.c.a.g_2;
import d.c.a.h_2;
import d.c.a.i;
import d.c.a.m.l;
import d.c.a.m.m;
import d.c.a.m.r;
import d.c.a.m.v.c.k;
import d.c.a.q.a_2;
import d.c.a.q.f_2;

import java.util.ArrayList;

/**
 * Request builder whose overrides cast results back to AppRequestBuilder so chained calls keep
 * this type.
 */
public class AppRequestBuilder<TranscodeType> extends h_2<TranscodeType> implements Cloneable {

  public AppRequestBuilder(c_2 imageLoader, i requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(imageLoader, requestManager, transcodeClass, context);
  }

  @Override
  public a_2 C(boolean flag) {
    return (AppRequestBuilder) super.C(flag);
  }

  @Override
  public h_2 D(
      f_2 requestListener) {
    // A null listener is ignored; the list R is created lazily on the first non-null one, and
    // every added listener is kept.
    if (requestListener != null) {
      if (this.R == null) {
        this.R = new ArrayList<>();
      }
      this.R.add(requestListener);
    }
    return this;
  }

  @Override
  public h_2 E_2(
      a_2 requestOptions) {
    return (AppRequestBuilder) super.E_2( requestOptions);
  }

  @Override
  public h_2 K(Object model) {
    // Every load method stores the model in Q and sets T, marking that a model was given; a null
    // model is stored as is.
    Q = model;
    this.T = true;
    return this;
  }

  @Override
  public h_2 L(String string) {
    Q = string;
    this.T = true;
    return this;
  }

  public AppRequestBuilder<TranscodeType> loadString(
      String string) {
     Q = string;
    this.T = true;
    return this;
  }

  public AppRequestBuilder<TranscodeType> loadUri(
      Uri uri) {
     Q = uri;
    this.T = true;
    return this;
  }


  @Override
  public a_2 x(
      boolean isCacheable) {
    return (AppRequestBuilder) super.x( isCacheable);
  }

  @Override
  public a_2 y(
      r transformation) {
    // Calls z with true, like AppRequestOptions.y, instead of super.y.
    return (AppRequestBuilder) z( transformation, true);
  }

  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> centerCrop() {
    // Applies the strategy k.c together with a new d.c.a.m.v.c.i transformation through A.
    return (AppRequestBuilder<TranscodeType>)
        A( k.c, new d.c.a.m.v.c.i());
  }

  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> dontAnimate() {
    // Sets option d.c.a.m.v.g.i.b to true through u.
    return (AppRequestBuilder<TranscodeType>)
        u( d.c.a.m.v.g.i.b, Boolean.TRUE);
  }


  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> c_5() {
    return (AppRequestBuilder<TranscodeType>) super.c_5();
  }

  @Override
  public Object clone() {
    // clone returns c_5, so both share one copy path.
    return c_5();
  }


  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> h() {
    return (AppRequestBuilder<TranscodeType>) super.h();
  }

  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> r(Drawable placeholderDrawable) {
    return (AppRequestBuilder<TranscodeType>) super.r( placeholderDrawable);
  }

  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> w(l signature) {
    return (AppRequestBuilder<TranscodeType>) super.w( signature);
  }

  @Override
  public a_2 a(a_2 options) {
    // a routes to super.E_2 rather than super.a, so options go through the same path as E_2.
    return (AppRequestBuilder) super.E_2(options);
  }

  @Override
  public a_2 d(Class clazz) {
    return (AppRequestBuilder) super.d(clazz);
  }

  @Override
  public a_2 e(d.c.a.m.t.k requiredStrategy) {
    return (AppRequestBuilder) super.e(requiredStrategy);
  }

  @Override
  public a_2 g(k downsampleStrategy) {
    return (AppRequestBuilder) super.g(downsampleStrategy);
  }

  @Override
  public a_2 l() {
    return (AppRequestBuilder) super.l();
  }

  @Override
  public a_2 n() {
    return (AppRequestBuilder) super.n();
  }

  @Override
  public a_2 o() {
    return (AppRequestBuilder) super.o();
  }

  @Override
  public a_2 q(int overrideWidth, int overrideHeight) {
    return (AppRequestBuilder) super.q(overrideWidth, overrideHeight);
  }

  @Override
  public a_2 s(g_2 priority) {
    return (AppRequestBuilder) super.s(priority);
  }

  @Override
  public a_2 u(m option, Object value) {
    return (AppRequestBuilder) super.u(option, value);
  }
}
