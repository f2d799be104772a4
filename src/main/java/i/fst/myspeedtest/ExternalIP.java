/*
 * Reads the first line of the HTTP response from the URL in the ip_url string resource and returns
 * it in a map under the key "ExternalIP".
 */
package i.fst.myspeedtest;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ExternalIP {

	//external IP
	private Context context;
	Boolean cancelled = false;

	public ExternalIP(Context context){
		this.context = context;
	}

	/**
	 * Returns null only if cancel() was called before the request starts; any exception during the
	 * request yields an empty map instead.
	 */
	protected HashMap<String, Object> startExternalIP(){
		HashMap<String, Object> result = new HashMap<String,Object>();
		try{
			if (isCancelled()){
				return null;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.ip_url)).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			result.put("ExternalIP", reader.readLine());
			reader.close();
		}catch (Exception ioe) {
			
		}catch(Throwable arg){
			arg.printStackTrace();
		}
		return result;
	}
	
	private Boolean isCancelled(){
		return cancelled;
	}

	public void cancel(){
		cancelled=true;
	}
}
