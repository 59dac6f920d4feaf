/*
 * Stand-in for the zalmerex SDK's page processor (commercial SDK, not served by any registry). Cutting
 * out and enhancing a page is the SDK's licensed work; no licence is validated here (ZalmeRex.init
 * refuses), so processPage refuses too.
 */
package com.zalmerex.scanflow;

import android.content.Context;

import com.zalmerex.core.LicenseException;
import com.zalmerex.core.ProcessingException;

public class PageProcessor {

    public PageProcessor(Context context) {
    }

    public void processPage(Page page, boolean distortionCorrection) throws ProcessingException {
        throw new ProcessingException("Cannot process the page",
                new LicenseException("Page processing needs a licensed SDK"));
    }
}
