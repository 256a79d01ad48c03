/*
 * Sends an HTTP request with an optional form-encoded body and turns the reply into a JSONObject.
 * makeHttpRequest works in three stages: connect and send, read the body into the static
 * responseText, then parse that text into the static jsonResult. A timeout or unknown host does
 * not fail the call; it puts a fixed JSON text in place of the reply, so the caller gets an object
 * with a "timeout" key.
 */
package ar.gov.melvono.varela.movil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * These fields are static, so all instances share them; each call clears them first, so a
     * call that reads no body returns null.
     */
    static String responseText = "";
    static InputStream inputStream;
    static JSONObject jsonResult;

    public JSONParser() {
    }


    /**
     * Returns null when no body was read, when the body is empty, or when it is not a valid JSON
     * object. When data is null, no body is sent and output stays off.
     */
    @SuppressWarnings("ConstantConditions")
    public JSONObject makeHttpRequest(String url, String method, String data) {
        HttpURLConnection urlConnection = null;
        responseText = "";
        inputStream = null;
        jsonResult = null;
        try {

            URL myUrl = new URL(url);
            urlConnection = (HttpURLConnection) myUrl.openConnection();

            // Values are in milliseconds: 10 s to wait for data and 25 s to connect. Going over
            // either one raises SocketTimeoutException, which is caught below.
            int timeoutSocket = 10000;
            int timeoutConection = 25000;
            urlConnection.setReadTimeout(timeoutSocket);
            urlConnection.setConnectTimeout(timeoutConection);

            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (data != null) {
                // The length is the byte count of data as given by getBytes(), not its character
                // count.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(data.getBytes().length));
            }
            urlConnection.setRequestProperty("Content-Language", "en-US");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(data != null);

            //Send request
            if (data != null) {
                // The body must be written and closed before getResponseCode, because that call
                // completes the exchange.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(data);
                writer.flush();
                writer.close();
                os.close();
            }
            int responseCode = urlConnection.getResponseCode();
            // Only codes 401 to 500 go to the error stream, which is only printed (a reply with no
            // body has none). 400 and all other codes use getInputStream, which throws IOException
            // for error statuses.
            if ((responseCode > 400 && responseCode < 501)) {
                InputStream is = urlConnection.getErrorStream();
                // available() bounds the loop, so only bytes already buffered are printed, one
                // byte value per line.
                for (int i = 0, n = is == null ? 0 : is.available(); i < n; i++) {
                    System.out.println(Global.TAG + i + ":" + is.read());
                }
            } else {
                inputStream = urlConnection.getInputStream();
            }

        } catch (SocketTimeoutException | UnknownHostException ste) {
            // inputStream stays null, so this text skips the reading stage and is parsed into an
            // object the caller can test for the "timeout" key.
            responseText = "{\"timeout\":[{\"timeout\":\"s\"}]}";
        } catch (IOException e) {
            // Any other I/O failure leaves responseText empty, so the method returns null.
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {// Read and save JSON
                    // Each line gets a trailing newline, which the JSON parser treats as
                    // whitespace.
                    sb.append(line).append("\n");
                }
                responseText = sb.toString();
            }//try
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // This runs even when reading failed, so the connection and stream are released on
            // every path that reaches it.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (Throwable ignore) {
                    Logger.getLogger(ActividadPrincipal.class.getName()).log(Level.SEVERE,
                            "No se pudo cerrar buffer", ignore);
                }
        }


        // try parse the string to a JSON object
        try {
            // An empty response skips parsing and leaves jsonResult null.
            if (!responseText.isEmpty())
                jsonResult = new JSONObject(responseText);

        } catch (JSONException e) {
            if (urlConnection != null) {
                urlConnection.disconnect();

            }
            e.printStackTrace();
            jsonResult = null;
        }

        // return the JSON object
        return jsonResult;

    }


}
