/*
 * Provides an identifier for this installation that lasts across launches, kept in a file named
 * INSTALLATION in the app's files directory. When the file is missing, a background task asks the
 * host's session endpoint for an id and falls back to a random UUID, and the result is written to
 * the file. When the file exists, its content is read and kept in a static field for later calls.
 * The id method is synchronized, so only one caller at a time can check for and create the file.
 * The caller blocks until the network task finishes.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MediastreamInstallation {
    /**
     * Shared by all callers; stays null until an existing file has been read.
     */
    private static String uniqueID = null;
    private static final String INSTALLATION = "INSTALLATION";

    public synchronized static String id(Context context, String hostName) {
        if (uniqueID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    return writeInstallationFile(installation, hostName);
                else{
                	uniqueID = readInstallationFile(installation);
                }
            } catch (Exception e) {
                // Any I/O error, interruption or task failure reaches the caller as an unchecked
                // RuntimeException that wraps the cause.
                throw new RuntimeException(e);
            }
        }
        return uniqueID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The file length is cast to int and the whole file is read in one buffer; the bytes are
        // decoded with the platform default charset.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return  new String(bytes);
    }

    private static String writeInstallationFile(File installation, String hostName) throws IOException, ExecutionException, InterruptedException {
        // get() waits on the calling thread until doInBackground returns; every path of the task
        // returns either the server id or the UUID.
        String id = new GetUniqueIDTask().execute(hostName).get();
        FileOutputStream out = new FileOutputStream(installation);
        out.write(id.getBytes());
        out.close();
        return (id);
    }

    private static class GetUniqueIDTask extends AsyncTask<String , Void, String> {
        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection urlConnection = null;
            InputStream inStream = null;
            // The random UUID is the default result and is kept unless the server replies with
            // status ok.
            String mdstrmuid = UUID.randomUUID().toString();
            try
            {
                // hostName is concatenated directly, so it needs a trailing slash for
                // "api/session" to form a separate path segment.
                URL url = new URL(params[0] + "api/session");
                urlConnection = (HttpURLConnection) url.openConnection();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String response = "", temp;
                while ((temp = bReader.readLine()) != null) {
                    response += temp;
                }
                // A response that is not a JSON object makes the cast throw, and a missing status,
                // data or MDSTRMUID makes getString throw; both cases return the UUID.
                JSONObject obj = (JSONObject)new JSONTokener(response).nextValue();
                String status = obj.getString("status");
                if(status.equals("ok")) {
                    JSONObject data = obj.getJSONObject("data");
                    mdstrmuid = data.getString("MDSTRMUID");
                }
            }
            catch (Exception e)
            {
                // Fall back to the locally generated id
                return mdstrmuid;
            }
            finally
            {
                if (inStream != null)
                {
                    try
                    {
                        inStream.close();
                    } catch (IOException e) {}
                }
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }
            }
            return mdstrmuid;
        }

    }
}
