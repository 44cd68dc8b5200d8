/*
 * Builds a multipart/form-data body by hand for Volley. getBody writes each getParams entry as a
 * text part, then each getByteData entry as a file part with its file name and content type, and
 * ends with the closing boundary. Subclasses supply the parts by overriding those two methods. The
 * response is passed through unparsed, as the NetworkResponse with its cache headers read, to the
 * listener given at construction.
 */
package com.cyvotra.autodet.utils.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A request that sends getParams() as text parts and getByteData() as file parts of a
 * multipart/form-data body, and hands the raw response on.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * One boundary per request instance, built from the creation time in milliseconds. It must
     * match the one in getBodyContentType and must not appear inside any part's content.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        // Tells the server which boundary separates the parts written by getBody.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // In Volley, getParams returns null unless a subclass overrides it, and null means no
            // text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Example: a key "title" yields the delimiter line, the line
                    // Content-Disposition: form-data; name="title", a blank line, the UTF-8 value
                    // and a CRLF.
                    writePart(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd, entry.getValue().getBytes("UTF-8"));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writePart(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"" + lineEnd
                            + "Content-Type: " + part.getType() + lineEnd, part.getContent());
                }
            }
            // The closing delimiter is the boundary with "--" on both sides; without it the server
            // sees an unterminated body.
            bos.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Each part is written as a delimiter line, its header lines, an empty line, the raw content,
     * and a CRLF before the next delimiter.
     */
    private void writePart(ByteArrayOutputStream bos, String headers, byte[] content) throws IOException {
        bos.write((twoHyphens + boundary + lineEnd + headers + lineEnd).getBytes("UTF-8"));
        bos.write(content);
        bos.write(lineEnd.getBytes("UTF-8"));
    }

    /**
     * The file parts, by part name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // By default there are no file parts; subclasses override this to add them.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The whole NetworkResponse is the result, so listeners read the status, headers and
            // bytes themselves; any exception here becomes a ParseError.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * File name, bytes and MIME type of one file part; the type becomes that part's Content-Type
     * header.
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
