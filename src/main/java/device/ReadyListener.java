package device;

public interface ReadyListener {
    void onReady();
}
