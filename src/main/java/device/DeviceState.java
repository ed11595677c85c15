package device;

public enum DeviceState {
    STOPPED("Stopped"),
    STARTED("Started"),
    ERROR("Error");

    private final String stateName;

    DeviceState(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }
}
