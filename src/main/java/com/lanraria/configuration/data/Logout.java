/*
 * Six independent boolean flags, named for kinds of browsing data to delete and for reloading the
 * main content web views. Each defaults to false, so a fresh instance has every flag off.
 */
package com.lanraria.configuration.data;

@SuppressWarnings("unused")
public class Logout {
    private boolean deleteCookies;
    private boolean deleteHistory;
    private boolean deleteOtherData;
    private boolean deleteTempFiles;
    private boolean deleteWebStorage;
    /**
     * Separate from the delete flags; setting it implies no deletion.
     */
    private boolean reloadContentMainWebViews;

    /**
     * Getters use the get prefix rather than is, so bean tools see properties such as
     * deleteCookies through getDeleteCookies.
     */
    public boolean getDeleteCookies() { return deleteCookies; }
    public boolean getDeleteHistory() { return deleteHistory; }
    public boolean getDeleteOtherData() { return deleteOtherData; }
    public boolean getDeleteTempFiles() { return deleteTempFiles; }
    public boolean getDeleteWebStorage() { return deleteWebStorage; }
    public boolean getReloadContentMainWebViews() { return reloadContentMainWebViews; }

    public void setDeleteCookies(boolean value) { this.deleteCookies = value; }
    public void setDeleteHistory(boolean value) { this.deleteHistory = value; }
    public void setDeleteOtherData(boolean value) { this.deleteOtherData = value; }
    public void setDeleteTempFiles(boolean value) { this.deleteTempFiles = value; }
    public void setDeleteWebStorage(boolean value) { this.deleteWebStorage = value; }
    public void setReloadContentMainWebViews(boolean value) { this.reloadContentMainWebViews = value; }
}
