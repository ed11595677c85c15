package facetracking;

public interface FaceListener {
    /**
     * A tracked face was seen again; the center is in preview pixels.
     */
    void onFaceUpdated(int id, int centerX, int centerY);

    /**
     * At least one tracked face was lost.
     */
    void onFacesCleared();
}
