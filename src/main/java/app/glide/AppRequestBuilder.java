/*
 * Narrows Glide's RequestBuilder so that every chained option call returns AppRequestBuilder,
 * letting a chain end in one of the app presets at the bottom. Each override delegates to Glide
 * and casts the result. The casts hold because those Glide methods return this builder or a clone
 * of it, and a clone keeps the runtime class. AppRequestManager creates these builders in its as
 * method.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  public AppRequestBuilder(Glide imageLoader, RequestManager requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(imageLoader, requestManager, transcodeClass, context);
  }

  /**
   * With true, animated drawables from this request use Glide's animation thread pool.
   */
  @Override
  public AppRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
    return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
  }

  @Override
  public AppRequestBuilder<TranscodeType> addListener(
      RequestListener<TranscodeType> requestListener) {
    // A null listener is ignored, and every added listener is kept.
    return (AppRequestBuilder<TranscodeType>) super.addListener(requestListener);
  }

  /**
   * Copies the options set in requestOptions onto this builder; options it leaves unset keep their
   * current values.
   */
  @Override
  public AppRequestBuilder<TranscodeType> apply(
      BaseRequestOptions<?> requestOptions) {
    return (AppRequestBuilder<TranscodeType>) super.apply( requestOptions);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(Object model) {
    // Every load method stores the model in this builder and marks that a model was given; a null
    // model is stored as is.
    return (AppRequestBuilder<TranscodeType>) super.load(model);
  }

  @Override
  public AppRequestBuilder<TranscodeType> load(String string) {
    return (AppRequestBuilder<TranscodeType>) super.load(string);
  }

  /**
   * Calls the load(String) override above, so both paths behave the same.
   */
  public AppRequestBuilder<TranscodeType> loadString(
      String string) {
    return load(string);
  }

  /**
   * Calls Glide's Uri load directly; the stored model is the Uri object itself.
   */
  public AppRequestBuilder<TranscodeType> loadUri(
      Uri uri) {
    return (AppRequestBuilder<TranscodeType>) super.load(uri);
  }


  /**
   * true makes the request neither read from nor write to the memory cache.
   */
  @Override
  public AppRequestBuilder<TranscodeType> skipMemoryCache(
      boolean isCacheable) {
    return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache( isCacheable);
  }

  @Override
  public AppRequestBuilder<TranscodeType> transform(
      Transformation<Bitmap> transformation) {
    // The transformation is required, like AppRequestOptions.transform.
    return (AppRequestBuilder<TranscodeType>) super.transform( transformation);
  }

  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> centerCrop() {
    // Applies DownsampleStrategy.CENTER_OUTSIDE together with a new CenterCrop transformation.
    return (AppRequestBuilder<TranscodeType>)
        super.centerCrop();
  }

  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> dontAnimate() {
    // Sets option GifOptions.DISABLE_ANIMATION to true through set.
    return (AppRequestBuilder<TranscodeType>)
        set( com.bumptech.glide.load.resource.gif.GifOptions.DISABLE_ANIMATION, Boolean.TRUE);
  }


  /**
   * Returns a separate builder with its own copy of the options, so changes made on the copy do
   * not affect this one.
   */
  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> clone() {
    return (AppRequestBuilder<TranscodeType>) super.clone();
  }


  /**
   * Scales the image to fit inside the target while keeping its aspect ratio.
   */
  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> fitCenter() {
    return (AppRequestBuilder<TranscodeType>) super.fitCenter();
  }

  /**
   * The drawable is shown in the target while the load runs.
   */
  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable) {
    return (AppRequestBuilder<TranscodeType>) super.placeholder( placeholderDrawable);
  }

  /**
   * The key becomes part of the cache key, so a different key forces a fresh load instead of a
   * cached result.
   */
  @Override
  @SuppressWarnings("unchecked")
  public AppRequestBuilder<TranscodeType> signature(Key signature) {
    return (AppRequestBuilder<TranscodeType>) super.signature( signature);
  }

  @Override
  public AppRequestBuilder<TranscodeType> decode(Class<?> clazz) {
    return (AppRequestBuilder<TranscodeType>) super.decode(clazz);
  }

  /**
   * DiskCacheStrategy.NONE, as used by withPreviewOptions, skips the disk cache for both reading
   * and writing.
   */
  @Override
  public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy requiredStrategy) {
    return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(requiredStrategy);
  }

  @Override
  public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
    return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
  }

  /**
   * The optional variants apply their transformation only to resource types it supports, instead
   * of failing the load.
   */
  @Override
  public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
    return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
    return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
  }

  @Override
  public AppRequestBuilder<TranscodeType> optionalFitCenter() {
    return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
  }

  /**
   * Sizes are in pixels and replace the size taken from the target view.
   */
  @Override
  public AppRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
    return (AppRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
  }

  @Override
  public AppRequestBuilder<TranscodeType> priority(Priority priority) {
    return (AppRequestBuilder<TranscodeType>) super.priority(priority);
  }

  /**
   * Glide rejects a null option or value.
   */
  @Override
  public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
    return (AppRequestBuilder<TranscodeType>) super.set(option, value);
  }

  /**
   * The app's default for whole images (gallery pages and picked photos): fitted inside the view,
   * shown at once without the cross-fade.
   */
  public AppRequestBuilder<TranscodeType> applyDefaultOptions() {
    // fitCenter and dontAnimate set separate options, so their order here does not change the
    // result.
    return fitCenter().dontAnimate();
  }

  /**
   * Page and signature previews: those files are rewritten in place (filters, rotation, merged
   * signatures), so neither the memory nor the disk cache may answer for them.
   */
  public AppRequestBuilder<TranscodeType> withPreviewOptions() {
    return skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate();
  }

  /** Folder thumbnails: the image fills the square thumbnail, cropped at the centre. */
  public AppRequestBuilder<TranscodeType> withThumbnailOptions() {
    return centerCrop().dontAnimate();
  }
}
