/*
 * Sends a multipart/form-data POST built from a map of fields and parses the JSON reply of an OCR
 * endpoint. recognizeText hands its map to postForm, which opens the connection, writes each entry
 * through writeFormField and reads the response body back as one string. writeFormField sends File
 * and StreamPart values as file parts, the latter through writeFilePart, and anything else as a
 * text field from toString(). Every part uses the fixed boundary "*****" that postForm also
 * declares in the Content-Type header, so the two must stay equal. recognizeText then requires a
 * true "success" member in the reply.
 */
package app.net;

import app.model.StreamPart;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class OcrClient {
    /**
     * Values must be non-null, because a null matches neither instanceof test and reaches
     * value.toString().
     */
    public final void writeFormField(DataOutputStream dos, String key, Object value) throws IOException {
        if (value instanceof File) {
            File file = (File) value;
            InputStream is = new FileInputStream(file);
            String name = file.getName();
            dos.writeBytes("--" + "*****" + "\r\n");
            // The part header carries the map key as the field name and the file's own name as
            // filename, and the blank line after it starts the content.
            dos.writeBytes("Content-Disposition: form-data; " + "name=\"" + key + "\";" + "filename=\"" + name + "\"" + "\r\n");
            dos.writeBytes("\r\n");

            int bytesAvailable = is.available();
            // Chunks are capped at 1 MiB, so a 3 MiB file whose available() reports 3145728 gets a
            // 1048576-byte buffer and is copied in three reads. An empty file gives a zero-length
            // buffer and a read that returns 0, so only the headers and delimiters are written.
            int bufferSize = Math.min(bytesAvailable, (1024 * 1024));
            byte[] buffer = new byte[bufferSize];
            int bytesRead = is.read(buffer, 0, bufferSize);
            // The loop ends when available() returns 0, because the next read then asks for zero
            // bytes. Only the bytes actually read are written.
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = is.available();
                bufferSize = Math.min(bytesAvailable, (1024 * 1024));
                bytesRead = is.read(buffer, 0, bufferSize);
            }
            // 每个part后面都是换行符号
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");
            is.close();
        } else if (value instanceof StreamPart) {
            writeFilePart(dos, key, (StreamPart)value);
        } else {
            dos.writeBytes("--" + "*****" + "\r\n");
            // A text field's header ends with an empty line, followed by the value and CRLF.
            dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
            dos.writeBytes(value.toString() + "\r\n");
        }
    }

    /**
     * Reads the caller's stream from its current position and closes it at the end, so a given
     * StreamPart can be sent only once.
     */
    public final void writeFilePart(DataOutputStream dos, String key, StreamPart part) throws IOException {
        dos.writeBytes("--" + "*****" + "\r\n");
        dos.writeBytes("Content-Disposition: form-data; " + "name=\"" + key + "\";" + "filename=\"" + part.fileName + "\"" + "\r\n");
        dos.writeBytes("\r\n");

        int bytesAvailable = part.stream.available();
        int bufferSize = Math.min(bytesAvailable, (1024 * 1024));
        // The buffer is sized once from the first available() figure, and each later read asks for
        // at most the new available() figure.
        byte[] buffer = new byte[bufferSize];
        InputStream is = part.stream;
        int bytesRead = is.read(buffer, 0, bufferSize);

        while (bytesRead > 0) {
            dos.write(buffer, 0, bytesRead);
            bytesAvailable = part.stream.available();
            bufferSize = Math.min(bytesAvailable, (1024 * 1024));
            is = part.stream;
            bytesRead = is.read(buffer, 0, bufferSize);
        }
        dos.writeBytes("\r\n");
        dos.writeBytes("--" + "*****" + "--" + "\r\n");
        part.stream.close();
    }

    public String postForm(String urlString, Map<String, Object> textMap) {
        String res = null;
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Connect and read waits are each limited to 30 seconds; a timeout surfaces as an
            // IOException and ends in a null result.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // A null or empty map sends a body with no parts.
            if (textMap != null && textMap.size() > 0) {
                Iterator<String> textKeyIter = textMap.keySet().iterator();
                while (textKeyIter.hasNext()) {
                    String textKey = textKeyIter.next();
                    Object textParam = textMap.get(textKey);
                    // Parts go out in the map's own iteration order.
                    writeFormField(dos, textKey, textParam);
                }
            }
            dos.flush();
            // Closing the request stream finishes the body before getResponseCode() waits for the
            // server's status.
            dos.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuffer sb =new StringBuffer();
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // without them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                res = sb.toString();
            } else {
                // Any status other than 200 throws an unchecked exception that the catches below
                // do not handle, so it leaves postForm after the finally block has run.
                throw new RuntimeException( " responseCode is not 200 ... ");
            }
        } catch (MalformedURLException e) {
            // URL and I/O failures are only printed, so the method returns null for them.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (conn != null) {
                // Disconnect runs on every exit, whether the request succeeded or failed.
                conn.disconnect();
            }
        }
        return res;
    }

    /**
     * The parts map goes straight to postForm, so its values follow writeFormField's rules.
     */
    public JsonObject recognizeText(Map parts) throws Exception {
        String url = "https://api.example/ocr";

        try {
            String text = postForm(url, parts);
            JsonParser parser = new JsonParser();
            // A body that is not a JSON object fails here, and that failure is wrapped below.
            JsonObject json = parser.parse(text).getAsJsonObject();
            // The reply must carry a boolean "success"; if the member is missing, get returns null
            // and the call throws.
            if (json.get("success").getAsBoolean() != true) {
                String notification = "Unknown error";
                // The server's "message", when present, becomes the exception text; otherwise
                // "Unknown error" is used.
                if (json.get("message") != null) {
                    notification = json.get("message").getAsString();
                }
                throw new Exception(notification);
            } else {
                return json;
            }
        } catch (Exception e) {
            // Every failure, including the one thrown just above, is rethrown as the cause of a
            // new Exception.
            throw new Exception(e);
        }
    }
}
