package it.lantano.eselloperatore;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * POSTs ListaPost form-encoded to the url it is executed with and hands the body to the
 * AsyncResponse that waits for it; a failed request hands on an empty body.
 */
public class GetData extends AsyncTask<String, Void, String> {

	public List<NameValuePair> ListaPost = new ArrayList<NameValuePair>();
	AsyncResponse delegate;

	public GetData(AsyncResponse delegate) {
		this.delegate = delegate;
	}

	@Override
	protected String doInBackground(String... url) {
		StringBuffer result = new StringBuffer();
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url[0]);
			post.setEntity(new UrlEncodedFormEntity(ListaPost));
			HttpResponse response = client.execute(post);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		return result.toString();
	}

	@Override
	protected void onPostExecute(String result) {
		delegate.processFinish(result);
	}
}
