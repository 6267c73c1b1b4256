/*
 * Lets the user pick photos from several sources (the app's downloads folder, device gallery
 * albums, the camera, Facebook albums, Instagram users and a Google image search) and collects
 * them as a strip of thumbnails before handing their file paths on. Each source loader fills the
 * shared m_items list, mostly inside an AsyncTask, then calls showPhotoGrid, which flips the
 * ViewFlipper from the source menu to the grid and styles the header for m_sourceType. m_viewState
 * records menu (0), list (1) or album photos (2), and goBack walks back along those states.
 * Tapping a grid item either opens an album or goes through selectGridItem to addSelectedPhoto,
 * downloading remote images into the downloads folder first. Done either starts CollageEditor with
 * the selected paths or returns them as the activity result, depending on the ActionNext extra,
 * while Facebook and Instagram sign-in callbacks are registered in onResume and start the matching
 * loader.
 */
package com.prinotra.android.PhotoME;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prinotra.android.cloud.FbMgr;
import com.prinotra.android.cloud.Friend;
import com.prinotra.android.cloud.InstaMgr;
import com.prinotra.android.libapi.AdsMgr;
import com.prinotra.android.libapi.BitmapHelper;
import com.prinotra.android.libapi.Log;
import com.prinotra.android.libapi.SysHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////////////////
public class CloudPhotos extends Activity
{
    /**
     * Static handle to the most recently created activity; the anonymous listeners and async tasks
     * use it as their Context for toasts, intents and dialogs, so it must be set in onCreate
     * before any of them can run.
     */
    public static CloudPhotos instance = null;
    
    /**
     * m_topBarLayout holds the search controls shown only for Instagram and Google grids;
     * m_selectedLayout is the horizontal strip that selected thumbnails are added to and removed
     * from.
     */
    private ViewGroup m_topBarLayout, m_selectedLayout;
    private GridView m_gridView;
    private ImageView m_avatarView;
    private TextView m_headerView, m_countView, m_tipsView;
    
    private TextView m_myPhotoView, m_friendsView;
    private ImageButton m_mineButton, m_searchButton;
    private ViewFlipper m_viewFlipper;
    
    /**
     * Items of whatever the grid currently shows, shared by every loader and by the grid adapter;
     * Friend records stand for photos, gallery buckets and albums alike. Loaders clear and refill
     * this list, most of them inside doInBackground, and showPhotoGrid then wraps it in a fresh
     * adapter.
     */
    List<Friend> m_items = new ArrayList<Friend>();
    /**
     * Adapter of the Facebook albums dialog; it is created by showFriendsAlbumsDialog and reused
     * by loadFacebookAlbums when a user id is given, so that call needs the dialog to have been
     * built first.
     */
    private AlbumListAdapter m_albumAdapter = null;
    /**
     * Value of the ActionNext extra; anything other than null or "Finish" makes Skip and Done open
     * CollageEditor, otherwise Done returns the paths to the caller as the activity result.
     */
    public String m_actionNext = null;
    /**
     * The current selection, in the order photos were added; each view's tag is the local file
     * path, which Done reads out and addSelectedPhoto and removeSelectedPhoto compare against.
     */
    List<ImageView>	m_selectedViews = new ArrayList<ImageView>();
    
    private ViewGroup m_searchLayout = null;
    public EditText m_searchEditText = null;
    /**
     * Start index of the next Google results page; new searches reset it to 0 and each fetched
     * page advances it by its result count, so the Next button continues where the last fetch
     * stopped.
     */
    public int m_searchOffset = 0;
    /**
     * Set by loadFacebookAlbumPhotos while it runs and cleared by showFriendsAlbumsDialog and
     * onCreate.
     */
    private boolean m_fbAlbumLoading = false;
    
