package facetracking;

import geometry.FrameSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Follows faces from frame to frame: a detection whose center lies within an eighth of the frame
 * diagonal of a known face continues that face and its id; others start new faces. A face missing
 * from a frame stays listed, untracked, until the next frame is finished.
 */
public class FaceTracker {
    private final double maxDistance;
    private final List<DetectedFace> faces = new ArrayList<>();
    private int nextId = 1;

    public FaceTracker(FrameSize frame) {
        this.maxDistance = Math.hypot(frame.width, frame.height) / 8;
    }

    public List<DetectedFace> getFaces() {
        return faces;
    }

    /**
     * Returns the faces seen in this frame.
     */
    public Vector<DetectedFace> update(Vector<DetectedFace> detections) {
        List<DetectedFace> known = new ArrayList<>(faces);
        Vector<DetectedFace> tracked = new Vector<>();
        for (DetectedFace detection : detections) {
            DetectedFace nearest = null;
            double nearestDistance = maxDistance;
            for (DetectedFace face : known) {
                double distance = Math.hypot(face.getCenterX() - detection.getCenterX(), face.getCenterY() - detection.getCenterY());
                if (distance <= nearestDistance) {
                    nearest = face;
                    nearestDistance = distance;
                }
            }
            if (nearest != null) {
                known.remove(nearest);
                nearest.setBounds(detection.getBounds());
                nearest.missedFrames = 0;
                tracked.add(nearest);
            } else {
                detection.setId(nextId++);
                faces.add(detection);
                tracked.add(detection);
            }
        }
        for (DetectedFace lost : known) {
            lost.missedFrames++;
        }
        return tracked;
    }

    /**
     * Drops the faces that were already lost before this frame.
     */
    public void finishFrame() {
        faces.removeIf(face -> face.missedFrames > 1);
    }
}
