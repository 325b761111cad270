/**
 * Opens the URL-SUPPORT address of the application in the phone's browser, off the paint thread,
 * for the pause menu's link entry.
 */
final class Loader extends Thread {
    public void run() {
        try {
            String url = GloftGT2M.instance.getAppProperty("URL-SUPPORT");
            if (!url.toLowerCase().startsWith("http://")) {
                url = "http://" + url;
            }
            GloftGT2M.instance.platformRequest(url);
        } catch (Exception ex) {}
    }
}
