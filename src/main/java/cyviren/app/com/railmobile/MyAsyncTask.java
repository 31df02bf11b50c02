/*
 * Runs one ConnAdapter call off the UI thread and passes its text to a callback. Command "1" logs
 * in with the credentials held in SecVar, "2" sends arg[1] as a request, and anything else yields
 * an empty string.
 */
package cyviren.app.com.railmobile;

import android.os.AsyncTask;

 public class MyAsyncTask extends AsyncTask<String, Void, String> {
    public interface AsyncResponse {
        public void processFinish(String output);
    }
    public AsyncResponse delegate=null;
    String strresult="";
    public MyAsyncTask(AsyncResponse delegate){
        this.delegate = delegate;
    }

    protected String doInBackground(String... arg) {
        ConnAdapter conn = new ConnAdapter ();
        if  (arg[0].equals("1")){
            int st=conn.SendGetTocken(SecVar.useraccount,SecVar.userpass,SecVar.syskey,SecVar.tempvar);
            // The login status code is returned as its decimal string.
            return Integer.toString(st);
        }
        if (arg[0].equals("2")) {
            String result = conn.SendHTTPRequest(arg[1]);
            return result;
        }
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread, so the delegate may update views. The delegate must be non-null.
        delegate.processFinish(result);
    }
}
