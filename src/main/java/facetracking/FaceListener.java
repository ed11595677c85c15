package facetracking;

/**
 * Receives what a face detector sees. The camera service implements the two notify methods; the
 * native detector's per-frame events reach it through the defaults.
 */
public interface FaceListener {
    /**
     * A face is in view; the camera service reports it to its client as message 50, user activity.
     */
    void notifyFaceDisappeared();

    /**
     * A tracked face left the view: its id, when it appeared (uptime ms) and how long it was seen (ms).
     */
    void notifyFaceStatistics(long id, long upTime, long viewTime);

    /**
     * A tracked face was seen again; the center is in preview pixels.
     */
    default void onFaceUpdated(long id, long x, long y) {
        notifyFaceDisappeared();
    }

    /**
     * At least one tracked face was lost.
     */
    default void onFacesCleared() {
    }
}
