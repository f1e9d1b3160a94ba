/*
 * Loads a module's items on a worker thread and opens the first item's video. loadData shows a
 * non-cancellable progress dialog, then either fetches items through ApiClient or, when the
 * config's offline-mode value is "1", defers to the stored module list. The outcome is posted as a
 * message code to a Handler that runs openVideo or shows an error toast. modId, levelNo, parent
 * and bizId must be set before loadData, since the thread reads them.
 */
package devTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Toast;

import com.paptap.pt151383.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoListLoader {
	
	public String modId;
	public String levelNo;
	public String parent;
	public String bizId;
	
	public String errorMessage;
	
	public ProgressDialog progressDialog;
	
	ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
	
	private Activity activity = null;
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs this loader, which must have one; the WeakReference inside lets a pending
	 * message find the loader gone and do nothing.
	 */
	private final LoaderHandler handler=new LoaderHandler(this);
	
	/**
	 * The progress dialog cannot be cancelled by the user; openVideo, or a failed load, dismisses it.
	 */
	public void loadData(final Activity host){
		activity = host;
		
		progressDialog = ProgressDialog.show(activity,
				"",
				Utils.getValue("menu_label_26", activity), true,
				false);
		
		Thread t = new Thread(new Runnable() {
			@SuppressLint("FloatMath")
			public void run() {
				try {
					if(com.core.AppSession.AppConfig.getOfflineMode().equals("1")){
						handler.sendEmptyMessage(2);
					}else{
						results = ApiClient.getModuleItems(bizId, modId, levelNo, parent, Utils.getValue("CAT_ID",activity),Utils.getValue("SUB_CAT_ID",activity), host);
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// errorMessage is set before message 0 is sent, so the handler can show it.
					errorMessage=Utils.getValue("menu_label_85", activity);
					handler.sendEmptyMessage(0);	
				}
			}
		});
		t.start();
		}
	
	// 0: load failed, 1: data fetched from the server, 2: use locally stored data
	private static class LoaderHandler extends Handler{
		
		private final WeakReference<VideoListLoader> ownerRef;
		
		public LoaderHandler(VideoListLoader loader){
			ownerRef=new WeakReference<VideoListLoader>(loader);
		}
		
		@Override
		public void handleMessage(Message msg){
			VideoListLoader loader=ownerRef.get();
			if(loader!=null){
				if(msg.what==0){
					Utils.showToast(loader.activity,(ViewGroup) loader.activity.findViewById(R.id.custom_toast_layout_id), loader.errorMessage, "error");
					// Only the failure path dismisses here; codes 1 and 2 leave the dismissal to
					// openVideo.
					loader.progressDialog.dismiss();
				}
				if(msg.what==1){
					// Only the first result is used. An empty category comes back as one marker row
					// without md_info, which openVideo reports as no video.
					loader.openVideo(String.valueOf(loader.results.get(0).get("md_info")));
				}
				
				if(msg.what==2){
					List stored = com.core.AppSession.AppConfig.getModuleList(loader.modId,loader.levelNo,loader.parent);
					// An empty stored list passes "", which splits into one piece and so reaches
					// the no-video toast.
					loader.openVideo(stored.isEmpty() ? "" : ((HashMap) stored.get(0)).get("md_info").toString());
				}
				super.handleMessage(msg);
			}
		}
	}
	
	public void openVideo(String video){
		String[] videoUrl=video.split("/");
		
		if(videoUrl.length>4){
			String vId=videoUrl[4];
			if(!vId.equals("")){
	            try
	            {
	                // Prefer the YouTube app, fall back to the browser when it is not installed
	                Intent videoIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:" + vId));
	                List vlist=activity.getPackageManager().queryIntentActivities(videoIntent,PackageManager.MATCH_DEFAULT_ONLY);
	                
	                // When no activity handles the vnd.youtube scheme, the watch page is opened
	                // instead; the VIDEO_ID extra is added only to the app intent.
	                if(vlist.size()==0){
	                	videoIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.youtube.com/watch?v="+vId));
	                }else{
	                	videoIntent.putExtra("VIDEO_ID", vId);
	                }
	                activity.startActivity(videoIntent); 
	            }
	            catch(Exception ex)
	            {
	            	Utils.showCustomToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_77", activity), "error",Toast.LENGTH_SHORT,true);
	            }
			}else{
				Utils.showCustomToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_76", activity), "error",Toast.LENGTH_SHORT,true);
			}
        }else{
        	Utils.showCustomToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), Utils.getValue("menu_label_76", activity), "error",Toast.LENGTH_SHORT,true);
        }
		
		try{
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
	       }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
