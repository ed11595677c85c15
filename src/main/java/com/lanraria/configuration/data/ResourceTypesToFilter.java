/*
 * Three boolean switches, named for image, main frame and sub frame resources, that name which
 * resource types are to be filtered. Each defaults to false.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class ResourceTypesToFilter {
    private boolean image;
    private boolean mainFrame;
    private boolean subFrame;

    public boolean getImage() { return image; }
    public boolean getMainFrame() { return mainFrame; }
    public boolean getSubFrame() { return subFrame; }

    public void setImage(boolean value) { this.image = value; }
    public void setMainFrame(boolean value) { this.mainFrame = value; }
    public void setSubFrame(boolean value) { this.subFrame = value; }
}
