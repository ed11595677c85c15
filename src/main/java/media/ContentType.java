package media;

import java.nio.charset.Charset;

import okhttp3.MediaType;

/**
 * A Content-Type header value, read by okhttp3's MediaType.
 */
public final class ContentType {
    private final MediaType mediaType;

    private ContentType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @throws IllegalStateException when the value is not a media type
     */
    public static ContentType parse(String value) {
        MediaType mediaType = MediaType.parse(value);
        if (mediaType == null) {
            throw new IllegalStateException("Not a content type: " + value);
        }
        return new ContentType(mediaType);
    }

    /**
     * Returns this type with the given charset added when it names none.
     */
    public ContentType withDefaultCharset(Charset charset) {
        if (mediaType.charset() != null) {
            return this;
        }
        return parse(mediaType + "; charset=" + charset.name());
    }

    public Parameters parameters() {
        return new Parameters();
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }

    public final class Parameters {
        /**
         * Returns the named charset, or null when none is named or it is not supported.
         */
        public Charset charset() {
            return mediaType.charset();
        }
    }
}
