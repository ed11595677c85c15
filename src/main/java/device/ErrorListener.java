package device;

public interface ErrorListener {
    void onError();
}
