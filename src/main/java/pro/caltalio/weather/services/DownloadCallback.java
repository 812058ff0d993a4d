/*
 * Callback pair for reporting that a download finished or failed.
 */
package pro.caltalio.weather.services;

public interface DownloadCallback {
    public void downloadCompleted();
    public void downloadFailed(Throwable t);
}
