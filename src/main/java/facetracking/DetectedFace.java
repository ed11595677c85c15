package facetracking;

import geometry.BoundingBox;

public class DetectedFace {
    private int id;
    private BoundingBox bounds;
    int missedFrames;

    public DetectedFace(BoundingBox bounds) {
        this.bounds = bounds;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public BoundingBox getBounds() {
        return bounds;
    }

    void setBounds(BoundingBox bounds) {
        this.bounds = bounds;
    }

    public int getCenterX() {
        return bounds.x + bounds.width / 2;
    }

    public int getCenterY() {
        return bounds.y + bounds.height / 2;
    }

    /**
     * False once the face was not found in the latest frame.
     */
    public boolean isTracked() {
        return missedFrames == 0;
    }
}
