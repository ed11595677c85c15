package device;

public interface MethodCallResponseHandler {
    void onResponse(Object result, String error);
}