    public int m_sourceType = -1;    // 1: DownloadType, 2: GalleryType, 3: FacebookType, 5: InstaType, 6: GoogleType
    public int m_viewState = 0;     // 0: source menu, 1: source list, 2: album photos
    /**
     * True when the CloudType extra opened a source straight away; the grid then counts as the top
     * level, so taps always add photos and back closes the activity.
     */
    public boolean m_bDirectLaunch = false;
    /**
     * Limit from the MaxPhotos extra; zero or below, including the default -1, means
     * addSelectedPhoto applies no limit.
     */
    public int m_maxPhotos = -1;
    /**
     * GridType extra, passed on to CollageEditor only when it is 0 or more and no PIP style was
     * given.
     */
    public int m_gridType = -1;
    public String m_pipStyle = null;
    public int m_resumeCount = 0;
    /**
     * Fixed path the camera writes its picture to; set in onCreate, deleted before each capture
     * and copied to a unique name after it.
     */
    private String m_cameraFilePath = null;
    /**
     * Request code of the camera intent, matched in onActivityResult to tell camera results from
     * other results.
     */
    public final int m_requestCode = 2100;
    
    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_photos);
        // Must be set before the listeners below can fire, since they build intents and toasts
        // from instance.
        instance = this;
        // Camera output lives in the app folder under files/, away from downloads/, so it is not
        // listed as a downloaded file.
        m_cameraFilePath = SysHelper.appFolder + "files/CamPhoto";
        
        m_avatarView = (ImageView) findViewById(R.id.ivAvatar);
        m_headerView = (TextView) findViewById(R.id.tvHeader);
        m_tipsView = (TextView) findViewById(R.id.tvTips);
        m_countView = (TextView) findViewById(R.id.tvCount);  
        Button button = null;
                   
        // Set event listeners...
        ((ViewGroup) findViewById(R.id.vBack)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {                                
                goBack();
            }
        });
        
        button = (Button) findViewById(R.id.btSkip);
        button.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                // With a next action other than "Finish", Skip opens CollageEditor in NEW mode
                // with no photos, passing PIPStyle when present and otherwise GridType; with no
                // next action it just closes without setting a result.
                if(m_actionNext != null && !m_actionNext.equals("Finish")){
                    Intent intent = new Intent(instance, CollageEditor.class);
                    intent.putExtra("CoMode", "NEW");
                    if(m_pipStyle != null){
                        intent.putExtra("PIPStyle", m_pipStyle);
                    } else {
                        if(m_gridType >= 0) intent.putExtra("GridType", String.valueOf(m_gridType));
                    }
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
        button = (Button) findViewById(R.id.btDone);
        button.setOnClickListener(new OnClickListener() {
        	@Override public final void onClick(View v) {
        		// Done refuses an empty selection and stays on screen with a toast.
        		if(m_selectedViews.size() <= 0){
                    Toast.makeText(instance, "No photos selected", Toast.LENGTH_SHORT).show();
                } else {
                    // Paths come from the thumbnails' tags in selection order, so three selected
                    // thumbnails give a three-element PhotoFiles array in the order they were
                    // picked.
                    String[] urls = new String[m_selectedViews.size()];
                    for(int i=0; i < m_selectedViews.size(); i++){
                        urls[i] = (String) m_selectedViews.get(i).getTag(); 
                    }
                	// Same branch as Skip, except the paths travel with the intent; without a next
                	// action they go back to the caller as RESULT_OK.
                	if(m_actionNext != null && !m_actionNext.equals("Finish")) {
                        Intent intent = new Intent(instance, CollageEditor.class);
                        intent.putExtra("CoMode", "NEW");
                        intent.putExtra("PhotoFiles", urls);
                        if(m_pipStyle != null){
                            intent.putExtra("PIPStyle", m_pipStyle);
                        } else {
                            if(m_gridType >= 0) intent.putExtra("GridType", String.valueOf(m_gridType));
                        }
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("PhotoFiles", urls);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
        	}
        });
        button = (Button) findViewById(R.id.btClose);
        button.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {           
                finish();
            }
        });
        
        m_topBarLayout = (ViewGroup) findViewById(R.id.vTopBar);
        m_selectedLayout = (ViewGroup) findViewById(R.id.vSelLayout);
        
        m_searchLayout = (ViewGroup) findViewById(R.id.searchLayout);
        m_searchEditText = (EditText) findViewById(R.id.editText);
        m_searchEditText.setOnKeyListener(new View.OnKeyListener() {
        	@Override public final boolean onKey(View v, int keyCode, KeyEvent event){
                // Enter on key-down starts a fresh search from offset 0 and consumes the key;
                // every other key is left to the EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    m_searchOffset = 0;
                    performSearch();
                    return true;
                }
                return false;
            }
		});
        m_myPhotoLayout = (ViewGroup) findViewById(R.id.vMyPhoto);
        // Both the "my photos" row and the Mine button reset the offset and reload the signed-in
        // user's own content for the current source.
        m_myPhotoLayout.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                m_searchOffset = 0;
                loadMyPhotos();
            }
        });
        m_myPhotoView = (TextView) findViewById(R.id.tvMyPhoto);
        m_friendsLayout = (ViewGroup) findViewById(R.id.vFriends);
        m_mineButton = (ImageButton) findViewById(R.id.btMine);
        m_mineButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                m_searchOffset = 0;
                loadMyPhotos();
            }
        });
        
        m_friendsView = (TextView) findViewById(R.id.tvFriends);
        m_searchButton = (ImageButton) findViewById(R.id.btSearch);
        m_searchButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                m_searchOffset = 0;
                performSearch();
            }
        });
        m_nextSearchButton = (ImageButton) findViewById(R.id.btSrchNext);
        // Unlike the search button, Next keeps m_searchOffset, so it fetches the page after the
        // last one loaded.
        m_nextSearchButton.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                performSearch();
            }
        });
        
        m_viewFlipper = (ViewFlipper) findViewById(R.id.vFlipper);
                
        m_gridView = (GridView) findViewById(R.id.gridView);
        m_gridView.setSmoothScrollbarEnabled(true);
        m_gridView.setOnItemClickListener(new OnItemClickListener() {                
            @Override public final void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A tap either opens an album or adds a photo; selectGridItem decides from the
                // view state and source.
                selectGridItem(position);
            }
        });
        m_gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {            
            @Override public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
                // On a menu-launched gallery or Facebook album list (state 1) a long press does
                // nothing, because those items are albums, not photos; it still returns true so no
                // click follows. Everywhere else it opens the item menu.
                if((m_viewState == 1) && (m_bDirectLaunch == false) 
                    && ((m_sourceType == 2) || (m_sourceType == 3)) ){
                } else {
                    showGridItemMenu(v, position);
                }
                return true;
            }
        });
        
        ((ViewGroup) findViewById(R.id.vGallery)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
            	// The source type is set before loading so that showPhotoGrid picks the gallery
            	// header and selectGridItem treats the items as buckets.
            	m_sourceType = 2;
            	loadGalleryAlbums();
            }
		});
        ((ViewGroup) findViewById(R.id.vDownloads)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                // Downloads are a flat photo list, so taps on this grid add photos directly.
                m_sourceType = 1;
                loadDownloadFiles();
            }
        });
        ((ViewGroup) findViewById(R.id.vCamera)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                launchCamera();
            }
        });
        
        ((ViewGroup) findViewById(R.id.vFacebook)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
            	// Facebook and Instagram need the network; with it, sign-in starts and the
            	// listener registered in onResume loads content on success.
            	if(SysHelper.hasInternet() == false){
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
            	} else {
            		m_sourceType = 3;
                    m_searchOffset = 0;
                    FbMgr.startAuthor(); 
            	}
            }
		});
        
        ((ViewGroup) findViewById(R.id.vInsta)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
            	if(SysHelper.hasInternet() == false){
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                } else {
                    m_sourceType = 5;
                    m_searchOffset = 0;
                    InstaMgr.startAuthor();
                }
            }
		});
        ((ViewGroup) findViewById(R.id.vGoogle)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                if(SysHelper.hasInternet() == false){
                    Toast.makeText(instance, "No Internet connection!", Toast.LENGTH_SHORT).show();
                } else {
                    m_sourceType = 6;
                    m_searchOffset = 0;
                    // Google opens an empty grid at once with the search bar shown; no request is
                    // made until the user searches.
                    m_items.clear();
                    m_viewState = 1;
                    showPhotoGrid("Google Search");
                }
            }
        });
        
        ///////////////////////////////////////////////////////////////////////
        resetView();
        // Cleared before the extras are read so that only a recognised CloudType marks a direct
        // launch.
        m_bDirectLaunch = false;
        m_fbAlbumLoading = false;
        
        // Get intent params
        // =================
        try {
            // If the extras or the CloudType extra are missing, the exception is caught below and
            // the activity stays on the source menu; fields parsed before the throw keep their
            // values.
            Bundle extras = getIntent().getExtras(); 
            m_actionNext = (String) extras.get("ActionNext");
            String strCloudType = (String) extras.get("CloudType");
            String strMaxPhotos = (String) extras.get("MaxPhotos");
            String strGridType = (String) extras.get("GridType");
            
            if(strMaxPhotos != null) {
                m_maxPhotos = Integer.parseInt(strMaxPhotos);
                // For example MaxPhotos "4" gives the tip " Select 1 or up to 4 photos", while "1"
                // gives the singular text.
                if(m_maxPhotos == 1){
                    m_tipsView.setText(" Select 1 photo ");
                } else {
                    m_tipsView.setText(" Select 1 or up to " + m_maxPhotos + " photos");
                }
            }
            if(strGridType != null) m_gridType = Integer.parseInt(strGridType);
            m_pipStyle = (String) extras.get("PIPStyle");
            
            if(strCloudType.equals("Google")){
                // Direct Google launch shows the search grid without touching m_viewState, so back
                // finishes the activity.
                m_bDirectLaunch = true;
                m_sourceType = 6; 
                m_searchOffset = 0;
                showPhotoGrid("Google Search");
            } else if(strCloudType.equals("Gallery")){
                // Direct gallery launch loads every gallery image as one flat list rather than
                // albums; since m_bDirectLaunch is true, each tap adds a photo.
                m_bDirectLaunch = true;
                m_sourceType = 2;
                m_searchOffset = 0;
                
                Log.d("CloudPhotos", "# loadGalleryPhotos().....");
                new AsyncTask<Void, Integer, Boolean>() {
                    @Override protected Boolean doInBackground(final Void... params) { return loadGalleryFiles(); }

                    @Override
                    protected final void onPostExecute(Boolean res) {
                        super.onPostExecute(res);
                        hideLoading();
                        if(res) {
                            m_viewState = 1;
                            showPhotoGrid("Gallery Photos");
                            
                        } else {
                            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                            // On failure the picker closes, since there is no source menu for a
                            // direct launch to fall back to.
                            if(m_bDirectLaunch) finish();
                        }
                    }
                    @Override protected void onPreExecute() { super.onPreExecute(); showLoading(); }
                    @Override protected void onCancelled() { super.onCancelled(); }
                    
                    // Query all Device Gallery files...
                    // =================================
                    private Boolean loadGalleryFiles() {
                        m_items.clear();
                        Boolean bRet = false;
                        try {
                            List<String> paths = SysHelper.getGalleryFiles();
                            for(int i=0; i<paths.size(); i++){                        
                                Friend friend = new Friend();               
                                friend.count = 0;
                                friend.thumbUrl = paths.get(i);
                                friend.url = paths.get(i);
                                // Paths under the app folder, such as downloaded copies, are left
                                // out so the app's own files do not reappear in the gallery list.
                                if(friend.thumbUrl.startsWith(SysHelper.appFolder) == false){
                                    m_items.add(friend);
                                }
                            }
                            bRet = true;
                        } catch(Exception e){
                            e.printStackTrace();
                            bRet = false;
                        }
                        return bRet;
                    }
                    
                }.execute();
                
            }
        } catch(Exception e) { e.printStackTrace(); }        
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override protected void onPause() {
        super.onPause();
        Log.d("CloudPhotos", "### onPause().....");
        // Pauses the ads manager together with the activity.
        AdsMgr.onPause();            
    }

    @Override protected void onResume() {
        super.onResume();
        Log.d("CloudPhotos", "### onResume().....");
        
        // Init InstaMgr activity...
        InstaMgr.setContext(this);
        // The Instagram manager is given this activity and a fresh listener on each resume, so its
        // sign-in results are reported here.
        InstaMgr.setAuthListener(new InstaMgr.AuthListener(){
            @Override
            public void onSignedIn(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                // Instagram sign-in success loads the user's own photos, with a null id and the
                // title "Mine".
                loadInstaUserPhotos(null, "Mine");
            }
            @Override
            public void onSignInFailed() {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Init FbMgr activity...
        FbMgr.setContext(this);
        FbMgr.setAuthListener(new FbMgr.AuthListener(){
            @Override
            public void onSignedIn(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                // Facebook sign-in success loads the user's album list into the grid.
                loadFacebookUserAlbums();
            }
            @Override
            public void onSignInFailed() {
                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onShareResult(boolean ok, String message) {
            }            
        });
        
        // Banner and interstitial are requested again on every resume.
        AdsMgr.showAdsBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
        AdsMgr.showAdsInsters(this);
        // Counts how many times the activity has resumed.
        m_resumeCount++;
    }
    
    public final void goBack(){
        // Back only moves inside the picker when it was opened from the menu and is not already on
        // the menu.
        if((m_bDirectLaunch == false) && (m_viewState != 0)){
            // From a list (state 1) it returns to the menu and empties m_items; from album photos
            // (state 2) it reloads the gallery or Facebook album list, whose loader sets state 1
            // again. Instagram and Google grids only ever reach state 1.
            if(m_viewState == 1){
                m_items.clear();
                resetView();
            } else if(m_viewState == 2) {
                if(m_sourceType == 2){ loadGalleryAlbums(); 
                } else if(m_sourceType == 3){ loadFacebookUserAlbums(); }
            }
            AdsMgr.showAdsBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
            AdsMgr.showAdsInsters(this);
        } else {
            // On the menu, or after a direct launch, back closes the activity.
            finish();
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void resetView(){
        // Returns header, tips and toolbars to the menu look; m_items is not touched here, so
        // callers such as goBack clear it themselves.
        m_viewState = 0;
        // The grid page is flipped back to the source menu only when it shows, and the type is
        // cleared. Loaders call this on failure, whether they ran from the menu or from a grid.
        if(m_viewFlipper.getDisplayedChild() != 0){ m_viewFlipper.showPrevious(); }
        m_sourceType = -1;
        m_avatarView.setBackgroundResource(R.drawable.btn_photo);
        m_headerView.setText("Select Photos");
        m_tipsView.setVisibility(View.VISIBLE);
        m_topBarLayout.setVisibility(View.GONE);
        m_searchLayout.setVisibility(View.GONE);
        m_myPhotoLayout.setVisibility(View.GONE);
        m_friendsLayout.setVisibility(View.GONE);        
    }
    
    public final void showPhotoGrid(final String title){
        // Flips to the grid only when the menu is showing, clearing old search text; when the grid
        // already shows, only the adapter and header change.
        if(m_viewFlipper.getDisplayedChild() == 0){
            m_searchEditText.setText("");
            m_viewFlipper.showNext();
        }
        // Each call builds a new adapter over the current m_items, so a loader must have finished
        // filling the list before calling here.
        PhotoGridAdapter gridAdapter = new PhotoGridAdapter(this);
        gridAdapter.setItems(m_items);                               
        m_gridView.setAdapter(gridAdapter);
        
        // Header and toolbars per source: downloads, gallery and Facebook hide the search bar;
        // Instagram shows nickname search and the Mine button; Google shows name search. Next is
        // hidden in every case, and performSearch shows it again after a successful page. Any
        // other type leaves the previous header as is.
        switch(m_sourceType){
        case 1:
            m_avatarView.setBackgroundResource(R.drawable.btn_folder);
            m_headerView.setText(title);
            m_topBarLayout.setVisibility(View.GONE);
            m_nextSearchButton.setVisibility(View.GONE);
            m_searchLayout.setVisibility(View.GONE);
            m_mineButton.setVisibility(View.GONE);
            m_friendsLayout.setVisibility(View.GONE);
            break;
            
        case 2:
            m_avatarView.setBackgroundResource(R.drawable.btn_gallery);
            m_headerView.setText(title);
            m_topBarLayout.setVisibility(View.GONE);
            m_nextSearchButton.setVisibility(View.GONE);
            m_searchLayout.setVisibility(View.GONE);
            m_mineButton.setVisibility(View.GONE);
            m_friendsLayout.setVisibility(View.GONE);
            break;
        
        case 3:
            m_avatarView.setBackgroundResource(R.drawable.icon_facebook);
            m_headerView.setText(title);
            m_topBarLayout.setVisibility(View.GONE);
            m_nextSearchButton.setVisibility(View.GONE);
            m_searchLayout.setVisibility(View.GONE);
            m_mineButton.setVisibility(View.GONE);
            m_friendsLayout.setVisibility(View.GONE);
            break;
            
        case 5:
            m_avatarView.setBackgroundResource(R.drawable.btn_insta);
            m_headerView.setText(title);
            m_topBarLayout.setVisibility(View.VISIBLE);
            m_searchEditText.setHint("Enter nickname");
            m_searchLayout.setVisibility(View.VISIBLE);
            m_nextSearchButton.setVisibility(View.GONE);
            m_myPhotoView.setText(" Mine ");
            m_mineButton.setVisibility(View.VISIBLE);
            m_friendsLayout.setVisibility(View.GONE);
            break;
            
        case 6:
            m_avatarView.setBackgroundResource(R.drawable.btn_google);
            m_headerView.setText(title);
            m_topBarLayout.setVisibility(View.VISIBLE);
            m_searchEditText.setHint("Enter name");
            m_searchLayout.setVisibility(View.VISIBLE);
            m_nextSearchButton.setVisibility(View.GONE);
            m_mineButton.setVisibility(View.GONE);
            m_friendsLayout.setVisibility(View.GONE);
            break;
            
        default:
            break;
        }
        AdsMgr.showAdsBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    public final void launchCamera(){
        try {
            // Any earlier capture is deleted first, so the file at this path only ever holds the
            // picture from the current request.
            File file = new File(m_cameraFilePath);
            if(file.exists()){ file.delete(); }               
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);                
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_cameraFilePath)));
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The result comes back to onActivityResult with m_requestCode.
            startActivityForResult(intent, m_requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      SERVICES callback messages...
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("CloudPhotos", "# onActivityResult");
        try {
            // Results with this request code are handed to FbMgr.onActivityResult.
            if(requestCode == 64206) { FbMgr.onActivityResult(requestCode, resultCode, data); }
            if(requestCode == m_requestCode){
                if(resultCode == Activity.RESULT_OK){
                    // The capture is copied into downloads under the MD5 of "IMG" plus the current
                    // millisecond time, giving each shot its own name so the fixed camera path can
                    // be reused; the copy is what gets selected, and it also shows up under
                    // Downloads.
                    final String tempFile = "IMG" + System.currentTimeMillis();
                    final String tempPath = SysHelper.appFolder + "downloads/" + SysHelper.getMd5hash(tempFile);
                    // The photo is added only when the copy succeeds; a failed copy leaves the
                    // selection unchanged without a message.
                    if(SysHelper.copyFile(m_cameraFilePath, tempPath))
                        addSelectedPhoto(tempPath);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is routed through goBack so it steps through the picker's states instead of always
        // closing; other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            goBack();
            handled = true;
        }
        if(!handled) { handled = super.onKeyDown(keyCode, event); }
        return handled;
    }   
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      SELECTED ITEMS methods
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void addSelectedPhoto(final String path){
        // The limit check comes first: with MaxPhotos 3 and three thumbnails selected, a fourth
        // add only shows a toast.
        if(m_maxPhotos > 0 && m_selectedViews.size() >= m_maxPhotos){
            Toast.makeText(instance, "The photos are reached limit!", Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Selecting the same path again is a no-op apart from a toast, so each path
                // appears at most once in the selection.
                for(int i=0; i < m_selectedViews.size(); i++){
                    if(((String)m_selectedViews.get(i).getTag()).equals(path)){
                        Toast.makeText(instance, "Photo Added", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                
                // Thumbnails are 60 by 50 dp and the bitmap is decoded at that size, with a 2 dp
                // top and 5 dp right margin between them.
                final int iconSize = SysHelper.dp2Px(60);
                final int iconHeight = SysHelper.dp2Px(50);
                
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconHeight);
                params.setMargins(0, SysHelper.dp2Px(2), SysHelper.dp2Px(5), 0);
                
                Bitmap bitmap = BitmapHelper.decodeBitmapFromFile(path, iconSize, iconHeight);
                // When the file cannot be decoded nothing is added and no message is shown.
                if(bitmap != null) {
                    final ImageView thumb = new ImageView(this);
                    thumb.setLayoutParams(params);
                    thumb.setTag(path);
                    thumb.setClickable(true);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumb.setImageBitmap(bitmap);
                    thumb.setOnClickListener(new View.OnClickListener(){
                        @Override public final void onClick(View v) {
                            // Tapping a selected thumbnail opens its View/Remove menu.
                            showSelectedItemMenu(thumb);
                        }        
                    });
                    
                    // The strip and m_selectedViews are updated together so that list positions
                    // match the strip order; the counter shows the new size, e.g. "[2]".
                    m_selectedLayout.addView(thumb);
                    m_selectedViews.add(thumb);
                    m_countView.setText("[" + m_selectedViews.size() + "]");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    public final void removeSelectedPhoto(final String path){
        try {
            // Finds the first thumbnail whose tag equals the path; an unknown path leaves
            // everything unchanged.
            int pos = -1;
            for(int i=0; i < m_selectedViews.size(); i++){
                if(((String)m_selectedViews.get(i).getTag()).equals(path)){
                    pos = i; 
                    break;
                }
            }
            if(pos < 0) return;
            
            // Removed from the strip and from the list together, keeping both in step before the
            // counter is updated.
            m_selectedLayout.removeView(m_selectedViews.get(pos));
            m_selectedViews.remove(pos);
            m_countView.setText("[" + m_selectedViews.size() + "]");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
        }
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Click GridView item callback
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void selectGridItem(final int pos){
        Log.d("CloudPhotos", "## onGridItemSelect() ..." + pos);
        
        // pos indexes m_items, which must still match what the grid shows.
        final Friend friend = m_items.get(pos);
        final String url = m_items.get(pos).url;
        final int width = m_items.get(pos).width;
        final int height = m_items.get(pos).height;
        
        // Only a menu-launched gallery or Facebook album list (state 1, source 2 or 3) holds
        // albums to open; every other grid holds photos. For example gallery albums at state 1
        // open a bucket at state 2, where a tap then adds the photo.
        if(m_bDirectLaunch == true || m_viewState != 1 || (m_sourceType != 2 && m_sourceType != 3)) {
            if(url.startsWith("http") == true) {
                // Remote images are cached in downloads under the MD5 of their URL, so a second
                // tap on the same image reuses a valid local copy instead of downloading again.
                final String tempPath = SysHelper.appFolder + "downloads/" + SysHelper.getMd5hash(url);
                if(BitmapHelper.isValidImage(tempPath) == true){
                    addSelectedPhoto(tempPath);
                } else {
                    DownloadTask task = new DownloadTask(this);
                    task.setListener(new DownloadTask.ResultCallback(){
                        @Override
                        public void onResult(final String error) {
                            if(error == null) {
                                Toast.makeText(instance, "File downloaded", Toast.LENGTH_SHORT).show();
                                addSelectedPhoto(tempPath);
                            } else {
                                Toast.makeText(instance, error, Toast.LENGTH_SHORT).show();
                                File file = new File(tempPath);
                                if(file.exists()) file.delete();
                            }
                        }
                    });
                    task.execute(new String[]{url, tempPath});
                }
            } else {
                // Local paths, from downloads, gallery or camera, are selected directly.
                addSelectedPhoto(url);
            }
            
        } else if(m_sourceType == 2) {
            // The bucket id was stored in Friend.id by queryGalleryAlbums.
            final long bucketId = friend.id;
            final String bucketName = friend.name;
            Log.d("CloudPhotos", "# loadGalleryBucket().....");
            new AsyncTask<Void, Integer, Boolean>() {
                @Override protected Boolean doInBackground(final Void... params) { return queryBucketPhotos(); }

                @Override
                protected final void onPostExecute(Boolean res) {
                    super.onPostExecute(res);
                    hideLoading();
                    m_viewState = 2;
                    showPhotoGrid("Gallery - " + bucketName);
                }
                @Override protected void onPreExecute() { super.onPreExecute(); showLoading(); }
                
                // Query Device Gallery files...
                // ===========================================
                private Boolean queryBucketPhotos() {
                    m_items.clear();
                    try {
                        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        // Selects only the images of this bucket, newest first by date taken.
                        Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID }, 
                                                                   MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { String.valueOf(bucketId) }, 
                                                                   MediaStore.Images.Media.DATE_TAKEN + " DESC"); 
                        while(cursor.moveToNext()) {
                            final int _id = cursor.getInt(0);
                            final String _data = cursor.getString(1);                                                            
                            Friend friend = new Friend();
                            friend.id = _id;
                            friend.thumbUrl = _data;
                            friend.url = _data;
                            m_items.add(friend);
                        }
                        cursor.close();                            
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    // Returns true even when the query fails, so an empty grid titled with the
                    // bucket name is still shown.
                    return true;
                }
                
            }.execute();
        }
        else if(m_sourceType == 3) {
            // The album's Facebook id was stored in objectId by the album loader.
            final String albumId = friend.objectId;
            final String albumName = friend.name;
            Log.d("CloudPhotos", "## loadFacebookBucket()... = ");
            new AsyncTask<Void, Integer, Boolean>() {
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                @Override
                protected Boolean doInBackground (final Void... params) {
                    boolean bRet = false;
                    List<Friend> photos = new ArrayList<Friend>();
                    // A result of -1 means failure; then m_items keeps the album list and only a
                    // toast is shown, otherwise the photos replace it with names blanked and
                    // counts zeroed.
                    if(FbMgr.getAlbumPhotos(albumId, photos) != -1){
                        bRet = true;
                        m_items.clear();
                        for(int i=0; i < photos.size(); i++){                        
                            Friend friend = photos.get(i);
                            friend.count = 0;
                            friend.name = "";
                            m_items.add(friend);
                        }
                    }
                    return bRet;
                }

                @Override
                protected void onPostExecute(final Boolean result)
                {
                    super.onPostExecute(result);
                    hideLoading();
                    if(result) {
                        m_viewState = 2;
                        showPhotoGrid("Facebook - " + albumName);
                    } else {
                        Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      showGridItemMenu
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void showGridItemMenu(final View view, final int pos){
        Log.d("CloudPhotos", "## showMenuOnGridItem() ..." + pos);
        try {
            // Position of the item on screen, used to anchor the menu dialog next to it.
            final String url = m_items.get(pos).url;
            final int[] viewPos = new int[2];
            view.getLocationOnScreen(viewPos);
            // viewPos[0] becomes the horizontal centre of the grid cell.
            viewPos[0] += view.getWidth() / 2;
            
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.menu_items);
            dialog.setCanceledOnTouchOutside(true);
            
            ImageView icon = (ImageView)dialog.findViewById(R.id.ivItem1);
            icon.setBackgroundResource(R.drawable.item_view);
            TextView textView1 = (TextView)dialog.findViewById(R.id.tvItem1);
            textView1.setText("View photo");
            ViewGroup layout1 = (ViewGroup)dialog.findViewById(R.id.vItem1);
            layout1.setVisibility(View.VISIBLE);
            layout1.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
                    startActivity(intent);
                }
            });
            // View opens the path as a local file, so it is offered only for downloads and gallery
            // items, whose urls are file paths.
            if(m_sourceType != 1 && m_sourceType != 2){  // ONLY Download and GALLERY source having this option...
                layout1.setVisibility(View.GONE);
            } else {
                layout1.setVisibility(View.VISIBLE);
            }
            
            icon = (ImageView)dialog.findViewById(R.id.ivItem2);
            icon.setBackgroundResource(R.drawable.item_select);
            TextView textView2 = (TextView)dialog.findViewById(R.id.tvItem2);
            textView2.setText("Add photo");
            ViewGroup layout2 = (ViewGroup)dialog.findViewById(R.id.vItem2);
            layout2.setVisibility(View.VISIBLE);
            layout2.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) {
                    dialog.dismiss();
                    // Add runs the same logic as a plain tap.
                    selectGridItem(pos);
                }
            });
            
            // Delete removes a file from disk, so it is offered only for the app's own downloads.
            if(m_sourceType == 1){ // ONLY Download source having this option...
                icon = (ImageView)dialog.findViewById(R.id.ivItem3);
                icon.setBackgroundResource(R.drawable.item_delete);
                TextView textView3 = (TextView)dialog.findViewById(R.id.tvItem3);
                textView3.setText("Delete photo");
                ViewGroup layout3 = (ViewGroup)dialog.findViewById(R.id.vItem3);
                layout3.setVisibility(View.VISIBLE);
                layout3.setOnClickListener(new OnClickListener() {    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteGridItem(pos);
                    }
                });
            }
            
            Button btn = (Button)dialog.findViewById(R.id.btClose);
            btn.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) { dialog.dismiss(); }
            });
            
            Window window = dialog.getWindow();        
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.RIGHT | Gravity.TOP;
            // With right gravity x counts from the right edge: on a 1080 px screen a cell centred
            // at 400 gives x = 680, putting the menu's right edge at the cell's centre; y aligns
            // its top with the cell's top.
            wlp.x = AppMain.screenWidth - viewPos[0];
            wlp.y = viewPos[1];                    
            dialog.show();
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void showSelectedItemMenu(final View view){
        // The tag holds the local file path set by addSelectedPhoto.
        final String url = (String) view.getTag();
        Log.d("CloudPhotos", "## showMenuOnSelItem() ... " + url);
        try {
            final int[] viewPos = new int[2];
            view.getLocationOnScreen(viewPos);
            
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.menu_items);
            dialog.setCanceledOnTouchOutside(true);
            
            ImageView icon = (ImageView)dialog.findViewById(R.id.ivItem1);
            icon.setBackgroundResource(R.drawable.item_view);
            TextView textView1 = (TextView)dialog.findViewById(R.id.tvItem1);
            textView1.setText("View photo");
            ViewGroup layout1 = (ViewGroup)dialog.findViewById(R.id.vItem1);
            layout1.setVisibility(View.VISIBLE);
            layout1.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
                    startActivity(intent);
                }
            });
            
            icon = (ImageView)dialog.findViewById(R.id.ivItem2);
            icon.setBackgroundResource(R.drawable.item_remove);
            TextView textView2 = (TextView)dialog.findViewById(R.id.tvItem2);
            textView2.setText("Remove photo");
            ViewGroup layout2 = (ViewGroup)dialog.findViewById(R.id.vItem2);
            layout2.setVisibility(View.VISIBLE);
            layout2.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) {
                    dialog.dismiss();
                    removeSelectedPhoto(url);
                }
            });
            
            Button btn = (Button)dialog.findViewById(R.id.btClose);
            btn.setOnClickListener(new OnClickListener() {
                @Override public final void onClick(View v) { dialog.dismiss(); }
            });
            
            Window window = dialog.getWindow();        
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            // With bottom gravity y counts from the bottom: on a 1920 px screen a thumbnail whose
            // top is at 1700 gives y = 220, so the menu ends just above the thumbnail and starts
            // at its left edge.
            wlp.x = viewPos[0];
            wlp.y = AppMain.screenHeight - viewPos[1];                    
            dialog.show();
            
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      deleteGridItem
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void deleteGridItem(final int pos){
        try {
            // The path is read before the adapter removes the item, then the file leaves the grid,
            // the selection and the disk, in that order.
            final String url = m_items.get(pos).url;
            PhotoGridAdapter adapter = (PhotoGridAdapter)m_gridView.getAdapter();
            adapter.removeItem(pos);
            removeSelectedPhoto(url);
            File file = new File(url);
            file.delete();            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Download & Gallery source
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void loadDownloadFiles(){
        Log.d("CloudPhotos", "## loadDownloadFiles ... ");
        new AsyncTask<Void, Integer, Boolean>() {
            @Override protected Boolean doInBackground(final Void... params) { return queryDownloadFiles(); }

            @Override
            protected final void onPostExecute(Boolean res) {
                super.onPostExecute(res);
                hideLoading();
                if(res) {
                    m_viewState = 1;
                    showPhotoGrid("Downloads");
                    
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                    resetView();
                }
            }
            @Override protected void onPreExecute() { super.onPreExecute(); showLoading(); }
            @Override protected void onCancelled() { super.onCancelled(); }
            
            // Query downloaded files...
            // =========================
            private Boolean queryDownloadFiles() {
                // A missing downloads folder still counts as success and shows an empty grid.
                Boolean bRet = false;
                try {
                    m_items.clear();
                    File ImagesDir = new File(SysHelper.appFolder + "downloads/");
                    // Every entry of the folder becomes an item, with the same path as thumbnail
                    // and full url.
                    if(true == ImagesDir.isDirectory()){
                        File ImageFiles[] = ImagesDir.listFiles();                        
                        for (int i = 0; i < ImageFiles.length; i++){
                            String strFileName = ImageFiles[i].getName();
                            String strFilePath = ImageFiles[i].getAbsolutePath();
                            if(!strFileName.equals(".") && !strFileName.equals(".."))
                            {
                                Friend friend = new Friend();                    
                                friend.count = 0;
                                friend.thumbUrl = strFilePath;
                                friend.url = strFilePath;
                                m_items.add(friend);
                            }
                        }
                    }
                    bRet = true;
                } catch(Exception e){
                    e.printStackTrace();
                    bRet = false;
                }
                return bRet;
            }
            
        }.execute();
    }
    
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                      Photo Albums
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void loadGalleryAlbums(){
        Log.d("CloudPhotos", "# loadGalleryAlbums().....");
        new AsyncTask<Void, Integer, Boolean>() {
            @Override protected Boolean doInBackground(final Void... params) { return queryGalleryAlbums(); }

            @Override
            protected final void onPostExecute(Boolean res) {
                super.onPostExecute(res);
                hideLoading();
                if(res) {
                    m_viewState = 1;
                    showPhotoGrid("Gallery - Albums");
                    
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                    resetView();
                }
            }
            @Override protected void onPreExecute() { super.onPreExecute(); showLoading(); }
            @Override protected void onCancelled() { super.onCancelled(); }
            
            // Query Device Gallery Albums...
            // ==============================
            private Boolean queryGalleryAlbums() {
                // Builds the album list; each Friend carries the bucket id, the bucket name and
                // one image path of the bucket as its thumbnail.
                m_items.clear();
                Boolean bRet = false;
                try {
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The selection text is spliced into the provider's parenthesised WHERE
                    // clause, becoming "(1) GROUP BY 1,(2)", so rows are grouped by bucket id and
                    // name and one row comes back per album.
                    Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA }, 
                                                               "1) GROUP BY 1,(2", null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    // A null cursor counts as failure, and the caller shows a toast and returns to
                    // the menu.
                    if(cursor == null){
                        bRet = false;
                        
                    } else {
                        while(cursor.moveToNext()) {
                            final long _bucketId = cursor.getLong(0);
                            final String _bucketName = cursor.getString(1);
                            final String _data = cursor.getString(2);
                            Friend friend = new Friend();
                            friend.id = _bucketId;
                            friend.count = 0;
                            friend.name = _bucketName;
                            friend.thumbUrl = _data;
                            friend.url = _data;
                            m_items.add(friend);
                        }
                        cursor.close();
                        bRet = true;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                return bRet;
            }
            
        }.execute();
        
    }
    /////////////////////////////////////////////////////////////////////////////////////////////
    // INSTAGRAM methods
    // =================    
    private ViewGroup m_myPhotoLayout, m_friendsLayout;
    ImageButton m_nextSearchButton = null;
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                  InstaGram methods
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void loadMyPhotos(){
        // Mine means Facebook albums for source 3 and the user's own Instagram photos for source
        // 5; other sources do nothing.
        if(m_sourceType == 3){
            loadFacebookAlbums(null);
            
        } else if(m_sourceType == 5){
            loadInstaUserPhotos(null, "Mine");
        }
    }
    
    public final void performSearch(){
        try {
            // Surrounding spaces are trimmed and an empty box is treated as null, so "   " counts
            // as empty.
            String text = m_searchEditText.getText().toString().trim();
            if(text.length() <= 0) text = null;            
            if(m_sourceType == 5) {
                Log.d("CloudPhotos", "## searchInstaName() userName = " + text);
                // An empty Instagram search shows popular public photos through the "@public"
                // marker.
                if(text == null) {
                    loadInstaUserPhotos("@public", "Public");
                    
                } else {
                    final String userName = text;
                    new AsyncTask<Void, Integer, Boolean>() 
                    {
                        List<Friend> users = null;
                        
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            showLoading();
                        }

                        @Override
                        protected Boolean doInBackground(final Void... params) {
                            // The user lookup runs in the background; a null or empty result ends
                            // with a "does not exist" toast instead of the dialog.
                            users = InstaMgr.searchInstaName(userName);
                            return true;
                        }

                        @Override
                        protected void onPostExecute(final Boolean result) {
                            super.onPostExecute(result);
                            hideLoading();
                            if(users != null && users.size() > 0) {      
                                showInstaUsersDialog(userName, users);
                            } else {
                                Toast.makeText(instance, "This user does not exist!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();                    
                }
                
            } else if(m_sourceType == 6) {
                Log.d("CloudPhotos", "## searchGooglePhotos() text = " + text);
                if(text == null) {
                    // Google needs a search text; empty input only shows a toast.
                    Toast.makeText(instance, "Empty text!", Toast.LENGTH_SHORT).show();
                } else {
                    final String query = text;
                    new AsyncTask<Void, Integer, Boolean>() {
                        @Override protected Boolean doInBackground(final Void... params) { return searchGoogleImages(); }

                        @Override
                        protected final void onPostExecute(Boolean res) {
                            super.onPostExecute(res);
                            hideLoading();
                            if(res) { 
                                // The header keeps at most ten characters of the query, e.g.
                                // "mountain lakes" gives "Google Search - mountain l".
                                String str = (query.length() > 10) ? query.substring(0, 10) : query;
                                showPhotoGrid("Google Search - " + str);
                                // Next appears only after a page that returned items, since it
                                // continues from m_searchOffset.
                                if(m_items.size() > 0 && m_searchOffset > 0){
                                    m_nextSearchButton.setVisibility(View.VISIBLE);
                                }
                                
                            } else {
                                Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                                resetView();
                            }
                        }
                        @Override protected void onPreExecute() { super.onPreExecute(); showLoading(); }
                        @Override protected void onCancelled() { super.onCancelled(); }
                        
                        // Search Google Images...
                        // =======================
                        private Boolean searchGoogleImages() {
                            try {                                
                                StringTokenizer tokenizer = new StringTokenizer(query, " ");
                                String str = tokenizer.nextToken();
                                String[] texts = query.split(" ");                            
                                if(texts.length > 0){
                                    str = "";
                                    for(int i=0; i < texts.length-1; i++){ str += texts[i] + "%20"; }
                                    str += texts[texts.length-1];
                                }
                                
                                Log.d("CloudPhotos", "Str search is : " + str);
                                // Cleared on every fetch, so Next replaces the grid with the
                                // following results instead of appending to them.
                                m_items.clear();
                                JSONArray results;
                                // Fetch pages until at least 12 items or no more results
                                do
                                {
                                    // The base URL comes from the search_api_url resource; the
                                    // query is URL-encoded as UTF-8 and start is the current
                                    // offset, e.g. q=red%2Bcar... style encoding with start=0 for
                                    // a new search.
                                    String strUrl = getString(R.string.search_api_url) + "?v=1.0&q=" + URLEncoder.encode(query, "UTF-8") + "&start=" + m_searchOffset;                                    
                                    Log.d("CloudPhotos", "Search url is: " + strUrl);
                                    HttpClient httpclient = new DefaultHttpClient(); 
                                    final HttpGet httpget = new HttpGet(strUrl); 
                                    final ResponseHandler<String> responseHandler = new BasicResponseHandler(); 
                                    // BasicResponseHandler returns the body as text and throws on
                                    // an error status, which ends the loop through the catch
                                    // below.
                                    final String response = httpclient.execute(httpget, responseHandler);
                                    JSONObject json = new JSONObject(response);
                                    
                                    // Each result must carry tbUrl, url, width and height; a
                                    // missing key throws and ends the search with whatever was
                                    // already collected.
                                    results = json.getJSONObject("responseData").getJSONArray("results");
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject rec = results.getJSONObject(i);
                                        
                                        Friend friend = new Friend();
                                        friend.count = 0;
                                        friend.thumbUrl = rec.getString("tbUrl");
                                        friend.url = rec.getString("url");
                                        friend.width = rec.getInt("width");
                                        friend.height = rec.getInt("height");
                                        Log.d("CloudPhotos",  " Image url: " + friend.url);
                                        m_items.add(friend);
                                    }
                                    // For pages of 8 results the first pass leaves 8 items and
                                    // offset 8, the second 16 items and offset 16, and the loop
                                    // stops because 16 reaches 12; an empty page also stops it.
                                    m_searchOffset += results.length();

                                } while(m_items.size() < 12 && results.length() > 0);

                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            // Success means at least one item, so an exception after the first
                            // page still shows the results gathered so far.
                            return m_items.size() > 0;
                        }
                        
                    }.execute();
                }
            }
            
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public final void showInstaUsersDialog(final String title, final List<Friend> users)
    {
        Log.d("CloudPhotos", "## showInstaUsersDialog ... ");        
        final Dialog dialog = new Dialog(this, R.style.dialog_style);        
        LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) linf.inflate(R.layout.user_photos_dialog, null);
        
        // Landscape leaves 140 dp of width and 40 dp of height around the dialog; portrait leaves
        // 20 dp of width and 140 dp of height.
        int width = AppMain.screenWidth - SysHelper.dp2Px(140);
        int height = AppMain.screenHeight - SysHelper.dp2Px(40);
        if(AppMain.screenWidth < AppMain.screenHeight){
            width = AppMain.screenWidth - SysHelper.dp2Px(20);
            height = AppMain.screenHeight - SysHelper.dp2Px(140);
        }
        dialog.addContentView(contentView, new ViewGroup.LayoutParams(width, height));        
        // Long search texts are cut to ten characters plus "...", e.g. "photographer" shows as
        // "photograph...".
        String name = (title.length() > 10) ? title.substring(0, 10) + "..." : title;                
        final TextView textView = (TextView)dialog.findViewById(R.id.tvTitle);
        textView.setText("Search results for \'" + name + "\'");
        Button btn = (Button)dialog.findViewById(R.id.btClose);
        btn.setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        final ViewGroup contentLayout = (ViewGroup) dialog.findViewById(R.id.contentLayout);
        final ListView listView = (ListView) dialog.findViewById(R.id.lvItems);
        // The user list reuses the album adapter with a user icon for each row.
        final AlbumListAdapter adapter = new AlbumListAdapter(this, AppMain.displayOptions, false);
        adapter.setItems(users);
        adapter.setIconResource(R.drawable.icon_user);
        listView.setAdapter(adapter);                
        
        final CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkAll);
        // The select-all box is hidden, so its listener only matters if it is shown again.
        chkAll.setVisibility(View.GONE);
        chkAll.setChecked(false);
        chkAll.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                adapter.setAllChecked(cb.isChecked());
            }
        });        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> arg0, View v, int position, final long arg3)
            {              
                dialog.dismiss();
                // Picking a user closes the dialog and loads that user's photos by objectId,
                // titled with the user's name.
                loadInstaUserPhotos(users.get(position).objectId, users.get(position).name);
            }
        });        
        btn = (Button)dialog.findViewById(R.id.btOK);
        btn.setVisibility(View.GONE);        
        dialog.show();
        AdsMgr.showAdsBanner(this, (ViewGroup)findViewById(R.id.adsLayout));
    }    
    
    public final void loadInstaUserPhotos(final String userId, final String userName)
    {
        Log.d("CloudPhotos", "## loadInstaUserPhotos() userId = " + userId);
        new AsyncTask<Void, Integer, Boolean>() 
        {
            // Filled in the background and copied into m_items only on success, so a failed
            // request leaves the current grid items in place until resetView.
            List<Friend> photos = new ArrayList<Friend>();
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
            
            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean bRet = false;
                try {                    
                    // "@public" selects popular photos; any other id, including null for the
                    // signed-in user, selects that user's photos.
                    if(userId != null && userId.equals("@public")){
                        // A result of -1 from the manager means failure.
                        if(InstaMgr.getPopularPhotos(photos) != -1) bRet = true;
                    } else {
                        if(InstaMgr.getUserPhotos(userId, photos) != -1){
                            bRet = true;
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                return bRet;
            }

            @Override
            protected void onPostExecute(final Boolean result)
            {
                super.onPostExecute(result);
                hideLoading();
                if(result) {
                    // Unlike the other loaders, this one replaces m_items in onPostExecute on the
                    // UI thread.
                    m_items.clear();
                    for(int i=0; i < photos.size(); i++){
                        m_items.add(photos.get(i));
                    }
                    m_viewState = 1;
                    showPhotoGrid("Instagram - " + userName);
                    
                } else {
                    Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                    // Failure shows a toast and returns to the source menu.
                    resetView();
                }
            }
        }.execute();
    }
    
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    //                                  FACEBOOK methods
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public final void loadFacebookUserAlbums(){
        Log.d("CloudPhotos", "## loadFacebookUserAlbums()... = ");
        new AsyncTask<Void, Integer, Boolean>() 
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
            
            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean bRet = false;
                List<Friend> albums = null;                
                // A null id asks for the signed-in user's albums; a null list counts as failure.
                albums = FbMgr.getUserAlbums(null);
                if(albums != null){
                    bRet = true;
                    m_items.clear();
                    for(int i=0; i < albums.size(); i++){
                        Friend friend = albums.get(i);
                        // Long album names are cut to 11 characters plus "...", e.g. "Summer
                        // Holidays" becomes "Summer Holi...".
                        if(friend.name.length() > 11){
                            friend.name = friend.name.substring(0, 11) + "...";
                        }
                        friend.count = 0;
                        // Albums get "none" as thumbnail url in place of an image path.
                        friend.thumbUrl = "none";
                        m_items.add(friend);
                    }
                }
                return bRet;
            }            

            @Override
            protected void onPostExecute(final Boolean result)
            {
                super.onPostExecute(result);
                hideLoading();
                if(result) {
                    m_viewState = 1;
                    showPhotoGrid("Facebook - Albums");
                    
                } else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
                    // Failure shows a toast and returns to the source menu.
                    resetView();
                }
            }
        }.execute();
    }
    
    public final void loadFacebookAlbums(final String userId)
    {
        Log.d("CloudPhotos", "## loadFacebookUserAlbums()... userId = " + userId);
        new AsyncTask<Void, Integer, Boolean>() 
        {
            List<Friend> albums = null;
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean bRet = false;
                // The task always reports true; success is decided in onPostExecute by whether the
                // list is null.
                albums = FbMgr.getUserAlbums(userId);
                bRet = true;
                return bRet;
            }

            @Override
            protected void onPostExecute(final Boolean result)
            {
                super.onPostExecute(result);
                hideLoading();
                if(albums != null) {
                    for(int i=0; i < albums.size(); i++){
                        Friend friend = albums.get(i);
                        // Each label gets its photo count, e.g. "Trips" with 12 photos becomes
                        // "Trips (12) ", and only the first album starts checked.
                        friend.name = friend.name + " (" + friend.count + ") ";
                        friend.checked = (i == 0); 
                    }
                    
                    // A null id opens a new albums dialog in list type 0; a given id refreshes the
                    // already open dialog's adapter and switches it to type 0, so the next tap
                    // opens photos.
                    if(userId == null) {         
                        showFriendsAlbumsDialog(albums, 0);
                        
                    } else {
                        m_albumAdapter.listType = 0;
                        m_albumAdapter.setIconResource(R.drawable.icon_album);
                        m_albumAdapter.setItems(albums);
                    }
                    
                } else {
                    Toast.makeText(instance, "Error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
    
    public final void loadFacebookAlbumPhotos(final String albumId, final List<Friend> albums)
    {
        Log.d("CloudPhotos", "## loadFacebookAlbumPhotos()... ");
        // Marks an album photo load in progress.
        m_fbAlbumLoading = true;        
        new AsyncTask<Void, Integer, Boolean>() 
        {
            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
            
            @Override
            protected Boolean doInBackground(final Void... params) {
                boolean bRet = false;
                try {
                    // One album id loads just that album; otherwise the photos of every checked
                    // album are appended into m_items, and success needs at least one checked
                    // album.
                    if(albumId != null){
                        m_items.clear();
                        FbMgr.getAlbumPhotos(albumId, m_items);
                        bRet = true;
                        
                    } else if(albums != null) {
                        m_items.clear();
                        for(int i = 0; i < albums.size(); i++){
                            if(albums.get(i).checked == true){
                                FbMgr.getAlbumPhotos(albums.get(i).objectId, m_items);
                                bRet = true;
                            }                                
                        }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                return bRet;
            }

            @Override
            protected void onPostExecute(final Boolean result)
            {
                super.onPostExecute(result);
                hideLoading();
            }
        }.execute();
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////
    public final void showFriendsAlbumsDialog(final List<Friend> albums, final int listType)
    {
        Log.d("CloudPhotos", "## showFriendsAlbumsDialog ... ");
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        LayoutInflater linf = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup contentView = (ViewGroup) linf.inflate(R.layout.list_friends_dialog, null);
        
        // Landscape leaves 140 dp of width and 80 dp of height around the dialog; portrait leaves
        // 40 dp of width and 160 dp of height.
        int width = AppMain.screenWidth - SysHelper.dp2Px(140);
        int height = AppMain.screenHeight - SysHelper.dp2Px(80);
        if(AppMain.screenWidth < AppMain.screenHeight){
            width = AppMain.screenWidth - SysHelper.dp2Px(40);
            height = AppMain.screenHeight - SysHelper.dp2Px(160);
        }
        dialog.addContentView(contentView, new ViewGroup.LayoutParams(width, height));
        
        // Opening the dialog clears the loading flag set by loadFacebookAlbumPhotos.
        m_fbAlbumLoading = false;
        ((ImageView)dialog.findViewById(R.id.ivIcon)).setImageResource(R.drawable.icon_facebook);
        final TextView title = (TextView)dialog.findViewById(R.id.tvTitle);
        title.setText("My Albums");
        // Each dialog gets a new adapter, replacing the previous one in m_albumAdapter, which
        // loadFacebookAlbums later updates.
        m_albumAdapter = new AlbumListAdapter(instance, AppMain.displayOptions, false);
        m_albumAdapter.setIconResource(R.drawable.icon_album);
        
        ((Button)dialog.findViewById(R.id.btClose)).setOnClickListener(new OnClickListener() {
            @Override public final void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        CheckBox chkAll = (CheckBox) dialog.findViewById(R.id.chkAll);
        chkAll.setVisibility(View.GONE);        
        final ViewGroup contentLayout = (ViewGroup) dialog.findViewById(R.id.contentLayout);
        final ListView listView = (ListView) dialog.findViewById(R.id.lvItems);        
        m_albumAdapter.setItems(albums);
        m_albumAdapter.listType = listType;
        listView.setAdapter(m_albumAdapter);
                
        // Override click event Photo Album...
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public final void onItemClick(AdapterView<?> arg0, final View v, int pos, final long arg3) {                
                // Reads the adapter's current items, since loadFacebookAlbums may have swapped the
                // list after the dialog opened.
                List<Friend> albums = m_albumAdapter.getItems();
                // In type 0 rows are albums, and a tap closes the dialog and loads that album's
                // photos; in other types rows are users, and a tap shows that user's albums in the
                // same dialog.
                if(m_albumAdapter.listType == 0){
                    dialog.dismiss();
                    loadFacebookAlbumPhotos(albums.get(pos).objectId, null);
                } else {
                    title.setText("Albums - " + albums.get(pos).name);
                    loadFacebookAlbums(albums.get(pos).objectId);// load albums of the selected user...
                }
            }
        });
                
        Button btn = (Button)dialog.findViewById(R.id.btOK);
        btn.setVisibility(View.GONE);
        
        dialog.show();
    }
    
    
    private ProgressDialog m_progressDlg = null;
    private Dialog m_loadingDialog = null;
    /**
     * Any loading dialog still showing is dismissed first, so overlapping loaders leave at most
     * one spinner on screen.
     */
    public void showLoading(){
        if(m_loadingDialog != null && m_loadingDialog.isShowing())
            m_loadingDialog.dismiss();
        m_loadingDialog = new Dialog(instance, R.style.dialog_style);
        m_loadingDialog.addContentView(new ProgressBar(instance), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Cancelable, so back hides the spinner while the task keeps running.
        m_loadingDialog.setCancelable(true);
        m_loadingDialog.show();
    }
    
    /**
     * Does nothing but reset the field when no dialog exists, so every onPostExecute can call it
     * unconditionally.
     */
    public void hideLoading(){
        if(m_loadingDialog != null){ m_loadingDialog.dismiss(); }
        m_loadingDialog = null;
    }

}
///////////////////////////////////////////////////////////////////////////////////////////
