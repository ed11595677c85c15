package device;

public interface ResetStoredDataListener {
    void onResetStoredData();
}
