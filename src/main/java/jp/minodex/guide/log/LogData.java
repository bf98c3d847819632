/*
 * Plain holder for diagnostic fields that renders the non-null ones as one comma-separated
 * key:value string.
 */
package jp.minodex.guide.log;

public class LogData {

    public String message;
    public String response;
    public String URL;
    public String prettyFunction;
    public String latitude;
    public String longitude;

    @Override
    public String toString() {
        String string = "";
        if (message != null) {
            string += "message:" + message + ",";
        }
        if (response != null) {
            string += "response:" + response + ",";
        }
        if (URL != null) {
            string += "URL:" + URL + ",";
        }
        if (prettyFunction != null) {
            string += "pretty_function:" + prettyFunction + ",";
        }
        // Location appears only when both coordinates are set, for example location:1.5,2.5, and
        // ends with a comma like every part. If all fields are null, the result is an empty
        // string.
        if (latitude != null && longitude != null) {
            string += "location:" + latitude + "," + longitude + ",";
        }
        return string;
    }

}
