package i.fst.myspeedtest;

import android.content.Context;

import java.util.HashMap;

public class ExternalIP {

	//external IP
	private Context context;
	Boolean cancelled = false;

	public ExternalIP(Context context){
		this.context = context;
	}

	protected HashMap<String, Object> startExternalIP(){
		HashMap<String, Object> magic = new HashMap<String,Object>();
		try{
			if (isCancelled()){
				return null;
			}
		}catch (Exception ioe) {
			
		}catch(Throwable arg){
			arg.printStackTrace();
		}
		return magic;
	}
	
	private Boolean isCancelled(){
		return cancelled;
	}

	public void cancel(){
		cancelled=true;
	}
}
