package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import d.c.a.c_2;
import d.c.a.i;
import d.c.a.n.h_2;
import d.c.a.n.m;
import d.c.a.q.g_2;

/**
 * The manager for AppRequest, see {@link AppRequestBuilder}
 */
public class AppRequestManager extends i {

  public AppRequestManager(c_2 imageLoader, h_2 imageLoaderLifecycle,
      m imageLoaderTreeNode, Context context) {
    super(imageLoader, imageLoaderLifecycle, imageLoaderTreeNode,  context);
  }

  @Override
  public void p(g_2 requestOptions) {
    // Options that are not already AppRequestOptions are copied into a new AppRequestOptions
    // first, so the stored options are always of that type.
    if(requestOptions instanceof AppRequestOptions){
      super.p( requestOptions);
    }else{
      super.p(new AppRequestOptions().applyOptions( requestOptions));
    }

  }

  @Override
  public d.c.a.h_2 f() {
    return (AppRequestBuilder) super.f();
  }

  @Override
  public d.c.a.h_2 b(
          Class resourceClass) {
    // Every builder from b is an AppRequestBuilder, which makes the cast in f and asDrawable hold.
    return new AppRequestBuilder<>( b_4, this, resourceClass,  m);
  }


  @SuppressWarnings("unchecked")
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) b(Drawable.class);
  }


}
