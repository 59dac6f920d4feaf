/*
 * Groups a context and a FilterListener given at construction with a ScanProcessor field the
 * constructor leaves null.
 */
package scan.process;

import android.content.Context;

import app.pdf2.FilterProcessor;

public class FilterEnvironment {
    public Context context;
    public ScanProcessor processor;

    public FilterProcessor.FilterListener  callback;
    public FilterEnvironment(Context context, FilterProcessor.FilterListener callback) {
        this.context=context;
        this.callback=callback;
    }
}
