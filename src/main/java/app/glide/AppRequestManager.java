/*
 * Glide request manager that hands out AppRequestBuilder instances and keeps its default options
 * as AppRequestOptions, so typed request chains stay in the app's own classes.
 */
package app.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import android.graphics.Bitmap;

/**
 * The manager for AppRequest, see {@link AppRequestBuilder}
 */
public class AppRequestManager extends RequestManager {

  public AppRequestManager(Glide imageLoader, Lifecycle imageLoaderLifecycle,
      RequestManagerTreeNode imageLoaderTreeNode, Context context) {
    super(imageLoader, imageLoaderLifecycle, imageLoaderTreeNode,  context);
  }

  /**
   * Options of any other class are first copied into a new AppRequestOptions, so the stored
   * defaults are always that class; an AppRequestOptions passed in is stored as given.
   */
  @Override
  protected synchronized void setRequestOptions(RequestOptions requestOptions) {
    if(requestOptions instanceof AppRequestOptions){
      super.setRequestOptions( requestOptions);
    }else{
      super.setRequestOptions(new AppRequestOptions().applyOptions( requestOptions));
    }

  }

  /**
   * Glide's asBitmap goes through as, so the builder is an AppRequestBuilder and the cast holds.
   */
  @Override
  public AppRequestBuilder<Bitmap> asBitmap() {
    return (AppRequestBuilder<Bitmap>) super.asBitmap();
  }

  @Override
  public <ResourceType> AppRequestBuilder<ResourceType> as(
          Class<ResourceType> resourceClass) {
    // Every builder from as is an AppRequestBuilder, which makes the cast in asBitmap and asDrawable hold.
    return new AppRequestBuilder<>( glide, this, resourceClass,  context);
  }


  /**
   * Also goes through as, here with Drawable.class.
   */
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<Drawable> asDrawable() {
    return (AppRequestBuilder<Drawable>) as(Drawable.class);
  }


}
