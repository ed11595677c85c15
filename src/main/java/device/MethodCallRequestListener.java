package device;

/**
 * Implements a Gecco device: receives the method calls made on it and answers through call.
 */
public interface MethodCallRequestListener {
    void onMethodCallRequest(Object method, MethodCallResponseHandler call);
}
