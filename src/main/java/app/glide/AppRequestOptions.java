/*
 * RequestOptions subclass whose overrides return AppRequestOptions, so option chains keep this
 * type; AppRequestManager wraps any other defaults in it. Each method delegates to Glide and casts
 * the result. The cast holds because Glide returns this object or, once autoClone is on, a clone
 * of the same class.
 */
package app.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The request options for Glide
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

  @Override
  public AppRequestOptions useAnimationPool(boolean flag) {
    return (AppRequestOptions) super.useAnimationPool(flag);
  }

  /**
   * Same as apply under another name; AppRequestManager uses it to copy other options into a fresh
   * instance.
   */
  public AppRequestOptions applyOptions(BaseRequestOptions<?> options) {
    return (AppRequestOptions) super.apply(options);
  }


  /**
   * true keeps these requests out of the memory cache, both for lookups and for storing.
   */
  @Override
  public AppRequestOptions skipMemoryCache(boolean isCacheable) {
    return (AppRequestOptions) super.skipMemoryCache(isCacheable);
  }

  @Override
  public AppRequestOptions transform(Transformation<Bitmap> transformation) {
    // The transformation is required, as in transform(transformation, true).
    return (AppRequestOptions) super.transform(transformation);
  }

  /**
   * Values set in options overwrite those here, and values left unset keep their current settings.
   */
  @Override
  public AppRequestOptions apply(BaseRequestOptions<?> options) {
    return (AppRequestOptions) super.apply(options);
  }

  /**
   * Locks this instance, and from then on each change works on a clone, leaving this one
   * unchanged.
   */
  @Override
  public AppRequestOptions autoClone() {
    return (AppRequestOptions) super.autoClone();

  }

  /**
   * Returns an unlocked copy, which is how options can be changed after lock.
   */
  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions decode(Class<?> clazz) {
    return (AppRequestOptions) super.decode(clazz);
  }

  @Override
  public AppRequestOptions diskCacheStrategy(DiskCacheStrategy requiredStrategy) {
    return (AppRequestOptions) super.diskCacheStrategy(requiredStrategy);
  }

  @Override
  public AppRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
    return (AppRequestOptions) super.downsample(downsampleStrategy);
  }

  /**
   * Later changes to this instance throw an IllegalStateException unless autoClone was called.
   */
  @Override
  public AppRequestOptions lock() {
    return (AppRequestOptions) super.lock();
  }

  @Override
  public AppRequestOptions optionalCenterCrop( ) {
    return (AppRequestOptions) super.optionalCenterCrop();

  }

  @Override
  public AppRequestOptions optionalCircleCrop( ) {
    return (AppRequestOptions) super.optionalCircleCrop();

  }

  @Override
  public AppRequestOptions optionalFitCenter( ) {
    return (AppRequestOptions) super.optionalFitCenter( );

  }

  /**
   * Pixel size that replaces the size taken from the target.
   */
  @Override
  public AppRequestOptions override( int overrideWidth, int overrideHeight) {
    return (AppRequestOptions) super.override(overrideWidth, overrideHeight);

  }

  @Override
  public AppRequestOptions placeholder( Drawable placeholderDrawable) {
    return (AppRequestOptions) super.placeholder(placeholderDrawable);

  }

  @Override
  public AppRequestOptions priority( com.bumptech.glide.Priority priority) {
    return (AppRequestOptions) super.priority(priority);

  }

  /**
   * Glide rejects a null option or value.
   */
  @Override
  public <Y> AppRequestOptions set( Option<Y> option, Y value) {
    return (AppRequestOptions) super.set(option, value);

  }

  @Override
  public AppRequestOptions signature( Key signature) {
    return (AppRequestOptions) super.signature(signature);
  }

}
