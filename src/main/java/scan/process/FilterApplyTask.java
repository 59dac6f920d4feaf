/*
 * Runs one filter over the processor's source bitmap on whatever thread executes it, reading
 * context, filterMode, filterParams, target size and listener from the shared ScanProcessor.
 */
package scan.process;

import android.graphics.Bitmap;

	/**
	 * Applies the filter id at filters[index] to processor.sourceBitmap and reports the result with
	 * that id. k must be a valid index.
	 */
	public class FilterApplyTask implements Runnable {
        public final ScanProcessor processor;

        public final int filters[];
        public final int index;

        /**
         * filters is kept by reference, so a change to the array before run changes the id that is
         * used.
         */
        public FilterApplyTask(ScanProcessor processor, int[] filters, int index) {
            this.processor=processor;
            this.filters=filters;
            this.index=index;
        }

        @Override
        public void run() {
            Bitmap myBitmap=null;
            final int filterId=filters[index];


            // Ids 3 and any unlisted id use enhance option 2, 5 uses option 1, 4 the black filter,
            // 2 HDR and 6 sharpening.
            switch (filterId) {



                case 3:

                    myBitmap=  BitmapTransformer.enhance(processor.context, processor.sourceBitmap, processor.filterMode, 2);
                    break;

                case 5:

                    myBitmap= BitmapTransformer.enhance(processor.context, processor.sourceBitmap, processor.filterMode, 1);
                    break;

                case 4:

                    myBitmap=  app.util.ImageUtils.applyBlackFilter(processor.context, processor.filterParams, processor.sourceBitmap);
                    break;

                case 2:

                    myBitmap=   app.util.ImageUtils.applyHdrFilter(processor.context, processor.filterParams, processor.sourceBitmap);
                    break;

                case 6:
                    myBitmap=   app.util.ImageUtils.applySharpenFilter(processor.context, processor.sourceBitmap);
                    break;


                default:
                    myBitmap=  BitmapTransformer.enhance(processor.context, processor.sourceBitmap, processor.filterMode, 2);
                    break;
            }

            // Upscaling happens only when both sides are below the target: 800x600 against
            // 1000x1000 is scaled, but 1200x600 is not.
            if(myBitmap.getWidth()<processor.targetWidth && myBitmap.getHeight()<processor.targetHeight){

                myBitmap= app.util.ImageUtils.scaleBitmap(myBitmap, processor.targetWidth, processor.targetHeight);
            }


            if(processor.filterListener !=null){
                // Passing filterId lets the listener match the bitmap to its filter.
                processor.filterListener.onProgress(myBitmap,filterId);
            }



        }
    }
