package http;

/**
 * Answer of one HTTP request made by the HttpHelper: the status code and the body text.
 */
public class HttpResponse {

    private final int code;
    private final Body body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = new Body(body);
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public Body body() {
        return body;
    }

    public void close() {
    }

    public static class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }
}
