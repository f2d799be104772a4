/*
 * Plain holder for one stored speed test, the row type that RecyclerViewAdapter displays. Every
 * field, including ping, download and upload, is kept as text; nothing is parsed or checked, and
 * each field is null until it is set.
 */
package i.fst.myspeedtest;

public class SpeedTest {
    private String date;
    private String location;
    private String ping;
    private String download;
    private String upload;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }
}
