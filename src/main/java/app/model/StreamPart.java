/*
 * Pairs an input stream with the file name sent for it in a multipart upload.
 */
package app.model;

import java.io.InputStream;

/**
 * 每个part加了一个文件名称
 */
public class StreamPart {

    public InputStream stream;
    public String fileName;

    public StreamPart(InputStream stream, String fileName) {
        this.stream = stream;
        this.fileName = fileName;
    }
}
